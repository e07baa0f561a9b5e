/*
 * Persists audit entries as a single pretty-printed JSON array in audit_logs.json inside the given
 * folder, using Gson with an adapter that stores each Instant as ISO-8601 text. Each public method
 * holds this instance's lock, and all of them but saveAll begin by reading and parsing the whole
 * file through loadInternal. They then work on that in-memory list and, when something changed,
 * write the full list back through saveInternal, so every call costs a full read or a full
 * rewrite. Writes go to a temp file that is then moved over the data file, and a file that fails
 * to parse is renamed aside and treated as empty.
 */
package me.zenleno.serverwebadmin.audit;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * JSON file-based audit storage implementation.
 * Stores all audit logs in a single JSON file.
 * Thread-safe operations.
 */
public class JsonAuditStorageProvider implements AuditStorageProvider {

    private final File dataFile;
    private final File dataFolder;
    /**
     * Guards file access only among calls on this one instance; another instance pointed at the
     * same folder is not coordinated with it.
     */
    private final Object lock = new Object();

    /**
     * Captures the generic List<AuditLog> type, which erasure would otherwise lose, so Gson builds
     * AuditLog elements instead of generic maps.
     */
    private static final Type LIST_TYPE = new TypeToken<List<AuditLog>>(){}.getType();
    private static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(Instant.class, new InstantAdapter())
            .setPrettyPrinting()
            .create();

    /**
     * The folder is created here if absent, while the data file itself first appears on the first
     * successful save.
     */
    public JsonAuditStorageProvider(File dataFolder) {
        this.dataFolder = dataFolder;
        if (!dataFolder.exists()) {
            dataFolder.mkdirs();
        }
        this.dataFile = new File(dataFolder, "audit_logs.json");
    }

    @Override
    public void save(AuditLog log) {
        synchronized (lock) {
            // Appends at the end of the stored list and rewrites the whole file, so the file's
            // order is insertion order rather than any sort.
            List<AuditLog> logs = loadInternal();
            logs.add(log);
            saveInternal(logs);
        }
    }

    @Override
    public void saveAll(List<AuditLog> logs) {
        synchronized (lock) {
            // Replaces the file's contents entirely with the given entries, in the list's own
            // order.
            saveInternal(new ArrayList<>(logs));
        }
    }

    @Override
    public List<AuditLog> loadAll() {
        synchronized (lock) {
            return loadInternal();
        }
    }

    @Override
    public AuditLog findById(UUID id) {
        synchronized (lock) {
            List<AuditLog> logs = loadInternal();
            for (AuditLog log : logs) {
                if (log.getId().equals(id)) {
                    return log;
                }
            }
            return null;
        }
    }

    @Override
    public List<AuditLog> searchByKeyword(String keyword) {
        synchronized (lock) {
            List<AuditLog> logs = loadInternal();
            List<AuditLog> results = new ArrayList<>();
            // A null keyword throws NullPointerException here; callers must pass a non-null value.
            String lowerKeyword = keyword.toLowerCase();

            for (AuditLog log : logs) {
                // Substring match over six fields, case-insensitive on both sides, so "ban"
                // matches both PLAYER_BAN and PLAYER_UNBAN.
                if ((log.getUsername() != null && log.getUsername().toLowerCase().contains(lowerKeyword)) ||
                    (log.getAction() != null && log.getAction().name().toLowerCase().contains(lowerKeyword)) ||
                    (log.getTarget() != null && log.getTarget().toLowerCase().contains(lowerKeyword)) ||
                    (log.getSeverity() != null && log.getSeverity().name().toLowerCase().contains(lowerKeyword)) ||
                    (log.getRole() != null && log.getRole().toLowerCase().contains(lowerKeyword)) ||
                    (log.getIp() != null && log.getIp().toLowerCase().contains(lowerKeyword))) {
                    results.add(log);
                }
            }

            return results;
        }
    }

    @Override
    public boolean deleteById(UUID id) {
        synchronized (lock) {
            List<AuditLog> logs = loadInternal();
            boolean removed = logs.removeIf(log -> log.getId().equals(id));
            if (removed) {
                saveInternal(logs);
            }
            return removed;
        }
    }

    @Override
    public int deleteOlderThan(Instant cutoff) {
        synchronized (lock) {
            List<AuditLog> logs = loadInternal();
            int before = logs.size();
            // isBefore is strict, so an entry stamped exactly at the cutoff is kept.
            logs.removeIf(log -> log.getTimestamp().isBefore(cutoff));
            int removed = before - logs.size();
            // The file is rewritten only when at least one entry went, sparing a full write when
            // nothing was old enough.
            if (removed > 0) {
                saveInternal(logs);
            }
            return removed;
        }
    }

    @Override
    public int deleteAll() {
        synchronized (lock) {
            // The count comes from parsing the current file, and saving an empty list then leaves
            // the file holding an empty JSON array.
            int count = loadInternal().size();
            saveInternal(new ArrayList<>());
            return count;
        }
    }

    @Override
    public int count() {
        synchronized (lock) {
            return loadInternal().size();
        }
    }

    private List<AuditLog> loadInternal() {
        // A missing file counts as no entries, not an error.
        if (!dataFile.exists()) {
            return new ArrayList<>();
        }

        try (Reader reader = new InputStreamReader(new FileInputStream(dataFile), StandardCharsets.UTF_8)) {
            List<AuditLog> logs = GSON.fromJson(reader, LIST_TYPE);
            // Gson returns null for an empty file, which becomes an empty list here.
            return logs != null ? logs : new ArrayList<>();
        } catch (Exception ex) {
            // Moved aside rather than read as empty, so the next save cannot write over the
            // entries in it.
            dataFile.renameTo(new File(dataFolder,
                    "audit_logs.json." + System.currentTimeMillis() + ".unreadable"));
            return new ArrayList<>();
        }
    }

    private void saveInternal(List<AuditLog> logs) {
        // Write to temp file first for atomic operation
        File tempFile = new File(dataFolder, "audit_logs.json.tmp");
        // Any write failure deletes the temp file and returns silently, leaving the existing data
        // file untouched and the caller uninformed.
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(tempFile), StandardCharsets.UTF_8)) {
            GSON.toJson(logs, writer);
            writer.flush();
        } catch (Exception ex) {
            // Clean up temp file on error
            try {
                Files.deleteIfExists(tempFile.toPath());
            } catch (IOException ignored) {}
            return;
        }

        // Atomic move
        try {
            // If the move fails, the temp file is removed and the previous data file stays as it
            // was.
            Files.move(tempFile.toPath(), dataFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception ex) {
            // Clean up temp file on error
            try {
                Files.deleteIfExists(tempFile.toPath());
            } catch (IOException ignored) {}
        }
    }

    /**
     * Custom Gson TypeAdapter for Instant.
     */
    private static class InstantAdapter extends TypeAdapter<Instant> {
        @Override
        public void write(JsonWriter out, Instant value) throws IOException {
            if (value == null) {
                out.nullValue();
            } else {
                // ISO_INSTANT always writes UTC with a trailing Z, the same form Instant.parse
                // accepts in read.
                out.value(DateTimeFormatter.ISO_INSTANT.format(value));
            }
        }

        @Override
        public Instant read(JsonReader in) throws IOException {
            if (in.peek() == JsonToken.NULL) {
                // The null token must be consumed so the reader moves past it before null is
                // returned.
                in.nextNull();
                return null;
            }
            return Instant.parse(in.nextString());
        }
    }
}
