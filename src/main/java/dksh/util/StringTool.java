package dksh.util;

import java.util.HashMap;

/**
 * String helpers for hex dumps, padding and parameter strings.
 */
public class StringTool {

	private StringTool() {}

	/** Two upper case hex digits at least; a negative byte value (-128..-1) counts as 0x80..0xFF. */
	public static String getHexString(int value) {
		return getHexString(value, 2);
	}

	/** Upper case hex, padded with "0" at the head to at least len digits. */
	public static String getHexString(int value, int len) {
		// Only -128..-1 fold to one byte, e.g. -1 gives "FF"; larger negatives keep all 32 bits,
		// e.g. -256 gives "FFFFFF00".
		if (value < 0 && value >= -128) value &= 0xFF;
		return adjustLength(Integer.toHexString(value).toUpperCase(), len, 0, "0");
	}

	public static String getHexString(byte value) {
		// Masked so that byte -1 prints "FF" and not "FFFFFFFF".
		return getHexString(value & 0xFF, 2);
	}

	public static String getHexString(byte value, int len) {
		return getHexString(value & 0xFF, len);
	}

	/** Bytes as two hex digits each, separated by a space. */
	public static String getHexString(byte[] data) {
		if (null == data) return "";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < data.length; i++) {
			if (i > 0) sb.append(' ');
			sb.append(getHexString(data[i]));
		}
		return sb.toString();
	}

	/** Values as two hex digits each (bytes held in ints), separated by a space. */
	public static String getHexString(int[] data) {
		if (null == data) return "";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < data.length; i++) {
			if (i > 0) sb.append(' ');
			sb.append(getHexString(data[i]));
		}
		return sb.toString();
	}

	/**
	 * Pads str with pad up to length; mode 0 or "head" pads in front, 1 or "tail" behind.
	 * A string already as long or longer is returned as it is.
	 */
	public static String adjustLength(String str, int length, int mode, String pad) {
		if (null == str) str = "";
		// An empty pad could never reach the length, so str comes back unpadded, as it does for a
		// null pad.
		if (null == pad || pad.length() == 0 || str.length() >= length) return str;
		StringBuilder padding = new StringBuilder();
		while (padding.length() + str.length() < length) padding.append(pad);
		// Cuts the overshoot of a pad longer than one character, e.g. length 5, str "ab" and pad
		// "xy" build "xyxy", keep "xyx" and give "xyxab" at the head.
		padding.setLength(length - str.length());
		return mode == 0 ? padding + str : str + padding;
	}

	public static String adjustLength(String str, int length, String mode, String pad) {
		// Any mode except "tail", null included, pads at the head.
		return adjustLength(str, length, "tail".equalsIgnoreCase(mode) ? 1 : 0, pad);
	}

	/** Replaces every literal occurrence of target. */
	public static String replaceAll(String str, String target, String replacement) {
		if (null == str || null == target || target.length() == 0) return str;
		return str.replace(target, null == replacement ? "" : replacement);
	}

	/** String made of one char per value. */
	public static String newString(int[] data) {
		if (null == data) return "";
		StringBuilder sb = new StringBuilder(data.length);
		// The char cast keeps only the low 16 bits of each value.
		for (int d : data) sb.append((char) d);
		return sb.toString();
	}

	/**
	 * Splits "key:value,key2=value2,flag" by separator into a map; a key alone maps to "".
	 */
	public static HashMap<String, String> getVariableMap(String str, String separator) {
		HashMap<String, String> map = new HashMap<String, String>();
		if (null == str) return map;
		// Quoted so the separator is taken literally, e.g. "." or "|" split on that character and
		// are not read as a regex.
		for (String item : str.split(java.util.regex.Pattern.quote(separator))) {
			item = item.trim();
			if (item.length() == 0) continue;
			int colon = item.indexOf(':');
			int equal = item.indexOf('=');
			// The first ':' or '=' splits key from value, so "a=b:c" maps a to "b:c". A key that
			// comes again overwrites its earlier value.
			int cut = colon < 0 ? equal : (equal < 0 ? colon : Math.min(colon, equal));
			if (cut < 0) map.put(item, "");
			else map.put(item.substring(0, cut).trim(), item.substring(cut + 1).trim());
		}
		return map;
	}

	/** 8 binary digits of a byte. */
	public static String getBinaryString(byte value) {
		return getBinaryString(value & 0xFF, 8);
	}

	/** Binary digits padded with "0" at the head to at least len digits. */
	public static String getBinaryString(int value, int len) {
		return adjustLength(Integer.toBinaryString(value), len, 0, "0");
	}

	/**
	 * Hides the middle of card data for logs: the first 6 and last 4 characters stay, the rest
	 * becomes '*'. Strings of 10 characters or less are fully hidden.
	 */
	public static String getMaskedString(String str) {
		if (null == str) return null;
		// e.g. "1234567890" becomes ten '*'.
		if (str.length() <= 10) return adjustLength("", str.length(), 0, "*");
		// e.g. "1234567890123456" keeps 6 + 4 characters and hides 6: "123456******3456".
		return str.substring(0, 6) + adjustLength("", str.length() - 10, 0, "*") + str.substring(str.length() - 4);
	}

	/**
	 * Reads the index-th visible part of a masked string (the parts between the '*' runs); the
	 * hidden characters cannot be read back.
	 */
	public static String readMaskedString(String str, int index) {
		if (null == str) return "";
		// For "123456******3456", index 0 is "123456" and index 1 is "3456".
		String[] parts = str.split("\\*+");
		if (index < 0 || index >= parts.length) return "";
		return parts[index];
	}

	public static String firstLetterUpperCase(String str) {
		if (null == str || str.length() == 0) return str;
		// The rest is lower-cased too, e.g. "hELLO" gives "Hello".
		return str.substring(0, 1).toUpperCase() + str.substring(1).toLowerCase();
	}
}
