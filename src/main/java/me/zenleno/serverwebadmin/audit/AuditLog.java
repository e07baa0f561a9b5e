/*
 * Holds one audit entry as ten plain fields, filled only through the nested Builder or by Gson
 * through the private no-argument constructor. The Builder gathers values by chained setters, and
 * build copies them field by field into a new entry. Nothing is checked or defaulted, so any field
 * left unset reads back as null.
 */
package me.zenleno.serverwebadmin.audit;

import java.time.Instant;
import java.util.Map;
import java.util.UUID;

/**
 * One audit entry: who did what, to which target, when, and with what outcome. Instances come
 * only from the Builder or from Gson, and do not change after building.
 */
public class AuditLog {

    /**
     * Never generated here: an entry has an id only if the caller set one, as the tests do with a
     * random UUID.
     */
    private UUID id;
    private Instant timestamp;
    private AuditAction action;
    private AuditSeverity severity;
    private AuditStatus status;
    private String username;
    private String role;
    private String ip;
    private String target;
    /**
     * Free-form extra data such as a kick reason or a console command; the tests read it back
     * unchanged after a JSON round trip.
     */
    private Map<String, Object> details;

    /**
     * Private, so callers must use builder(). Gson can still use this no-argument constructor when
     * reading JSON.
     */
    private AuditLog() {}

    /**
     * Each getter returns null for a field the builder never set; the manager's username filter
     * relies on this when it skips such entries.
     */
    public UUID getId() { return id; }
    public Instant getTimestamp() { return timestamp; }
    public AuditAction getAction() { return action; }
    public AuditSeverity getSeverity() { return severity; }
    public AuditStatus getStatus() { return status; }
    public String getUsername() { return username; }
    public String getRole() { return role; }
    public String getIp() { return ip; }
    public String getTarget() { return target; }
    public Map<String, Object> getDetails() { return details; }

    /**
     * Each call returns a fresh, empty Builder, so builders never share state.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * No setter is required and each can be called again, with the last value winning; the same
     * Builder can build several entries that all carry its current values.
     */
    public static class Builder {
        private UUID id;
        private Instant timestamp;
        private AuditAction action;
        private AuditSeverity severity;
        private AuditStatus status;
        private String username;
        private String role;
        private String ip;
        private String target;
        private Map<String, Object> details;

        public Builder id(UUID id) { this.id = id; return this; }
        public Builder timestamp(Instant timestamp) { this.timestamp = timestamp; return this; }
        public Builder action(AuditAction action) { this.action = action; return this; }
        public Builder severity(AuditSeverity severity) { this.severity = severity; return this; }
        public Builder status(AuditStatus status) { this.status = status; return this; }
        public Builder username(String username) { this.username = username; return this; }
        public Builder role(String role) { this.role = role; return this; }
        public Builder ip(String ip) { this.ip = ip; return this; }
        public Builder target(String target) { this.target = target; return this; }
        public Builder details(Map<String, Object> details) { this.details = details; return this; }

        /**
         * Every field is copied as it stands. For example, an entry built with only an id, a
         * timestamp, an action, a severity and a status gets a null username, role, ip, target and
         * details.
         */
        public AuditLog build() {
            AuditLog log = new AuditLog();
            log.id = this.id;
            log.timestamp = this.timestamp;
            log.action = this.action;
            log.severity = this.severity;
            log.status = this.status;
            log.username = this.username;
            log.role = this.role;
            log.ip = this.ip;
            log.target = this.target;
            log.details = this.details;
            return log;
        }
    }
}
