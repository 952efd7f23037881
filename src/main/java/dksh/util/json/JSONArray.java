package dksh.util.json;

import java.util.ArrayList;
import java.util.List;

/**
 * JSONArray 類別，有序的值序列；值的種類與 {@link JSONObject} 相同。
 */
public class JSONArray {

	private final List<Object> list = new ArrayList<Object>();

	public JSONArray() {}

	public int length() {
		return list.size();
	}

	/** @return the value at index, null when index is out of range */
	public Object get(int index) {
		// A bad index never throws here; getJSONObject turns the null into its exception.
		return index < 0 || index >= list.size() ? null : list.get(index);
	}

	public JSONObject getJSONObject(int index) {
		Object v = get(index);
		if (v instanceof JSONObject) return (JSONObject) v;
		throw new IllegalArgumentException("JSONArray[" + index + "] is not a JSONObject.");
	}

	/** Appends a value of the kinds JSONObject holds. */
	public JSONArray put(Object value) {
		// A null is stored as given and is written as "null".
		list.add(value);
		return this;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("[");
		for (int i = 0; i < list.size(); i++) {
			if (i > 0) sb.append(',');
			sb.append(JSONObject.valueToString(list.get(i)));
		}
		return sb.append(']').toString();
	}
}
