/*
 * Holds the metadata of one backup archive and converts it to and from JSON. Instances come either
 * from the nested builder, which fills in a random id, the current time, CREATING status and an
 * empty path list before any of its setters run, or from fromJson, which fills the fields straight
 * from JSON by reflection. After building, only status, size, checksum and the verified flag can
 * change, through the four public setters. Instants pass through a private adapter as ISO-8601 UTC
 * text, so records survive a round trip through Gson.
 */
package me.zenleno.serverwebadmin.backup;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BackupInfo {

    private UUID id;
    private String filename;
    private Instant createdAt;
    private String createdBy;
    private BackupType type;
    private BackupStatus status;
    private long sizeBytes;
    private String checksum;
    private boolean verified;
    private List<String> includedPaths;
    private String minecraftVersion;
    private String javaVersion;
    private String os;
    private String minePanelVersion;

    /**
     * The adapter turns each Instant into a single ISO-8601 string. BackupManager's own adapter
     * writes and reads the same form, so each class can parse the other's output.
     */
    private static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(Instant.class, new InstantAdapter())
            .create();

    /**
     * Private, so outside code goes through the builder. Gson still uses it when reading JSON, so
     * a record from fromJson gets none of the builder defaults, and any field missing from the
     * JSON stays null, zero or false.
     */
    private BackupInfo() {}

    public UUID getId() { return id; }
    public String getFilename() { return filename; }
    public Instant getCreatedAt() { return createdAt; }
    public String getCreatedBy() { return createdBy; }
    public BackupType getType() { return type; }
    public BackupStatus getStatus() { return status; }
    public long getSizeBytes() { return sizeBytes; }
    public String getChecksum() { return checksum; }
    public boolean isVerified() { return verified; }
    /**
     * Returns the stored list itself, so changes made through it alter this record and what toJson
     * writes later.
     */
    public List<String> getIncludedPaths() { return includedPaths; }
    public String getMinecraftVersion() { return minecraftVersion; }
    public String getJavaVersion() { return javaVersion; }
    public String getOs() { return os; }
    public String getMinePanelVersion() { return minePanelVersion; }

    public void setStatus(BackupStatus status) { this.status = status; }
    public void setSizeBytes(long sizeBytes) { this.sizeBytes = sizeBytes; }
    public void setChecksum(String checksum) { this.checksum = checksum; }
    public void setVerified(boolean verified) { this.verified = verified; }

    public String toJson() {
        // Writes compact JSON with fields named as declared. Null fields are left out, since this
        // Gson instance does not enable serializeNulls.
        return GSON.toJson(this);
    }

    public static BackupInfo fromJson(String json) {
        // Malformed JSON, or a timestamp that Instant.parse rejects, throws from here rather than
        // returning a partial record.
        return GSON.fromJson(json, BackupInfo.class);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private UUID id;
        private String filename;
        private Instant createdAt;
        private String createdBy;
        private BackupType type;
        private BackupStatus status;
        private long sizeBytes;
        private String checksum;
        private boolean verified;
        private List<String> includedPaths;
        private String minecraftVersion;
        private String javaVersion;
        private String os;
        private String minePanelVersion;

        /**
         * These defaults let a caller build a valid record by giving only filename, type and the
         * like. Each default can still be overwritten by the chained setters below.
         */
        public Builder() {
            this.id = UUID.randomUUID();
            this.createdAt = Instant.now();
            this.status = BackupStatus.CREATING;
            this.includedPaths = new ArrayList<>();
        }

        public Builder id(UUID id) { this.id = id; return this; }
        public Builder filename(String filename) { this.filename = filename; return this; }
        public Builder createdAt(Instant createdAt) { this.createdAt = createdAt; return this; }
        public Builder createdBy(String createdBy) { this.createdBy = createdBy; return this; }
        public Builder type(BackupType type) { this.type = type; return this; }
        public Builder status(BackupStatus status) { this.status = status; return this; }
        public Builder sizeBytes(long sizeBytes) { this.sizeBytes = sizeBytes; return this; }
        public Builder checksum(String checksum) { this.checksum = checksum; return this; }
        public Builder verified(boolean verified) { this.verified = verified; return this; }
        /**
         * Copies the given list, so later changes by the caller do not reach the backup; a null
         * list throws NullPointerException here.
         */
        public Builder includedPaths(List<String> paths) { this.includedPaths = new ArrayList<>(paths); return this; }
        public Builder minecraftVersion(String v) { this.minecraftVersion = v; return this; }
        public Builder javaVersion(String v) { this.javaVersion = v; return this; }
        public Builder os(String os) { this.os = os; return this; }
        public Builder minePanelVersion(String v) { this.minePanelVersion = v; return this; }

        /**
         * The path list is handed over, not copied, so two objects built from one builder share
         * the same list.
         */
        public BackupInfo build() {
            BackupInfo info = new BackupInfo();
            info.id = this.id;
            info.filename = this.filename;
            info.createdAt = this.createdAt;
            info.createdBy = this.createdBy;
            info.type = this.type;
            info.status = this.status;
            info.sizeBytes = this.sizeBytes;
            info.checksum = this.checksum;
            info.verified = this.verified;
            info.includedPaths = this.includedPaths;
            info.minecraftVersion = this.minecraftVersion;
            info.javaVersion = this.javaVersion;
            info.os = this.os;
            info.minePanelVersion = this.minePanelVersion;
            return info;
        }
    }

    private static class InstantAdapter extends TypeAdapter<Instant> {
        @Override
        public void write(JsonWriter out, Instant value) throws IOException {
            // Null becomes a JSON null. ISO_INSTANT always renders in UTC with a trailing Z, and
            // shows fractional seconds only when they are non-zero.
            if (value == null) out.nullValue();
            else out.value(DateTimeFormatter.ISO_INSTANT.format(value));
        }
        @Override
        public Instant read(JsonReader in) throws IOException {
            // Consuming the null token keeps the reader aligned on the next value. Text that is
            // not ISO-8601 makes Instant.parse throw DateTimeParseException, which then propagates
            // out of fromJson.
            if (in.peek() == JsonToken.NULL) { in.nextNull(); return null; }
            return Instant.parse(in.nextString());
        }
    }
}
