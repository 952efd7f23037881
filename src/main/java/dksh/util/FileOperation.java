package dksh.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Comparator;

import dksh.util.json.JSONFile;

/**
 * File helpers: text writing, copying, deleting, keeping the newest files, and the program's
 * encoded config files (the byte codec of {@link JSONFile}).
 */
public class FileOperation {

	private FileOperation() {}

	/** Writes data (UTF-8) to file, replacing it; parent folders are made. */
	public static void writeFile(File file, String data) throws IOException {
		writeFile(file, data, false);
	}

	/** Writes data (UTF-8) to file, appending to it when append is true; parent folders are made. */
	public static synchronized void writeFile(File file, String data, boolean append) throws IOException {
		makeParent(file);
		try (FileOutputStream out = new FileOutputStream(file, append)) {
			// Null data writes an empty file, or appends nothing.
			out.write((null == data ? "" : data).getBytes(StandardCharsets.UTF_8));
		}
	}

	/** Copies src over dest; parent folders of dest are made. */
	public static void copyFile(File src, File dest) throws IOException {
		makeParent(dest);
		Files.copy(src.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/** Deletes a file, or a folder with everything in it. */
	public static boolean delFile(File file) {
		if (null == file || !file.exists()) return false;
		File[] children = file.listFiles();
		// Contents are deleted first, because a folder can only be deleted when empty. listFiles
		// is null for a plain file.
		if (null != children) for (File child : children) delFile(child);
		// Only the top result is returned. A child that failed to go leaves the folder in place,
		// so this returns false.
		return file.delete();
	}

	/** Keeps the newest keep files of folder (by modification time) and deletes the older ones. */
	public static void keepLatestFile(File folder, int keep) {
		if (null == folder) return;
		File[] files = folder.listFiles(File::isFile);
		// With keep at 0 or below, every file is deleted. Subfolders are never counted or deleted.
		if (null == files || files.length <= keep) return;
		// Newest first, so the files from index keep onward are the older ones.
		Arrays.sort(files, Comparator.comparingLong(File::lastModified).reversed());
		for (int i = Math.max(0, keep); i < files.length; i++) files[i].delete();
	}

	/**
	 * Writes data encoded byte by byte with key; {@link Xml#readEncoded(File, byte)} reads it back
	 * with the same key.
	 */
	public static synchronized void writeEncodedFile(File file, String data, byte key) throws IOException {
		makeParent(file);
		// getBytes uses the platform default charset, not UTF-8 as writeFile does. The reader must
		// decode with the same charset.
		byte[] raw = (null == data ? "" : data).getBytes();
		// The fresh byte array is encoded in place, one byte at a time with the same key.
		for (int i = 0; i < raw.length; i++) raw[i] = JSONFile.encode(raw[i], key);
		try (FileOutputStream out = new FileOutputStream(file, false)) {
			out.write(raw);
		}
	}

	/** Decodes one byte of a file written by writeEncodedFile (the codec of {@link JSONFile}). */
	public static byte decode(byte data, byte key) {
		return JSONFile.decode(data, key);
	}

	private static void makeParent(File file) {
		// The absolute path gives a bare file name the working folder as its parent instead of
		// null.
		File parent = file.getAbsoluteFile().getParentFile();
		if (null != parent && !parent.exists()) parent.mkdirs();
	}
}
