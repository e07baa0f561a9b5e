package me.zenleno.serverwebadmin.audit;

/**
 * Represents different types of audit actions that can be logged.
 * Each action represents a specific event or operation in the system.
 */
public enum AuditAction {
    // Authentication Events
    LOGIN_SUCCESS,
    LOGIN_FAILED,
    LOGOUT,
    SESSION_EXPIRED,
    PASSWORD_CHANGED,

    // User Management Events
    USER_CREATED,
    USER_UPDATED,
    USER_DELETED,
    ROLE_CHANGED,
    PASSWORD_RESET,

    // Player Management Events
    PLAYER_KICK,
    PLAYER_BAN,
    PLAYER_UNBAN,
    PLAYER_HEAL,
    PLAYER_FEED,
    PLAYER_KILL,
    PLAYER_GAMEMODE,
    PLAYER_TP,
    WHITELIST_ADD,
    WHITELIST_REMOVE,

    // Console Events
    CONSOLE_COMMAND,

    // Server Management Events
    SERVER_SAVE,
    SERVER_RELOAD,
    SERVER_STOP,

    // Settings Events
    SETTINGS_UPDATED,
    WEB_PORT_CHANGED,
    HOST_CHANGED,
    SESSION_TIMEOUT_CHANGED,

    // File Operations Events
    FILE_CREATED,
    FILE_EDITED,
    FILE_DELETED,
    FILE_RENAMED,
    FILE_MOVED,
    FILE_UPLOADED,
    FILE_DOWNLOADED,
    DIRECTORY_CREATED,
    DIRECTORY_DELETED,

    // Backup Events
    BACKUP_CREATED,
    BACKUP_VERIFIED,
    BACKUP_RESTORED,
    BACKUP_DELETED,
    BACKUP_DOWNLOADED;

    /**
     * Converts a string to an AuditAction enum.
     * @param action The action string to convert
     * @return The AuditAction enum, or SETTINGS_UPDATED as default
     */
    public static AuditAction fromString(String action) {
        // A null name falls back to SETTINGS_UPDATED instead of throwing, so callers always get a
        // non-null action.
        if (action == null) {
            return SETTINGS_UPDATED;
        }
        try {
            // Matching ignores case, so "player_kick" resolves to PLAYER_KICK.
            return AuditAction.valueOf(action.toUpperCase());
        } catch (IllegalArgumentException e) {
            // Unknown names are also recorded as SETTINGS_UPDATED rather than rejected, so a
            // misspelt action is logged as a settings change.
            return SETTINGS_UPDATED;
        }
    }
}
