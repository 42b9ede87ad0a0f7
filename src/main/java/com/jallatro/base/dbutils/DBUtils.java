package com.jallatro.base.dbutils;

import com.jallatro.base.tctime.TCTime;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Hashtable;
import java.util.TimeZone;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

//-------------------------------------------------
//DBUtils.java
//-------------------------------------------------
/**
 * The prototype DBUtils class.  For now, the getTableColumns method
 * relies on a MySQL/MariaDB function (GROUP_CONCAT()), which could
 * present a complication.
 *
 * @version 2.0
 */
public class DBUtils {

	//-------------------------------------------------
	//Constants
	//-------------------------------------------------
	/**
	 * The library version.
	 */
	public static final double VERSION = 2.0;
	/**
	 * The Logger object.
	 */
	private static final Logger LOGGER = Logger.getLogger(DBUtils.class);
	/**
	 * Used only by the overload of updateReaderLastRun that also records the reader type.
	 */
	private static final String READER_DB = "startdb";
	private static final String READER_TABLE = "reader_info";
	private static final String SERVER_TABLE = "server_info";
	private static final String ITIS_TABLE = "itis";
	private static final String TZ_TABLE = "markets";
	/**
	 * Pattern used for the last_run values written by the update methods.
	 */
	private static SimpleDateFormat javaDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");


	//-------------------------------------------------
	//Constructor
	//-------------------------------------------------
	private DBUtils() {

	} //end constructor


	//-------------------------------------------------
	//Methods
	//-------------------------------------------------
	/**
	 * Returns the comma-delimited list of source tables which were
	 * used to populate the tables destination table on
	 * the last ETL run.
	 *
	 * @return The comma-delimited list, or an empty string if none exists.
	 */
	public static String getLastArchiveTables() throws SQLException {
		//Initialization
		String tables = "";  //Default to empty string
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Connection conn = DBConnector.getDefault().connect();
		String readerID = DBConnector.getDefault().getReaderID();

		//DB query setup
		String sql = "SELECT archive_tables FROM " +
			READER_TABLE + " WHERE reader_id = ?;";
		stmt = conn.prepareStatement(sql);
		stmt.setString(1, readerID);
		rs = stmt.executeQuery();

		//Iterate through the ResultSet
		if (rs.next()) {
			// Returns null, not "", when the row exists but archive_tables is NULL. The empty
			// string is returned only when this reader has no row.
			tables = rs.getString("archive_tables");
		}

		//Clean up
		DBUtils.closeResultSet(rs);
		DBUtils.closeStatement(stmt);
		return tables;
	}   //end getLastArchiveTables()


	/**
	 * Updates the comma-delimited list of source tables, which were
	 * used to populate the tables destination table, on
	 * this reader's last ETL run.
	 *
	 * @param tables  The comma-delimited list.
	 */
	public static void setLastArchiveTables(String tables) throws SQLException {
		//Initialization
		Connection conn = DBConnector.getDefault().connect();
		String readerID = DBConnector.getDefault().getReaderID();

		//DB query setup for above table
		String sql = "SELECT reader_id FROM " + READER_TABLE +
			" WHERE reader_id = ? LIMIT 1;";
		PreparedStatement pstmtQry = conn.prepareStatement(sql,
			ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		pstmtQry.setString(1, readerID);

		PreparedStatement pstmtUpdate = null;
		// Existence check decides between UPDATE and INSERT, so each reader_id keeps a single row.
		if (pstmtQry.executeQuery().next()) {
			//Record exists
			sql = "UPDATE " + READER_TABLE + " SET archive_tables = ? WHERE reader_id = ?;";
			pstmtUpdate = conn.prepareStatement(sql,
				ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
			pstmtUpdate.setString(1, tables);
			pstmtUpdate.setString(2, readerID);
			pstmtUpdate.executeUpdate();
			LOGGER.info("Updated the archive table of '" + readerID + "' to '" +
				tables + "'");
		} else {
			//No record exists
			sql = "INSERT INTO " + READER_TABLE + " (reader_id, archive_tables) VALUES(?,?);";
			pstmtUpdate = conn.prepareStatement(sql,
				ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
			pstmtUpdate.setString(1, readerID);
			pstmtUpdate.setString(2, tables);
			pstmtUpdate.executeUpdate();
			LOGGER.info("Inserted a row and set the archive table of '" + readerID +
				"' to '" + tables + "'");
		}

		//Commit if autocommit is not on
		if (conn.getAutoCommit() == false) {
			conn.commit();
		}

		//Clean up
		DBUtils.closeStatement(pstmtQry);
		DBUtils.closeStatement(pstmtUpdate);
	}   //end setLastArchiveTables()


	/**
	 * Checks if specified table exists in the specified database.
	 *
	 * @param db  The database name (schema name in MySQL speak).
	 * @param table  The table to check.
	 * @return True if the table exists, false otherwise.
	 */
	public static boolean tableExists(String db, String table) throws SQLException {
		//Check for valid parameters
		if (db == null || db.isEmpty() ||
			table == null || table.isEmpty()) {
			// Null or empty names answer false without touching the database.
			return false;
		}

		//Initialization
		Connection conn = DBConnector.getDefault().connect();
		PreparedStatement stmt = conn.prepareStatement(
			"SELECT table_name FROM information_schema.tables WHERE table_schema=?" +
			" AND table_name=? LIMIT 1;");	//Default ResultSet type
		ResultSet rs = null;

		//DB check table query execution
		stmt.setString(1, db);
		stmt.setString(2, table);
		rs = stmt.executeQuery();

		//Iterate through the ResultSet
		if (rs.next()) {
			// Statements are closed on both return paths.
			DBUtils.closeResultSet(rs);
			DBUtils.closeStatement(stmt);
			return true;
		}

		DBUtils.closeResultSet(rs);
		DBUtils.closeStatement(stmt);
		return false;
	}   //end tableExists()


	/**
	 * Returns a list of comma-delimited columns for specified table in
	 * the specified database or null if no such table exists in the
	 * database.
	 *
	 * @param db  The database name (schema name in MySQL speak).
	 * @param table  The table to check.
	 * @return The comma-delimited column list.
	 */
	public static String getTableColumns(String db, String table) throws SQLException {
		//Check for valid parameters
		if (db == null || db.isEmpty() ||
			table == null || table.isEmpty()) {
			// Null or empty names answer null without touching the database, the same as for a
			// missing table.
			return null;
		}

		//Initialization
		String columns = null;
		Connection conn = DBConnector.getDefault().connect();
		ResultSet rs = null;

		//DB check table query execution
		String sql = "SELECT GROUP_CONCAT(column_name)" +
			" FROM information_schema.columns WHERE table_schema=?" +
			" AND table_name=?";
		PreparedStatement stmt = conn.prepareStatement(sql); //Default ResultSet type
		stmt.setString(1, db);
		stmt.setString(2, table);
		rs = stmt.executeQuery();

		//Iterate through the ResultSet
		if (rs.next()) {
			// The column label is the expression text itself. Because the aggregate has no GROUP
			// BY, a missing table still yields one row with a NULL value, so null is returned in
			// that case.
			columns = rs.getString("GROUP_CONCAT(column_name)");
		}

		//Clean up
		DBUtils.closeResultSet(rs);
		DBUtils.closeStatement(stmt);
		return columns;
	}   //end getTableColumns()


	/**
	 * Convenience method for closing DB ResultSets.
	 *
	 * @param rs The DB ResultSet object.
	 */
	public static void closeResultSet(ResultSet rs) {
		// Null-tolerant, and close failures are only logged, so callers can call this during
		// cleanup without extra checks.
		if (rs != null) {
			try {
				rs.close();
			} catch (SQLException e) {
				LOGGER.warn("Cannot close DB ResultSet: " + e.getMessage());
			}
		}
	}   //end closeResultSet()


	/**
	 * Convenience method for closing DB Statements.
	 *
	 * @param stmt  The DB Statement object.
	 */
	public static void closeStatement(Statement stmt) {
		// Same contract as closeResultSet.
		if (stmt != null) {
			try {
				stmt.close();
			} catch (SQLException e) {
				LOGGER.warn("Cannot close DB Statement" + e.getMessage());
			}
		}
	}   //end closeStatement()


	/**
	 * Updates the last run date and time information for the current
	 * reader in the DB.
	 *
	 * @param sleep_time  The sleep time to record.
	 */
	public static void updateReaderLastRun(long sleep_time) throws Exception {
		//Initialization
		PreparedStatement pstmt = null;
		Connection con = DBConnector.getDefault().connect();
		String readerID = DBConnector.getDefault().getReaderID();

		//DB queries setup
		String sqlSelect = "SELECT reader_id FROM " +
			READER_TABLE + " WHERE reader_id = ?";
		String sqlUpdate = "UPDATE " + READER_TABLE + " SET last_run = ?," +
			" sleep_time = ?, host = ? WHERE reader_id = ?";
		String sqlInsert = "INSERT INTO " + READER_TABLE + " (reader_id, last_run, sleep_time, host) VALUES(?, ?, ?, ?)";

		//Construct execution
		LOGGER.debug("Attempting to update last run record in the " +
			READER_TABLE + " table for '" + readerID + "'");

		//Auto-commit must be set to false as the query includes multiple steps
		con.setAutoCommit(false);

		//Check if the record exists
		pstmt = con.prepareStatement(sqlSelect,
			ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		pstmt.setString(1, readerID);

		// Record exists; the select statement is closed and the variable reused, so only the last
		// statement needs closing at the end.
		if (pstmt.executeQuery().next()) {
			//Record exists; update it
			pstmt.close();
			pstmt = con.prepareStatement(sqlUpdate,
				ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
			// last_run is written as a "yyyy-MM-dd HH:mm:ss" string produced by TCTime with the
			// shared formatter.
			pstmt.setString(1, new TCTime().getDefaultTime(javaDateFormat));
			pstmt.setLong(2, sleep_time);
			// May start external processes on non-Windows hosts while the transaction is still
			// open.
			pstmt.setString(3, getIPAddress());
			pstmt.setString(4, readerID);
			LOGGER.debug("Updated the last_run date/time/host.");
			pstmt.executeUpdate();

		} else {
			//No record exists; insert it
			pstmt.close();
			pstmt = con.prepareStatement(sqlInsert,
				ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
			pstmt.setString(1, readerID);
			pstmt.setString(2, new TCTime().getDefaultTime(javaDateFormat));
			pstmt.setLong(3, sleep_time);
			pstmt.setString(4, getIPAddress());
			LOGGER.debug("Inserted a new record containing this readerID, " +
				"the current time, the sleep period, and the host.");
			pstmt.executeUpdate();
		}

		//Commit the transaction
		con.commit();
		LOGGER.info("Updated the last run record for '" + readerID + "'.");

		//Clean up
		try {
			if (pstmt != null)
				pstmt.close();
		} catch (SQLException ex) {
			LOGGER.log(Level.WARN, "Cannot close SQL statements.");
		}
	}   //end updateReaderLastRun()


	/**
	 * Returns the IP address of this host; on non-Windows systems it is
	 * looked up from the network card of the default route.
	 *
	 * @return The IP address.
	 */
	public static String getIPAddress() throws Exception {

		// This is the result on Windows and the fallback when the command pipeline prints nothing.
		String ipaddress = InetAddress.getLocalHost().getHostAddress();

		String operatingSystem = System.getProperty("os.name").toLowerCase();

		// Matches any os.name that starts with "windows" after lowercasing.
		if (operatingSystem.matches("^windows(.*)")) {
			LOGGER.debug("Operating system is windows");
			return ipaddress;
		} else {
			LOGGER.debug("Operating system is not windows, will run the command to find the network "
				+ "card and then Ip.");
		}

		// run command to get active network card
		String sh = "/bin/sh";
		String cop = "-c";
		String active_network_card_cmd = "/sbin/ip route ls";
		String cardName = "";

		Process pp = Runtime.getRuntime().exec(active_network_card_cmd);
		BufferedReader reader = new BufferedReader(new InputStreamReader(pp.getInputStream()));
		String line;
		while ((line = reader.readLine()) != null) {
			if ((line.indexOf("default") == 0 && line.indexOf(" dev ") > 0)) {
				cardName = line.substring(line.indexOf(" dev ") + 5).split(" ")[0];
			}
		}
		reader.close();
		pp.waitFor();

		//Run command to get IP address
		String ip_cmd = "/sbin/ifconfig " + cardName + " | grep 'inet ' | sed -e /Bcast.*/s/// | sed -e /'.*inet addr:'/s///"
			+ " | sed -e 's/.*inet \\([0-9.]*\\).*/\\1/'";
		// Runs through /bin/sh -c because the pipes and quotes need a shell; the route command
		// above is run directly with no shell.
		String[] exe = {sh, cop, ip_cmd};
		pp = Runtime.getRuntime().exec(exe);
		reader = new BufferedReader(new InputStreamReader(pp.getInputStream()));
		while ((line = reader.readLine()) != null) {
			// If the command prints several lines, the last one wins. If it prints nothing, the
			// getLocalHost address from above is returned.
			ipaddress = line.trim();
		}
		reader.close();
		pp.waitFor();

		return ipaddress;
	}


	/**
	 * Updates the last run date and time information for the current
	 * reader in the DB.
	 *
	 * @param sleep_time  The sleep time to record.
	 * @param readerTp  The reader type to record.
	 */
	public static void updateReaderLastRun(long sleep_time, int readerTp) throws Exception {
		//Initialization
		PreparedStatement pstmt = null;
		Connection con = DBConnector.getDefault().connect();
		// Switches the connection's default schema to READER_DB so READER_TABLE resolves there.
		// The one-argument overload does not do this and uses whatever catalog the connection
		// already has.
		con.setCatalog(READER_DB);
		String readerID = DBConnector.getDefault().getReaderID();

		//DB queries setup
		String sqlSelect = "SELECT reader_id FROM " +
			READER_TABLE + " WHERE reader_id = ?";
		String sqlUpdate = "UPDATE " + READER_TABLE + " SET last_run = ?," +
			" sleep_time = ?, host = ? , reader_type= ? WHERE reader_id = ?";
		String sqlInsert = "INSERT INTO " + READER_TABLE + " (reader_id, last_run, sleep_time, host,"
			+ " reader_type) VALUES(?, ?, ?, ?,?)";

		//Construct execution
		LOGGER.debug("Attempting to update last run record in the " +
			READER_TABLE + " table for '" + readerID + "'");

		//Auto-commit must be set to false as the query includes multiple steps
		con.setAutoCommit(false);

		//Check if the record exists
		pstmt = con.prepareStatement(sqlSelect,
			ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		pstmt.setString(1, readerID);

		if (pstmt.executeQuery().next()) {
			//Record exists; update it
			pstmt.close();
			pstmt = con.prepareStatement(sqlUpdate,
				ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
			pstmt.setString(1, new TCTime().getDefaultTime(javaDateFormat));
			pstmt.setLong(2, sleep_time);
			pstmt.setString(3, getIPAddress());
			// reader_type is written on both the update and the insert path.
			pstmt.setInt(4, readerTp);
			pstmt.setString(5, readerID);
			LOGGER.debug("Updated the last_run date/time/host.");
			pstmt.executeUpdate();

		} else {
			//No record exists; insert it
			pstmt.close();
			pstmt = con.prepareStatement(sqlInsert,
				ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
			pstmt.setString(1, readerID);
			pstmt.setString(2, new TCTime().getDefaultTime(javaDateFormat));
			pstmt.setLong(3, sleep_time);
			pstmt.setString(4, getIPAddress());
			pstmt.setInt(5, readerTp);
			LOGGER.debug("Inserted a new record containing this readerID, " +
				"the current time, the sleep period, and the host.");
			pstmt.executeUpdate();
		}

		//Commit the transaction
		con.commit();
		LOGGER.info("Updated the last run record for '" + readerID + "'.");

		//Clean up
		try {
			if (pstmt != null)
				pstmt.close();
		} catch (SQLException ex) {
			LOGGER.log(Level.WARN, "Cannot close SQL statements.");
		}
	}   //end updateReaderLastRun()


	/**
	 * Returns the fully populated ITIS code - Severity level hash from the
	 * DB.
	 *
	 * @return The hashtable of the ITIS codes and their
	 * associated severity levels.
	 */
	public static Hashtable<Integer, Integer> getITISSeverityHash() throws SQLException {
		//Initialization
		Statement stmt = null;
		ResultSet results = null;
		Hashtable<Integer, Integer> map = new Hashtable<Integer, Integer>();
		Connection con = DBConnector.getDefault().connect();

		//DB queries setup
		String sqlSelect = "SELECT itis_code, severity FROM " + ITIS_TABLE;

		//Construct execution
		LOGGER.debug("Attempting to construct an ITIS Code - Severity level hash" +
			" from the " + ITIS_TABLE + " table.");
		stmt = con.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
		results = stmt.executeQuery(sqlSelect);

		//Build the hash
		while (results.next()) {
			// JDBC getInt returns 0 for SQL NULL, so NULL codes or severities become 0. A repeated
			// itis_code keeps the severity from the row read last.
			map.put(results.getInt("itis_code"), results.getInt("severity"));
		}

		//Report to user
		LOGGER.debug("Created a hashtable with " + map.size() +
			" ITIS code - severity pairs.");

		//Clean up
		try {
			if (stmt != null)
				stmt.close();
			if (results != null)
				results.close();
		} catch (SQLException ex) {
			LOGGER.log(Level.WARN, "Cannot close SQL statements.");
		}

		return map;
	}   //end getITISSeverityHash()


	/**
	 * Updates the last run date and time information for the current
	 * Java server in the DB.
	 *
	 * @param sleep_time  The sleep time to record.
	 */
	public static void updateServerLastRun(long sleep_time) throws Exception {
		//Initialization
		PreparedStatement pstmt = null;
		Connection con = DBConnector.getDefault().connect();
		// The server row is keyed by the same ID value that the reader methods use.
		String serverID = DBConnector.getDefault().getReaderID();

		//DB queries setup
		String sqlSelect = "SELECT server_id FROM " +
			SERVER_TABLE + " WHERE server_id = ?";
		String sqlUpdate = "UPDATE " + SERVER_TABLE + " SET last_run = ?," +
			" sleep_time = ?, host = ? WHERE server_id = ?";
		String sqlInsert = "INSERT INTO " + SERVER_TABLE + " (server_id, last_run, sleep_time, host) VALUES(?, ?, ?, ?)";

		//Construct execution
		LOGGER.debug("Attempting to update last run record in the " +
			SERVER_TABLE + " table for '" + serverID + "'");

		//Auto-commit must be set to false as the query includes multiple steps
		con.setAutoCommit(false);

		//Check if the record exists
		pstmt = con.prepareStatement(sqlSelect,
			ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		pstmt.setString(1, serverID);
		if (pstmt.executeQuery().next()) {
			//Record exists; update it
			pstmt.close();
			pstmt = con.prepareStatement(sqlUpdate,
				ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
			pstmt.setString(1, new TCTime().getDefaultTime(javaDateFormat));
			pstmt.setLong(2, sleep_time);
			pstmt.setString(3, getIPAddress());
			pstmt.setString(4, serverID);
			LOGGER.debug("Updated the last_run date/time/host.");
			pstmt.executeUpdate();

		} else {
			//No record exists; insert it
			pstmt.close();
			pstmt = con.prepareStatement(sqlInsert,
				ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
			pstmt.setString(1, serverID);
			pstmt.setString(2, new TCTime().getDefaultTime(javaDateFormat));
			pstmt.setLong(3, sleep_time);
			pstmt.setString(4, getIPAddress());
			LOGGER.debug("Inserted a new record containing this server id, " +
				"the current time, the sleep period, and the host.");
			pstmt.executeUpdate();
		}

		//Commit the transaction
		con.commit();
		LOGGER.info("Updated the last run record for '" + serverID + "'.");

		//Clean up
		try {
			if (pstmt != null)
				pstmt.close();
		} catch (SQLException ex) {
			LOGGER.log(Level.WARN, "Cannot close SQL statements.");
		}
	}   //end updateServerLastRun()


	/**
	 * Returns a Java time zone object associated with the given market
	 * city and state.
	 *
	 * @return The time zone, or null if none was found.
	 */
	public static TimeZone getTimeZone(String market, String state) throws SQLException {
		//Initialization
		PreparedStatement pstmt = null;
		ResultSet results = null;
		TimeZone tz = null;
		Connection con = DBConnector.getDefault().connect();

		//DB queries setup
		String sqlSelect = "SELECT java_timezone_id FROM " + TZ_TABLE
			+ " WHERE city = ? AND state = ?";

		//Construct execution and execute it
		LOGGER.debug("Attempting to retrieve time zone value for '"
			+ market + ", " + state + "'.");
		pstmt = con.prepareStatement(sqlSelect,
			ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
		pstmt.setString(1, market);
		pstmt.setString(2, state);
		// If more than one row matches the city and state, only the first returned is used.
		results = pstmt.executeQuery();

		//Process the result of the query
		if (results.next()) {
			//Record exists; return it
			tz = TimeZone.getTimeZone(results.getString("java_timezone_id"));
			// Raw offsets are in milliseconds, so this accepts UTC-10 (-36000000) through UTC-4
			// (-14400000) and only warns outside that range; the zone is still returned. An
			// unknown ID comes back from TimeZone.getTimeZone as GMT, whose offset of 0 also
			// triggers the warning.
			if (tz.getRawOffset() < -36000000 || tz.getRawOffset() > -14400000) {
				LOGGER.warn("The raw offset for this time zone suggests that it is associated with a non-US area.");
			}
		} else {
			LOGGER.error("A time zone value could not be retrieved for '"
				+ market + ", " + state + "'!");
		}

		//Clean up
		try {
			if (pstmt != null)
				pstmt.close();
			if (results != null)
				results.close();
		} catch (SQLException ex) {
			LOGGER.log(Level.WARN, "Cannot close SQL statements.");
		}

		return tz;
	}   //end getTimeZone()


} //end class DBUtils
