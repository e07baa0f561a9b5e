package me.zenleno.serverwebadmin.audit;

import java.time.Instant;
import java.util.List;
import java.util.UUID;

/**
 * Storage provider interface for audit logs.
 * Allows swapping storage backends.
 */
public interface AuditStorageProvider {

    /**
     * Saves a single audit log entry.
     *
     * @param log The audit log to save
     */
    void save(AuditLog log);

    /**
     * Saves multiple audit log entries in a batch.
     *
     * @param logs The logs to save
     */
    void saveAll(List<AuditLog> logs);

    /**
     * Loads all logs from storage.
     *
     * @return List of all audit logs
     */
    List<AuditLog> loadAll();

    /**
     * Finds a log by its UUID.
     *
     * @param id The UUID to search for
     * @return The AuditLog or null if not found
     */
    AuditLog findById(UUID id);

    /**
     * Searches logs by keyword (username, action, target, severity, role, ip).
     *
     * @param keyword The keyword to search for
     * @return List of matching logs
     */
    List<AuditLog> searchByKeyword(String keyword);

    /**
     * Deletes a log by its UUID.
     *
     * @param id The UUID to delete
     * @return true if deleted successfully
     */
    boolean deleteById(UUID id);

    /**
     * Deletes all logs older than the specified timestamp.
     *
     * @param cutoff The cutoff instant
     * @return Number of logs deleted
     */
    int deleteOlderThan(Instant cutoff);

    /**
     * Deletes all logs.
     *
     * @return Number of logs deleted
     */
    int deleteAll();

    /**
     * Gets the total count of logs.
     *
     * @return Total number of logs
     */
    int count();
}
