/*
 * Checks LedDisplayManager end to end and LedText placement on its own. The first test starts a
 * CenterMPeer on port 5200 and sends texts to three displays. It compares what the peer parsed, or
 * what was written to files under db, and afterwards deletes those files and any db folder it
 * created. The second test builds regions and an 8x16 font directly and checks how text is cut to
 * fit and how alignment names are looked up.
 */
package dksh.led;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** config/device_leddisplay.xml with the led/Demo workspace: a CenterM peer on 127.0.0.1:5200 and file outputs. */
class LedDisplayManagerTest {

	@Test
	@Timeout(30)
	void drivesShowTextsByRegionAndAlignment() throws Exception {
		File spaceFile = new File("db", "led_space_file.txt"), spaceDb = new File("db", "led_space_database.txt");
		// Recorded so the finally block removes db only when this test created it.
		boolean dbFolder = new File("db").exists();
		LedDisplayManager leds = new LedDisplayManager();
		// The peer is bound before initAll, so the display set up for this port finds it
		// listening.
		try(CenterMPeer peer = new CenterMPeer(5200)) {
			leds.initAll();
			assertTrue(leds.setText("LED123", 0, 2, "42", 1, "right", Color.GREEN));
			// Read as window 1, alignment 2, at x 0 and y 16, with size 64 by 16.
			assertEquals("1,2,0,16,64,16,42", peer.texts.poll(5, TimeUnit.SECONDS), "region 2 is window 1, right is 2");
			assertTrue(leds.setText("LED123", 0, 1, "FREE", 1, "bogus", Color.RED));
			assertEquals("0,0,0,0,64,16,FREE", peer.texts.poll(5, TimeUnit.SECONDS), "an unknown alignment is left");

			assertTrue(leds.setText("SPACEFILE", 0, 1, "25", 1, "center", Color.GREEN));
			assertEquals("25", Files.readString(spaceFile.toPath()));
			assertTrue(leds.setText("SPACEDB", 0, -1, "FULL", 1, "center", Color.RED));
			assertEquals("0", Files.readString(spaceDb.toPath()), "FULL is written as no space");
			assertEquals("Center", leds.getTextProfile("LED123", "space").getAlign());
		} finally {
			spaceFile.delete();
			spaceDb.delete();
			if(!dbFolder) new File("db").delete();
		}
	}

	/** A text longer than its region is cut: right aligned keeps its end, left and center keep its start. */
	@Test
	void textPlacementPerAlignmentAndRegion() throws Exception {
		LedPlaylist playlist = new LedPlaylist(0);
		// 32 px wide over 8 px characters gives four characters, and 16 px high over a 16 px font
		// gives one row.
		LedRegion narrow = new LedRegion(playlist, 1, 0, 0, 32, 16); // four 8x16 characters
		LedRegion twoRows = new LedRegion(playlist, 2, 0, 16, 32, 32);
		LedFont font = new LedFont(1, "ASC", 8, 16, false);
		assertEquals("1234", new LedText(narrow, "123456", font, LedAlignment.LEFT, Color.RED).text);
		assertEquals("1234", new LedText(narrow, "123456", font, LedAlignment.CENTER, Color.RED).text);
		// Right alignment keeps the last four characters: 123456 becomes 3456.
		assertEquals("3456", new LedText(narrow, "123456", font, LedAlignment.RIGHT, Color.RED).text);
		// 32 px high holds two rows of four characters, eight in all, so all six characters fit.
		assertEquals("123456", new LedText(twoRows, "123456", font, LedAlignment.RIGHT, Color.RED).text);
		// The region is 8 px high, under the font's 16 px, so no row fits and the text is empty.
		assertEquals("", new LedText(new LedRegion(playlist, 3, 0, 0, 32, 8), "12", font, LedAlignment.LEFT, Color.RED).text, "no row fits");
		assertSame(LedAlignment.LEFT, new LedText(narrow, "1", font, null, Color.RED).textAlign);
		assertSame(LedAlignment.CENTER, LedAlignment.getEnum("center"));
		assertNull(LedAlignment.getEnum("middle"));
		// The same region number with different position and size still counts as the same region.
		assertTrue(new LedText(narrow, "A", font, Color.RED).isSameRegion(new LedText(new LedRegion(playlist, 1, 5, 5, 8, 8), "B", font, Color.RED)));
	}
}
