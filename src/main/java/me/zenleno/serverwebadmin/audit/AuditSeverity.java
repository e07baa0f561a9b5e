package me.zenleno.serverwebadmin.audit;

/**
 * Represents the severity level of an audit action.
 * Used to indicate the importance or risk level of an action.
 */
public enum AuditSeverity {
    /**
     * Informational - normal operations
     */
    INFO,

    /**
     * Warning - requires attention
     */
    WARNING,

    /**
     * Critical - potentially dangerous actions
     */
    CRITICAL;

    /**
     * Converts a string to an AuditSeverity enum.
     * @param severity The severity string to convert
     * @return The AuditSeverity enum, or INFO as default
     */
    public static AuditSeverity fromString(String severity) {
        // A null name falls back to INFO instead of throwing.
        if (severity == null) {
            return INFO;
        }
        try {
            // Matching ignores case, so "warning" resolves to WARNING.
            return AuditSeverity.valueOf(severity.toUpperCase());
        } catch (IllegalArgumentException e) {
            // Unknown names are recorded at the lowest severity rather than rejected.
            return INFO;
        }
    }
}
