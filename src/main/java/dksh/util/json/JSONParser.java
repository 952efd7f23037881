/*
 * Reads JSON text with one cursor, pos, shared by all methods. nextValue skips white space, looks
 * at the first character and hands off to the object, array, string or bare literal reader; nested
 * values come back through nextValue. Each error is an IllegalArgumentException whose message
 * carries the cursor position. A caller reads one value and then calls end() to reject trailing
 * text.
 */
package dksh.util.json;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Reads JSON text into JSONObject, JSONArray, String, Boolean, Number and JSONObject.NULL.
 */
class JSONParser {

	private final String text;
	/**
	 * Index of the next character; readers leave it just past what they used, so a peeked
	 * character is put back with pos--.
	 */
	private int pos = 0;

	JSONParser(String text) {
		if (null == text) throw new IllegalArgumentException("Null JSON text");
		this.text = text;
	}

	IllegalArgumentException error(String message) {
		return new IllegalArgumentException(message + " at " + pos + " [character " + (pos + 1) + "]");
	}

	/**
	 * Characters up to ' ' count as white space, a NUL included, so the 0 returned at the end of
	 * the text is never a real character.
	 */
	private char nextClean() {
		while (pos < text.length()) {
			char c = text.charAt(pos++);
			if (c > ' ') return c;
		}
		return 0;
	}

	/** Only white space may follow. */
	void end() {
		if (nextClean() != 0) {
			// Step back so the error points at the extra character.
			pos--;
			throw error("Unexpected text after the JSON value");
		}
	}

	Object nextValue() {
		char c = nextClean();
		switch (c) {
			case '"':
				return nextString();
			case '{':
				return nextObject();
			case '[':
				return nextArray();
			case 0:
				throw error("Missing value");
			default:
				// Put the first character back so nextLiteral reads it as part of the literal.
				pos--;
				return nextLiteral();
		}
	}

	private JSONObject nextObject() {
		JSONObject jo = new JSONObject();
		char c = nextClean();
		if (c == '}') return jo;
		pos--;
		while (true) {
			c = nextClean();
			if (c != '"') throw error("Expected a quoted key");
			String key = nextString();
			if (nextClean() != ':') throw error("Expected a ':' after a key");
			// Checked before the value is read, so {"a":1,"a":2} fails just after the second key's
			// colon.
			if (jo.has(key)) throw error("Duplicate key \"" + key + "\"");
			Object value = nextValue();
			jo.put(key, value);
			c = nextClean();
			if (c == '}') return jo;
			if (c != ',') throw error("Expected a ',' or '}'");
		}
	}

	private JSONArray nextArray() {
		JSONArray ja = new JSONArray();
		char c = nextClean();
		if (c == ']') return ja;
		// At the end of the text nothing is put back, and nextValue then reports "Missing value";
		// "[1,]" fails the same way through nextLiteral.
		if (c != 0) pos--;
		while (true) {
			ja.put(nextValue());
			c = nextClean();
			if (c == ']') return ja;
			if (c != ',') throw error("Expected a ',' or ']'");
		}
	}

	private String nextString() {
		StringBuilder sb = new StringBuilder();
		while (true) {
			if (pos >= text.length()) throw error("Unterminated string");
			char c = text.charAt(pos++);
			if (c == '"') return sb.toString();
			if (c == '\n' || c == '\r') throw error("Unterminated string");
			if (c != '\\') {
				sb.append(c);
				continue;
			}
			if (pos >= text.length()) throw error("Unterminated string");
			c = text.charAt(pos++);
			switch (c) {
				case 'b': sb.append('\b'); break;
				case 't': sb.append('\t'); break;
				case 'n': sb.append('\n'); break;
				case 'f': sb.append('\f'); break;
				case 'r': sb.append('\r'); break;
				case 'u':
					if (pos + 4 > text.length()) throw error("Illegal escape");
					try {
						sb.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
					} catch (NumberFormatException e) {
						throw error("Illegal escape");
					}
					pos += 4;
					break;
				case '"':
				case '\\':
				case '/':
					sb.append(c);
					break;
				default:
					throw error("Illegal escape");
			}
		}
	}

	private Object nextLiteral() {
		int start = pos;
		while (pos < text.length() && ",:]}/\\\"[{;=#".indexOf(text.charAt(pos)) < 0 && text.charAt(pos) > ' ') pos++;
		String s = text.substring(start, pos);
		if (s.length() == 0) throw error("Missing value");
		if ("true".equalsIgnoreCase(s)) return Boolean.TRUE;
		if ("false".equalsIgnoreCase(s)) return Boolean.FALSE;
		if ("null".equalsIgnoreCase(s)) return JSONObject.NULL;
		char first = s.charAt(0);
		// Other starts, such as "abc" or "+1", fall through to "Unexpected value".
		if ((first >= '0' && first <= '9') || first == '-') {
			try {
				if (s.indexOf('.') >= 0 || s.indexOf('e') >= 0 || s.indexOf('E') >= 0) {
					BigDecimal bd = new BigDecimal(s);
					double d = bd.doubleValue();
					// A Double only when it round-trips: "0.10" equals 0.1 under compareTo, which
					// ignores scale, so it becomes 0.1, while "0.12345678901234567890" stays a
					// BigDecimal.
					if (!Double.isInfinite(d) && new BigDecimal(Double.toString(d)).compareTo(bd) == 0) return d;
					return bd;
				}
				BigInteger bi = new BigInteger(s);
				// 2147483647 and -2147483648 fit in 31 bits and become Integer; 2147483648 needs
				// 32 and becomes Long; beyond 63 bits it stays BigInteger.
				if (bi.bitLength() <= 31) return bi.intValue();
				if (bi.bitLength() <= 63) return bi.longValue();
				return bi;
			} catch (NumberFormatException e) {
				throw error("Illegal number " + s);
			}
		}
		throw error("Unexpected value " + s);
	}
}
