/*
 * Checks the backup manager against a small server laid out in the working directory before each
 * test. Each test creates archives through the manager and then inspects them: the entry names per
 * backup type, the status after a provider failure, checksum verification, restoring over changed
 * files, trimming to the maximum count, size totals and estimates, metadata reloaded by a new
 * manager, and the manifest inside each archive. The expected-entry sets are the shared fixture
 * the assertions compare against.
 */
package me.zenleno.serverwebadmin.backup;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Runs in Surefire's working directory, which stands for the server root: the panel's data folder
 * is plugins/ServerWebAdmin and the world folder is world, as when the panel runs.
 */
class BackupManagerTest {

    /**
     * Relative, so it resolves against the working directory just as the panel's data folder
     * resolves against the server root.
     */
    private static final File DATA = new File("plugins/ServerWebAdmin");
    private static final Set<String> WORLD = Set.of("world/level.dat", "world/region/r.0.0.mca");
    /**
     * The panel's own config.yml under plugins is written but is not expected, so a plugins backup
     * leaves out the panel's data folder, where the archives themselves are stored.
     */
    private static final Set<String> PLUGINS = Set.of("plugins/Some.jar", "plugins/Other/config.yml");
    /**
     * Only these two root files count as config; custom/notes.txt appears only when custom is
     * selected.
     */
    private static final Set<String> CONFIG = Set.of("server.properties", "eula.txt");

    /**
     * Runs before each test so that the files to archive always start with known content.
     */
    @BeforeEach
    void layOutServer() throws IOException {
        // The data folder and custom are wiped so that archives and metadata from earlier tests
        // never carry over; world and plugins files are simply rewritten below.
        delete(DATA.toPath());
        delete(Path.of("custom"));
        for (String name : List.of("world/level.dat", "world/region/r.0.0.mca", "plugins/Some.jar",
                "plugins/Other/config.yml", "server.properties", "eula.txt", "custom/notes.txt",
                "plugins/ServerWebAdmin/config.yml")) {
            // Each file holds content of followed by its own name, which the restore test compares
            // against.
            write(name, "content of " + name);
        }
    }

    private static void write(String name, String text) throws IOException {
        Path path = Path.of(name);
        // The path is made absolute first because a bare name such as eula.txt has no parent, and
        // getParent would return null.
        Files.createDirectories(path.toAbsolutePath().getParent());
        Files.writeString(path, text);
    }

    private static void delete(Path path) throws IOException {
        if (!Files.exists(path)) return;
        try (Stream<Path> walk = Files.walk(path)) {
            // Sorted deepest first so each folder is already empty when it is deleted, since
            // Files.delete cannot remove a non-empty folder.
            for (Path p : walk.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
        }
    }

    private static BackupManager manager(int maxBackups, boolean verifyAfterCreate) {
        // world is the world folder that WORLD_ONLY and FULL take their files from.
        return new BackupManager(DATA, maxBackups, verifyAfterCreate, List.of("world"), null);
    }

    private static BackupInfo create(BackupManager manager, BackupType type, List<String> selected) {
        // Every backup in these tests is made by alice with the same fixed version strings.
        return manager.createBackup("alice", type, selected, "1.21", "17", "Linux", "1.0");
    }

    private static Set<String> entries(File zip) throws IOException {
        try (ZipFile file = new ZipFile(zip)) {
            // The manifest is left out so that the sets hold only the server files.
            return file.stream().map(ZipEntry::getName)
                    .filter(name -> !name.equals(ZipBackupProvider.MANIFEST)).collect(Collectors.toSet());
        }
    }

    private static Set<String> union(Set<String> a, Set<String> b, Set<String> c) {
        return Stream.of(a, b, c).flatMap(Set::stream).collect(Collectors.toSet());
    }

    @Test
    void createsEachTypeWithItsPathsAndMarksProviderFailures() throws IOException {
        BackupManager manager = manager(20, false);
        BackupInfo full = create(manager, BackupType.FULL, null);
        File fullFile = manager.getDownloadFile(full.getId());
        // FULL covers world, plugins and config, but not custom/notes.txt or the panel's own
        // folder.
        assertEquals(union(WORLD, PLUGINS, CONFIG), entries(fullFile));
        assertEquals(BackupStatus.COMPLETED, full.getStatus());
        // The recorded size is the archive's size on disk, not the total of the files inside it.
        assertEquals(fullFile.length(), full.getSizeBytes());
        assertEquals(WORLD, entries(manager.getDownloadFile(create(manager, BackupType.WORLD_ONLY, null).getId())));
        assertEquals(PLUGINS, entries(manager.getDownloadFile(create(manager, BackupType.PLUGINS_ONLY, null).getId())));
        assertEquals(CONFIG, entries(manager.getDownloadFile(create(manager, BackupType.CONFIG_ONLY, null).getId())));
        BackupInfo custom = create(manager, BackupType.CUSTOM, List.of("custom", "eula.txt"));
        assertEquals(Set.of("custom/notes.txt", "eula.txt"), entries(manager.getDownloadFile(custom.getId())));
        assertEquals(List.of("custom", "eula.txt"), custom.getIncludedPaths());
        // CUSTOM with an empty selection archives the same files as FULL.
        BackupInfo everything = create(manager, BackupType.CUSTOM, List.of());
        assertEquals(union(WORLD, PLUGINS, CONFIG), entries(manager.getDownloadFile(everything.getId())));

        // With the backups folder gone the provider cannot write the archive.
        delete(new File(DATA, "backups").toPath());
        // The failure is recorded as a FAILED status on the returned entry instead of being
        // thrown.
        BackupInfo failed = create(manager, BackupType.FULL, null);
        assertEquals(BackupStatus.FAILED, failed.getStatus());
        assertNull(manager.restoreBackup(failed.getId()));
        // A partial archive left behind is not trusted by a later verify.
        write(new File(DATA, "backups/" + failed.getFilename()).getPath(), "PK partial");
        // A file with the right name still does not move a FAILED backup to VERIFIED or CORRUPTED.
        assertEquals(BackupStatus.FAILED, manager.verifyBackup(failed.getId()).getStatus());
        assertNull(manager.restoreBackup(failed.getId()));
    }

    @Test
    void verifiesAtOnceAndDetectsChangedOrMissingArchives() throws Exception {
        // Verify after create is on, so the status is VERIFIED as soon as the backup is made.
        BackupManager manager = manager(20, true);
        BackupInfo info = create(manager, BackupType.FULL, null);
        File zip = manager.getDownloadFile(info.getId());
        assertEquals(BackupStatus.VERIFIED, info.getStatus());
        assertEquals(ChecksumUtil.sha256(zip), info.getChecksum());
        // SHA-256 written as 64 lower-case hex characters.
        assertTrue(info.getChecksum().matches("[0-9a-f]{64}"));

        byte[] original = Files.readAllBytes(zip.toPath());
        // Appending one byte changes the hash, so verify reports CORRUPTED.
        Files.write(zip.toPath(), new byte[] {1}, java.nio.file.StandardOpenOption.APPEND);
        assertEquals(BackupStatus.CORRUPTED, manager.verifyBackup(info.getId()).getStatus());
        Files.write(zip.toPath(), original);
        // Verify computes the hash again on each call, so writing the original bytes back restores
        // VERIFIED.
        assertEquals(BackupStatus.VERIFIED, manager.verifyBackup(info.getId()).getStatus());
        assertTrue(zip.delete());
        // A missing archive counts as CORRUPTED rather than giving null, which is kept for an
        // unknown id.
        assertEquals(BackupStatus.CORRUPTED, manager.verifyBackup(info.getId()).getStatus());
        assertNull(manager.verifyBackup(UUID.randomUUID()));
    }

    @Test
    void restoresChangedAndDeletedFilesExactly() throws IOException {
        BackupManager manager = manager(20, false);
        BackupInfo info = create(manager, BackupType.FULL, null);
        // One file is changed and another deleted, and both must come back from the archive.
        write("world/level.dat", "griefed");
        Files.delete(Path.of("plugins/Other/config.yml"));

        // Restore returns the same BackupInfo instance on success and null for an unknown id.
        assertSame(info, manager.restoreBackup(info.getId()));
        for (String name : union(WORLD, PLUGINS, CONFIG)) {
            assertEquals("content of " + name, Files.readString(Path.of(name), StandardCharsets.UTF_8), name);
        }
        // The manifest entry is skipped, so no manifest file appears in the server root.
        assertFalse(new File(ZipBackupProvider.MANIFEST).exists());
        assertNull(manager.restoreBackup(UUID.randomUUID()));
    }

    @Test
    void deletesOneAndKeepsOnlyMaxBackups() throws InterruptedException {
        // A maximum of 2 means the third backup removes the oldest.
        BackupManager manager = manager(2, false);
        BackupInfo oldest = create(manager, BackupType.CONFIG_ONLY, null);
        File oldestFile = manager.getDownloadFile(oldest.getId());
        // The pauses give each backup a distinct creation time, so the newest-first order is well
        // defined.
        Thread.sleep(20);
        BackupInfo middle = create(manager, BackupType.CONFIG_ONLY, null);
        Thread.sleep(20);
        BackupInfo newest = create(manager, BackupType.CONFIG_ONLY, null);

        assertEquals(List.of(newest.getId(), middle.getId()),
                manager.getBackups().stream().map(BackupInfo::getId).collect(Collectors.toList()));
        assertFalse(oldestFile.exists());
        // The trimmed backup's own entry is marked DELETED and its archive is removed.
        assertEquals(BackupStatus.DELETED, oldest.getStatus());

        File middleFile = manager.getDownloadFile(middle.getId());
        // A delete removes both the archive and its entry, leaving one of the two backups kept.
        assertTrue(manager.deleteBackup(middle.getId()));
        assertFalse(middleFile.exists());
        assertNull(manager.getBackup(middle.getId()));
        assertFalse(manager.deleteBackup(UUID.randomUUID()));
        assertEquals(1, manager.getBackupCount());
    }

    @Test
    void listsAndLooksUpBackups() {
        BackupManager manager = manager(20, false);
        BackupInfo info = create(manager, BackupType.WORLD_ONLY, null);
        File zip = new File(DATA, "backups/" + info.getFilename());

        assertEquals(List.of(info), manager.getBackups());
        assertSame(info, manager.getBackup(info.getId()));
        assertEquals(1, manager.getBackupCount());
        // With one backup, the total equals that archive's length.
        assertEquals(zip.length(), manager.getTotalSize());
        // The download file is backups/ plus the filename, inside the data folder.
        assertEquals(zip, manager.getDownloadFile(info.getId()));
        assertNull(manager.getBackup(UUID.randomUUID()));
        assertNull(manager.getDownloadFile(UUID.randomUUID()));
    }

    @Test
    void estimatesSizeOfPaths() throws IOException {
        Files.createDirectories(Path.of("sizes/sub"));
        Files.write(Path.of("sizes/a.bin"), new byte[1000]);
        Files.write(Path.of("sizes/sub/b.bin"), new byte[500]);
        Files.write(Path.of("size.bin"), new byte[36]);
        // 1000 plus 500 plus 36 is 1536 bytes, which divided by 1024 is 1.5 KB; the missing path
        // adds nothing, and the expected text is built with String.format so the decimal sign
        // follows the same default locale.
        assertEquals(String.format("%.1f KB", 1.5), manager(20, false).estimateSize(List.of("sizes", "size.bin", "missing")));
        // An empty list gives 0 bytes, shown as 0 B without a decimal.
        assertEquals("0 B", manager(20, false).estimateSize(Collections.emptyList()));
    }

    @Test
    void metadataSurvivesANewManager() throws IOException {
        BackupManager manager = manager(20, true);
        BackupInfo info = create(manager, BackupType.FULL, null);

        // A new manager over the same folder reads the saved metadata, so the status and checksum
        // set by verify are kept.
        BackupInfo read = manager(20, false).getBackup(info.getId());
        assertEquals(info.getFilename(), read.getFilename());
        assertEquals(info.getCreatedAt(), read.getCreatedAt());
        assertEquals(BackupStatus.VERIFIED, read.getStatus());
        assertEquals(info.getChecksum(), read.getChecksum());
        assertEquals(info.getIncludedPaths(), read.getIncludedPaths());

        // Metadata that cannot be read is kept, not written over by the next backup.
        String broken = "[{\"filename\": \"old.zip\"";
        write(new File(DATA, "backups/backup-metadata.json").getPath(), broken);
        create(manager(20, false), BackupType.CONFIG_ONLY, null);
        List<String> kept = new ArrayList<>();
        // Every non-archive file is read, since the broken text may have been moved to another
        // name.
        for (File file : new File(DATA, "backups").listFiles()) {
            if (file.isFile() && !file.getName().endsWith(".zip")) kept.add(Files.readString(file.toPath()));
        }
        assertTrue(kept.contains(broken));
    }

    @Test
    void manifestDescribesTheBackup() throws Exception {
        BackupManager manager = manager(20, false);
        BackupInfo info = create(manager, BackupType.WORLD_ONLY, null);

        // The manifest is the BackupInfo as JSON, so parsing it gives back the id, the paths and
        // the creator.
        BackupInfo manifest = BackupInfo.fromJson(new ZipBackupProvider().readManifest(manager.getDownloadFile(info.getId())));
        assertEquals(info.getId(), manifest.getId());
        // WORLD_ONLY records the world folder given to the manager as its only path.
        assertEquals(List.of("world"), manifest.getIncludedPaths());
        assertEquals("alice", manifest.getCreatedBy());
    }

    @Test
    void enumNamesIgnoreCaseAndFallBackToDefaults() {
        // Names match regardless of case, and null or an unknown name falls back to FULL or
        // COMPLETED.
        assertEquals(BackupType.WORLD_ONLY, BackupType.fromString("world_only"));
        assertEquals(BackupType.FULL, BackupType.fromString(null));
        assertEquals(BackupType.FULL, BackupType.fromString("half"));
        assertEquals(BackupStatus.VERIFIED, BackupStatus.fromString("Verified"));
        assertEquals(BackupStatus.COMPLETED, BackupStatus.fromString(null));
        assertEquals(BackupStatus.COMPLETED, BackupStatus.fromString("lost"));
    }
}
