/*
 * Runs one backup the way the panel would and reports on it. Both managers are built over the
 * panel's data folder. A FULL backup is made, recorded in the audit log and verified, and then
 * every backup and audit entry is printed. The audit manager is shut down last so that entries
 * still held in memory reach disk.
 */
import me.zenleno.serverwebadmin.audit.AuditAction;
import me.zenleno.serverwebadmin.audit.AuditLog;
import me.zenleno.serverwebadmin.audit.AuditLogManager;
import me.zenleno.serverwebadmin.audit.AuditSeverity;
import me.zenleno.serverwebadmin.audit.AuditStatus;
import me.zenleno.serverwebadmin.backup.BackupInfo;
import me.zenleno.serverwebadmin.backup.BackupManager;
import me.zenleno.serverwebadmin.backup.BackupType;

import java.io.File;
import java.util.List;

/**
 * Uses the library as the panel does, in the server folder it runs in: logs who made a backup,
 * makes a FULL backup, verifies it, and prints the backups and the audit entries.
 */
public class PanelExample {

    public static void main(String[] args) {
        File dataFolder = new File("plugins/ServerWebAdmin");
        // In the order the tests pass them: at most 10000 entries, a 90-day cleanup age, no
        // cleanup at startup, and recording switched on.
        AuditLogManager audit = new AuditLogManager(dataFolder, 10000, 90, false, true);
        // At most 20 archives are kept and none is verified right after it is made, so the verify
        // below sets the status.
        BackupManager backups = new BackupManager(dataFolder, 20, false, List.of("world"), null);

        // No selected paths are given, because a FULL backup takes its paths from the type.
        BackupInfo info = backups.createBackup("admin", BackupType.FULL, null, null,
                System.getProperty("java.version"), System.getProperty("os.name"), null);
        audit.log("admin", "ADMIN", "127.0.0.1", AuditAction.BACKUP_CREATED, AuditSeverity.INFO,
                info.getFilename(), AuditStatus.SUCCESS);
        // The returned entry carries the status the check found, so the print below shows VERIFIED
        // or CORRUPTED.
        info = backups.verifyBackup(info.getId());
        System.out.println("Backup " + new File(dataFolder, "backups/" + info.getFilename())
                + ": " + info.getStatus() + ", " + info.getSizeBytes() + " bytes");

        System.out.println("Backups (" + backups.getBackupCount() + "):");
        for (BackupInfo b : backups.getBackups()) {
            System.out.println("  " + b.getFilename() + " " + b.getType() + " " + b.getStatus() + " " + b.getSizeBytes() + " bytes");
        }
        System.out.println("Audit entries (" + audit.count() + "):");
        for (AuditLog log : audit.getAllLogs()) {
            System.out.println("  " + log.getTimestamp() + " " + log.getUsername() + " " + log.getAction() + " " + log.getTarget());
        }
        // Entries are written to disk only once 50 are unsaved, so without this call the single
        // entry above would be lost.
        audit.shutdown();
    }
}
