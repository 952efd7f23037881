package dksh.util.json;

import java.math.BigDecimal;

/**
 * JSONCheck 類別，提供檢查 JSONObject 的方法。
 * 
 */
public class JSONCheck {
	
	/**
	 * Returns true only when the key holds a real Boolean false; a missing key, a null object or a
	 * non-Boolean value such as the string "false" all give false.
	 */
	public static boolean isFalse(JSONObject jo, String key) {
		if (null == jo)
			return false;
		if (!jo.keySet().contains(key))
			return false;
		if (!(jo.get(key) instanceof Boolean))
			return false;
		return (false == jo.getBoolean(key));
	}
	
	/**
	 * Mirror of isFalse: true only for a stored Boolean true, so isTrue and isFalse can both be
	 * false for the same key.
	 */
	public static boolean isTrue(JSONObject jo, String key) {
		if (null == jo)
			return false;
		if (!jo.keySet().contains(key))
			return false;
		if (!(jo.get(key) instanceof Boolean))
			return false;
		return (true == jo.getBoolean(key));
	}
	
	/**檢查JSONObject中特定key的值是否是特定字串。
	 * 
	 * @param jo 指定JSONObject
	 * @param key 指定key
	 * @param str 比較字串
	 * @return 相等返回真，否則假
	 */
	public static boolean isStringEqual(JSONObject jo, String key, String str) {
		if (null == jo)
			return false;
		if (!jo.keySet().contains(key))
			return false;
		// A non-String value is rejected before getString, so a number 5 never matches the string
		// "5".
		if (!(jo.get(key) instanceof String))
			return false;
		// A null comparison string never matches, even though the stored value was found.
		if (null == str)
			return false;
		return str.equals(jo.getString(key));
	}
	
	/**檢查JSONObject中特定key的值是否是特定字串(不區分大小寫)。
	 * 
	 * @param jo 指定JSONObject
	 * @param key 指定key
	 * @param str 比較字串
	 * @return 相等返回真，否則假
	 */
	public static boolean isStringEqualIgnoreCase(JSONObject jo, String key, String str) {
		if (null == jo)
			return false;
		if (!jo.keySet().contains(key))
			return false;
		if (!(jo.get(key) instanceof String))
			return false;
		if (null == str)
			return false;
		return str.equalsIgnoreCase(jo.getString(key));
	}
	
	/**
	 * 檢查JSONObject中特定key的值是否是特定數字。
	 * 
	 * @param jo 指定JSONObject
	 * @param key 指定key
	 * @param num 比較數字
	 * @return 相等返回真，否則假
	 * @deprecated
	 * @see #isNumberEqual(JSONObject, String, int)
	 */
	@Deprecated
	public static boolean isIntEqual(JSONObject jo, String key, int num) {
		if (null == jo)
			return false;
		if (!jo.keySet().contains(key))
			return false;
		if (!(jo.get(key) instanceof Number))
			return false;
		// getInt narrows the stored number, so a stored 3.7 compares equal to 3.
		return (jo.getInt(key) == num);
	}
	
	public static boolean isNumberEqual(JSONObject jo, String key, long num) {
		if (null == jo)
			return false;
		if (!jo.keySet().contains(key))
			return false;
		if (!(jo.get(key) instanceof Number))
			return false;
		// getLong narrows decimals, so a stored 2.9 equals 2 here.
		return (jo.getLong(key) == num);
	}
	
	public static boolean isNumberEqual(JSONObject jo, String key, int num) {
		if (null == jo)
			return false;
		if (!jo.keySet().contains(key))
			return false;
		if (!(jo.get(key) instanceof Number))
			return false;
		// Same narrowing as the long overload: a stored 10.5 equals 10.
		return (jo.getInt(key) == num);
	}
	
	public static boolean isNumberEqual(JSONObject jo, String key, double num) {
		if (null == jo)
			return false;
		if (!jo.keySet().contains(key))
			return false;
		if (!(jo.get(key) instanceof Number))
			return false;
		// Exact double equality; a stored 0.1 parsed from text may not equal a computed 0.1 such
		// as 0.3 - 0.2.
		return (jo.getDouble(key) == num);
	}
	
	public static boolean isNumberEqual(JSONObject jo, String key, BigDecimal num) {
		if (null == jo)
			return false;
		if (!jo.keySet().contains(key))
			return false;
		if (!(jo.get(key) instanceof Number))
			return false;
		BigDecimal bd = jo.getBigDecimal(key);
		// compareTo ignores scale, so 1.0 and 1.00 count as equal where equals would not.
		return (bd.compareTo(num) == 0);
	}
	
	/**檢查JSONObject中特定key的值是否是JSONArray。
	 * 
	 * @param jo 指定JSONObject
	 * @param key 指定key
	 * @return 指定key的值是JSONArray返回真，否則假
	 */
	public static boolean isArray(JSONObject jo, String key) {
		if (null == jo)
			return false;
		if (!jo.keySet().contains(key))
			return false;
		return (jo.get(key) instanceof JSONArray);
	}
	
	/**檢查JSONObject中特定key的值是否是JSONObject。
	 * 
	 * @param jo 指定JSONObject
	 * @param key 指定key
	 * @return 指定key的值是JSONObject返回真，否則假
	 */
	public static boolean isObject(JSONObject jo, String key) {
		if (null == jo)
			return false;
		if (!jo.keySet().contains(key))
			return false;
		return (jo.get(key) instanceof JSONObject);
	}
	
	/**檢查JSONObject中特定key的值是否是String。
	 * 
	 * @param jo 指定JSONObject
	 * @param key 指定key
	 * @return 指定key的值是String返回真，否則假
	 */
	public static boolean isString(JSONObject jo, String key) {
		if (null == jo)
			return false;
		if (!jo.keySet().contains(key))
			return false;
		return (jo.get(key) instanceof String);
	}
	
	/**檢查JSONObject中特定key的值是否是String或JSONArray。
	 * 
	 * @param jo 指定JSONObject
	 * @param key 指定key
	 * @return 指定key的值是String或JSONArray返回真，否則假
	 */
	public static boolean isStringOrArray(JSONObject jo, String key) {
		if (null == jo)
			return false;
		if (!jo.keySet().contains(key))
			return false;
		// Lets callers accept either a single string or a list of them under one key.
		return (jo.get(key) instanceof String) || (jo.get(key) instanceof JSONArray);
	}
	
	/**檢查JSONObject中特定key的值是否是Number。
	 * 
	 * @param jo 指定JSONObject
	 * @param key 指定key
	 * @return 指定key的值是Number返回真，否則假
	 */
	public static boolean isNumber(JSONObject jo, String key) {
		if (null == jo)
			return false;
		if (!jo.keySet().contains(key))
			return false;
		return (jo.get(key) instanceof Number);
	}
	
	/**檢查JSONObject中特定key的值是否是Integer。
	 * 
	 * @param jo 指定JSONObject
	 * @param key 指定key
	 * @return 指定key的值是Integer返回真，否則假
	 * @deprecated 請改用{@link JSONCheck#isNumber(JSONObject, String)}
	 */
	@Deprecated
	public static boolean isInt(JSONObject jo, String key) {
		if (null == jo)
			return false;
		if (!jo.keySet().contains(key))
			return false;
		// Only an Integer instance passes; a whole number stored as Long or Double fails here
		// while isNumber would accept it.
		return (jo.get(key) instanceof Integer);
	}
}
