/*
 * Checks MiscUtil's distance, hashing, table-name, counting, repeat and file-append helpers with
 * fixed inputs.
 */
package com.jallatro.incident;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class MiscUtilTest {

	@Test
	public void distanceAndIllegalCoordinates() {
		// One degree of latitude counts as 69; at latitude 60, one degree of longitude counts as
		// 69 × cos 60° = 34.5.
		assertEquals(69.0, MiscUtil.calculateDis(41.0, -87.0, 42.0, -87.0), 1e-9);
		assertEquals(34.5, MiscUtil.calculateDis(60.0, -87.0, 60.0, -86.0), 1e-9);
		// A zero latitude, or one of 181, is taken as illegal and gives positive infinity.
		assertEquals(Double.POSITIVE_INFINITY, MiscUtil.calculateDis(0, -87.0, 42.0, -87.0), 0);
		assertEquals(Double.POSITIVE_INFINITY, MiscUtil.calculateDis(41.0, -87.0, 181.0, -87.0), 0);
	}

	@Test
	public void hashesTableNamesAndStrings() {
		assertEquals(1L, MiscUtil.getLongHash(Integer.MIN_VALUE));
		// The lowest and highest int map to 1 and 2^32.
		assertEquals(1L << 32, MiscUtil.getLongHash(Integer.MAX_VALUE));
		assertTrue(MiscUtil.getArchiveTableSuffix().matches("_\\d{4}_\\d{2}"));
		assertTrue(MiscUtil.getHistoryTablePrefix().matches("\\d{4}_\\d{2}_"));
		assertEquals(2, MiscUtil.countOccurrences("a,b,c", ','));
		assertEquals(",?,?,?", MiscUtil.repeat(",?", 3));
	}

	@Test
	public void saveInfoAppends() throws Exception {
		File file = File.createTempFile("saveInfo", ".txt");
		file.deleteOnExit();
		// A second call must append to the file rather than overwrite it.
		MiscUtil.saveInfo(file.getPath(), "first ");
		MiscUtil.saveInfo(file.getPath(), "second");
		assertEquals("first second", new String(Files.readAllBytes(file.toPath())));
	}
}
