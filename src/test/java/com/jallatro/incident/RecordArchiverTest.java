/*
 * Drives RecordArchiver end to end against incident_db. Each test creates a last archive table for
 * its own prefix, gets an archiver, archives ArchiveRecords into the current month's table, and
 * checks the rows and the reader's bookkeeping with SQL. getArchiver needs the last table to be
 * named in the reader's archive_tables list and copies still-active events from it. updateAndClose
 * marks events not reported since the previous call as removed and records the run.
 */
package com.jallatro.incident;

import static com.jallatro.base.dbutils.DBUtilsTest.exec;
import static com.jallatro.base.dbutils.DBUtilsTest.query;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.jallatro.base.dbutils.DBConnector;
import com.jallatro.base.dbutils.DBUtils;
import com.jallatro.base.tctime.TCTime;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Runs RecordArchiver against the MariaDB that scripts/start-mariadb.sh
 * starts.  Archivers are cached for the life of the JVM, so each test
 * has a table prefix of its own.
 */
public class RecordArchiverTest {
    private static final String DB = "incident_db";
    private static final String ZONE = "Asia/Kathmandu";
    private static final String READER = DBConnector.getDefault().getReaderID();
    /**
     * Selects rows whose end time is the marker written for events that are no longer reported.
     */
    private static final String REMOVED = "e_datetime='" + MiscUtil.REMOVED_EVENT_DATETIME + "'";
    private String savedTables;

    /**
     * Every test rewrites this reader's archive_tables list, so the list is saved before each test
     * and written back after it.
     */
    @Before
    public void saveArchiveTables() throws Exception { savedTables = DBUtils.getLastArchiveTables(); }

    @After
    public void restoreArchiveTables() throws Exception { DBUtils.setLastArchiveTables(savedTables); }

    /** Creates <prefix>_2000_01 as the last archive table of <prefix>, beside the given entries. */
    private static String lastTable(String prefix, String otherEntries) throws Exception {
        String last = prefix + "_2000_01";
        // Dropping the current month's table as well makes every run start with an empty target
        // table.
        exec("DROP TABLE IF EXISTS " + DB + "." + last + ", " + table(prefix));
        exec("CREATE TABLE " + DB + "." + last + " LIKE " + DB + ".archived_incident_record");
        // The whole list is replaced: the 2000_01 table comes first, followed by the given
        // entries.
        DBUtils.setLastArchiveTables(last + otherEntries);
        return DB + "." + last;
    }

    private static RecordArchiver archiver(String prefix) throws Exception {
        lastTable(prefix, "");
        return RecordArchiver.getArchiver(DB, prefix);
    }

    private static String table(String prefix) { return DB + "." + prefix + MiscUtil.getArchiveTableSuffix(); }

    private static ArchiveRecord record(String street) {
        ArchiveRecord rec = new ArchiveRecord();
        rec.setMain_st(street);
        rec.setTime_zone(TimeZone.getTimeZone(ZONE));
        rec.setS_datetime(new TCTime());
        rec.setMarket("Chicago");
        return rec;
    }

    @Test
    public void archiveRecordsInsertsEachNewRecordOnce() throws Exception {
        RecordArchiver archiver = archiver("t_batch");
        archiver.archiveRecords(Arrays.asList(record("Main St"), record("Oak St")));
        // Archiving the same two records again adds no rows, so unchanged records are written only
        // once.
        archiver.archiveRecords(Arrays.asList(record("Main St"), record("Oak St")));
        assertEquals("2", query("SELECT COUNT(*) FROM " + table("t_batch")));
        assertEquals("2", query("SELECT COUNT(*) FROM " + table("t_batch") + " WHERE reader_id='" + READER + "'"));

        LocalDateTime written = LocalDateTime.parse(
                query("SELECT s_datetime FROM " + table("t_batch") + " WHERE main_st='Main St'").replace(' ', 'T'));
        // The start time is compared with the wall clock in the record's own zone, which shows it
        // is stored as local time there.
        assertTrue(Duration.between(written, LocalDateTime.now(ZoneId.of(ZONE))).abs().getSeconds() < 60);

        // An empty prefix is rejected.
        assertThrows(IllegalArgumentException.class, () -> RecordArchiver.getArchiver(DB, ""));
    }

    @Test
    public void newArchiverRollsOverAndRestoresActiveEvents() throws Exception {
        String old = lastTable("t_roll", ";other_2000_01");
        // Rows with the 1970 end time stand for open events: event 10 has records 1 and 2, event
        // 20 also has a removed row, and record 4 belongs to another reader.
        exec("INSERT INTO " + old + " (record_key, event_key, e_datetime, reader_id) VALUES"
                + " (1, 10, '1970-01-01 00:00:00', '" + READER + "'),"
                + " (2, 10, '1970-01-01 00:00:00', '" + READER + "'),"
                + " (3, 20, '1970-01-01 00:00:00', '" + READER + "'),"
                + " (3, 20, '" + MiscUtil.REMOVED_EVENT_DATETIME + "', '" + READER + "'),"
                + " (4, 30, '1970-01-01 00:00:00', 'another_reader')");
        RecordArchiver.getArchiver(DB, "t_roll");
        // Only record 2 is copied: one row of event 10, nothing of event 20 because it was
        // removed, and nothing from the other reader.
        assertEquals("2", query("SELECT GROUP_CONCAT(record_key) FROM " + table("t_roll")));
        // The new table takes the old one's place at the head of the list, and other_2000_01 is
        // kept after it.
        assertEquals("t_roll" + MiscUtil.getArchiveTableSuffix() + ";other_2000_01", DBUtils.getLastArchiveTables());

        // The restored event is not reported in this iteration: it is marked as removed.
        RecordArchiver.updateAndClose(1000, 1);
        assertEquals("2", query("SELECT GROUP_CONCAT(record_key) FROM " + table("t_roll") + " WHERE " + REMOVED));
    }

    @Test
    public void updateAndCloseMarksUnreportedEventsAndRecordsTheRun() throws Exception {
        RecordArchiver archiver = archiver("t_close");
        archiver.archiveRecords(Arrays.asList(record("Elm St"), record("Pine St")));
        // This call follows a batch with both streets; the second call follows a batch holding
        // only Elm St, so Pine St is marked removed.
        RecordArchiver.updateAndClose(5000, 7);
        archiver.archiveRecords(Arrays.asList(record("Elm St")));
        RecordArchiver.updateAndClose(5000, 7);

        assertEquals("Pine St", query("SELECT GROUP_CONCAT(main_st) FROM " + table("t_close") + " WHERE " + REMOVED));
        // The first and second arguments of updateAndClose end up as sleep_time and reader_type,
        // and last_run falls within the current minute.
        assertEquals("5000 7 0", query("SELECT CONCAT(sleep_time, ' ', reader_type, ' ',"
                + " TIMESTAMPDIFF(MINUTE, last_run, NOW())) FROM startdb.reader_info WHERE reader_id='" + READER + "'"));
    }

    @Test
    public void customEventKeyFields() throws Exception {
        RecordArchiver archiver = archiver("t_keys");
        // Only main_st and market form the event key, so direction no longer tells events apart.
        archiver.setEventKeyFields("main_st, market");
        ArchiveRecord eastbound = record("Lake St");
        eastbound.setMain_dir("EB");
        ArchiveRecord westbound = record("Lake St");
        westbound.setMain_dir("WB");
        archiver.archiveRecords(Arrays.asList(eastbound, westbound));
        // Both rows are stored because they differ in main_dir, but they share one event key.
        assertEquals("2 1", query("SELECT CONCAT(COUNT(*), ' ', COUNT(DISTINCT event_key)) FROM " + table("t_keys")));

        // A list that holds no field name once blanks are dropped is rejected.
        assertThrows(IllegalArgumentException.class, () -> archiver.setEventKeyFields(" , "));
    }

    @Test
    public void defaultEventKeyFollowsTheSourceEventId() throws Exception {
        RecordArchiver archiver = archiver("t_ids");
        ArchiveRecord first = record("Lake St");
        ArchiveRecord second = record("Lake Shore Dr");
        ArchiveRecord other = record("Clark St");
        first.setEvent_id_orig("E1");
        second.setEvent_id_orig("E1");
        archiver.archiveRecords(Arrays.asList(first, second, other));
        // The records with the same event_id_orig share a key even though their streets differ;
        // Clark St, with no source ID, gets its own key.
        assertEquals("3 2", query("SELECT CONCAT(COUNT(*), ' ', COUNT(DISTINCT event_key)) FROM " + table("t_ids")));
    }

    @Test
    public void newArchiverNeedsTheLastTable() throws Exception {
        exec("DROP TABLE IF EXISTS " + table("t_none"));
        // With an empty list and no table for the prefix, there is no old table to roll over from.
        DBUtils.setLastArchiveTables("");
        RuntimeException e = assertThrows(RuntimeException.class, () -> RecordArchiver.getArchiver(DB, "t_none"));
        assertTrue(e.getMessage().startsWith("Old table doesn't exist"));
    }
}
