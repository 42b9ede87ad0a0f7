package com.jallatro.base.tctime;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

//-------------------------------------------------
//TCTime.java
//-------------------------------------------------
/**
 * A moment in time, kept as milliseconds since the epoch and
 * formatted in any time zone.
 */
public class TCTime implements Cloneable {

	//-------------------------------------------------
	//Constants
	//-------------------------------------------------
	private long millis;


	//-------------------------------------------------
	//Constructor
	//-------------------------------------------------
	/**
	 * Creates a time set to now.
	 */
	public TCTime() {
		millis = System.currentTimeMillis();
	} //end constructor


	//-------------------------------------------------
	//Methods
	//-------------------------------------------------
	/**
	 * Sets this time to the epoch (1970-01-01 00:00:00 UTC).
	 */
	public void setToEpoch() {
		millis = 0;
	}   //end setToEpoch()


	/**
	 * Checks if this time is the epoch.
	 *
	 * @return True if this time is the epoch, false otherwise.
	 */
	public boolean isEpoch() {
		return millis == 0;
	}   //end isEpoch()


	/**
	 * Formats this time in the given time zone; the given format
	 * is left as it was.
	 *
	 * @param tz  The time zone.
	 * @param format  The format.
	 * @return The formatted time.
	 */
	public String getLocalTime(TimeZone tz, SimpleDateFormat format) {
		SimpleDateFormat local = (SimpleDateFormat)format.clone();
		local.setTimeZone(tz);
		return local.format(new Date(millis));
	}   //end getLocalTime()


	/**
	 * Formats this time with the given format, in its own time zone.
	 *
	 * @param format  The format.
	 * @return The formatted time.
	 */
	public String getDefaultTime(SimpleDateFormat format) {
		return format.format(new Date(millis));
	}   //end getDefaultTime()


	/**
	 * Returns a copy of this time.
	 *
	 * @return The copy.
	 */
	@Override
	public TCTime clone() {
		try {
			return (TCTime)super.clone();
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}   //end clone()


} //end class TCTime
