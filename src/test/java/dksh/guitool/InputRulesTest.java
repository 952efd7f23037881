/*
 * Checks the input rules of the guitool fields by inserting text into their documents, so each
 * field's filter sees the edit as it would see a keystroke. Refused edits leave the text as it
 * was, and values past a bound are clamped. The double field is also checked for a reset that
 * happens later and on the event thread. Other tests cover the integer chooser's arrows and
 * events, the charset detector and the menu bar builder. The last test covers the DailyValueLog
 * file layout across a save and a load.
 */
package dksh.guitool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.plaf.basic.BasicArrowButton;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import dksh.guitool.report.DailyValueLog;

/** The input rules of the guitool fields, and the helpers the program's panels are built with. */
@Timeout(20)
class InputRulesTest {

	/** Types text at the end of the field, as a key press would insert it. */
	private static void type(JTextComponent field, String text) throws Exception {
		// Inserting at the document's end, not calling setText, sends the text through the same
		// filters as a typed edit.
		field.getDocument().insertString(field.getDocument().getLength(), text, null);
	}

	@Test
	void ipFieldTakesOnlyIpv4Text() throws Exception {
		JIpField ip = new JIpField("192.168.1.10");
		assertEquals("192.168.1.10", ip.getText());
		type(ip, "x");
		// "10" plus "0" makes the last group 100, which is still three digits and at most 255.
		type(ip, "0"); // group 100 is still fine
		type(ip, "0"); // 1000: too long
		assertEquals("192.168.1.100", ip.getText());
		// A dot and 1 would start a fifth group, so the whole insert is refused.
		type(ip, ".1"); // a fifth group
		assertEquals("192.168.1.100", ip.getText());
		ip.setText("10.0.256.1");
		assertEquals("192.168.1.100", ip.getText(), "a group above 255 is refused");
		// A partial address ending in a dot is accepted, so an address can be typed one group at a
		// time.
		ip.setText("10.");
		type(ip, "1.2.3");
		assertEquals("10.1.2.3", ip.getText());
		// The constructor applies the same rule: 300 is above 255, so the field starts empty.
		assertEquals("", new JIpField("300.1.1.1").getText());
	}

	@Test
	void doubleFieldKeepsItsRange() throws Exception {
		// Going by the checks below, this is a value of 0.5 with a range of 0.2 to 1.
		JDoubleField field = new JDoubleField(0.5, 0.2, 1);
		field.setText("");
		type(field, "abc");
		assertEquals("", field.getText());
		type(field, "7");
		assertEquals("1.0", field.getText(), "above the maximum becomes the maximum at once");
		AtomicBoolean offEventThread = new AtomicBoolean();
		field.getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent e) { changed(); }
			public void removeUpdate(DocumentEvent e) { changed(); }
			public void changedUpdate(DocumentEvent e) { changed(); }
			// compareAndSet from false keeps the first off-thread sighting: once true, the flag
			// stays true for any later change.
			void changed() { offEventThread.compareAndSet(false, !SwingUtilities.isEventDispatchThread()); }
		});
		// Below the minimum, the text is accepted at first and then set to the minimum later.
		SwingUtilities.invokeAndWait(() -> field.setText("0.1")); // below the minimum: left while typing, then set to the minimum
		// Polls for up to 3 seconds for the later reset to 0.2.
		long end = System.currentTimeMillis() + 3000;
		while (!"0.2".equals(field.getText()) && System.currentTimeMillis() < end)
			Thread.sleep(50);
		assertEquals(0.2, field.getValue());
		assertFalse(offEventThread.get(), "the field is reset to the minimum on the event thread");
	}

	@Test
	void hexFieldTakesSpaceSeparatedBytes() throws Exception {
		JHexField hex = new JHexField("00 0a ff");
		assertEquals("00 0A FF", hex.getText());
		type(hex, "1"); // FF1 is not one byte
		type(hex, " g1");
		assertEquals("00 0A FF", hex.getText());
		type(hex, "  7e");
		assertEquals("00 0A FF  7E", hex.getText());
	}

	@Test
	void integerChooserStepsWithinBounds() throws Exception {
		// Going by the checks below: a value of 5, bounds 0 to 10 and a step of 3; arrows[0] steps
		// up and arrows[1] steps down.
		JIntegerChooser chooser = new JIntegerChooser(5, 0, 10, 3);
		AtomicInteger events = new AtomicInteger();
		chooser.getField().addActionListener(e -> events.incrementAndGet());
		BasicArrowButton[] arrows = arrows(chooser);
		arrows[0].doClick();
		assertEquals(8, chooser.getValue());
		arrows[0].doClick();
		assertEquals(10, chooser.getValue(), "the step stops at the maximum");
		arrows[1].doClick();
		assertEquals(7, chooser.getValue());
		// Three arrow clicks send three actions.
		assertEquals(3, events.get());
		chooser.setValue(-4);
		// setValue clamps -4 to the minimum 0 and sends the fourth action.
		assertEquals(0, chooser.getValue());
		chooser.setValueWithoutEvent(99);
		assertEquals(10, chooser.getValue());
		assertEquals(4, events.get(), "setValueWithoutEvent sends no action");
		chooser.setEnabled(false);
		// A disabled chooser ignores its arrows.
		arrows[1].doClick();
		assertEquals(10, chooser.getValue());

		JIntegerField field = new JIntegerField(0, 0, 500);
		field.setText("");
		// The text "-1" is refused, since the minimum is 0.
		type(field, "-1");
		type(field, "x");
		type(field, "78");
		assertEquals(78, field.getValue());
		// 789 is above 500, so the field shows the maximum.
		type(field, "9");
		assertEquals("500", field.getText());
		field.setMin(100);
		// With true, the new minimum of 100 applies, so 5 becomes 100.
		field.setText("5", true);
		assertEquals(100, field.getValue());
	}

	/**
	 * Looks for arrow buttons one level down, inside each direct child container, in component
	 * order; the test relies on the up arrow being found first.
	 */
	private static BasicArrowButton[] arrows(Container c) {
		BasicArrowButton[] found = new BasicArrowButton[2];
		int n = 0;
		for (Component k : c.getComponents()) {
			if (k instanceof Container)
				for (Component b : ((Container) k).getComponents())
					if (b instanceof BasicArrowButton)
						found[n++] = (BasicArrowButton) b;
		}
		return found;
	}

	@Test
	void charsetDetectorTellsUtf8FromBig5(@TempDir File dir) throws Exception {
		String text = "停車場 Car Park 收費";
		File utf8 = new File(dir, "utf8.txt"), big5 = new File(dir, "big5.txt");
		// The same text is written in both encodings, so the detector must decide from the bytes
		// alone.
		Files.write(utf8.toPath(), text.getBytes("UTF-8"));
		Files.write(big5.toPath(), text.getBytes("Big5"));
		String[] candidates = { "UTF-8", "Big5" };
		CharsetDetector detector = new CharsetDetector();
		assertEquals(Charset.forName("UTF-8"), detector.detectCharset(utf8, candidates));
		assertEquals(Charset.forName("Big5"), detector.detectCharset(big5, candidates));
		// Decoding the Big5 file with the detected charset gives back the original text.
		assertEquals(text, new String(Files.readAllBytes(big5.toPath()), detector.detectCharset(big5, candidates)));
	}

	@Test
	void menuBarToolPairsTitlesKeysAndItems() {
		String[] titles = { "Reload", null, "Save", "Exit" };
		// Three keys for four titles: the null title takes no key, so Save gets VK_S and Exit gets
		// VK_X.
		JMenuItem[] items = JMenuBarTool.getItemArray(titles, new int[] { KeyEvent.VK_R, KeyEvent.VK_S, KeyEvent.VK_X }, null);
		assertNull(items[1]);
		assertEquals("Save", items[2].getText());
		assertEquals(KeyEvent.VK_S, items[2].getMnemonic(), "a null title takes no key");
		JMenuBar bar = JMenuBarTool.build(new String[] { "File", null, "Test" }, new int[] { KeyEvent.VK_F, KeyEvent.VK_T },
				new JMenuItem[][] { items, { new JMenuItem("Run") } });
		// Component 2 is the third top-level entry; the null title at index 1 takes no key, so
		// Test gets VK_T.
		javax.swing.JMenu test = (javax.swing.JMenu) bar.getComponent(2);
		assertEquals("Test", test.getText());
		assertEquals(KeyEvent.VK_T, test.getMnemonic());
		assertEquals("Run", test.getItem(0).getText());
		// Four entries: the three items plus a separator where the item is null.
		assertEquals(4, bar.getMenu(0).getMenuComponentCount(), "the null item is a separator");
	}

	@Test
	void dailyValueLogKeepsItsDayAcrossSaveAndLoad(@TempDir File dir) throws Exception {
		Calendar day = Calendar.getInstance();
		day.set(2024, Calendar.MARCH, 5, 10, 30);
		// A log built with 3 in place of 2 is refused on load at the end of this test.
		DailyValueLog log = new DailyValueLog(day.getTime(), 12, 2, null, 1, "%");
		// The arguments are slot, series and value; slot 126 at five minutes per slot is 630
		// minutes, which is 10:30.
		log.setValue(126, 0, 40);
		log.incValue(126, 1, 2.5);
		log.incValue(126, 1, 2.5);
		// The day-end value of series 0 goes after that series' slots.
		log.setDayEndValue(0, 42);
		File saved = new File(dir, "log.dat"), again = new File(dir, "again.dat");
		log.saveDataTemp(saved);
		try (java.io.DataInputStream in = new java.io.DataInputStream(new java.io.FileInputStream(saved))) {
			// The file starts with a UTF string and two ints whose product is the number of
			// doubles that follow.
			in.readUTF();
			double[] values = new double[in.readInt() * in.readInt()];
			for (int i = 0; i < values.length; i++)
				values[i] = in.readDouble();
			assertEquals(40, values[126]);
			assertEquals(42, values[288], "the day end value follows the 288 five-minute slots");
			// Each series takes 289 values (288 slots and the day-end value), so series 1, slot
			// 126 is at index 289 + 126 = 415; two increments of 2.5 give 5.
			assertEquals(5, values[289 + 126], "incValue adds to the slot");
			// An unset slot reads back as NaN.
			assertTrue(Double.isNaN(values[289 + 127]));
		}

		DailyValueLog today = new DailyValueLog(new java.util.Date(), 12, 2, null, 1, "%");
		// Loading replaces the log's day with the saved day, so the log built for today now
		// reports the saved date.
		today.loadDataTemp(saved);
		assertEquals("20240305", today.getDate());
		assertTrue(today.isSameDay(day.getTime()));
		today.saveDataTemp(again);
		// Saving the loaded log again gives the same bytes, so nothing is lost or changed in the
		// round trip.
		assertTrue(Arrays.equals(Files.readAllBytes(saved.toPath()), Files.readAllBytes(again.toPath())));

		// Erasing moves the log to the given day.
		today.eraseAllData(new java.util.Date());
		assertTrue(today.isSameDay(new java.util.Date()));
		DailyValueLog otherShape = new DailyValueLog(new java.util.Date(), 12, 3, null);
		org.junit.jupiter.api.Assertions.assertThrows(java.io.IOException.class, () -> otherShape.loadDataTemp(saved));
	}
}
