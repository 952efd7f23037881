package dksh.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Reads Windows style INI text: "[Section]" headers and "Key=Value" lines.
 */
public class Ini {

	private Ini() {}

	/** @return the whole text of the file, "" when it does not exist */
	public static String read(File file) throws IOException {
		if (null == file || !file.isFile()) return "";
		byte[] data = Files.readAllBytes(file.toPath());
		// UTF-8 byte order mark
		if (data.length >= 3 && (data[0] & 0xFF) == 0xEF && (data[1] & 0xFF) == 0xBB && (data[2] & 0xFF) == 0xBF) {
			// Drops the three mark bytes so the first "[Section]" line still starts with '[' and
			// is recognized.
			return new String(data, 3, data.length - 3, StandardCharsets.UTF_8);
		}
		return new String(data, StandardCharsets.UTF_8);
	}

	/** @return the value of key in section (both matched ignoring case), or null */
	public static String get(String config, String section, String key) {
		if (null == config) return null;
		boolean inSection = false;
		// Windows, old Mac and Unix line ends all split the same way.
		for (String line : config.split("\r\n|\r|\n")) {
			line = line.trim();
			if (line.length() == 0 || line.startsWith(";") || line.startsWith("#")) continue;
			if (line.startsWith("[") && line.endsWith("]")) {
				inSection = line.substring(1, line.length() - 1).trim().equalsIgnoreCase(section);
				continue;
			}
			if (!inSection) continue;
			int eq = line.indexOf('=');
			// eq > 0 skips a line that starts with '=', since it has no key. The first match wins,
			// so a key repeated in the same or a repeated section keeps its earliest value.
			if (eq > 0 && line.substring(0, eq).trim().equalsIgnoreCase(key)) {
				return line.substring(eq + 1).trim();
			}
		}
		return null;
	}

	/** @return the value of key in section, or defaultValue when there is none */
	public static String get(String config, String section, String key, String defaultValue) {
		String value = get(config, section, key);
		return null == value ? defaultValue : value;
	}
}
