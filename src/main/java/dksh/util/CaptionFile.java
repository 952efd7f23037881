package dksh.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/**
 * A caption (language) file: "NAME=value" lines, "#" starts a comment line. The file is read
 * when the object is made.
 */
public class CaptionFile {

	/** What {@link #get(String)} returns for a name the file does not hold. */
	public static final String NULL = "[NULL]";

	private final File file;
	private HashMap<String, String> captions = new HashMap<String, String>();

	public CaptionFile(String file) throws FileNotFoundException, IOException {
		this(new File(file));
	}

	public CaptionFile(File file) throws FileNotFoundException, IOException {
		this.file = file;
		if (!file.isFile()) throw new FileNotFoundException(file.getPath());
		try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
			String line;
			boolean first = true;
			while (null != (line = in.readLine())) {
				if (first && line.startsWith("\uFEFF")) line = line.substring(1);
				first = false;
				if (line.trim().startsWith("#")) continue;
				int eq = line.indexOf('=');
				if (eq <= 0) continue;
				captions.put(line.substring(0, eq).trim(), line.substring(eq + 1));
			}
		}
	}

	/** @return the caption of name, "" for an empty entry, {@link #NULL} when there is no entry */
	public String get(String name) {
		if (null == captions) return NULL;
		String value = captions.get(name);
		return null == value ? NULL : value;
	}

	public File getFile() {
		return file;
	}

	/** Drops the captions read. */
	public void close() {
		captions = null;
	}
}
