/*
 * Checks the dksh.util string helpers against fixed inputs and expected outputs: hex and binary
 * forms, padding to a length, key/value parsing, backslash replacement, card-number masking and
 * capitalising.
 */
package dksh.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;

import org.junit.jupiter.api.Test;

class StringToolTest {

	@Test
	void hexStrings() {
		assertEquals("0A", StringTool.getHexString(10));
		assertEquals("FF", StringTool.getHexString((byte) -1));
		// a byte read into an int keeps its two digit form
		assertEquals("9A", StringTool.getHexString((int) (byte) 0x9A));
		assertEquals("00FF", StringTool.getHexString(255, 4));
		// The width is only a minimum: 0x12345 needs five digits, more than 4, so nothing is cut.
		assertEquals("12345", StringTool.getHexString(0x12345, 4));
		assertEquals("01 AB FF", StringTool.getHexString(new byte[] { 1, (byte) 0xAB, (byte) 0xFF }));
		assertEquals("", StringTool.getHexString(new byte[0]));
		assertEquals("00001010", StringTool.getBinaryString((byte) 10));
	}

	@Test
	void lengthPadding() {
		// "head" pads in front and "tail" pads behind; in the number form, 1 pads behind and 0 in
		// front.
		assertEquals("007", StringTool.adjustLength("7", 3, "head", "0"));
		assertEquals("0.00", StringTool.adjustLength("0.", 4, "tail", "0"));
		assertEquals("ab  ", StringTool.adjustLength("ab", 4, 1, " "));
		assertEquals("  ab", StringTool.adjustLength("ab", 4, 0, " "));
		// longer text is kept whole
		assertEquals("FFFFFF9A", StringTool.adjustLength("FFFFFF9A", 2, "head", "0"));
	}

	@Test
	void parametersAndMasking() {
		// Entries are split on the separator, and each key takes its value after ':' or '='. A
		// bare key such as scl2008 maps to the empty string.
		HashMap<String, String> map = StringTool.getVariableMap("offline:30,refresh=5,scl2008", ",");
		assertEquals("30", map.get("offline"));
		assertEquals("5", map.get("refresh"));
		assertEquals("", map.get("scl2008"));
		assertEquals("C:/a/b", StringTool.replaceAll("C:\\a\\b", "\\", "/"));
		// Of the 16 digits, the first six and the last four stay and the middle six become '*'.
		assertEquals("412345******1234", StringTool.getMaskedString("4123456789011234"));
		assertEquals("Eng", StringTool.firstLetterUpperCase("eng"));
	}
}
