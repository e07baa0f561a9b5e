/*
 * Contract for archive backends: create and restore an archive, read its manifest text, and
 * estimate the size of a set of paths in bytes.
 */
package me.zenleno.serverwebadmin.backup;

import java.io.File;
import java.util.List;

public interface BackupProvider {
    void create(BackupInfo info, List<String> paths, File destination) throws Exception;
    void restore(File backupFile, File targetDir) throws Exception;
    String readManifest(File backupFile) throws Exception;
    long estimateSize(List<String> paths);
}
