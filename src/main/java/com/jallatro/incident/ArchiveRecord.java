/*
 * Holds one archived event placed on a street network: times and zone, a main street with its
 * direction, two cross streets, two coordinate pairs with location offsets and types, region
 * names, the event's own ids and codes, a description, a source link and a reader id. Values
 * arrive through the full constructor or the setters, and no method checks or transforms them
 * except setSource_url, which turns a URL into a string. clone() gives an independent copy of the
 * time and zone objects, and toString() dumps every field by reflection.
 */
package com.jallatro.incident;

import com.jallatro.base.tctime.TCTime;

import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.TimeZone;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.apache.log4j.Logger;

/**
 * Implementing Cloneable is what lets super.clone() in clone() succeed; the fields are protected
 * so subclasses can read and set them directly.
 */
public class ArchiveRecord implements Cloneable {
	/**
	 * Used only to report a failure inside clone().
	 */
	private static final Logger LOGGER = Logger.getLogger(ArchiveRecord.class);
	
	/**
	 * The s_ and e_ fields come in matching pairs (datetime, time of day, cross street, lat/long,
	 * location offset and type), one set per end of the event.
	 */
	protected TCTime s_datetime;
	protected TCTime e_datetime;
	protected TimeZone time_zone;
	protected String s_time_of_day;
	protected String e_time_of_day;
	protected String day_of_week;
	protected String main_st;
	protected String main_dir;
	protected String s_cross_st;
	protected String s_cross_st_dir;
	protected String e_cross_st;
	protected String e_cross_st_dir;
	/**
	 * Coordinates default to 0 when never set, so an unset point reads as 0,0 rather than as a
	 * missing value.
	 */
	protected double s_lat = 0;
	protected double s_long = 0;
	protected double e_lat = 0;
	protected double e_long = 0;
	/**
	 * Left at Java's default of 0.0 unless set.
	 */
	protected double s_location_offset;
	protected String s_location_type;
	protected double e_location_offset;
	protected String e_location_type;
	protected String city;
	protected String market;
	protected String county;
	protected String state;
	/**
	 * Only the blank constructor keeps this default; the full constructor overwrites it with
	 * whatever is passed, null included.
	 */
	protected String country = "USA";
	protected String event_id_orig;
	protected int num_lanes = -1;  // null=-1
	protected String lanes_affected;
	protected int itis_code_orig = -1;  // null=-1
	protected int severity_orig = -1; // null=-1
	protected EventType event_type_orig = EventType.NA; // null=NA 
	protected String description;
	
	/**
	 * Kept as a String even though setSource_url takes a URL, so getSource_url returns text.
	 */
	protected String source_url; // source_url of the event, may be null
	protected String reader_id;

	/**
	 * Holds the four compass codes; the setters do not consult it, so main_dir and the
	 * cross-street directions accept any string and any check has to happen in callers.
	 */
	public static final HashSet<String> legalDirections = new HashSet<String>(Arrays.asList("EB", "WB", "NB", "SB"));
	/**
	 * These two direction codes are not members of legalDirections, so a membership test against
	 * that set rejects them.
	 */
	public static final String DIRECTION_UP = "UP";
	public static final String DIRECTION_DOWN = "DN";
	

	/**
	 * Returns the held TCTime reference rather than a copy; clone() is the way to get time objects
	 * not shared with this record.
	 */
	public TCTime getS_datetime() {
		return s_datetime;
	}


	public void setS_datetime(TCTime s_datetime) {
		this.s_datetime = s_datetime;
	}


	public TCTime getE_datetime() {
		return e_datetime;
	}


	public void setE_datetime(TCTime e_datetime) {
		this.e_datetime = e_datetime;
	}


	public String getS_time_of_day() {
		return s_time_of_day;
	}


	public void setS_time_of_day(String s_time_of_day) {
		this.s_time_of_day = s_time_of_day;
	}


	public String getE_time_of_day() {
		return e_time_of_day;
	}


	public void setE_time_of_day(String e_time_of_day) {
		this.e_time_of_day = e_time_of_day;
	}


	public String getDay_of_week() {
		return day_of_week;
	}


	public void setDay_of_week(String day_of_week) {
		this.day_of_week = day_of_week;
	}


	public String getMain_st() {
		return main_st;
	}


	public void setMain_st(String main_st) {
		this.main_st = main_st;
	}


	public String getMain_dir() {
		return main_dir;
	}


	public void setMain_dir(String main_dir) {
		this.main_dir = main_dir;
	}


	public String getS_cross_st() {
		return s_cross_st;
	}


	public void setS_cross_st(String s_cross_st) {
		this.s_cross_st = s_cross_st;
	}


	public String getS_cross_st_dir() {
		return s_cross_st_dir;
	}


	public void setS_cross_st_dir(String s_cross_st_dir) {
		this.s_cross_st_dir = s_cross_st_dir;
	}


	public String getE_cross_st() {
		return e_cross_st;
	}


	public void setE_cross_st(String e_cross_st) {
		this.e_cross_st = e_cross_st;
	}


	public String getE_cross_st_dir() {
		return e_cross_st_dir;
	}


	public void setE_cross_st_dir(String e_cross_st_dir) {
		this.e_cross_st_dir = e_cross_st_dir;
	}


	public double getS_lat() {
		return s_lat;
	}


	public void setS_lat(double s_lat) {
		this.s_lat = s_lat;
	}


	public double getS_long() {
		return s_long;
	}


	public void setS_long(double s_long) {
		this.s_long = s_long;
	}


	public double getE_lat() {
		return e_lat;
	}


	public void setE_lat(double e_lat) {
		this.e_lat = e_lat;
	}


	public double getE_long() {
		return e_long;
	}


	public void setE_long(double e_long) {
		this.e_long = e_long;
	}


	public double getS_location_offset() {
		return s_location_offset;
	}


	public void setS_location_offset(double location_offset) {
		this.s_location_offset = location_offset;
	}


	public String getS_location_type() {
		return s_location_type;
	}


	public void setS_location_type(String location_type) {
		this.s_location_type = location_type;
	}


	public double getE_location_offset() {
		return e_location_offset;
	}


	public void setE_location_offset(double location_offset) {
		this.e_location_offset = location_offset;
	}


	public String getE_location_type() {
		return e_location_type;
	}


	public void setE_location_type(String location_type) {
		this.e_location_type = location_type;
	}


	public String getCity() {
		return city;
	}


	public void setCity(String city) {
		this.city = city;
	}


	public String getMarket() {
		return market;
	}


	public void setMarket(String market) {
		this.market = market;
	}


	public String getCounty() {
		return county;
	}


	public void setCounty(String county) {
		this.county = county;
	}


	public String getState() {
		return state;
	}


	public void setState(String state) {
		this.state = state;
	}


	public String getCountry() {
		return country;
	}


	public void setCountry(String country) {
		this.country = country;
	}


	public String getEvent_id_orig() {
		return event_id_orig;
	}


	public void setEvent_id_orig(String event_id_orig) {
		this.event_id_orig = event_id_orig;
	}


	/**
	 * Returns -1 when the count was never set, and a caller must test for that before using the
	 * value as a count.
	 */
	public int getNum_lanes() {
		return num_lanes;
	}


	public void setNum_lanes(int num_lanes) {
		this.num_lanes = num_lanes;
	}


	public String getLanes_affected() {
		return lanes_affected;
	}


	public void setLanes_affected(String lanes_affected) {
		this.lanes_affected = lanes_affected;
	}


	public int getItis_code_orig() {
		return itis_code_orig;
	}


	public void setItis_code_orig(int itis_code_orig) {
		this.itis_code_orig = itis_code_orig;
	}


	public int getSeverity_orig() {
		return severity_orig;
	}


	public void setSeverity_orig(int severity_orig) {
		this.severity_orig = severity_orig;
	}


	public EventType getEvent_type_orig() {
		return event_type_orig;
	}


	public void setEvent_type_orig(EventType event_type_orig) {
		this.event_type_orig = event_type_orig;
	}


	public String getDescription() {
		return description;
	}


	public void setDescription(String description) {
		this.description = description;
	}


	public String getSource_url() {
		return source_url;
	}


	public void setSource_url(URL source_url) {
		if (source_url != null) {
			this.source_url = source_url.toString();
		} else {
			this.source_url = null;
		}
	}


	public String getReader_id() {
		return reader_id;
	}


	public void setReader_id(String reader_id) {
		this.reader_id = reader_id;
	}

	
	public TimeZone getTime_zone() {
		return time_zone;
	}

	
	public void setTime_zone(TimeZone time_zone) {
		this.time_zone = time_zone;
	}
	
	/**
	 * Object.clone() first copies every field as-is, which shares the Strings and the EventType
	 * reference; the steps below then replace the two times and the zone with their own clones, so
	 * changing the copy's times or zone leaves this record untouched.
	 */
	@Override
	public ArchiveRecord clone() {
		try {
			ArchiveRecord tmpRec = (ArchiveRecord)super.clone();
			if (s_datetime != null) {
				tmpRec.s_datetime = s_datetime.clone();
			}
			if (e_datetime != null) {
				tmpRec.e_datetime = e_datetime.clone();
			}
			if (time_zone != null) {
				// The zone is cloned through the setter, which assigns the field on the copy just
				// as the direct assignments above do.
				tmpRec.setTime_zone((TimeZone)time_zone.clone());
			}
			return tmpRec;
		} catch (CloneNotSupportedException e) {
			// Because the class implements Cloneable, super.clone() does not throw here; if it
			// ever did, the caller would get null instead of a copy.
			LOGGER.warn(e, e);
			return null;
		}
	}
	
	@Override
	public String toString() {
		// Reflection lists every field, null ones included, one per line, so new fields appear in
		// the output without changes here.
		return ReflectionToStringBuilder.toString(this, ToStringStyle.MULTI_LINE_STYLE);
	}

	/**
	 * Leaves every field at its declared default: -1 for the int codes, NA for the event type,
	 * "USA" for country, 0 for coordinates and offsets, null elsewhere.
	 */
	public ArchiveRecord() { // blank constructor
	}


	/**
	 * Assigns each argument directly with no checks or copies, so the TCTime and TimeZone objects
	 * passed in end up shared with the caller; unlike the setter, source_url is taken here as a
	 * ready String.
	 */
	public ArchiveRecord(
			TCTime s_datetime, 
			TCTime e_datetime,
			TimeZone time_zone,
			String s_time_of_day, 
			String e_time_of_day, 
			String day_of_week, 
			String main_st, 
			String main_dir, 
			String s_cross_st, 
			String s_cross_st_dir, 
			String e_cross_st, 
			String e_cross_st_dir, 
			double s_lat, 
			double s_long, 
			double e_lat, 
			double e_long, 
			double s_location_offset,
			String s_location_type,
			double e_location_offset,
			String e_location_type,
			String city, 
			String market, 
			String county, 
			String state, 
			String country, 
			String event_id_orig, 
			int num_lanes, 
			String lanes_affected, 
			int itis_code_orig, 
			int severity_orig, 
			EventType event_type_orig, 
			String description, 
			String source_url,
			String reader_id
			) {
		super();
		this.s_datetime = s_datetime;
		this.e_datetime = e_datetime;
		this.time_zone = time_zone;
		this.s_time_of_day = s_time_of_day;
		this.e_time_of_day = e_time_of_day;
		this.day_of_week = day_of_week;
		this.main_st = main_st;
		this.main_dir = main_dir;
		this.s_cross_st = s_cross_st;
		this.s_cross_st_dir = s_cross_st_dir;
		this.e_cross_st = e_cross_st;
		this.e_cross_st_dir = e_cross_st_dir;
		this.s_lat = s_lat;
		this.s_long = s_long;
		this.e_lat = e_lat;
		this.e_long = e_long;
        this.s_location_offset = s_location_offset;
        this.s_location_type = s_location_type;
        this.e_location_offset = e_location_offset;
        this.e_location_type = e_location_type;
		this.city = city;
		this.market = market;
		this.county = county;
		this.state = state;
		this.country = country;
		this.event_id_orig = event_id_orig;
		// Any value passed, including -1, is stored as is; callers wanting "unknown" must pass -1
		// themselves.
		this.num_lanes = num_lanes;
		this.lanes_affected = lanes_affected;
		this.itis_code_orig = itis_code_orig;
		this.severity_orig = severity_orig;
		this.event_type_orig = event_type_orig;
		this.description = description;
		this.source_url = source_url;
		this.reader_id = reader_id;
	}
}
