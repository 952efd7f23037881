/*
 * Checks the shared byte codec in both directions and the plain file helpers: appending writes,
 * copying, keeping the newest files in a folder and deleting a folder.
 */
package dksh.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import dksh.util.json.JSONFile;

class FileOperationTest {

	@TempDir
	File dir;

	@Test
	void encodedFileRoundTrip() throws Exception {
		// The config folder does not exist yet, so writing must create it.
		File cfg = new File(dir, "config/device.cfg");
		String xml = "<Config>\r\n\t<Port>COM1</Port>\r\n\t<Name>閘口 1</Name>\r\n</Config>";
		FileOperation.writeEncodedFile(cfg, xml, (byte) 0xCD);
		// the file does not hold the plain text
		assertNotEquals(xml, new String(Files.readAllBytes(cfg.toPath())));
		// Xml.readEncoded drops tabs and line feeds
		assertEquals("<Config>\r<Port>COM1</Port>\r<Name>閘口 1</Name>\r</Config>", Xml.readEncoded(cfg, (byte) 0xCD));
		// A key one off from the right key yields different text.
		assertNotEquals(Xml.readEncoded(cfg, (byte) 0xCD), Xml.readEncoded(cfg, (byte) 0xCE));
		// same byte codec as JSONFile
		File json = new File(dir, "a.json");
		FileOperation.writeEncodedFile(json, "{\"a\":1}", (byte) 27);
		assertEquals(1, JSONFile.readEncoded(json, (byte) 27).getInt("a"));
	}

	@Test
	void writeCopyKeepDelete() throws Exception {
		File f = new File(dir, "sub/x.txt");
		FileOperation.writeFile(f, "a");
		// The true flag appends, so the file holds "ab".
		FileOperation.writeFile(f, "b", true);
		assertEquals("ab", new String(Files.readAllBytes(f.toPath()), "UTF-8"));
		File folder = new File(dir, "keep");
		for (int i = 0; i < 4; i++) {
			File k = new File(folder, i + ".jpg");
			FileOperation.copyFile(f, k);
			// Times are 1,000,000 ms apart, so 3.jpg is newest and 0.jpg oldest.
			k.setLastModified(1000000L * (i + 1));
		}
		FileOperation.keepLatestFile(folder, 2);
		// Sorted because `File.list` gives no fixed order; the two newest, 2.jpg and 3.jpg, must
		// remain.
		assertEquals("[2.jpg, 3.jpg]", java.util.Arrays.toString(java.util.Arrays.stream(folder.list()).sorted().toArray()));
		// The folder is deleted together with the files it still holds.
		FileOperation.delFile(folder);
		assertEquals(false, folder.exists());
	}
}
