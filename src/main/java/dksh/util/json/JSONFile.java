/*
 * Saves a JSONObject to a file and loads it back, either as plain text or with each byte passed
 * through encode on write and decode on read. The readers load the whole file into a byte array
 * sized from the file length and parse it. The writers delete any existing file, create parent
 * directories and write the serialized object in one call. encode and decode undo each other for
 * the same key, so a file from writeEncoded must be read with readEncoded and the same code.
 */
package dksh.util.json;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * JSONFile 類別，讀寫JSONObject檔案。
 * 
 * @see JSONObject
 */
public class JSONFile {
	
	/**讀取特定的JSON格式檔案並解碼返回JSONObject物件。
	 * 
	 * @param jsonFile 要讀取的JSON格式檔案
	 * @param code 解碼碼
	 * @return {@link JSONObject}物件
	 * @throws IOException
	 */
	public static JSONObject readEncoded(File jsonFile, byte code) throws IOException {
		// A missing file is not an error: callers get an empty object, so a read before the first
		// write still succeeds.
		if (!jsonFile.exists())
			return new JSONObject();
		RandomAccessFile raf = new RandomAccessFile(jsonFile, "r");
		byte[] data = new byte[(int) raf.length()];
		int counter = 0;
		int input = raf.read();
		while (input != -1) {
			data[counter] = (byte) (input & 0xff);
			// Each byte is decoded as it is read, so data ends up holding the plain JSON bytes.
			data[counter] = decode(data[counter], code);
			++counter;
			input = raf.read();
		}
		raf.close();
		// Bytes become text in the platform default charset, the same one the writers use through
		// getBytes().
		String jsonStr = new String(data);
		JSONObject result = new JSONObject(jsonStr);
		return result;
	}
	
	/**讀取特定的JSON格式檔案並返回JSONObject物件。
	 * 
	 * @param jsonFile 要讀取的JSON格式檔案
	 * @return {@link JSONObject}物件
	 * @throws IOException
	 */
	public static JSONObject read(File jsonFile) throws IOException {
		if (!jsonFile.exists())
			return new JSONObject();
		RandomAccessFile raf = new RandomAccessFile(jsonFile, "r");
		byte[] data = new byte[(int) raf.length()];
		int counter = 0;
		int input = raf.read();
		while (input != -1) {
			data[counter] = (byte) (input & 0xff);
			++counter;
			input = raf.read();
		}
		raf.close();
		String jsonStr = new String(data);
		JSONObject result = new JSONObject(jsonStr);
		return result;
	}
	
	/**將指定的JSONObject物件編碼後寫入特定的JSON格式檔案。
	 * 注意：如果指定的檔案存在，則會覆蓋原來的檔案。
	 * 
	 * @param jsonFile 要寫入的JSON格式檔案
	 * @param json 要儲存的{@link JSONObject}物件
	 * @param code 編碼碼
	 * @throws IOException
	 */
	public synchronized static void writeEncoded(File jsonFile, JSONObject json, byte code) throws IOException {
		// 如果檔案存在則刪除。
		if (jsonFile.exists())
			jsonFile.delete();
		// 如果上層目錄不存在則建立。
		if (null != jsonFile.getParentFile())
			jsonFile.getParentFile().mkdirs();
		// 建立檔案。
		jsonFile.createNewFile();
		// 開啟並寫入JSONString。
		RandomAccessFile raf = new RandomAccessFile(jsonFile, "rw");
		String jsonStr = new String(json.toString().getBytes());
		byte[] data = jsonStr.getBytes();
		for (int i = 0; i < data.length; ++i) {
			// Bytes are encoded in place and the length does not change, so readEncoded can size
			// its buffer from the file length.
			data[i] = encode(data[i], code);
		}
		raf.write(data);
		raf.close();
	}
	
	/**將指定的JSONObject物件寫入特定的JSON格式檔案。
	 * 注意：如果指定的檔案存在，則會覆蓋原來的檔案。
	 * 
	 * @param jsonFile 要寫入的JSON格式檔案
	 * @param json 要儲存的{@link JSONObject}物件
	 * @throws IOException
	 */
	public synchronized static void write(File jsonFile, JSONObject json) throws IOException {
		// 如果檔案存在則刪除。
		if (jsonFile.exists())
			jsonFile.delete();
		// 如果上層目錄不存在則建立。
		if (null != jsonFile.getParentFile())
			jsonFile.getParentFile().mkdirs();
		// 建立檔案。
		jsonFile.createNewFile();
		// 開啟並寫入JSONString。
		RandomAccessFile raf = new RandomAccessFile(jsonFile, "rw");
		byte[] data = json.toString().getBytes();
		raf.write(data);
		raf.close();
	}
	
	// 交換高低四位元後與key做XOR。
	public final static byte encode(byte data, byte key) {
		// Example with data 0x3A and key 0x0F: high becomes 0x30, then 0x03; the shifted data is
		// 0xA0; adding high gives 0xA3; the XOR returns 0xAC.
		byte high = (byte) (data & 0xf0);
		high = (byte) (high >> 4);
		// The mask is needed because the shift sign-extends: a high nibble of 8 or more would
		// otherwise leave ones in the top bits.
		high = (byte) (high & 0xf);
		data = (byte) (data << 4);
		data = (byte) (data + high);
		return (byte) (data ^ key);
	}
	
	// 與key做XOR後交換高低四位元。
	public final static byte decode(byte data, byte key) {
		// Steps run in the reverse order of encode: 0xAC with key 0x0F XORs back to 0xA3, and
		// swapping the nibbles gives 0x3A.
		data = (byte) (data ^ key);
		byte high = (byte) (data & 0xf0);
		high = (byte) (high >> 4);
		high = (byte) (high & 0xf);
		data = (byte) (data & 0xf);
		data = (byte) (data << 4);
		data = (byte) (data + high);
		return data;
	}
}
