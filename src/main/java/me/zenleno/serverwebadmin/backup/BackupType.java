/*
 * Kinds of backup content. fromString ignores case, and maps null or unknown names to FULL.
 */
package me.zenleno.serverwebadmin.backup;

public enum BackupType {
    FULL, WORLD_ONLY, PLUGINS_ONLY, CONFIG_ONLY, CUSTOM;

    public static BackupType fromString(String s) {
        if (s == null) return FULL;
        try {
            return valueOf(s.toUpperCase());
        } catch (IllegalArgumentException e) {
            return FULL;
        }
    }
}
