/*
 * Lifecycle states of a backup. fromString ignores case, and maps null or unknown names to
 * COMPLETED.
 */
package me.zenleno.serverwebadmin.backup;

public enum BackupStatus {
    CREATING, COMPLETED, FAILED, VERIFYING, VERIFIED, CORRUPTED, RESTORING, DELETED;

    public static BackupStatus fromString(String s) {
        if (s == null) return COMPLETED;
        try {
            return valueOf(s.toUpperCase());
        } catch (IllegalArgumentException e) {
            return COMPLETED;
        }
    }
}
