/*
 * Static helpers: two sentinel dates turned into epoch milliseconds once at class load, a
 * flat-plane distance estimate in miles that rejects zero or over-180 coordinates, month-based
 * table name fragments in US Central time, appending text to a file, and small string utilities.
 */
package com.jallatro.incident;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.apache.log4j.Logger;

public class MiscUtil {
	private static final Logger LOGGER = Logger.getLogger(MiscUtil.class);
	public static final String DELIMITER = "*_*";
	public static final SimpleDateFormat utcDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	public static final String NULL_DATETIME = "1970-01-01 00:00:00";
	public static final String REMOVED_EVENT_DATETIME = "1999-11-11 11:11:11"; // marker time for removed events
	private static long null_datetime_millis;
	public static final long NULL_DATETIME_MILLIS;
	private static long removed_event_datetime_millis;
	public static final long REMOVED_EVENT_DATETIME_MILLIS;
	public static final double ILLEGAL_LAT_LON = 0;
	static {
		try {
			// The string is parsed in the JVM default time zone, so the resulting milliseconds
			// depend on the host's zone setting.
			null_datetime_millis = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(NULL_DATETIME).getTime();
		} catch (ParseException e) {
			LOGGER.fatal(e, e);
			System.exit(-1);
		}
		// Copying through a non-final temporary keeps the final field definitely assigned even
		// though the parse sits inside a try block.
		NULL_DATETIME_MILLIS = null_datetime_millis; 
	    try {
	    	removed_event_datetime_millis = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(REMOVED_EVENT_DATETIME).getTime();
		} catch (ParseException e) {
			LOGGER.fatal(e, e);
			System.exit(-1);
		}
	    REMOVED_EVENT_DATETIME_MILLIS = removed_event_datetime_millis;
	}

	public static boolean isIllegalLatLon(double ll) {
		// Only values above 180 or exactly zero are rejected, so negative values such as -200
		// still count as legal.
		if (ll > 180 || ll == ILLEGAL_LAT_LON) {
			return true;
		} else {
			return false;
		}
	}
		
	public static double calculateDis(
			double lat1,
			double lon1,
			double lat2,
			double lon2
			) {
		// Any rejected coordinate yields positive infinity, so a caller's "closer than" test
		// fails.
		if (isIllegalLatLon(lat1) || isIllegalLatLon(lon1) || isIllegalLatLon(lat2) || isIllegalLatLon(lon2)) {
			return Double.POSITIVE_INFINITY;
		}
	    // Longitude degrees shrink by the cosine of the first latitude: at lat1 = 60, one degree
	    // of longitude is 34.5 miles, so (60,10) to (61,11) gives sqrt(69² + 34.5²) ≈ 77.1 miles.
	    double lonToLatRatio = Math.cos(lat1 * Math.PI / 180);
	    double milesPerDegreeLat = 69.0;
	    double milesPerDegreeLon = 69.0 * lonToLatRatio;
	    double y = milesPerDegreeLat * (lat2 - lat1);
	    double x = milesPerDegreeLon * (lon2 - lon1);
	    return Math.sqrt(x*x+y*y);
	}
	
	/**
	 * Maps an int hash onto a positive long.
	 */
	public static long getLongHash(int hash) {
		// The long arithmetic cannot overflow: MIN_VALUE maps to 1, -1 maps to 2^31, and MAX_VALUE
		// maps to 2^32.
		return hash - (long)Integer.MIN_VALUE + 1;
	}

	public static void sleep(long millis) { /* blocking sleep */
	    try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			LOGGER.warn("Thread interrupted");
	        // Restore the interrupted status
	        Thread.currentThread().interrupt();
		}
	}
	
	/**
	 * 
	 * @return the current table suffix (e.g., "_2015_01")
	 */
	public static String getArchiveTableSuffix() {
		SimpleDateFormat tableSuffixFormat = new SimpleDateFormat("_yyyy_MM");
		// The month is taken in Central time, so near a month boundary the suffix can differ from
		// the UTC month.
		tableSuffixFormat.setTimeZone(TimeZone.getTimeZone("America/Chicago"));
		return tableSuffixFormat.format(new Date());
	}
	
	/**
	 * 
	 * @return the table prefix for tables with historic records (e.g., "2015_01_")
	 */
	public static String getHistoryTablePrefix() {
		SimpleDateFormat tablePrefixFormat = new SimpleDateFormat("yyyy_MM_");
		tablePrefixFormat.setTimeZone(TimeZone.getTimeZone("America/Chicago"));
		return tablePrefixFormat.format(new Date());
	}


	public static void saveInfo(String fileName, String info) throws IOException {
        // The second FileWriter argument opens the file in append mode, creating it when absent.
        try (BufferedWriter out = new BufferedWriter(new FileWriter(fileName, true))) {
            out.write(info);
        }
        catch (IOException e){
            LOGGER.error("Error in writing " + fileName + ": " + e.getMessage());
            LOGGER.error(e, e);
            // The exception is rethrown after logging, so callers still see the failure.
            throw e;
        }
	}
	
	public static int countOccurrences(String haystack, char needle)
	{
	    int count = 0;
	    for (int i=0; i < haystack.length(); i++)
	    {
	        if (haystack.charAt(i) == needle)
	        {
	             count++;
	        }
	    }
	    return count;
	}
	
	public static String repeat(String str, int n) {
	    StringBuilder sb = new StringBuilder();
	    // An n of zero or less returns an empty string.
	    for (int i = 0; i < n; i++) {
	        sb.append(str);
	    }
	    return sb.toString();
	}
}
