package dksh.util.json;

import java.io.IOException;
import java.io.Writer;

/**
 * JSONWriter 類別，依序寫出 JSON 文字：object()/key()/value()/endObject() 與 array()/endArray().
 * mode: 'i' nothing written yet, 'o' in an object expecting a key, 'k' after a key, 'a' in an
 * array, 'd' the outer value is done.
 */
public class JSONWriter {

	private static final int MAXDEPTH = 200;

	/** true when a comma is needed before the next value */
	private boolean comma = false;
	/** current mode, see the class comment */
	protected char mode = 'i';
	/** where the text goes */
	protected Writer writer;

	private final JSONObject[] stack = new JSONObject[MAXDEPTH];
	private int top = 0;

	public JSONWriter(Writer w) {
		this.writer = w;
	}

	private JSONWriter append(String string) {
		if (null == string) throw new IllegalArgumentException("Null pointer");
		if (mode == 'o' || mode == 'a') {
			try {
				if (comma && mode == 'a') writer.write(',');
				writer.write(string);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			if (mode == 'o') mode = 'k';
			comma = true;
			return this;
		}
		throw new IllegalStateException("Value out of sequence.");
	}

	public JSONWriter array() {
		if (mode == 'i' || mode == 'o' || mode == 'a') {
			push(null);
			append("[");
			comma = false;
			return this;
		}
		throw new IllegalStateException("Misplaced array.");
	}

	private JSONWriter end(char m, char c) {
		if (mode != m) throw new IllegalStateException(m == 'a' ? "Misplaced endArray." : "Misplaced endObject.");
		pop(m);
		try {
			writer.write(c);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		comma = true;
		return this;
	}

	public JSONWriter endArray() {
		return end('a', ']');
	}

	public JSONWriter endObject() {
		return end('k', '}');
	}

	public JSONWriter key(String string) {
		if (null == string) throw new IllegalArgumentException("Null key.");
		if (mode == 'k') {
			try {
				JSONObject topObject = stack[top - 1];
				if (topObject.has(string)) throw new IllegalStateException("Duplicate key \"" + string + "\"");
				topObject.put(string, true);
				if (comma) writer.write(',');
				writer.write(JSONObject.quote(string));
				writer.write(':');
				comma = false;
				mode = 'o';
				return this;
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
		throw new IllegalStateException("Misplaced key.");
	}

	public JSONWriter object() {
		if (mode == 'i') mode = 'o';
		if (mode == 'o' || mode == 'a') {
			append("{");
			push(new JSONObject());
			comma = false;
			return this;
		}
		throw new IllegalStateException("Misplaced object.");
	}

	private void pop(char c) {
		if (top <= 0) throw new IllegalStateException("Nesting error.");
		char m = stack[top - 1] == null ? 'a' : 'k';
		if (m != c) throw new IllegalStateException("Nesting error.");
		top -= 1;
		mode = top == 0 ? 'd' : stack[top - 1] == null ? 'a' : 'k';
	}

	private void push(JSONObject jo) {
		if (top >= MAXDEPTH) throw new IllegalStateException("Nesting too deep.");
		stack[top] = jo;
		mode = jo == null ? 'a' : 'k';
		top += 1;
	}

	public JSONWriter value(boolean b) {
		return append(b ? "true" : "false");
	}

	public JSONWriter value(double d) {
		return value(Double.valueOf(d));
	}

	public JSONWriter value(long l) {
		return append(Long.toString(l));
	}

	/** Any value JSONObject can hold, or a JSONString. */
	public JSONWriter value(Object object) {
		return append(JSONObject.valueToString(JSONObject.wrap(object)));
	}
}
