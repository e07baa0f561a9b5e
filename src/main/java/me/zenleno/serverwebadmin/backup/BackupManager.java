/*
 * Keeps a catalogue of backup archives in a backups folder, mirrored in a JSON metadata file that
 * is loaded at construction and rewritten after each change. createBackup picks the paths, records
 * a CREATING entry, has the provider write the archive, marks it COMPLETED or FAILED, optionally
 * verifies it by SHA-256, then prunes the oldest good backups beyond the limit. Restore, delete,
 * verify and download all look records up by id in an in-memory list kept newest first. One lock
 * object makes reload and saveMetadata exclusive with each other, while the copy-on-write list
 * lets reads run without it.
 */
package me.zenleno.serverwebadmin.backup;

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
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

public class BackupManager {

    private final File backupsDir;
    private final File metadataFile;
    private final BackupProvider provider;
    /**
     * Newest first, because createBackup inserts at index 0. Copy-on-write lets the stream lookups
     * iterate safely while another thread adds or removes records.
     */
    private final List<BackupInfo> cache;
    /**
     * Always at least 1. Only COMPLETED and VERIFIED backups count toward it.
     */
    private final int maxBackups;
    private final boolean verifyAfterCreate;
    private final List<String> worldDirs;
    private final File serverRoot;
    /**
     * Held only inside reload and saveMetadata. createBackup, deleteBackup and verifyBackup do not
     * hold it across their steps.
     */
    private final Object lock = new Object();

    /**
     * The TypeToken keeps the element type, so Gson builds BackupInfo objects instead of generic
     * maps.
     */
    private static final Type LIST_TYPE = new TypeToken<List<BackupInfo>>() {}.getType();
    /**
     * Pretty-printed, unlike BackupInfo.toJson, so the metadata file can be read by eye.
     */
    private static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(Instant.class, new InstantAdapter())
            .setPrettyPrinting()
            .create();

    public BackupManager(File dataFolder, int maxBackups, boolean verifyAfterCreate, List<String> worldDirs, File serverRoot) {
        // A zero or negative limit falls back to 20.
        this.maxBackups = maxBackups > 0 ? maxBackups : 20;
        this.verifyAfterCreate = verifyAfterCreate;
        this.worldDirs = worldDirs != null ? worldDirs : new ArrayList<>();
        // A null root means the process working directory.
        this.serverRoot = serverRoot != null ? serverRoot : new File(".");
        this.backupsDir = new File(dataFolder, "backups");
        if (!backupsDir.exists()) backupsDir.mkdirs();
        this.metadataFile = new File(backupsDir, "backup-metadata.json");
        this.provider = new ZipBackupProvider();
        this.cache = new CopyOnWriteArrayList<>();
        // Loads before any other call, so lookups see the records already on disk.
        reload();
    }

    /**
     * A missing, unreadable or malformed file leaves the cache empty instead of throwing. An
     * unreadable or malformed file is moved aside, so the next save cannot write over its records.
     */
    public void reload() {
        synchronized (lock) {
            // Cleared first, so a failed load leaves an empty cache rather than stale records.
            cache.clear();
            if (!metadataFile.exists()) return;
            try (Reader r = new InputStreamReader(new FileInputStream(metadataFile), StandardCharsets.UTF_8)) {
                List<BackupInfo> loaded = GSON.fromJson(r, LIST_TYPE);
                // Gson gives null for an empty file or a literal JSON null; in that case the cache
                // stays empty.
                if (loaded != null) cache.addAll(loaded);
            } catch (Exception e) {
                // The millisecond timestamp in the name keeps repeated failures from colliding
                // with earlier set-aside files.
                metadataFile.renameTo(new File(backupsDir,
                        "backup-metadata.json." + System.currentTimeMillis() + ".unreadable"));
            }
        }
    }

    private void saveMetadata() {
        synchronized (lock) {
            // Writing to a temporary file and then moving it means a crash mid-write leaves the
            // previous metadata whole. Any error while writing returns quietly and leaves the old
            // file in place.
            File tmp = new File(backupsDir, "backup-metadata.json.tmp");
            try (Writer w = new OutputStreamWriter(new FileOutputStream(tmp), StandardCharsets.UTF_8)) {
                GSON.toJson(new ArrayList<>(cache), w);
                w.flush();
            } catch (Exception e) {
                return;
            }
            try {
                Files.move(tmp.toPath(), metadataFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (Exception e) {
                // move failed, metadata may be stale but in-memory cache is correct
            }
        }
    }

    public BackupInfo createBackup(String createdBy, BackupType type, List<String> selectedPaths,
                                   String mcVersion, String javaVersion, String os, String panelVersion) {
        // UTC to the millisecond, so the file names sort in creation order and two backups in
        // one second get archives of their own.
        String timestamp = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss-SSS")
                .withZone(ZoneId.of("UTC"))
                .format(Instant.now());
        String filename = timestamp + ".zip";

        // A CUSTOM backup archives what the caller selected; with nothing selected it takes the
        // default set for its type.
        List<String> resolvedPaths = type == BackupType.CUSTOM && selectedPaths != null && !selectedPaths.isEmpty()
                ? selectedPaths : resolvePaths(type);

        BackupInfo info = BackupInfo.builder()
                .filename(filename)
                .createdBy(createdBy)
                .type(type)
                .includedPaths(resolvedPaths)
                .minecraftVersion(mcVersion)
                .javaVersion(javaVersion)
                .os(os)
                .minePanelVersion(panelVersion)
                .build();

        // Record the backup with CREATING status before the archive is written
        cache.add(0, info);
        // Persisted before the provider runs, so a crash while the archive is being written leaves
        // a CREATING record on disk.
        saveMetadata();

        File dest = new File(backupsDir, filename);
        try {
            // Any exception from the provider, or from the steps after it in this block, marks the
            // record FAILED. A partly written archive is not removed here.
            provider.create(info, resolvedPaths, dest);
            // The size is read from the file on disk after the provider returns.
            info.setSizeBytes(dest.length());
            info.setStatus(BackupStatus.COMPLETED);
            if (verifyAfterCreate) {
                // No checksum exists yet, so verifyBackup records this archive's hash and sets
                // VERIFIED. A hashing error sets CORRUPTED instead.
                verifyBackup(info.getId());
            }
        } catch (Exception e) {
            info.setStatus(BackupStatus.FAILED);
        }

        saveMetadata();
        // Runs after the final status is set, so the new backup counts toward the limit. Because
        // it sorts last by age, older backups are deleted first.
        enforceRetention();
        return info;
    }

    public List<String> resolvePaths(BackupType type) {
        List<String> paths = new ArrayList<>();
        // A null type throws NullPointerException here. CUSTOM resolves to the same set as FULL,
        // the default that createBackup uses when no paths are selected.
        switch (type) {
            case FULL:
                paths.addAll(getWorldPaths());
                paths.addAll(getPluginPaths());
                paths.addAll(getConfigPaths());
                break;
            case WORLD_ONLY:
                paths.addAll(getWorldPaths());
                break;
            case PLUGINS_ONLY:
                paths.addAll(getPluginPaths());
                break;
            case CONFIG_ONLY:
                paths.addAll(getConfigPaths());
                break;
            case CUSTOM:
                // Default to everything when nothing is selected
                paths.addAll(getWorldPaths());
                paths.addAll(getPluginPaths());
                paths.addAll(getConfigPaths());
                break;
            default:
                break;
        }
        return paths;
    }

    private List<String> getWorldPaths() {
        List<String> paths = new ArrayList<>();
        // Entries are kept exactly as given, so a relative entry is checked against the working
        // directory, not serverRoot. Missing entries and non-directories are skipped silently.
        for (String dir : worldDirs) {
            File f = new File(dir);
            if (f.exists() && f.isDirectory()) paths.add(dir);
        }
        return paths;
    }

    private List<String> getPluginPaths() {
        List<String> paths = new ArrayList<>();
        File pluginsDir = new File(serverRoot, "plugins");
        if (pluginsDir.exists() && pluginsDir.isDirectory()) {
            // listFiles returns null on an I/O error, which yields no plugin paths.
            File[] children = pluginsDir.listFiles();
            if (children != null) {
                for (File child : children) {
                    String name = child.getName();
                    if (child.isDirectory()) {
                        // The panel's own folders are skipped by exact, case-sensitive name.
                        // Plugin jars and any other loose files at the top level are included.
                        if (!name.equals("ServerWebAdmin") && !name.equals("MinePanel")) {
                            paths.add(child.getAbsolutePath());
                        }
                    } else if (child.isFile()) {
                        paths.add(child.getAbsolutePath());
                    }
                }
            }
        }
        return paths;
    }

    private List<String> getConfigPaths() {
        List<String> paths = new ArrayList<>();
        // Only these names directly under serverRoot are considered, and absent ones are simply
        // omitted.
        String[] configs = {"server.properties", "bukkit.yml", "spigot.yml", "paper.yml",
                "paper-global.yml", "paper-world-defaults.yml", "commands.yml", "help.yml",
                "whitelist.json", "ops.json", "banned-players.json", "banned-ips.json", "eula.txt"};
        for (String c : configs) {
            File f = new File(serverRoot, c);
            if (f.exists()) paths.add(f.getAbsolutePath());
        }
        return paths;
    }

    public BackupInfo restoreBackup(UUID id) {
        BackupInfo info = getBackup(id);
        if (info == null) return null;
        // Returns null for an unknown id. Only COMPLETED or VERIFIED backups are restored;
        // CORRUPTED, FAILED, CREATING or VERIFYING ones are refused.
        if (info.getStatus() != BackupStatus.COMPLETED && info.getStatus() != BackupStatus.VERIFIED) {
            return null;
        }

        File backupFile = new File(backupsDir, info.getFilename());
        if (!backupFile.exists()) return null;

        try {
            // Extracts into serverRoot and leaves the record's status unchanged. Every failure
            // returns null, so a caller cannot tell the causes apart.
            provider.restore(backupFile, serverRoot);
            return info;
        } catch (Exception e) {
            return null;
        }
    }

    public boolean deleteBackup(UUID id) {
        BackupInfo info = getBackup(id);
        if (info == null) return false;

        File backupFile = new File(backupsDir, info.getFilename());
        // The result of delete is ignored, so the record is removed even if the file stays behind.
        if (backupFile.exists()) backupFile.delete();
        // Marks the object for any caller still holding it, since the next line takes it out of
        // the cache.
        info.setStatus(BackupStatus.DELETED);
        cache.removeIf(b -> b.getId().equals(id));
        saveMetadata();
        return true;
    }

    /**
     * With no stored checksum, the current file is trusted and its hash recorded. Later runs
     * compare against that hash. An empty checksum counts as absent. A FAILED backup is left as it
     * is, since any archive it left behind is partial.
     */
    public BackupInfo verifyBackup(UUID id) {
        BackupInfo info = getBackup(id);
        if (info == null) return null;
        if (info.getStatus() == BackupStatus.FAILED) return info;

        info.setStatus(BackupStatus.VERIFYING);
        // Saved first, so a run that is interrupted leaves VERIFYING on disk.
        saveMetadata();

        File backupFile = new File(backupsDir, info.getFilename());
        if (!backupFile.exists()) {
            info.setStatus(BackupStatus.CORRUPTED);
            saveMetadata();
            return info;
        }

        try {
            String checksum = ChecksumUtil.sha256(backupFile);
            // A stored hash from an earlier run is compared with the current one, and any changed
            // byte gives a mismatch and CORRUPTED. A CORRUPTED record verified again returns to
            // VERIFIED if the file matches once more.
            if (info.getChecksum() != null && !info.getChecksum().isEmpty()) {
                info.setVerified(checksum.equals(info.getChecksum()));
            } else {
                info.setChecksum(checksum);
                info.setVerified(true);
            }
            info.setStatus(info.isVerified() ? BackupStatus.VERIFIED : BackupStatus.CORRUPTED);
        } catch (Exception e) {
            // A hashing error sets CORRUPTED but leaves the verified flag as it was.
            info.setStatus(BackupStatus.CORRUPTED);
        }
        saveMetadata();
        return info;
    }

    public File getDownloadFile(UUID id) {
        BackupInfo info = getBackup(id);
        if (info == null) return null;
        File f = new File(backupsDir, info.getFilename());
        return f.exists() ? f : null;
    }

    public List<BackupInfo> getBackups() {
        return cache.stream()
                .filter(b -> b.getStatus() != BackupStatus.DELETED)
                .collect(Collectors.toList());
    }

    public BackupInfo getBackup(UUID id) {
        return cache.stream().filter(b -> b.getId().equals(id)).findFirst().orElse(null);
    }

    public long getTotalSize() {
        // A backup whose archive step threw keeps a size of 0, so it adds nothing to the total.
        return getBackups().stream().mapToLong(BackupInfo::getSizeBytes).sum();
    }

    public int getBackupCount() {
        return (int) cache.stream().filter(b -> b.getStatus() != BackupStatus.DELETED).count();
    }

    public String estimateSize(List<String> paths) {
        return formatSize(provider.estimateSize(paths));
    }

    private void enforceRetention() {
        // For example, with a limit of 20 and 23 COMPLETED or VERIFIED backups, the 3 oldest by
        // createdAt are deleted. FAILED and CORRUPTED records are neither counted nor removed, and
        // each deletion saves the metadata again.
        int count = (int) cache.stream()
                .filter(b -> b.getStatus() == BackupStatus.COMPLETED || b.getStatus() == BackupStatus.VERIFIED)
                .count();
        if (count > maxBackups) {
            List<BackupInfo> completed = cache.stream()
                    .filter(b -> b.getStatus() == BackupStatus.COMPLETED || b.getStatus() == BackupStatus.VERIFIED)
                    .sorted((a, b) -> a.getCreatedAt().compareTo(b.getCreatedAt()))
                    .collect(Collectors.toList());
            int toRemove = count - maxBackups;
            for (int i = 0; i < toRemove && i < completed.size(); i++) {
                deleteBackup(completed.get(i).getId());
            }
        }
    }

    /**
     * 512 gives "512 B", 1536 gives "1.5 KB" and 5242880 gives "5.0 MB". String.format uses the
     * default locale, so the decimal separator may be a comma.
     */
    private String formatSize(long bytes) {
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024 * 1024) return String.format("%.1f KB", bytes / 1024.0);
        if (bytes < 1024L * 1024 * 1024) return String.format("%.1f MB", bytes / (1024.0 * 1024));
        return String.format("%.2f GB", bytes / (1024.0 * 1024 * 1024));
    }

    /**
     * Writes and reads the same ISO-8601 form as BackupInfo's adapter, so records stay compatible
     * across both Gson instances.
     */
    private static class InstantAdapter extends TypeAdapter<Instant> {
        @Override
        public void write(JsonWriter out, Instant value) throws IOException {
            if (value == null) out.nullValue();
            else out.value(DateTimeFormatter.ISO_INSTANT.format(value));
        }
        @Override
        public Instant read(JsonReader in) throws IOException {
            if (in.peek() == JsonToken.NULL) { in.nextNull(); return null; }
            return Instant.parse(in.nextString());
        }
    }
}
