package com.jallatro.incident;

import com.jallatro.base.dbutils.DBConnector;
import com.jallatro.base.dbutils.DBUtils;
import com.jallatro.base.tctime.TCTime;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TimeZone;

import org.apache.log4j.Logger;

/**
 * Rules for generating record key and event key
 * of a traffic event:
 * 
 * 1, The event key is defined by the event.  The record key 
 * is defined by the record.
 * 2, The record key is computed based on all fields of the record, 
 * including reader_id.
 * 3, By default, the following fields are concatenated into 
 * a long string, which is then hashed to give the final event_key:
 *   event_id_orig, main_dir, market
 * (if event_id_orig is set) or
 *   main_st, main_dir, s_cross_st, s_cross_st_dir, e_cross_st, e_cross_st_dir, 
 *   s_lat, s_long, market, event_type_orig
 * 4, The list of fields can be configured through setEventKeyFields(), 
 * which overwrites the default setting.
 */
public class RecordArchiver {
    private static final Logger LOGGER = Logger.getLogger(RecordArchiver.class);
    private String archiveDB = "incident_db";
    private String lastArchiveTable = "";
    private String tablePrefix = "archived_incident_record";
    private String archiveTable;
    private SimpleDateFormat javaDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Keyed by record key. Holds the records of the previous iteration, or those restored from the
     * last table at start-up.
     */
    private LinkedHashMap<Long, RecordInfo> oldRecordsInfo = new LinkedHashMap<Long, RecordInfo>();
    private LinkedHashMap<Long, RecordInfo> newRecordsInfo = new LinkedHashMap<Long, RecordInfo>();
    /**
     * Separates joined fields so neighbouring values cannot run together. Without it, "ab"+"c" and
     * "a"+"bc" would give the same text.
     */
    private static final String DIV = "*_*";

    private boolean useDefaultEventKeyFields = true;
    private String eventKeyFields;
    private HashSet<String> eventKeyFieldsSet;

    // Records without an end datetime are reported again and again.  
    // Such a record is archived again only after <repeatRecordPeriod> 
    // milliseconds have passed since it was last inserted.
    private boolean batchArchive = true;
    /**
     * 780000 ms is 13 minutes.
     */
    private int repeatRecordPeriod = 780000; 

    /**
     * The cache lives for the whole process. updateAndClose() relies on it to reach every
     * archiver.
     */
    private static HashMap<String, RecordArchiver> archivers =
            new HashMap<String, RecordArchiver>();

    /**
     * This method is the public method to get a archiver.
     * Once gets the archiver, can call archiveRecords() to log 
     * records to the database.
     * 
     * The return of this method is cached, so after the first call,  
     * subsequent calls to this method for the same archive table will 
     * return the same archiver.
     * 
     * @param
     *     db: the name of the database, where the archive table locates.
     *     tablePrefix: prefix of the archive table.  A suffix added to
     *     this prefix will form the complete name of the archive table.
     * @throw
     *     SQLException if 
     *     (1) failed to create a new archive table as needed or
     *     (2) failed to copy unfinished previous records.
     */
    public static RecordArchiver getArchiver(String db, String tablePrefix) 
            throws SQLException {
        // Example key: "incident_db.archived_incident_record". One archiver, with its own record
        // state, exists per key.
        String archiverKey = db + "." + tablePrefix;
        if (!archivers.containsKey(archiverKey)) {
            RecordArchiver archiver = new RecordArchiver(db, tablePrefix);
            archivers.put(archiverKey, archiver);
        }
        return archivers.get(archiverKey);
    }

    /**
     * This constructor can only be called through getArchiver().
     * The record info of unfinished events is restored from the database.
     * 
     * @param
     *     db: the name of the database, with which the archive table created.
     *     archiveTablePrefix: prefix of the table.  A suffix added to
     *     this prefix will form the complete name of the archive table.
     */
    private RecordArchiver(String db, String archiveTablePrefix) 
            throws SQLException {
        LOGGER.info("Creating new archiver...");
        // A null or empty db falls back to the default name, while a missing table prefix is
        // rejected.
        if (db != null && !db.isEmpty()) { archiveDB = db; }
        else {
            LOGGER.warn("Name of archive DB not set.  "
                    + "Use default instead: " + archiveDB);
        }
        if (archiveTablePrefix != null && !archiveTablePrefix.isEmpty()) {
            tablePrefix = archiveTablePrefix;
        } 
        else {
            throw new IllegalArgumentException(
                    "Name of archive table must be set.");
        }
        // init() must run before changeArchiveTableIfNeeded(). It supplies lastArchiveTable, which
        // the switch uses as the source table.
        init();
        changeArchiveTableIfNeeded();
        LOGGER.info("Created new archiver for " 
                + archiveDB + "." + tablePrefix);
    }

    /**
     * Only to be called from constructor.
     * @throw
     *     SQLException.
     */
    private void init() throws SQLException {
        getLastArchiveTable();
        LOGGER.info("Last archive table is " + lastArchiveTable);
        restoreRecordsInfo();
        LOGGER.info("Restored " + oldRecordsInfo.size() + " keys");
    }


    /**
     * Saves the last archive table in variable <lastArchiveTable>.
     * Only to be called from constructor.
     * @throw
     *     SQLException.
     */
    private void getLastArchiveTable() throws SQLException {
        // The first entry whose name contains the prefix wins, compared case-insensitively. If
        // none matches, lastArchiveTable stays "".
        String[] tables = DBUtils.getLastArchiveTables().split(";");
        for (String table : tables) {
            if (table.toLowerCase().contains(tablePrefix.toLowerCase())) {
                lastArchiveTable = table.trim();
                break;
            }
        }
    }


    /**
     * Reads in info from the database and 
     * saves them into map <oldRecordsInfo>, which contains 
     * the latest records of this reader's events from the last 
     * archive table, except events marked as removed.
     * 
     * Only to be called from constructor.
     * @throw
     *     SQLException.
     */
    private void restoreRecordsInfo() throws SQLException {
        // If no earlier table was found, or it is gone, oldRecordsInfo starts empty and every
        // record of the first iteration is inserted.
        if (!DBUtils.tableExists(archiveDB, lastArchiveTable)) return;

        Statement stmt = null;
        ResultSet rs = null;

        try {
            Connection conn = DBConnector.getDefault().connect();  
            String readerID = DBConnector.getDefault().getReaderID();
            String lastArchiveTableFull = archiveDB + "." + lastArchiveTable;
            // Takes the highest-id row of each event_key for this reader and drops events whose
            // last row carries the removed marker. The result is keyed by record_key.
            String qry = 
                    "SELECT record_key, event_key, insert_time"
                    + " FROM " + lastArchiveTableFull + " AS ar "
                    + "JOIN ("
                    + "SELECT MAX(id) AS id FROM " + lastArchiveTableFull + " "
                    + "WHERE reader_id='" + readerID + "' "
                    + "GROUP BY event_key) AS ids USING(id) "
                    + "WHERE e_datetime<>'" + MiscUtil.REMOVED_EVENT_DATETIME + "'";
            stmt = conn.createStatement();
            rs = stmt.executeQuery(qry);
            while (rs.next()) {
                long recordKey = rs.getLong("record_key");
                long eventKey = rs.getLong("event_key");
                // Epoch milliseconds, compared with System.currentTimeMillis() in
                // isOldRecordWithoutEndDatetime().
                long insertTime = rs.getTimestamp("insert_time").getTime();
                oldRecordsInfo.put(recordKey, new RecordInfo(recordKey, eventKey, insertTime));
            }
        }
        finally {
            DBUtils.closeResultSet(rs);
            DBUtils.closeStatement(stmt);
        }
    }


    /**
     * Logs a given list of records received from a data collector into 
     * the database.  Once inserted a record, save its event_key value
     * in variable <newRecordsInfo>.
     * 
     * @throw
     *     SQLException.
     */
    public void archiveRecords(List<ArchiveRecord> records) throws SQLException {
        // Switching before inserting ensures a suffix change takes effect before any row is
        // written.
        changeArchiveTableIfNeeded();

        LOGGER.info("Start archiving records into " + archiveTable);

        int numRecords = 0;
        // A null list inserts and logs nothing. An empty list logs that 0 records were inserted.
        if (records != null) {
            if (!records.isEmpty()) {               
                numRecords = insertRecords(records);
            }
            LOGGER.info("Inserted " + numRecords + " new records into archive table.  "
                    + "(Received " + records.size() + " records from data source.)");
        }
    }


    /**
     * For a given list of archive records, insert each record 
     * into the archive table.
     * 
     * @return
     *     the number of records inserted into the database.
     * @throw
     *     SQLException.
     */
    private int insertRecords(List<ArchiveRecord> records) throws SQLException {
        LOGGER.debug("insertRecords()");
        PreparedStatement pstmt = null;
        int numRecords = 0;

        try{
            Connection con = DBConnector.getDefault().connect();
            // In batch mode, auto-commit is turned off so all inserts of this call are committed
            // together at the end. The previous auto-commit setting is restored afterwards.
            boolean isAutoCommit = con.getAutoCommit(); con.setAutoCommit(!batchArchive);
            String tableFullName = archiveDB + "." + archiveTable;
            String columns = "record_key, s_datetime, e_datetime, time_zone,"
                    + " s_time_of_day, e_time_of_day, day_of_week,"
                    + " main_st, main_dir, s_cross_st, s_cross_st_dir, e_cross_st, e_cross_st_dir,"
                    + " s_lat, s_long, e_lat, e_long,"
                    + " s_location_offset, s_location_type,"
                    + " e_location_offset, e_location_type,"
                    + " city, market, county, state, country, event_id_orig, event_key,"
                    + " num_lanes, lanes_affected, itis_code_orig,"
                    + " severity_orig, event_type_orig, description,"
                    + " source_url, reader_id";
            // 35 commas give 36 columns and so 36 placeholders. The setters in
            // computeKeysAndSetStatementParameters() must follow this column order exactly.
            int numColumns = MiscUtil.countOccurrences(columns, ',') + 1;
            String sql =
                    "INSERT INTO " + tableFullName
                    + " (" + columns + ") "
                    + "VALUES(?" + MiscUtil.repeat(",?", numColumns-1) + ")";
            pstmt = con.prepareStatement(sql);

            boolean hasNewRecord = false;
            for (ArchiveRecord record : records) {
                // Set the statement parameters and get the keys of this record
                RecordInfo recInfo = computeKeysAndSetStatementParameters(pstmt, record);
                long recordKey = recInfo.recordKey;
                long eventKey = recInfo.eventKey;

                // We are going to check two conditions.  If one is true, 
                // this record will be inserted into the archive table.
                // C1. If true, it means we already encountered this record.
                if (!newRecordsInfo.containsKey(recordKey)) {
                    long insertTime = -1;
                    if (oldRecordsInfo.containsKey(recordKey)) { 
                        insertTime = (oldRecordsInfo.get(recordKey)).insertTime; }

                    // C2. If true, we have to insert this record into the archive table because 
                    // either this record is a new one, or it has no e_datetime and 
                    // <repeatRecordPeriod> has passed since it was last inserted.
                    if (!oldRecordsInfo.containsKey(recordKey) ||
                            isOldRecordWithoutEndDatetime(record, recordKey)) { 
                        LOGGER.debug("Archiving record: " + record);
                        if (batchArchive) { pstmt.addBatch(); }
                        else { pstmt.executeUpdate(); }
                        numRecords++; hasNewRecord = true; 
                        // The insert time is taken when the row is queued for the batch, not when
                        // it is committed.
                        insertTime = System.currentTimeMillis(); }

                    // Regardless of C2, we mark this record as new.
                    newRecordsInfo.put(recordKey, new RecordInfo(recordKey, eventKey, insertTime));
                }
            }

            // executeBatch() and commit() run only if at least one row was queued. In non-batch
            // mode each executeUpdate() is already auto-committed.
            if (batchArchive && hasNewRecord) { pstmt.executeBatch(); con.commit(); }
            con.setAutoCommit(isAutoCommit);
            return numRecords;
        }
        catch (SQLException e) { LOGGER.error(e.getMessage()); throw e; }
        finally { DBUtils.closeStatement(pstmt); }
    }


    /**
     * For a given archive record, this method sets parameters 
     * of the prepared statement argument.
     * It also returns the key values of this record.
     */
    private RecordInfo computeKeysAndSetStatementParameters(PreparedStatement pstmt, ArchiveRecord rec) 
            throws SQLException {
        TimeZone tz = rec.getTime_zone();

        TCTime s_tc = rec.getS_datetime();
        // A missing start time is treated as epoch and stored as MiscUtil.NULL_DATETIME. The same
        // applies to the end time below.
        if (s_tc == null) { s_tc = new TCTime(); s_tc.setToEpoch();  }
        String s_datetime = s_tc.isEpoch() ? 
                MiscUtil.NULL_DATETIME : 
                    s_tc.getLocalTime(tz, javaDateFormat);

                TCTime e_tc = rec.getE_datetime();
                if (e_tc == null) { e_tc = new TCTime(); e_tc.setToEpoch(); }
                String e_datetime = e_tc.isEpoch() ? 
                        MiscUtil.NULL_DATETIME :
                            e_tc.getLocalTime(tz, javaDateFormat);

                        String s_time_of_day = rec.getS_time_of_day();
                        String e_time_of_day = rec.getE_time_of_day();
                        String day_of_week = rec.getDay_of_week();
                        String main_st = rec.getMain_st();
                        String main_dir = rec.getMain_dir();
                        String s_cross_st = rec.getS_cross_st();
                        String s_cross_st_dir = rec.getS_cross_st_dir();
                        String e_cross_st = rec.getE_cross_st();
                        String e_cross_st_dir = rec.getE_cross_st_dir();
                        double s_lat = rec.getS_lat();
                        double s_long = rec.getS_long();
                        double e_lat = rec.getE_lat();
                        double e_long = rec.getE_long();
                        double s_location_offset = rec.getS_location_offset();
                        String s_location_type = rec.getS_location_type();
                        double e_location_offset = rec.getE_location_offset();
                        String e_location_type = rec.getE_location_type();
                        String city = rec.getCity();
                        String market = rec.getMarket();
                        String county = rec.getCounty();
                        String state = rec.getState();
                        String country = rec.getCountry();
                        String event_id_orig = rec.getEvent_id_orig();
                        int num_lanes = rec.getNum_lanes();
                        String lanes_affected = rec.getLanes_affected();
                        int itis_code_orig = rec.getItis_code_orig();
                        int severity_orig = rec.getSeverity_orig();
                        int event_type_orig = rec.getEvent_type_orig().id();
                        String description = rec.getDescription();
                        String source_url = rec.getSource_url();
                        // reader_id comes from the connector, not the record, so the same record
                        // read by two readers gets two record keys.
                        String reader_id = DBConnector.getDefault().getReaderID();
                        String time_zone = tz.getID();

                        // We compute the event key based on the default fields 
                        // or on the set <eventKeyFieldsSet>.
                        StringBuilder eventKeyHashString = new StringBuilder();
                        // Example for the first branch: event_id_orig "A1", main_dir "N" and
                        // market "M" join to "A1*_*N*_*M*_*". A null String field is appended as
                        // the text "null".
                        if (useDefaultEventKeyFields) {
                            if (event_id_orig != null && !event_id_orig.isEmpty()) {
                                eventKeyHashString.append(event_id_orig).append(DIV)
                                .append(main_dir).append(DIV)
                                .append(market).append(DIV);
                            }
                            else {
                                eventKeyHashString.append(main_st).append(DIV)
                                .append(main_dir).append(DIV)
                                .append(s_cross_st).append(DIV)
                                .append(s_cross_st_dir).append(DIV)
                                .append(e_cross_st).append(DIV)
                                .append(e_cross_st_dir).append(DIV)
                                .append(s_lat).append(DIV)
                                .append(s_long).append(DIV)
                                .append(market).append(DIV)
                                .append(event_type_orig).append(DIV);
                            }
                        }
                        else {
                            // Names are appended in this fixed order, not in the order given to
                            // setEventKeyFields(). Reordering these lines changes every event key,
                            // so events restored from the archive would no longer match and would
                            // be treated as removed. Names that match none of these checks are
                            // ignored.
                            if (eventKeyFieldsSet.contains("s_datetime")) eventKeyHashString.append(s_datetime).append(DIV);
                            if (eventKeyFieldsSet.contains("e_datetime")) eventKeyHashString.append(e_datetime).append(DIV);
                            if (eventKeyFieldsSet.contains("time_zone")) eventKeyHashString.append(time_zone).append(DIV);
                            if (eventKeyFieldsSet.contains("s_time_of_day")) eventKeyHashString.append(s_time_of_day).append(DIV);
                            if (eventKeyFieldsSet.contains("e_time_of_day")) eventKeyHashString.append(e_time_of_day).append(DIV);
                            if (eventKeyFieldsSet.contains("day_of_week")) eventKeyHashString.append(day_of_week).append(DIV);
                            if (eventKeyFieldsSet.contains("main_st")) eventKeyHashString.append(main_st).append(DIV);
                            if (eventKeyFieldsSet.contains("s_cross_st")) eventKeyHashString.append(s_cross_st).append(DIV);
                            if (eventKeyFieldsSet.contains("main_dir")) eventKeyHashString.append(main_dir).append(DIV);
                            if (eventKeyFieldsSet.contains("s_cross_st_dir")) eventKeyHashString.append(s_cross_st_dir).append(DIV);
                            if (eventKeyFieldsSet.contains("e_cross_st")) eventKeyHashString.append(e_cross_st).append(DIV);
                            if (eventKeyFieldsSet.contains("e_cross_st_dir")) eventKeyHashString.append(e_cross_st_dir).append(DIV);
                            if (eventKeyFieldsSet.contains("s_lat")) eventKeyHashString.append(s_lat).append(DIV);
                            if (eventKeyFieldsSet.contains("s_long")) eventKeyHashString.append(s_long).append(DIV);
                            if (eventKeyFieldsSet.contains("e_lat")) eventKeyHashString.append(e_lat).append(DIV);
                            if (eventKeyFieldsSet.contains("e_long")) eventKeyHashString.append(e_long).append(DIV);
                            if (eventKeyFieldsSet.contains("s_location_offset")) eventKeyHashString.append(s_location_offset).append(DIV);
                            if (eventKeyFieldsSet.contains("s_location_type")) eventKeyHashString.append(s_location_type).append(DIV);
                            if (eventKeyFieldsSet.contains("e_location_offset")) eventKeyHashString.append(e_location_offset).append(DIV);
                            if (eventKeyFieldsSet.contains("e_location_type")) eventKeyHashString.append(e_location_type).append(DIV);
                            if (eventKeyFieldsSet.contains("city")) eventKeyHashString.append(city).append(DIV);
                            if (eventKeyFieldsSet.contains("market")) eventKeyHashString.append(market).append(DIV);
                            if (eventKeyFieldsSet.contains("county")) eventKeyHashString.append(county).append(DIV);
                            if (eventKeyFieldsSet.contains("state")) eventKeyHashString.append(state).append(DIV);
                            if (eventKeyFieldsSet.contains("country")) eventKeyHashString.append(country).append(DIV);
                            if (eventKeyFieldsSet.contains("event_id_orig")) eventKeyHashString.append(event_id_orig).append(DIV);
                            if (eventKeyFieldsSet.contains("num_lanes")) eventKeyHashString.append(num_lanes).append(DIV);
                            if (eventKeyFieldsSet.contains("lanes_affected")) eventKeyHashString.append(lanes_affected).append(DIV);
                            if (eventKeyFieldsSet.contains("itis_code_orig")) eventKeyHashString.append(itis_code_orig).append(DIV);
                            if (eventKeyFieldsSet.contains("severity_orig")) eventKeyHashString.append(severity_orig).append(DIV);
                            if (eventKeyFieldsSet.contains("event_type_orig")) eventKeyHashString.append(event_type_orig).append(DIV);
                            if (eventKeyFieldsSet.contains("description")) eventKeyHashString.append(description).append(DIV);
                            if (eventKeyFieldsSet.contains("source_url")) eventKeyHashString.append(source_url).append(DIV);
                            if (eventKeyFieldsSet.contains("reader_id")) eventKeyHashString.append(reader_id).append(DIV);
                        }
                        // The key depends only on the String.hashCode() of the joined text. Any
                        // change to the separator, the field order or how a value prints changes
                        // all keys already stored in the archive tables.
                        long event_key = MiscUtil.getLongHash(eventKeyHashString.toString().hashCode());

                        // Covers every stored field plus reader_id, so a change in any field gives
                        // a new record key and therefore a new insert.
                        StringBuilder recordKeyHashString = new StringBuilder();
                        recordKeyHashString.append(s_datetime).append(DIV);
                        recordKeyHashString.append(e_datetime).append(DIV);
                        recordKeyHashString.append(time_zone).append(DIV);
                        recordKeyHashString.append(s_time_of_day).append(DIV);
                        recordKeyHashString.append(e_time_of_day).append(DIV);
                        recordKeyHashString.append(day_of_week).append(DIV);
                        recordKeyHashString.append(main_st).append(DIV);
                        recordKeyHashString.append(main_dir).append(DIV);
                        recordKeyHashString.append(s_cross_st).append(DIV);
                        recordKeyHashString.append(s_cross_st_dir).append(DIV);
                        recordKeyHashString.append(e_cross_st).append(DIV);
                        recordKeyHashString.append(e_cross_st_dir).append(DIV);
                        recordKeyHashString.append(s_lat).append(DIV);
                        recordKeyHashString.append(s_long).append(DIV);
                        recordKeyHashString.append(e_lat).append(DIV);
                        recordKeyHashString.append(e_long).append(DIV);
                        recordKeyHashString.append(s_location_offset).append(DIV);
                        recordKeyHashString.append(s_location_type).append(DIV);
                        recordKeyHashString.append(e_location_offset).append(DIV);
                        recordKeyHashString.append(e_location_type).append(DIV);
                        recordKeyHashString.append(city).append(DIV);
                        recordKeyHashString.append(market).append(DIV);
                        recordKeyHashString.append(county).append(DIV);
                        recordKeyHashString.append(state).append(DIV);
                        recordKeyHashString.append(country).append(DIV);
                        recordKeyHashString.append(event_id_orig).append(DIV);
                        recordKeyHashString.append(num_lanes).append(DIV);
                        recordKeyHashString.append(lanes_affected).append(DIV);
                        recordKeyHashString.append(itis_code_orig).append(DIV);
                        recordKeyHashString.append(severity_orig).append(DIV);
                        recordKeyHashString.append(event_type_orig).append(DIV);
                        recordKeyHashString.append(description).append(DIV);
                        recordKeyHashString.append(source_url).append(DIV);
                        recordKeyHashString.append(reader_id).append(DIV);
                        long record_key   = MiscUtil.getLongHash(recordKeyHashString.toString().hashCode());


                        // The parameter order must match the column list in insertRecords().
                        int i = 1;
                        pstmt.setLong(i++, record_key);
                        pstmt.setString(i++, s_datetime);
                        pstmt.setString(i++, e_datetime);
                        pstmt.setString(i++, time_zone);
                        pstmt.setString(i++, s_time_of_day);
                        pstmt.setString(i++, e_time_of_day);
                        pstmt.setString(i++, day_of_week);
                        pstmt.setString(i++, main_st);
                        pstmt.setString(i++, main_dir);
                        pstmt.setString(i++, s_cross_st);
                        pstmt.setString(i++, s_cross_st_dir);
                        pstmt.setString(i++, e_cross_st);
                        pstmt.setString(i++, e_cross_st_dir);
                        pstmt.setDouble(i++, s_lat);
                        pstmt.setDouble(i++, s_long);
                        pstmt.setDouble(i++, e_lat);
                        pstmt.setDouble(i++, e_long);
                        pstmt.setDouble(i++, s_location_offset);
                        pstmt.setString(i++, s_location_type);
                        pstmt.setDouble(i++, e_location_offset);
                        pstmt.setString(i++, e_location_type);
                        pstmt.setString(i++, city);
                        pstmt.setString(i++, market);
                        pstmt.setString(i++, county);
                        pstmt.setString(i++, state);
                        pstmt.setString(i++, country);
                        pstmt.setString(i++, event_id_orig);
                        pstmt.setLong(i++, event_key);
                        pstmt.setInt(i++, num_lanes);
                        pstmt.setString(i++, lanes_affected);
                        pstmt.setInt(i++, itis_code_orig);
                        pstmt.setInt(i++, severity_orig);
                        pstmt.setInt(i++, event_type_orig);
                        pstmt.setString(i++, description);
                        pstmt.setString(i++, source_url);
                        pstmt.setString(i++, reader_id);

                        // -1 is a placeholder; insertRecords() sets the real insert time.
                        return new RecordInfo(record_key, event_key, -1);
    }




    /**
     * Checks if an archive record without end datetime should be 
     * archived again.
     * 
     * @param
     *     The original archive record and its record key.
     * @return
     *     true: if the record's e_datetime value is empty, and the record 
     *     is not among the older records or was inserted longer than 
     *     <repeatRecordPeriod> ago.
     *     false: otherwise.
     */
    private boolean isOldRecordWithoutEndDatetime(ArchiveRecord record, long recordKey) {
        TCTime e_datetime = record.getE_datetime();
        // A null or epoch end datetime marks a record as open-ended. These are stored as
        // MiscUtil.NULL_DATETIME.
        if (e_datetime == null || e_datetime.isEpoch()) {
            RecordInfo ev = oldRecordsInfo.get(recordKey);
            // Only reached when oldRecordsInfo holds the key, because of the short-circuit in
            // insertRecords(). Example: a record inserted at time T is inserted again only once
            // now - T exceeds 780000 ms, that is, after more than 13 minutes.
            if (ev == null || (System.currentTimeMillis() - ev.insertTime) > repeatRecordPeriod) {
                LOGGER.debug("isOldRecordWithoutEndDatetime"); return true;
            }
        }
        return false;
    }



    // Variable <oldRecordsInfo> and <lastArchiveTable> MUST have been set.
    private void clearRemovedEventsAndUpdateArchiver() throws SQLException {
        // Switching first means the removed markers are written into the current table.
        changeArchiveTableIfNeeded();

        // Create a reference list of keys from new events
        HashSet<Long> keysOfNewEvents = new HashSet<Long>();
        // An event counts as still active if any record with its event key was seen in this
        // iteration. A changed record of a known event does not mark it removed.
        for (RecordInfo rec : newRecordsInfo.values()) { keysOfNewEvents.add(rec.eventKey); }

        // With the reference info we are able to determine removed events
        HashSet<Long> keysOfRemovedEvents = new HashSet<Long>();
        // Several old records can share one event key; the set keeps each event once.
        for (RecordInfo rec : oldRecordsInfo.values()) {
            long eventKey = rec.eventKey;
            if (!keysOfNewEvents.contains(eventKey)) {
                keysOfRemovedEvents.add(eventKey);
            }
        }

        // If there are any removed events, we are going to duplicate 
        // them (their most recent records) in the end of table.
        // If not, no duplication will happen for this iteration.
        if (!keysOfRemovedEvents.isEmpty()) {
            Statement stmt = null;
            try {
                Connection conn = DBConnector.getDefault().connect();
                boolean isAutoCommit = conn.getAutoCommit(); conn.setAutoCommit(true);
                stmt = conn.createStatement();
                String tableFullName = archiveDB + "." + archiveTable;
                String columns = DBUtils.getTableColumns(archiveDB, archiveTable);
                // Drops the id and insert_time columns so the copies get a fresh auto id and
                // insert time. The \b boundaries leave event_id_orig and reader_id intact, because
                // '_' is a word character. The second replace removes the comma left behind when
                // insert_time was the last column.
                columns = columns.replaceAll("\\bid,?\\b|\\binsert_time,?\\b", "").replaceAll(",$", "");

                // Create temp table.
                String temptable = archiveDB + "." + "temp_archive_table";
                // The temporary table is dropped first in case one of this name is still open on
                // the connection.
                stmt.executeUpdate("DROP TEMPORARY TABLE IF EXISTS " + temptable + ";");
                stmt.executeUpdate("CREATE TEMPORARY TABLE " + temptable + " LIKE " + tableFullName + ";");

                // Construct SQL query for insertion
                StringBuilder qry = new StringBuilder(
                        "INSERT INTO " + temptable + " (" + columns + ")"
                                + " SELECT " + columns + " FROM "
                                + "(SELECT MAX(id) as id_ FROM " 
                                + tableFullName + " WHERE event_key IN (");
                for (long eventKey : keysOfRemovedEvents) {
                    qry.append(eventKey).append(", ");
                }
                // Removes the trailing ", ". The list is never empty here because of the enclosing
                // check.
                int len = qry.length(); qry.delete(len-2, len);
                qry.append(
                        ") GROUP BY event_key) AS aa JOIN " 
                                + tableFullName + " AS bb ON aa.id_=bb.id;"
                        );

                // Execute qry and create a copy of removed records
                stmt.executeUpdate(qry.toString());

                // Mark the copied records as removed so they are not restored as active events
                stmt.executeUpdate(
                        "UPDATE " + temptable 
                        + " SET e_datetime='" + MiscUtil.REMOVED_EVENT_DATETIME + "';"
                        );

                // The copies are appended with new, larger ids, so each becomes the MAX(id) row of
                // its event. The removed-date filter in restoreRecordsInfo() and
                // copyActiveEventsToNewTable() then skips that event.
                stmt.executeUpdate(
                        "INSERT INTO  " + tableFullName + " (" + columns + ")"
                                + " SELECT " + columns + " FROM " + temptable + ";"
                        );

                stmt.executeUpdate("DROP TEMPORARY TABLE IF EXISTS " + temptable + ";");
                conn.setAutoCommit(isAutoCommit);
                LOGGER.info("Cleared " + keysOfRemovedEvents.size() 
                + " orphaned events from " + archiveTable);
            }
            finally {
                DBUtils.closeStatement(stmt);
            }
        }
        // Or else, there is no removed record
        else {
            LOGGER.info("No events removed from <" + archiveTable 
                    + "> in this iteration.");
        }

        // Update the two record information sets after processing.
        oldRecordsInfo = newRecordsInfo;
        newRecordsInfo = new LinkedHashMap<Long, RecordInfo>();
    }


    /**
     * Checks to see if the name of the archive table should be changed.
     * If yes, change it.
     * 
     * @precondition
     *     variable <archiveDB> has been set.
     * @throw
     *     SQLException.
     */
    private void changeArchiveTableIfNeeded() throws SQLException {
        // A new suffix from MiscUtil starts a new table. This is checked on every archive and
        // clean-up call.
        String tableSuffix = MiscUtil.getArchiveTableSuffix();
        archiveTable = tablePrefix + tableSuffix;
        // On a new prefix, lastArchiveTable is "". In that case createNewArchiveTable() throws
        // unless the current table already exists.
        if (!archiveTable.equals(lastArchiveTable)) {
            createNewArchiveTable(archiveDB, archiveTable, lastArchiveTable);
            copyActiveEventsToNewTable(archiveDB, archiveTable, lastArchiveTable);
            updateTableNameInReaderInfo();
            LOGGER.info("Archive table changed from <" 
                    + lastArchiveTable + "> to <" + archiveTable + ">");
            // Updated only after the table is created, active events are copied and the name is
            // saved. If any of those steps throws, the next call retries the switch.
            lastArchiveTable = archiveTable;
        }
    }


    /**
     * Creates a new archive table based on the given old archive table.
     * 
     * @param
     *     db - name of the database.
     *     newTable - name of the new archive table.
     *     oldTable - name of the old archive table.
     * @precondition
     *     MySQL database and table 'oldTable' must exist in 'db'.
     * @throw
     *     SQLException
     */
    private void createNewArchiveTable(String db, String newTable, String oldTable) throws SQLException {
        // Do nothing if the new table already exists.
        if (DBUtils.tableExists(db, newTable)) { return; }
        if (!DBUtils.tableExists(db, oldTable)) {
            LOGGER.error("Old table doesn't exist.  Cannot create new table based on old table!");
            throw new RuntimeException("Old table doesn't exist.  Cannot create new table based on old table!");
        }

        Statement stmt = null;
        try {
            Connection conn = DBConnector.getDefault().connect();
            stmt = conn.createStatement();

            // The new table may not be reported by tableExists() right after 
            // it is created, so creation is tried multiple times.
            int numTries = 3;
            while (numTries-- > 0) {
                String newT = db + "." + newTable;
                String oldT = db + "." + oldTable;
                String sql = "CREATE TABLE IF NOT EXISTS " + newT + " LIKE " + oldT;
                stmt.executeUpdate(sql);
                MiscUtil.sleep(1000);
                if (DBUtils.tableExists(db, newTable)) { break; }
            }
            // numTries ends at 0 when the third try succeeds, and at -1 only after all three tries
            // fail. Each try waits 1000 ms, so this can block for about 3 seconds.
            if (numTries < 0) {
                LOGGER.error("Cannot create new table!");
                throw new RuntimeException("Cannot create new table");
            }
        }
        finally { DBUtils.closeStatement(stmt); }
    }


    /**
     * Copies the effective records from the old table to the new table.
     * (They are the last record of each event of this reader, 
     * unless the event is marked as removed.)
     * 
     * @throw 
     *     SQLException.
     * @precondition 
     *     tables have been created.
     */
    private void copyActiveEventsToNewTable(String db, String newTable, String oldTable) throws SQLException {
        if (!(DBUtils.tableExists(db, oldTable) && DBUtils.tableExists(db, newTable))) { return; }

        Connection conn = DBConnector.getDefault().connect();
        String readerID = DBConnector.getDefault().getReaderID();
        Statement stmt = null; ResultSet rs = null;

        try {
            stmt = conn.createStatement();
            String columns = DBUtils.getTableColumns(db, oldTable);
            // Only id is stripped here, unlike in clearRemovedEventsAndUpdateArchiver(). Copied
            // rows keep their original insert_time, which restoreRecordsInfo() later reads to time
            // the repeat period.
            columns = columns.replaceAll("\\bid,?\\b", "").replaceAll(",$", "");

            String newT = db + "." + newTable;
            String oldT = db + "." + oldTable;
            String sql = "INSERT INTO " + newT 
                    + "(" + columns + ") "
                    + "(SELECT " + columns + " FROM " + oldT + " AS ar "
                    + "JOIN ("
                    + "SELECT MAX(id) AS id FROM " + oldT + " WHERE reader_id='" + readerID + "'"
                    + " GROUP BY event_key) AS ids USING(id) "
                    + "WHERE e_datetime<>'" + MiscUtil.REMOVED_EVENT_DATETIME + "' ORDER BY id)";
            stmt.executeUpdate(sql);
        }
        finally { 
            DBUtils.closeResultSet(rs);
            DBUtils.closeStatement(stmt); 
        }
    }

    /**
     * This method should be called at the end of an iteration.
     * @throw
     *     Exception
     */
    public static void updateAndClose(long sleep_period, int readerType) throws Exception {
        // Every cached archiver reconciles its events before the shared connection is closed. The
        // archivers stay cached for the next iteration.
        Iterator<RecordArchiver> iterator = archivers.values().iterator();
        while (iterator.hasNext()) {
            RecordArchiver archiver = iterator.next();
            archiver.clearRemovedEventsAndUpdateArchiver();
        }
        DBUtils.updateReaderLastRun(sleep_period, readerType);
        DBConnector.getDefault().disconnect();
    }


    /**
     * Updates the table name information in the meta database.
     * The current archive table replaces the saved table with 
     * the same prefix; the tables of other prefixes are kept.
     * Multiple archive tables' names are saved at the same time, 
     * and they are separated by ';'.
     * 
     * @precondition 
     *     variable <archiveTable> have been properly set.
     * @throw
     *     SQLException
     */
    private void updateTableNameInReaderInfo() throws SQLException {
        // Example: with prefix "a", a saved list "a_2;b_1" and a current table "a_3", the result
        // is "a_3;b_1".
        String newTables = archiveTable;
        String[] tables = DBUtils.getLastArchiveTables().split(";");
        for (String table : tables) {
            if (!table.contains(tablePrefix))
                newTables = newTables + ";" + table.trim();
        }
        DBUtils.setLastArchiveTables(newTables);
    }

    /**
     * insertTime is in epoch milliseconds, or -1 for a record that was never inserted.
     */
    private class RecordInfo {
        long recordKey;
        long eventKey;
        long insertTime;

        // Constructor
        RecordInfo(long key, long id, long time) {
            recordKey = key; eventKey = id; insertTime = time;
        }

        @Override
        public String toString() {
            return Long.toString(recordKey) + " " + Long.toString(eventKey) + " " + Long.toString(insertTime);
        }
    }

    /**
     * Sets the fields used for the event key instead of the default ones.
     * 
     * @param
     *     eventKeyFields: Fields to be included in the event key,
     *       separated by comma.
     * @throw
     *     IllegalArgumentException if the string of event key fields
     *     contains no field.
     */
    public void setEventKeyFields(String eventKeyFields) {
        // Names are trimmed and lowercased and blanks are dropped, so " Main_St, ,market " gives
        // {main_st, market}. Changing the fields changes the event keys of ongoing events, so they
        // look removed in the next clean-up.
        this.eventKeyFields = eventKeyFields;
        eventKeyFieldsSet = new HashSet<String>();
        String[] fields = eventKeyFields.split(",");
        for (String fld : fields) { 
            fld = fld.trim().toLowerCase();
            if (!fld.isEmpty()) eventKeyFieldsSet.add(fld); 
        }
        if (eventKeyFieldsSet.isEmpty()) {
            throw new IllegalArgumentException("The list of event key fields is empty.");
        }
        // Switched off only after the set is known to be non-empty.
        useDefaultEventKeyFields = false;
    }
    public String getEventKeyFields() { return eventKeyFields; }
}
