/*
 * Checks the audit manager and its JSON storage against a temporary folder that JUnit creates anew
 * for each test. Managers are built over that folder, fed entries, and read back through the same
 * manager, a second manager, or the storage class directly, which shows what lives in memory and
 * what has reached disk. Together the tests pin down the newest-first order, trimming to a
 * maximum, the write after 50 unsaved entries, paging, search, filters, deletes, cleanup, flush,
 * shutdown, reload and the disabled mode.
 */
package me.zenleno.serverwebadmin.audit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

class AuditLogManagerTest {

    /**
     * A new empty folder for each test, so managers in one test never see another test's entries.
     */
    @TempDir
    File folder;

    /**
     * The recording flag is always true here; only the disabled-manager test builds one with it
     * off.
     */
    private AuditLogManager manager(int maxEntries, int cleanupDays, boolean cleanupOnStartup) {
        return new AuditLogManager(folder, maxEntries, cleanupDays, cleanupOnStartup, true);
    }

    /**
     * Fills every field, so search and filter results depend only on the username, the action and
     * the timestamp passed in.
     */
    private static AuditLog entry(String username, AuditAction action, Instant timestamp) {
        return AuditLog.builder().id(UUID.randomUUID()).timestamp(timestamp).action(action)
                .severity(AuditSeverity.INFO).status(AuditStatus.SUCCESS).username(username)
                .role("ADMIN").ip("127.0.0.1").target("server").details(Map.of()).build();
    }

    private static List<UUID> ids(List<AuditLog> logs) {
        return logs.stream().map(AuditLog::getId).collect(Collectors.toList());
    }

    /**
     * The manager writes its storage under the data subfolder of the folder it is given.
     */
    private File dataFile() {
        return new File(folder, "data/audit_logs.json");
    }

    @Test
    void recordsNewestFirstTrimsAndWritesOnTheFiftiethEntry() {
        // With a maximum of 48, the 49th entry pushes the first one out.
        AuditLogManager audit = manager(48, 90, false);
        audit.log(AuditAction.PLAYER_KICK, AuditSeverity.WARNING, AuditStatus.SUCCESS,
                "alice", "ADMIN", "10.0.0.1", "Steve", Map.of("reason", "spam"));
        // This overload takes no details map, yet the stored entry reads back with an empty map,
        // not null.
        audit.log("bob", "MOD", "10.0.0.2", AuditAction.CONSOLE_COMMAND, AuditSeverity.INFO, "say hi", AuditStatus.DENIED);
        AuditLog third = entry("carol", AuditAction.SERVER_SAVE, Instant.now());
        audit.logEntry(third);

        List<AuditLog> logs = audit.getAllLogs();
        // The entries were logged as alice, bob, carol, and the manager returns the newest first.
        assertEquals(List.of("carol", "bob", "alice"),
                logs.stream().map(AuditLog::getUsername).collect(Collectors.toList()));
        assertEquals(AuditStatus.DENIED, logs.get(1).getStatus());
        assertEquals("say hi", logs.get(1).getTarget());
        assertEquals(Map.of(), logs.get(1).getDetails());
        assertEquals("spam", logs.get(2).getDetails().get("reason"));
        UUID first = logs.get(2).getId();

        // The loop adds entries 3 to 48, which is 46 more and 49 in all, one over the maximum,
        // while still short of the 50 unsaved entries that trigger a write.
        for (int i = 3; i < 49; i++) audit.logEntry(entry("user" + i, AuditAction.LOGIN_SUCCESS, Instant.now()));
        assertEquals(48, audit.count());
        assertNull(audit.getLogById(first), "the oldest entry is trimmed beyond maxEntries");
        assertFalse(dataFile().exists(), "49 unsaved entries stay in memory");

        audit.logEntry(entry("user49", AuditAction.LOGIN_SUCCESS, Instant.now()));
        assertTrue(dataFile().exists(), "the 50th unsaved entry writes the file");
        // The written file holds only the 48 kept entries, not the 50 logged.
        assertEquals(48, new JsonAuditStorageProvider(new File(folder, "data")).count());
    }

    @Test
    void readsPagesByIdAndCount() {
        // A maximum of 0 keeps everything, since all 60 entries remain.
        AuditLogManager audit = manager(0, 0, false);
        for (int i = 0; i < 60; i++) audit.logEntry(entry("user" + i, AuditAction.LOGIN_SUCCESS, Instant.now()));

        List<AuditLog> all = audit.getAllLogs();
        assertEquals(60, audit.count());
        // Pages start at 0, so page 2 of 25 covers indices 50 to 74, of which only 50 to 59 exist.
        assertEquals(ids(all.subList(50, 60)), ids(audit.getLogs(2, 25)));
        // Page 3 would start at index 75, past the 60 entries, so it is empty.
        assertTrue(audit.getLogs(3, 25).isEmpty());
        // Lookup by id returns the very instance held in memory, not a copy.
        assertSame(all.get(7), audit.getLogById(all.get(7).getId()));
        assertNull(audit.getLogById(UUID.randomUUID()));
    }

    @Test
    void searchIgnoresCaseOverEveryFieldIncludingTheIp() {
        AuditLogManager audit = manager(100, 90, false);
        audit.log(AuditAction.PLAYER_KICK, AuditSeverity.WARNING, AuditStatus.SUCCESS,
                "Alice", "Owner", "FE80::1", "Steve", null);
        audit.log("bob", "MOD", "127.0.0.1", AuditAction.LOGIN_SUCCESS, AuditSeverity.INFO, "panel", AuditStatus.SUCCESS);
        // Alice was logged first, so she sits at index 1 in the newest-first list.
        UUID alice = audit.getAllLogs().get(1).getId();

        // These keywords hit the username, the action name, the target, the severity name, the
        // role and the IP, each regardless of case.
        for (String keyword : List.of("alice", "kick", "STEVE", "warn", "owner", "FE80", "fe80")) {
            assertEquals(List.of(alice), ids(audit.search(keyword)), keyword);
        }
        assertEquals(2, audit.search("I").size());
        // An empty or null keyword returns nothing rather than every entry.
        assertTrue(audit.search("").isEmpty());
        assertTrue(audit.search(null).isEmpty());
    }

    @Test
    void filtersByEachCriterionAndAnInclusiveTimeRange() {
        AuditLogManager audit = manager(100, 90, false);
        Instant t = Instant.parse("2026-12-01T10:00:00Z");
        AuditLog kick = entry("Admin", AuditAction.PLAYER_KICK, t);
        // Logged without a username, which a username filter skips.
        AuditLog warn = AuditLog.builder().id(UUID.randomUUID()).timestamp(t.plusSeconds(60))
                .action(AuditAction.PLAYER_BAN).severity(AuditSeverity.CRITICAL).status(AuditStatus.FAILED).build();
        AuditLog late = entry("admin2", AuditAction.PLAYER_KICK, t.plusSeconds(120));
        audit.logEntry(kick);
        audit.logEntry(warn);
        audit.logEntry(late);

        // Both kicks match, newest first, and the ban is left out.
        assertEquals(List.of(late.getId(), kick.getId()), ids(audit.filter(AuditAction.PLAYER_KICK, null, null, null, null, null)));
        assertEquals(List.of(warn.getId()), ids(audit.filter(null, AuditSeverity.CRITICAL, null, null, null, null)));
        assertEquals(List.of(warn.getId()), ids(audit.filter(null, null, AuditStatus.FAILED, null, null, null)));
        // The username filter is a case-insensitive substring match: ADM hits Admin and admin2,
        // and the entry with no username is skipped.
        assertEquals(List.of(late.getId(), kick.getId()), ids(audit.filter(null, null, null, "ADM", null, null)));
        long from = t.toEpochMilli();
        long to = t.plusSeconds(60).toEpochMilli();
        // Both ends are inclusive: kick at t and warn at t plus 60 seconds match, while late at t
        // plus 120 seconds does not.
        assertEquals(List.of(warn.getId(), kick.getId()), ids(audit.filter(null, null, null, null, from, to)));
        // An empty username applies no constraint, so even the entry with no username is returned.
        assertEquals(3, audit.filter(null, null, null, "", null, null).size());
    }

    @Test
    void deletesOneAtOnceAndClearsAll() {
        AuditLogManager audit = manager(100, 90, false);
        AuditLog keep = entry("keep", AuditAction.LOGIN_SUCCESS, Instant.now());
        AuditLog drop = entry("drop", AuditAction.LOGIN_SUCCESS, Instant.now());
        audit.logEntry(keep);
        audit.logEntry(drop);

        // Returns true only when an entry with that id existed.
        assertTrue(audit.deleteById(drop.getId()));
        assertFalse(audit.deleteById(UUID.randomUUID()));
        // A fresh manager over the same folder already lacks the deleted entry, so a delete is
        // written at once, unlike a log.
        assertEquals(List.of(keep.getId()), ids(manager(100, 90, false).getAllLogs()), "the delete is written at once");

        // Returns how many entries were removed, here the one left after the delete.
        assertEquals(1, audit.clear());
        assertEquals(0, audit.count());
        assertEquals(0, new JsonAuditStorageProvider(new File(folder, "data")).count());
    }

    @Test
    void cleanupDropsExpiredAndExcessEntriesAlsoOnStartup() {
        // With a 90-day age, the 31-day-old entry survives here and reaches disk through the
        // flush.
        AuditLogManager writer = manager(100, 90, false);
        Instant now = Instant.now();
        AuditLog expired = entry("old", AuditAction.LOGIN_SUCCESS, now.minus(31, ChronoUnit.DAYS));
        AuditLog oldest = entry("a", AuditAction.LOGIN_SUCCESS, now.minusSeconds(300));
        AuditLog middle = entry("b", AuditAction.LOGIN_SUCCESS, now.minusSeconds(200));
        AuditLog newest = entry("c", AuditAction.LOGIN_SUCCESS, now.minusSeconds(100));
        // Logged out of time order, so only the cleanup's sort puts the oldest last.
        for (AuditLog log : List.of(middle, oldest, newest, expired)) writer.logEntry(log);
        writer.flush();

        // Built without startup cleanup, so all four entries load even though the limits are 2
        // entries and 30 days.
        AuditLogManager later = manager(2, 30, false);
        assertEquals(4, later.count());
        // Startup cleanup drops the 31-day-old entry as past 30 days, sorts the rest by time, and
        // keeps the newest 2, c and b, dropping a.
        assertEquals(List.of(newest.getId(), middle.getId()), ids(manager(2, 30, true).getAllLogs()));
        // An explicit cleanup on an already loaded manager gives the same result as the startup
        // cleanup.
        later.cleanup();
        assertEquals(List.of(newest.getId(), middle.getId()), ids(later.getAllLogs()));
    }

    @Test
    void flushShutdownAndReloadKeepEntries() {
        AuditLogManager audit = manager(100, 90, false);
        // Built before anything is written, so it loads an empty store and sees later writes only
        // after a reload.
        AuditLogManager other = manager(100, 90, false);
        audit.log(AuditAction.CONSOLE_COMMAND, AuditSeverity.CRITICAL, AuditStatus.SUCCESS,
                "alice", "ADMIN", "10.0.0.1", "console", Map.of("command", "op bob"));
        audit.flush();
        AuditLog logged = audit.getAllLogs().get(0);
        // A third manager reads the flushed file, showing the timestamp, the action and the
        // details map survive the JSON round trip unchanged.
        AuditLog read = manager(100, 90, false).getLogById(logged.getId());
        assertEquals(logged.getTimestamp(), read.getTimestamp());
        assertEquals(AuditAction.CONSOLE_COMMAND, read.getAction());
        assertEquals(Map.of("command", "op bob"), read.getDetails());

        audit.log("bob", "MOD", "10.0.0.2", AuditAction.FILE_EDITED, AuditSeverity.INFO, "server.properties", AuditStatus.SUCCESS);
        // The FILE_EDITED entry was never flushed; shutdown is what writes it.
        audit.shutdown();
        assertEquals(0, other.count());
        other.reload();
        // After the reload the order matches too, so newest first holds for entries read from
        // disk.
        assertEquals(ids(audit.getAllLogs()), ids(other.getAllLogs()));
        assertEquals(AuditAction.FILE_EDITED, other.getAllLogs().get(0).getAction());
    }

    @Test
    void disabledManagerRecordsNothingAndCreatesNoFolder() {
        File dataFolder = new File(folder, "panel");
        // Disabled but with startup cleanup on, and still nothing is written and the folder is
        // never made.
        AuditLogManager audit = new AuditLogManager(dataFolder, 100, 90, true, false);
        audit.log("alice", "ADMIN", "10.0.0.1", AuditAction.LOGIN_SUCCESS, AuditSeverity.INFO, "panel", AuditStatus.SUCCESS);
        audit.logEntry(entry("bob", AuditAction.LOGOUT, Instant.now()));
        audit.shutdown();
        assertEquals(0, audit.count());
        assertFalse(dataFolder.exists());
    }

    @Test
    void jsonStorageUsedDirectly() throws IOException {
        // The storage class is used without a manager and writes audit_logs.json straight into the
        // folder it is given.
        JsonAuditStorageProvider storage = new JsonAuditStorageProvider(new File(folder, "store"));
        Instant now = Instant.now();
        AuditLog old = entry("old", AuditAction.LOGIN_FAILED, now.minus(10, ChronoUnit.DAYS));
        AuditLog recent = AuditLog.builder().id(UUID.randomUUID()).timestamp(now).action(AuditAction.PLAYER_BAN)
                .username("bob").ip("FE80::2").details(Map.of("reason", "grief")).build();
        AuditLog extra = entry("carol", AuditAction.LOGOUT, now);

        storage.saveAll(List.of(old, recent));
        storage.save(extra);
        // Unlike the manager, storage returns entries in the order they were saved, oldest first,
        // and save appends to what saveAll wrote.
        assertEquals(List.of(old.getId(), recent.getId(), extra.getId()), ids(storage.loadAll()));
        assertEquals(3, storage.count());
        assertEquals("grief", storage.findById(recent.getId()).getDetails().get("reason"));
        assertNull(storage.findById(UUID.randomUUID()));
        assertEquals(List.of(recent.getId()), ids(storage.searchByKeyword("fe80")));
        // FAILED matches the old entry only through its action, LOGIN_FAILED, since the other
        // entries have SUCCESS or no status.
        assertEquals(List.of(old.getId()), ids(storage.searchByKeyword("FAILED")));

        assertTrue(storage.deleteById(extra.getId()));
        assertFalse(storage.deleteById(extra.getId()));
        // The cutoff is one day back, so only the 10-day-old entry goes; extra is already deleted
        // and recent is newer.
        assertEquals(1, storage.deleteOlderThan(now.minus(1, ChronoUnit.DAYS)));
        assertEquals(List.of(recent.getId()), ids(storage.loadAll()));
        // Returns the count removed, the one recent entry.
        assertEquals(1, storage.deleteAll());
        assertEquals(0, storage.count());

        // A file that cannot be read is kept, not written over by the next save.
        String broken = "[{\"username\": \"alice\"";
        Files.writeString(new File(folder, "store/audit_logs.json").toPath(), broken);
        storage.save(extra);
        // The unreadable content is treated as empty, so only the newly saved entry is loaded.
        assertEquals(List.of(extra.getId()), ids(storage.loadAll()));
        List<String> kept = new ArrayList<>();
        // Every file in the folder is read, since the test checks that the broken text was kept
        // without depending on the file it was moved to.
        for (File file : new File(folder, "store").listFiles()) kept.add(Files.readString(file.toPath()));
        assertTrue(kept.contains(broken));
    }

    @Test
    void enumNamesIgnoreCaseAndFallBackToDefaults() {
        // Names match regardless of case, and null or an unknown name falls back to each enum's
        // default.
        assertEquals(AuditAction.PLAYER_KICK, AuditAction.fromString("player_Kick"));
        assertEquals(AuditAction.SETTINGS_UPDATED, AuditAction.fromString(null));
        assertEquals(AuditAction.SETTINGS_UPDATED, AuditAction.fromString("jump"));
        assertEquals(AuditSeverity.WARNING, AuditSeverity.fromString("warning"));
        assertEquals(AuditSeverity.INFO, AuditSeverity.fromString(null));
        assertEquals(AuditSeverity.INFO, AuditSeverity.fromString("loud"));
        assertEquals(AuditStatus.DENIED, AuditStatus.fromString("Denied"));
        assertEquals(AuditStatus.SUCCESS, AuditStatus.fromString(null));
        assertEquals(AuditStatus.SUCCESS, AuditStatus.fromString("maybe"));
    }
}
