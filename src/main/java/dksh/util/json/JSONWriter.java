package dksh.util.json;

import java.io.Writer;

/**
 * JSONWriter 類別，JSON 文字寫到 writer；mode 'd' 表示外層的值已寫完。
 */
public class JSONWriter {

	/** current mode: 'i' nothing written yet, 'd' the outer value is done */
	protected char mode = 'i';
	/** where the text goes */
	protected Writer writer;

	/**
	 * The writer is kept as given; nothing here closes it.
	 */
	public JSONWriter(Writer w) {
		this.writer = w;
	}
}
