/*
 * Checks StringUtil's ellipsize, replace, join and compare on fixed inputs, and that Distribution
 * still reports licensing and its V3 gate as on when the licensing system property is false.
 */
package com.norvabex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class StringUtilTest {

	@Test
	void ellipsizeKeepsPrefixAndEndWithinMaximum() {
		String path = "/home/user/projects/garmedor/samples/scripting/compare-folders.js";
		// The path has 65 characters, more than 60, so the result is exactly 60: its first 30,
		// three dots, then 27 characters that must end with the file name.
		String shortened = StringUtil.ellipsize(path, 30, 60);
		assertEquals(60, shortened.length());
		assertTrue(shortened.startsWith(path.substring(0, 30) + "..."));
		assertTrue(shortened.endsWith("compare-folders.js"));
		assertEquals("short", StringUtil.ellipsize("short", 30, 60));
	}

	@Test
	void replaceIsLiteral() {
		assertEquals("a\\tb", StringUtil.replace("a\tb", "\t", "\\t"));
		assertEquals("x.$1y", StringUtil.replace("x.*y", "*", "$1"));
		// An empty search string leaves the text unchanged.
		assertEquals("abc", StringUtil.replace("abc", "", "z"));
	}

	@Test
	void joinTakesTheGivenRange() {
		// Indices 2 and 4 take the third and fourth elements, so the end index is exclusive.
		assertEquals("en_US", StringUtil.join(new String[] { "x", "y", "en", "US" }, 2, 4, "_"));
	}

	@Test
	void compareHonoursCaseAndOrdersNulls() {
		// The third argument turns case sensitivity on; the fourth decides whether null sorts
		// before or after a string.
		assertEquals(0, StringUtil.compare("Readme", "README", false, true));
		assertTrue(StringUtil.compare("Readme", "README", true, true) > 0);
		assertTrue(StringUtil.compare(null, "a", false, true) < 0);
		assertTrue(StringUtil.compare(null, "a", false, false) > 0);
	}

	@Test
	void distributionKeepsLicensingOn() {
		System.setProperty("licensing", "false");
		assertTrue(Distribution.isLicensingEnabled());
		assertTrue(Distribution.isV3GateActive());
	}
}
