package me.zenleno.serverwebadmin.backup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Writes backups as zip archives. Entries are named by their path relative to the working
 * directory, which is the server's root when the server runs, so restoring into the server root
 * puts every file back where it was. Each archive also holds its BackupInfo as a manifest.
 */
public class ZipBackupProvider implements BackupProvider {

    /**
     * Entry holding info.toJson(). Restore skips it, so it never lands in the server folder.
     */
    static final String MANIFEST = "backup-manifest.json";

    @Override
    public void create(BackupInfo info, List<String> paths, File destination) throws Exception {
        Path root = Path.of("").toAbsolutePath();
        Path archive = destination.toPath().toAbsolutePath().normalize();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(destination))) {
            for (File file : collectFiles(paths)) {
                Path source = file.toPath().toAbsolutePath().normalize();
                // Never archive the archive being written, should a selected path contain it.
                if (source.equals(archive)) continue;
                String name = root.relativize(source).toString();
                zip.putNextEntry(new ZipEntry(name.replace(File.separatorChar, '/')));
                Files.copy(source, zip);
                zip.closeEntry();
            }
            zip.putNextEntry(new ZipEntry(MANIFEST));
            zip.write(info.toJson().getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
    }

    /**
     * Extracts every entry but the manifest into targetDir, making folders and overwriting files.
     */
    @Override
    public void restore(File backupFile, File targetDir) throws Exception {
        try (ZipFile zip = new ZipFile(backupFile)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (entry.getName().equals(MANIFEST)) continue;
                // create writes file entries only, so each file's folders are made from its path.
                File out = new File(targetDir, entry.getName());
                out.getParentFile().mkdirs();
                try (InputStream in = zip.getInputStream(entry)) {
                    Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    @Override
    public String readManifest(File backupFile) throws Exception {
        try (ZipFile zip = new ZipFile(backupFile)) {
            ZipEntry entry = zip.getEntry(MANIFEST);
            if (entry == null) throw new IOException("No manifest in " + backupFile);
            try (InputStream in = zip.getInputStream(entry)) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
    }

    /**
     * Total bytes of the files under the paths. Paths that do not exist count as nothing.
     */
    @Override
    public long estimateSize(List<String> paths) {
        long total = 0;
        for (File file : collectFiles(paths)) {
            total += file.length();
        }
        return total;
    }

    /**
     * Every regular file under the given paths, each path a file or a folder.
     */
    private static List<File> collectFiles(List<String> paths) {
        List<File> files = new ArrayList<>();
        for (String path : paths) {
            collect(new File(path), files);
        }
        return files;
    }

    private static void collect(File file, List<File> files) {
        if (file.isFile()) {
            files.add(file);
        } else if (file.isDirectory()) {
            // listFiles returns null on an I/O error; such a folder adds nothing.
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) collect(child, files);
            }
        }
    }
}
