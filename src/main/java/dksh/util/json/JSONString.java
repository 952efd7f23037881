package dksh.util.json;

/**
 * JSONString 介面。
 * JSONString介面可以讓一個類別轉換為JSON格式的字串。
 * 實作此介面的類別會影響到{@link JSONWriter}的output產生，自訂類別可以實作此介面。
 * 
 * @see JSONObject
 * @see JSONWriter
 * 
 */
public interface JSONString {
    
	/**轉換類別內容為JSON格式的字串並返回。
	 * 
	 * @return 回傳JSON格式字串
	 */
    public String toJSONString();
}
