/*
 * Exercises the JSON classes end to end: parsing text into JSONObject and JSONArray, typed getters
 * and JSONCheck predicates on the result, the errors raised for bad input, output through
 * toString, and a round trip through JSONFile with a one-byte key.
 */
package dksh.util.json;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.math.BigDecimal;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JSONTest {

	@Test
	void parseAndCheck() {
		JSONObject jo = new JSONObject("{\"datafile\":[{\"datafile\":\"BL01.dat\",\"version\":12,\"size\":4294967296}],"
				+ "\"ok\":true,\"price\":12.50,\"name\":\"a\\\"b\\u4e2d\",\"none\":null}");
		assertTrue(JSONCheck.isArray(jo, "datafile"));
		JSONObject entry = jo.getJSONArray("datafile").getJSONObject(0);
		assertTrue(JSONCheck.isStringEqual(entry, "datafile", "BL01.dat"));
		assertEquals(12, entry.getInt("version"));
		// 4294967296 is 2^32, beyond the int range, so it is read as a long.
		assertEquals(4294967296L, entry.getLong("size"));
		assertTrue(JSONCheck.isTrue(jo, "ok"));
		// The stored 12.50 counts as equal to 12.5 by value, despite the trailing zero.
		assertTrue(JSONCheck.isNumberEqual(jo, "price", new BigDecimal("12.5")));
		assertEquals("a\"b中", jo.getString("name"));
		assertFalse(JSONCheck.isString(jo, "none"));
		// An absent key yields null from get, while a typed getter on a value of the wrong type
		// throws.
		assertNull(jo.get("missing"));
		assertThrows(IllegalArgumentException.class, () -> jo.getString("price"));
		// A trailing comma is rejected, and so is a text that is an array rather than an object.
		assertThrows(IllegalArgumentException.class, () -> new JSONObject("{\"a\":1,}"));
		assertThrows(IllegalArgumentException.class, () -> new JSONObject("[1]"));
	}

	@Test
	void writeAndReadBack(@TempDir File dir) throws Exception {
		JSONObject jo = new JSONObject();
		jo.put("msg", "line\n\"q\"").put("n", 3).put("list", new JSONArray().put(1.5).put("x"));
		// Keys come out in insertion order with no spaces, and the newline and quotes are escaped.
		assertEquals("{\"msg\":\"line\\n\\\"q\\\"\",\"n\":3,\"list\":[1.5,\"x\"]}", jo.toString());
		File f = new File(dir, "a.json");
		JSONFile.writeEncoded(f, jo, (byte) 0x5A);
		// Reading back with the same key byte gives the same text.
		assertEquals(jo.toString(), JSONFile.readEncoded(f, (byte) 0x5A).toString());
	}

	@Test
	void truncatedArrayIsAParseError() {
		assertThrows(IllegalArgumentException.class, () -> new JSONObject("{\"datafile\":["));
	}
}
