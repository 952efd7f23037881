/*
 * Holds one JSON object as a map from key to value, kept in insertion order, and converts it to
 * and from text. The string constructor passes the text to JSONParser, requires the top value to
 * be an object followed by nothing but white space, then copies that object's entries. The typed
 * getters share need(), so a missing key and a wrong kind both raise IllegalArgumentException.
 * toString writes each value through valueToString, which JSONArray also uses, so both classes
 * write numbers and strings the same way.
 */
package dksh.util.json;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * JSONObject 類別，名稱與值的無序集合；值可為 Boolean、Number、String、JSONObject、JSONArray 或
 * {@link #NULL}. Text form: {@link #JSONObject(String)} parses, {@link #toString()} writes.
 */
public class JSONObject {

	/** The JSON null value. */
	public static final Object NULL = new Object() {
		@Override
		public boolean equals(Object o) {
			// Equal to Java null as well as to itself, so NULL.equals(get(k)) is also true for a
			// missing key.
			return null == o || o == this;
		}

		@Override
		public int hashCode() {
			return 0;
		}

		@Override
		public String toString() {
			return "null";
		}
	};

	/**
	 * Insertion order is kept, so toString writes keys in the order they were put or parsed.
	 */
	private final Map<String, Object> map = new LinkedHashMap<String, Object>();

	public JSONObject() {}

	/**
	 * Parses JSON object text.
	 * @throws IllegalArgumentException when the text is not a JSON object
	 */
	public JSONObject(String source) {
		JSONParser parser = new JSONParser(source);
		Object value = parser.nextValue();
		if (!(value instanceof JSONObject)) throw parser.error("A JSONObject text must begin with '{'");
		// Rejects trailing text such as "{} x" after the object has been read.
		parser.end();
		map.putAll(((JSONObject) value).map);
	}

	public Set<String> keySet() {
		return map.keySet();
	}

	public boolean has(String key) {
		return map.containsKey(key);
	}

	/** @return the value of key, null when there is none */
	public Object get(String key) {
		return map.get(key);
	}

	/** Puts a value of the kinds listed above under key; a null value removes the key. */
	public JSONObject put(String key, Object value) {
		if (null == key) throw new NullPointerException("Null key.");
		// A null value removes the key, so the map never holds Java null; JSON null is stored as
		// NULL.
		if (null == value) map.remove(key);
		else map.put(key, value);
		return this;
	}

	private Object need(String key) {
		Object v = map.get(key);
		// Since put never stores null, null here means the key is absent; NULL passes through, and
		// the typed getters then report the wrong kind.
		if (null == v) throw new IllegalArgumentException("JSONObject[" + quote(key) + "] not found.");
		return v;
	}

	public String getString(String key) {
		Object v = need(key);
		if (v instanceof String) return (String) v;
		throw new IllegalArgumentException("JSONObject[" + quote(key) + "] is not a string.");
	}

	public boolean getBoolean(String key) {
		Object v = need(key);
		if (v instanceof Boolean) return (Boolean) v;
		if (v instanceof String) {
			// Text is also accepted as a Boolean in any case, e.g. "TRUE" gives true.
			if ("true".equalsIgnoreCase((String) v)) return true;
			if ("false".equalsIgnoreCase((String) v)) return false;
		}
		throw new IllegalArgumentException("JSONObject[" + quote(key) + "] is not a Boolean.");
	}

	public BigDecimal getBigDecimal(String key) {
		Object v = need(key);
		try {
			if (v instanceof BigDecimal) return (BigDecimal) v;
			if (v instanceof BigInteger) return new BigDecimal((BigInteger) v);
			// valueOf(double) goes through the double's shortest decimal string, so 0.1 gives 0.1,
			// not its binary expansion.
			if (v instanceof Double || v instanceof Float) return BigDecimal.valueOf(((Number) v).doubleValue());
			if (v instanceof Number) return BigDecimal.valueOf(((Number) v).longValue());
			// Strings are parsed, so "12.5" works; NULL, whose text is "null", throws
			// NumberFormatException and is reported as not a number.
			return new BigDecimal(v.toString());
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("JSONObject[" + quote(key) + "] is not a number.");
		}
	}

	public double getDouble(String key) {
		Object v = need(key);
		// Non-numbers go through getBigDecimal, so the string "3.7" gives 3.7 here, and getInt or
		// getLong of it give 3.
		return v instanceof Number ? ((Number) v).doubleValue() : getBigDecimal(key).doubleValue();
	}

	public long getLong(String key) {
		Object v = need(key);
		return v instanceof Number ? ((Number) v).longValue() : getBigDecimal(key).longValue();
	}

	public int getInt(String key) {
		Object v = need(key);
		return v instanceof Number ? ((Number) v).intValue() : getBigDecimal(key).intValue();
	}

	public JSONArray getJSONArray(String key) {
		Object v = need(key);
		if (v instanceof JSONArray) return (JSONArray) v;
		throw new IllegalArgumentException("JSONObject[" + quote(key) + "] is not a JSONArray.");
	}

	/** Compact JSON text. */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("{");
		boolean first = true;
		for (Map.Entry<String, Object> e : map.entrySet()) {
			if (!first) sb.append(',');
			first = false;
			sb.append(quote(e.getKey())).append(':').append(valueToString(e.getValue()));
		}
		return sb.append('}').toString();
	}

	/** JSON text of a value. */
	static String valueToString(Object value) {
		if (null == value || value == NULL) return "null";
		if (value instanceof Number) return numberToString((Number) value);
		if (value instanceof Boolean || value instanceof JSONObject || value instanceof JSONArray) return value.toString();
		// Any other type, Character included, is written as its quoted toString.
		return quote(value.toString());
	}

	static String numberToString(Number n) {
		if (n instanceof Double && (((Double) n).isInfinite() || ((Double) n).isNaN())) throw new IllegalArgumentException("JSON does not allow non-finite numbers.");
		if (n instanceof Float && (((Float) n).isInfinite() || ((Float) n).isNaN())) throw new IllegalArgumentException("JSON does not allow non-finite numbers.");
		// toPlainString avoids exponent form, e.g. a BigDecimal 1E+3 is written as 1000.
		String s = n instanceof BigDecimal ? ((BigDecimal) n).toPlainString() : n.toString();
		// Trailing fraction zeros are cut only when there is no exponent: "2.50" gives "2.5" and
		// "3.0" gives "3"; the check keeps "1.0E10" from turning into "1.0E1".
		if (s.indexOf('.') > 0 && s.indexOf('e') < 0 && s.indexOf('E') < 0) {
			while (s.endsWith("0")) s = s.substring(0, s.length() - 1);
			if (s.endsWith(".")) s = s.substring(0, s.length() - 1);
		}
		return s;
	}

	/** Quoted JSON string with the needed escapes. */
	public static String quote(String string) {
		if (null == string) return "\"\"";
		StringBuilder sb = new StringBuilder(string.length() + 2).append('"');
		char prev = 0;
		for (int i = 0; i < string.length(); i++) {
			char c = string.charAt(i);
			switch (c) {
				case '\\':
				case '"':
					sb.append('\\').append(c);
					break;
				case '/':
					// A '/' is escaped only right after '<', so the output never contains "</".
					if (prev == '<') sb.append('\\');
					sb.append(c);
					break;
				case '\b':
					sb.append("\\b");
					break;
				case '\t':
					sb.append("\\t");
					break;
				case '\n':
					sb.append("\\n");
					break;
				case '\f':
					sb.append("\\f");
					break;
				case '\r':
					sb.append("\\r");
					break;
				default:
					if (c < ' ' || (c >= '\u0080' && c < '\u00a0') || (c >= '\u2000' && c < '\u2100')) {
						sb.append(String.format("\\u%04x", (int) c));
					} else {
						sb.append(c);
					}
			}
			prev = c;
		}
		return sb.append('"').toString();
	}
}
