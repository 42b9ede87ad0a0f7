/*
 * Checks that ArchiveRecord.clone gives the copy its own start time, end time and time zone rather
 * than sharing them, and that toString shows fields as name=value.
 */
package com.jallatro.incident;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jallatro.base.tctime.TCTime;

import java.util.TimeZone;

import org.junit.Test;

public class ArchiveRecordTest {

	@Test
	public void cloneIsDeepAndToStringShowsFields() {
		ArchiveRecord rec = new ArchiveRecord();
		rec.setMain_st("I-90");
		rec.setS_datetime(new TCTime());
		rec.setE_datetime(new TCTime());
		rec.setTime_zone(TimeZone.getTimeZone("America/Chicago"));

		ArchiveRecord copy = rec.clone();
		copy.getS_datetime().setToEpoch();
		copy.getE_datetime().setToEpoch();
		// TimeZone is mutable, so changing the copy's raw offset would show in the original if
		// both held the same object.
		copy.getTime_zone().setRawOffset(0);
		assertFalse(rec.getS_datetime().isEpoch());
		assertFalse(rec.getE_datetime().isEpoch());
		assertEquals(TimeZone.getTimeZone("America/Chicago").getRawOffset(), rec.getTime_zone().getRawOffset());
		assertEquals("I-90", copy.getMain_st());

		assertTrue(rec.toString().contains("main_st=I-90"));
	}
}
