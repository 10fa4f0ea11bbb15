/*
 * Tests ExcelUtils column conversions, which count from one here so that Z is 26 and AA is 27, and
 * the StringUnify helpers that turn full-width punctuation and spaces into ASCII, trim and drop
 * spaces and line breaks, and build data type strings.
 */
package com.valbetor.excel.driver.utils;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class UtilsTest {
	@Test
	public void columnNames() {
		assertEquals("Z", ExcelUtils.colIndexToName(26));
		assertEquals("AA", ExcelUtils.colIndexToName(27));
		assertEquals(703, ExcelUtils.colNameToIndex("AAA"));
		assertEquals(3, ExcelUtils.getColIndex('C'));

		// main prints to System.out, so its output is captured in a buffer, and finally restores
		// System.out even if main throws.
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf));
		try {
			ExcelUtils.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		assertEquals("15000 VDX 15000", buf.toString().trim().replaceAll("\\s+", " "));
	}

	/**
	 * Only upper-case letters map to a column index.
	 */
	@Test(expected = RuntimeException.class)
	public void lowerCaseLetterIsNoColumn() {
		ExcelUtils.getColIndex('a');
	}

	@Test
	public void unifyStrings() {
		assertEquals("abc", StringUnify.purgeRM("a\r\nb\nc"));
		assertEquals("", StringUnify.purgeRM(null));
		// The full-width comma and full stop become ASCII, the parentheses are dropped, and every
		// space goes.
		assertEquals("1,23.", StringUnify.unifyCommaNumber(" 1，2（3） 。"));
		assertEquals("a(b):c,d", StringUnify.unifyContinuity(" a（b）：c， d　"));
		assertEquals("a b", StringUnify.unifySpace("a　b"));
		assertEquals("a :b", StringUnify.unifyColonSpace("a　：b"));
		assertEquals("a: b", StringUnify.formatColonSeparated("a ： b"));
		assertEquals("x", StringUnify.unifyObjectToString(" x "));
		assertEquals("VARCHAR(20)", StringUnify.unifyDataTypeStr("VARCHAR", "20"));
		// An empty length gives the bare type name with no parentheses.
		assertEquals("VARCHAR", StringUnify.unifyDataTypeStr("VARCHAR", ""));
		assertEquals(12, StringUnify.getInt("12"));
	}

	@Test
	public void getIntOfNoNumberIsZero() {
		assertEquals(0, StringUnify.getInt("x"));
		// A leading space is enough for getInt to return 0 instead of parsing.
		assertEquals(0, StringUnify.getInt(" 1"));
	}
}
