package me.zenleno.serverwebadmin.audit;

import java.io.File;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * Central manager for audit logging operations.
 * Handles CRUD operations, filtering, searching, and cleanup.
 * Thread-safe with write-behind caching.
 */
public class AuditLogManager {

    /**
     * This is null when logging is disabled, so every method that reaches storage must check
     * enabled first.
     */
    private final AuditStorageProvider storage;
    /**
     * Kept newest first. Paging, and trimming the oldest entries from the tail, both depend on
     * this order.
     */
    private final List<AuditLog> cache;
    private final int maxEntries;
    private final int cleanupDays;
    private final boolean enabled;
    private final Object lock = new Object();
    /**
     * Entries added since the last write. Every flush, clear and reload resets it to zero.
     */
    private int unsavedCount = 0;
    /**
     * Up to 49 entries can exist only in memory until the next flush or shutdown.
     */
    private static final int FLUSH_THRESHOLD = 50;

    /**
     * Creates a new AuditLogManager.
     *
     * @param dataFolder The folder to store audit data
     * @param maxEntries Maximum number of entries to keep
     * @param cleanupDays Days after which old entries are deleted
     * @param cleanupOnStartup Whether to run cleanup on startup
     * @param enabled Whether audit logging is enabled
     */
    public AuditLogManager(File dataFolder, int maxEntries, int cleanupDays,
                          boolean cleanupOnStartup, boolean enabled) {
        this.enabled = enabled;
        // When disabled, no folder is created and no file is read. The limits are stored as given,
        // without the defaults below.
        if (!enabled) {
            this.storage = null;
            this.cache = new ArrayList<>();
            this.maxEntries = maxEntries;
            this.cleanupDays = cleanupDays;
            return;
        }

        File auditFolder = new File(dataFolder, "data");
        this.storage = new JsonAuditStorageProvider(auditFolder);
        // Non-positive limits fall back to defaults: maxEntries 0 becomes 10000, and cleanupDays
        // -5 becomes 90.
        this.maxEntries = maxEntries > 0 ? maxEntries : 10000;
        this.cleanupDays = cleanupDays > 0 ? cleanupDays : 90;

        // Load existing logs into cache
        // Copied into a mutable list because logEntry inserts and trims in place.
        this.cache = new ArrayList<>(storage.loadAll());
        // Sort by timestamp descending (newest first)
        this.cache.sort((a, b) -> b.getTimestamp().compareTo(a.getTimestamp()));

        // Run cleanup on startup if enabled
        if (cleanupOnStartup) {
            // Runs after the sort because cleanup trims from the tail. It also rewrites the file
            // even when nothing expires.
            cleanup();
        }
    }

    /**
     * Logs an audit entry with full details.
     *
     * @param action The action type
     * @param severity The severity level
     * @param status The status
     * @param username The username
     * @param role The user's role
     * @param ip The IP address
     * @param target The target
     * @param details Additional details
     */
    public void log(AuditAction action, AuditSeverity severity, AuditStatus status,
                   String username, String role, String ip, String target,
                   Map<String, Object> details) {
        if (!enabled) return;

        // Each entry gets a random id and the current time. Null details become an empty map, so
        // stored entries never carry null details.
        AuditLog log = AuditLog.builder()
                .id(UUID.randomUUID())
                .timestamp(Instant.now())
                .action(action)
                .severity(severity)
                .status(status)
                .username(username)
                .role(role)
                .ip(ip)
                .target(target)
                .details(details != null ? details : new HashMap<>())
                .build();

        logEntry(log);
    }

    /**
     * Logs an audit entry with basic details.
     *
     * @param username The username
     * @param role The user's role
     * @param ip The IP address
     * @param action The action
     * @param severity The severity
     * @param target The target
     * @param status The status
     */
    public void log(String username, String role, String ip, AuditAction action,
                   AuditSeverity severity, String target, AuditStatus status) {
        if (!enabled) return;

        log(action, severity, status, username, role, ip, target, new HashMap<>());
    }

    /**
     * Logs an existing AuditLog entry.
     *
     * @param log The AuditLog to store
     */
    public void logEntry(AuditLog log) {
        if (!enabled) return;

        synchronized (lock) {
            // Add to beginning of list (newest first)
            cache.add(0, log);
            unsavedCount++;

            // Enforce max entries
            if (cache.size() > maxEntries) {
                cache.subList(maxEntries, cache.size()).clear();
            }

            // Flush to disk if threshold reached
            if (unsavedCount >= FLUSH_THRESHOLD) {
                // Writes the whole cache, not just new entries, so every 50th entry rewrites the
                // full file.
                flushInternal();
            }
        }
    }

    /**
     * Gets a page of logs.
     *
     * @param page The page number (0-indexed)
     * @param size The page size
     * @return The list of logs
     */
    public List<AuditLog> getLogs(int page, int size) {
        synchronized (lock) {
            // Page and size must be non-negative. Page 2 with size 25 covers indexes 50 to 74;
            // with 60 entries it returns 50 to 59.
            int start = page * size;
            int end = Math.min(start + size, cache.size());

            // A page past the end returns an empty list instead of letting subList throw.
            if (start >= cache.size()) {
                return new ArrayList<>();
            }

            // Returns a copy so callers never hold a view into the live cache.
            return new ArrayList<>(cache.subList(start, end));
        }
    }

    /**
     * Gets all logs.
     *
     * @return List of all audit logs (newest first)
     */
    public List<AuditLog> getAllLogs() {
        synchronized (lock) {
            return new ArrayList<>(cache);
        }
    }

    /**
     * Gets a log by ID.
     *
     * @param id The log UUID
     * @return The AuditLog or null if not found
     */
    public AuditLog getLogById(UUID id) {
        synchronized (lock) {
            return cache.stream()
                    .filter(log -> log.getId().equals(id))
                    .findFirst()
                    .orElse(null);
        }
    }

    /**
     * Gets the total count of logs.
     *
     * @return Total number of audit entries
     */
    public int count() {
        synchronized (lock) {
            return cache.size();
        }
    }

    /**
     * Searches logs by keyword.
     *
     * @param keyword The search keyword
     * @return Matching logs
     */
    public List<AuditLog> search(String keyword) {
        synchronized (lock) {
            // An empty or null keyword matches nothing, not everything.
            if (keyword == null || keyword.isEmpty()) {
                return new ArrayList<>();
            }

            // Lower-cased once here because containsKeyword expects a lowercase keyword.
            String lowerKeyword = keyword.toLowerCase();
            return cache.stream()
                    .filter(log -> containsKeyword(log, lowerKeyword))
                    .collect(Collectors.toList());
        }
    }

    /**
     * Filters logs based on criteria.
     *
     * @param action Filter by action type (null for all)
     * @param severity Filter by severity (null for all)
     * @param status Filter by status (null for all)
     * @param username Filter by username (null for all)
     * @param fromEpoch Start timestamp (null for no start limit)
     * @param toEpoch End timestamp (null for no end limit)
     * @return Filtered logs
     */
    public List<AuditLog> filter(AuditAction action, AuditSeverity severity,
                                AuditStatus status, String username,
                                Long fromEpoch, Long toEpoch) {
        synchronized (lock) {
            return cache.stream()
                    .filter(log -> action == null || log.getAction() == action)
                    .filter(log -> severity == null || log.getSeverity() == severity)
                    .filter(log -> status == null || log.getStatus() == status)
                    .filter(log -> {
                        if (username == null || username.isEmpty()) return true;
                        // Case-insensitive substring match, so "adm" matches "Admin". An entry
                        // logged without a username matches no name.
                        return log.getUsername() != null
                                && log.getUsername().toLowerCase().contains(username.toLowerCase());
                    })
                    .filter(log -> {
                        if (fromEpoch == null) return true;
                        // Both bounds are inclusive and compared in epoch milliseconds.
                        return log.getTimestamp().toEpochMilli() >= fromEpoch;
                    })
                    .filter(log -> {
                        if (toEpoch == null) return true;
                        return log.getTimestamp().toEpochMilli() <= toEpoch;
                    })
                    .collect(Collectors.toList());
        }
    }

    /**
     * Deletes a log by ID.
     *
     * @param id The log UUID
     * @return true if deleted successfully
     */
    public boolean deleteById(UUID id) {
        if (!enabled) return false;

        synchronized (lock) {
            // A successful delete is written at once rather than waiting for the flush threshold.
            boolean removed = cache.removeIf(log -> log.getId().equals(id));
            if (removed) {
                flushInternal();
            }
            return removed;
        }
    }

    /**
     * Deletes all logs.
     *
     * @return Number of logs deleted
     */
    public int clear() {
        if (!enabled) return 0;

        synchronized (lock) {
            // Returns the cache size, not the number of entries that were in the file.
            int count = cache.size();
            cache.clear();
            unsavedCount = 0;
            storage.deleteAll();
            return count;
        }
    }

    /**
     * Runs cleanup operation.
     */
    public void cleanup() {
        if (!enabled) return;

        synchronized (lock) {
            // Drops entries strictly older than cleanupDays days before now.
            Instant cutoff = Instant.now().minus(cleanupDays, ChronoUnit.DAYS);
            cache.removeIf(log -> log.getTimestamp().isBefore(cutoff));

            // Also enforce max entries
            if (cache.size() > maxEntries) {
                // Re-sorted so the entries removed from the tail are the oldest.
                cache.sort((a, b) -> b.getTimestamp().compareTo(a.getTimestamp()));
                while (cache.size() > maxEntries) {
                    cache.remove(cache.size() - 1);
                }
            }

            // Always writes, which also persists any entries still below the flush threshold.
            flushInternal();
        }
    }

    /**
     * Flushes the cache to disk.
     */
    public void flush() {
        if (!enabled) return;

        synchronized (lock) {
            flushInternal();
        }
    }

    /**
     * Reloads logs from disk into the cache.
     */
    public void reload() {
        if (!enabled) return;

        synchronized (lock) {
            // Any entries not yet flushed are discarded and replaced by the file contents.
            cache.clear();
            cache.addAll(storage.loadAll());
            cache.sort((a, b) -> b.getTimestamp().compareTo(a.getTimestamp()));
            unsavedCount = 0;
        }
    }

    /**
     * Shuts down the manager, ensuring all data is saved.
     */
    public void shutdown() {
        if (!enabled) return;

        synchronized (lock) {
            // Must be called to persist entries added since the last threshold flush.
            flushInternal();
        }
    }

    /**
     * Internal flush operation.
     * Must be called within synchronized block.
     */
    private void flushInternal() {
        if (!enabled) return;

        // Passes a snapshot so storage never iterates the live cache.
        storage.saveAll(new ArrayList<>(cache));
        unsavedCount = 0;
    }

    /**
     * Checks if a log contains the given keyword.
     *
     * @param log The audit log to check
     * @param keyword The keyword to search for (lowercase)
     * @return true if the log contains the keyword
     */
    private boolean containsKeyword(AuditLog log, String keyword) {
        // Action and severity names are searchable, so "kick" matches PLAYER_KICK.
        return (log.getUsername() != null && log.getUsername().toLowerCase().contains(keyword)) ||
               (log.getAction() != null && log.getAction().name().toLowerCase().contains(keyword)) ||
               (log.getTarget() != null && log.getTarget().toLowerCase().contains(keyword)) ||
               (log.getSeverity() != null && log.getSeverity().name().toLowerCase().contains(keyword)) ||
               (log.getRole() != null && log.getRole().toLowerCase().contains(keyword)) ||
               (log.getIp() != null && log.getIp().toLowerCase().contains(keyword));
    }
}
