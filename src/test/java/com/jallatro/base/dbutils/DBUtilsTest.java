/*
 * Checks DBUtils against a live database: the reader and server bookkeeping rows in startdb, the
 * host address it reports, schema look-ups, and the ITIS severity and market time-zone tables. The
 * tests read and write tables directly through exec and query, which use DBConnector's one shared
 * connection. Each test that changes shared rows either writes the saved values back in a finally
 * block or deletes the rows it added.
 */
package com.jallatro.base.dbutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;

import org.junit.Assume;
import org.junit.Test;

/**
 * Runs DBUtils against the MariaDB that scripts/start-mariadb.sh starts.
 */
public class DBUtilsTest {
	/**
	 * Every bookkeeping row the tests touch is keyed by the reader_id from dbconnector.properties,
	 * so runs with different settings use different rows.
	 */
	private static final String READER = DBConnector.getDefault().getReaderID();

	/** Runs an update statement, committed at once. */
	public static void exec(String sql) throws SQLException {
		try (Statement stmt = connection().createStatement()) {
			stmt.executeUpdate(sql);
		}
	}

	/** Returns the first column of the first row, or null where there is no row. */
	public static String query(String sql) throws SQLException {
		try (Statement stmt = connection().createStatement(); ResultSet rs = stmt.executeQuery(sql)) {
			return rs.next() ? rs.getString(1) : null;
		}
	}

	/**
	 * Turns autocommit on for the one shared connection, so each exec is committed before the next
	 * DBUtils call reads the table; the setting stays on for every later user of that connection.
	 */
	private static Connection connection() throws SQLException {
		Connection conn = DBConnector.getDefault().connect();
		conn.setAutoCommit(true);
		return conn;
	}

	@Test
	public void readerBookkeepingInsertsThenUpdates() throws Exception {
		// Saved first and written back in the finally block, because the test deletes this
		// reader's row and leaves other values in it.
		String saved = DBUtils.getLastArchiveTables();
		String row = " FROM startdb.reader_info WHERE reader_id='" + READER + "'";
		try {
			exec("DELETE" + row);
			// With no row for the reader, the test expects an empty string rather than null.
			assertEquals("", DBUtils.getLastArchiveTables());
			DBUtils.setLastArchiveTables("a_2000_01");
			assertEquals("a_2000_01", DBUtils.getLastArchiveTables());
			// A second set must overwrite the row made by the first, here with a
			// semicolon-separated list of two tables.
			DBUtils.setLastArchiveTables("b_2000_01;a_2000_01");
			assertEquals("b_2000_01;a_2000_01", DBUtils.getLastArchiveTables());

			// updateReaderLastRun must fill sleep_time and host yet keep archive_tables as it was.
			DBUtils.updateReaderLastRun(4321);
			assertEquals("4321", query("SELECT sleep_time" + row));
			assertEquals(DBUtils.getIPAddress(), query("SELECT host" + row));
			assertEquals("b_2000_01;a_2000_01", DBUtils.getLastArchiveTables());

			// With the row gone, updateReaderLastRun must insert a new one rather than update
			// nothing.
			exec("DELETE" + row);
			DBUtils.updateReaderLastRun(1234);
			assertEquals("1234", query("SELECT sleep_time" + row));
		} finally {
			DBUtils.setLastArchiveTables(saved);
		}
	}

	@Test
	public void ipAddressIsTheDefaultRouteCards() throws Exception {
		String card = null;
		// Each line of the kernel routing table is split on whitespace into interface, destination
		// and further columns; the card with destination 00000000 is kept, and the header line,
		// which holds Destination there, never matches.
		for (String line : Files.readAllLines(Paths.get("/proc/net/route"))) {
			String[] fields = line.trim().split("\\s+");
			if (fields[1].equals("00000000")) card = fields[0];
		}
		// Skips the test rather than failing when no such route is found.
		Assume.assumeNotNull(card);
		HashSet<String> addresses = new HashSet<String>();
		for (InetAddress address : Collections.list(NetworkInterface.getByName(card).getInetAddresses())) {
			addresses.add(address.getHostAddress());
		}
		String ip = DBUtils.getIPAddress();
		assertTrue(ip + " not in " + addresses, addresses.contains(ip));
	}

	@Test
	public void serverBookkeepingInsertsThenUpdates() throws Exception {
		String row = " FROM startdb.server_info WHERE server_id='" + READER + "'";
		exec("DELETE" + row);
		DBUtils.updateServerLastRun(111);
		assertEquals("111", query("SELECT sleep_time" + row));
		DBUtils.updateServerLastRun(222);
		// Two updates must leave a single row, holding the later sleep time of 222.
		assertEquals("1 222", query("SELECT CONCAT(COUNT(*), ' ', MAX(sleep_time))" + row));
		// last_run must have been set to the database's current time, within the same minute.
		assertEquals("0", query("SELECT TIMESTAMPDIFF(MINUTE, last_run, NOW())" + row));
	}

	@Test
	public void schemaLookUps() throws Exception {
		assertTrue(DBUtils.tableExists("startdb", "reader_info"));
		assertFalse(DBUtils.tableExists("startdb", "no_such_table"));
		assertFalse(DBUtils.tableExists("startdb", ""));
		// getTableColumns returns a comma-separated list; both sides are compared as sets, so
		// column order is not checked.
		assertEquals(new HashSet<String>(Arrays.asList("reader_id", "archive_tables", "last_run",
				"sleep_time", "host", "reader_type")),
			new HashSet<String>(Arrays.asList(DBUtils.getTableColumns("startdb", "reader_info").split(","))));
		assertNull(DBUtils.getTableColumns("startdb", "no_such_table"));
		assertNull(DBUtils.getTableColumns("", "reader_info"));
	}

	@Test
	public void referenceLookUps() throws Exception {
		// REPLACE overwrites any rows with the same key that an earlier run left behind.
		exec("REPLACE INTO startdb.itis VALUES (99901, 3), (99902, 5)");
		exec("REPLACE INTO startdb.markets VALUES ('Testville', 'ZZ', 'America/Denver')");
		try {
			Hashtable<Integer, Integer> severities = DBUtils.getITISSeverityHash();
			assertEquals(Integer.valueOf(3), severities.get(99901));
			assertEquals(Integer.valueOf(5), severities.get(99902));
			assertEquals("America/Denver", DBUtils.getTimeZone("Testville", "ZZ").getID());
			// An unknown city yields null, not a default zone.
			assertNull(DBUtils.getTimeZone("Nowhere", "ZZ"));
		} finally {
			exec("DELETE FROM startdb.itis WHERE itis_code IN (99901, 99902)");
			exec("DELETE FROM startdb.markets WHERE city='Testville'");
		}
	}
}
