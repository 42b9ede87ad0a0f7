package com.jallatro.base.dbutils;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import org.apache.log4j.Logger;

//-------------------------------------------------
//DBConnector.java
//-------------------------------------------------
/**
 * Holds the one DB connection that the library shares, opened with
 * the settings of dbconnector.properties (url, user, password,
 * reader_id).
 */
public class DBConnector {

	//-------------------------------------------------
	//Constants
	//-------------------------------------------------
	/**
	 * The Logger object.
	 */
	private static final Logger LOGGER = Logger.getLogger(DBConnector.class);
	private static final String SETTINGS = "/dbconnector.properties";
	private static DBConnector defaultConnector;
	private final Properties settings = new Properties();
	private Connection conn;


	//-------------------------------------------------
	//Constructor
	//-------------------------------------------------
	private DBConnector() {
		try (InputStream in = DBConnector.class.getResourceAsStream(SETTINGS)) {
			settings.load(in);
		} catch (IOException e) {
			throw new IllegalStateException("Cannot read " + SETTINGS, e);
		}
	} //end constructor


	//-------------------------------------------------
	//Methods
	//-------------------------------------------------
	/**
	 * Returns the one shared connector.
	 *
	 * @return The connector.
	 */
	public static synchronized DBConnector getDefault() {
		if (defaultConnector == null) {
			defaultConnector = new DBConnector();
		}
		return defaultConnector;
	}   //end getDefault()


	/**
	 * Returns the open connection, opening one when there is none or
	 * it was closed.
	 *
	 * @return The connection.
	 */
	public synchronized Connection connect() throws SQLException {
		if (conn == null || conn.isClosed()) {
			conn = DriverManager.getConnection(settings.getProperty("url"),
				settings.getProperty("user"), settings.getProperty("password"));
			LOGGER.info("Connected to " + settings.getProperty("url"));
		}
		return conn;
	}   //end connect()


	/**
	 * Returns the ID of this reader.
	 *
	 * @return The reader ID.
	 */
	public String getReaderID() {
		return settings.getProperty("reader_id");
	}   //end getReaderID()


	/**
	 * Closes the connection; the next connect() opens a new one.
	 */
	public synchronized void disconnect() throws SQLException {
		if (conn != null) {
			conn.close();
			conn = null;
		}
	}   //end disconnect()


} //end class DBConnector
