/*
 * Checks StringUtil's length, truncation and trimming helpers.
 */
package com.zensavia.readingclub.utils;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Name and tag limits count a Chinese character as two letters. */
public class StringUtilTest {

	@Test
	public void chineseCountsTwice() {
		// Twelve Chinese characters count as 24, and one more Latin letter makes 25.
		assertEquals(24, StringUtil.calculateContentLength("十二个字的名称刚好满额了"));
		assertEquals(25, StringUtil.calculateContentLength("十二个字的名称刚好满额了a"));
		// With a limit of 5, "读书" uses 4 and "a" makes 5, so "b" at 6 is cut.
		assertEquals("读书a", StringUtil.getLimitSubString("读书ab", 5));
		// maxChineseString keeps 3 characters and appends "..." only when the text was longer.
		assertEquals("读书会...", StringUtil.maxChineseString("读书会的书友", 3));
		assertEquals("读书会", StringUtil.maxChineseString("读书会", 3));
	}

	@Test
	public void joinedListsLoseTheirLastSeparator() {
		assertEquals("1,2", StringUtil.trimEnd("1,2,"));
		assertEquals("12", StringUtil.trimEndWithChar("12.", "."));
		// Double.toString(12.0) gives "12.0", and the trailing ".0" is dropped.
		assertEquals("12", StringUtil.double2String(Double.toString(12.0)));
		assertTrue(StringUtil.isEmptyOrZero("0"));
	}
}
