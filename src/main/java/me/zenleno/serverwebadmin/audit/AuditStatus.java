package me.zenleno.serverwebadmin.audit;

/**
 * Represents the status of an audit action.
 * Indicates whether the action was successful, failed, or denied.
 */
public enum AuditStatus {
    /**
     * Action completed successfully
     */
    SUCCESS,

    /**
     * Action failed
     */
    FAILED,

    /**
     * Action was denied (permission, validation, etc.)
     */
    DENIED;

    /**
     * Converts a string to an AuditStatus enum.
     * @param status The status string to convert
     * @return The AuditStatus enum, or SUCCESS as default
     */
    public static AuditStatus fromString(String status) {
        // A null name falls back to SUCCESS instead of throwing.
        if (status == null) {
            return SUCCESS;
        }
        try {
            // Matching ignores case, so "denied" resolves to DENIED.
            return AuditStatus.valueOf(status.toUpperCase());
        } catch (IllegalArgumentException e) {
            // Unknown names are recorded as SUCCESS rather than rejected.
            return SUCCESS;
        }
    }
}
