package dksh.util.json;

import java.io.StringWriter;

/**
 * JSONStringer 類別。
 * JSONStringer實作流暢界面，並轉換以JSONObject為基礎的類別為JSON格式的字串。
 * <p>使用JSONStringer產生一個包含{"title":"Stormbringer", "last":"Elric"}的格式。
 * <blockquote><pre>
 * myString = new JSONStringer()
 *              .object()
 *                  .key("title")
 *                  .value("Stormbringer")
 *                  .key("last")
 *                  .value("Elric")
 *              .endObject();
 * </pre></blockquote>
 * 
 * @see JSONObject
 * @see JSONWriter
 *
 */
public class JSONStringer extends JSONWriter {
	
	// --------------------------------------------------------------------------------------------------------
	// 建構子。
	// --------------------------------------------------------------------------------------------------------
	
	/**建構JSONStringer類別。*/
	public JSONStringer() {
		// Output goes to an in-memory StringWriter, so toString can return the whole text at the
		// end.
		super(new StringWriter());
	}
	
	// --------------------------------------------------------------------------------------------------------
	// 公用方法。
	// --------------------------------------------------------------------------------------------------------
	
	/**將類別轉換為JSON格式的字串並返回。
	 * 
	 * @return 回傳JSON格式字串
	 */
	@Override
	public String toString() {
		// Mode 'd' marks a finished document; before the outer object or array is closed this
		// returns null rather than partial text.
		return this.mode == 'd' ? this.writer.toString() : null;
	}
}
