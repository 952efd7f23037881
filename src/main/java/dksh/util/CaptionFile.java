package dksh.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import dksh.screen.ScreenCaptionFile;

/**
 * A caption (language) file, read as {@link ScreenCaptionFile} reads one: "NAME=value" lines
 * after a first (title) line, "#" starts a comment line, get returns "[NULL]" for a name the
 * file does not hold. A missing file throws FileNotFoundException.
 */
public class CaptionFile extends ScreenCaptionFile {

	public CaptionFile(String file) throws FileNotFoundException, IOException {
		this(new File(file));
	}

	public CaptionFile(File file) throws FileNotFoundException, IOException {
		// The check must run inside the super call, the first statement, so a missing file or a
		// folder fails before ScreenCaptionFile reads it.
		super(existing(file));
	}

	private static File existing(File file) throws FileNotFoundException {
		if (!file.isFile()) throw new FileNotFoundException(file.getPath());
		return file;
	}

	/** Nothing stays open: the file is read when the object is made. */
	public void close() {}
}
