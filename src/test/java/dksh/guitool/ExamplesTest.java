/*
 * Checks each guitool example component by giving it a value, as a pick or a typed entry would,
 * and reading it back. Borders are painted onto an off-screen image and checked at chosen pixels.
 * Choosers and fields are checked for the value they return, including input that is refused, cut
 * short or padded. The credit-card test shows a real frame so that focus can move between the
 * blocks. The hex test pastes through the system clipboard.
 */
package dksh.guitool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Calendar;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * What each guitool example shows: the component is given a value (as the user would pick or type
 * it) and gives it back. Runs under xvfb-run.
 */
@Timeout(30)
class ExamplesTest {

	/** Paints a label with the border and gives back the picture. */
	private static BufferedImage paint(javax.swing.border.Border border) {
		// Sized by hand, so it paints without being in a frame; the ARGB image starts fully
		// transparent, so a pixel value of 0 means that nothing was painted there.
		JLabel label = new JLabel(" Border ");
		label.setBorder(border);
		label.setSize(120, 40);
		BufferedImage image = new BufferedImage(120, 40, BufferedImage.TYPE_INT_ARGB);
		label.paint(image.getGraphics());
		return image;
	}

	@Test
	void bordersPaintTheirLines() {
		// Row 39 is the bottom row of the 40-pixel label, where the underline is drawn.
		assertEquals(Color.RED.getRGB(), paint(new UnderLineBorder(Color.RED)).getRGB(60, 39));
		assertEquals(0, paint(new UnderLineBorder(Color.RED)).getRGB(60, 0), "only the bottom line");
		BufferedImage dash = paint(new DashBorder(Color.BLUE, 5));
		// With dash length 5, pixel 1 of the top row is in the first dash and pixel 7 is past it.
		assertEquals(Color.BLUE.getRGB(), dash.getRGB(1, 0));
		assertNotEquals(Color.BLUE.getRGB(), dash.getRGB(7, 0), "a gap after the first dash");
		BufferedImage titled = paint(new HighlightedTitleBorder("Title"));
		// The middle of the left edge must not be transparent, so the titled border paints there.
		assertNotEquals(0, titled.getRGB(2, 20));
	}

	@Test
	void choosersGiveBackThePickedValue() throws Exception {
		AlphaColorChooser color = new AlphaColorChooser(new Color(10, 20, 30, 40));
		assertEquals(new Color(10, 20, 30, 40), color.getColor());

		Font picked = new Font("Serif", Font.BOLD, 18);
		JFontChooser font = new JFontChooser(picked, Color.RED, SwingConstants.LEFT, SwingConstants.TOP, true, true);
		assertEquals(picked.getFamily(), font.getSelectedFont().getFamily());
		assertEquals(picked.getStyle(), font.getSelectedFont().getStyle());
		assertEquals(18, font.getSelectedFont().getSize());
		assertEquals(Color.RED, font.getSelectedColor());

		Calendar time = Calendar.getInstance();
		time.set(2025, Calendar.JULY, 14, 18, 45, 30);
		// Milliseconds are cleared so that the chooser's returned time can match exactly.
		time.set(Calendar.MILLISECOND, 0);
		JDateTimeChooser dateTime = new JDateTimeChooser();
		dateTime.setDateTime(time.getTime());
		assertEquals(time.getTimeInMillis(), dateTime.getTime());

		// Paths are compared as absolute files, so the check does not depend on how the field
		// stores them.
		JFileField file = new JFileField(new File("/tmp"));
		file.setSelectedFile(new File("/tmp/chosen.txt"));
		assertEquals(new File("/tmp/chosen.txt").getAbsoluteFile(), file.getSelectedFile().getAbsoluteFile());
	}

	@Test
	void fieldsGiveBackWhatWasTyped() throws Exception {
		JCreditCardField card = new JCreditCardField("1234-5678");
		// Two blocks are given, and the missing two are shown as 0000.
		assertEquals("1234-5678-0000-0000", card.getDisplayCardNumber());
		// A field with no digits returns null, not an empty number.
		assertNull(new JCreditCardField().getCardNumber(), "empty blocks give no number");

		JDbTextField db = new JDbTextField(5, "ab'c");
		// The initial text is refused whole because of the quote, leaving the field empty.
		assertEquals("", db.getText(), "a quote is refused");
		db.setText("abcdefgh");
		// The field takes at most 5 characters, so "abcdefgh" is cut to its first five.
		assertEquals("abcde", db.getText());

		JFileTextField name = new JFileTextField(20, "report?.txt");
		// The question mark makes the initial name invalid, so it is refused.
		assertEquals("", name.getText());
		name.setText("report.txt");
		assertEquals("report.txt", name.getText());

		CharsetConverter converter = new CharsetConverter(new String[] { "UTF-8", "ISO-8859-1" }, "中文");
		converter.getByteEncode.setSelectedItem("UTF-8");
		converter.newStringEncode.setSelectedItem("UTF-8");
		// Encoding and decoding with the same charset gives back the original text.
		assertEquals("中文", converter.getText());
		converter.newStringEncode.setSelectedItem("ISO-8859-1");
		// The UTF-8 bytes read as ISO-8859-1 give one character per byte, which is what the
		// converter must show.
		assertEquals(new String("中文".getBytes("UTF-8"), "ISO-8859-1"), converter.getText());
	}

	/** Backspace at the start of a block goes back to the end of the block before; deleting or setting digits does not. */
	@Test
	void creditCardBackspaceGoesBackFromBlockStart() throws Exception {
		JCreditCardField card = new JCreditCardField("1111-2222-3333-4444");
		JFrame frame = new JFrame();
		// Components 0 to 3 are the four block fields, in order.
		JTextField first = (JTextField) card.getComponent(0), second = (JTextField) card.getComponent(1);
		try {
			// The frame must be visible for the field to take focus; the focus request is queued,
			// so waitFocus polls for it.
			SwingUtilities.invokeAndWait(() -> { frame.add(card); frame.pack(); frame.setVisible(true); second.requestFocusInWindow(); });
			waitFocus(second);
			// With the caret at 1, backspace deletes the first digit of "2222" and must not leave
			// the block.
			SwingUtilities.invokeAndWait(() -> { second.setCaretPosition(1); backspace(second); });
			SwingUtilities.invokeAndWait(() -> ((JTextField) card.getComponent(3)).setText("9999"));
			// Gives any focus change queued by the two steps above time to happen before focus is
			// checked.
			Thread.sleep(300);
			assertEquals("222", second.getText());
			assertTrue(second.isFocusOwner(), "deleting the first digit and setting a block keep the focus");
			// The caret is now at 0, so this backspace moves to the block before.
			SwingUtilities.invokeAndWait(() -> backspace(second));
			waitFocus(first);
			// 4 is the end of "1111".
			assertEquals(4, first.getCaretPosition());
		} finally {
			SwingUtilities.invokeAndWait(frame::dispose);
		}
	}

	private static void backspace(JTextField field) {
		// Sends a key press straight into the field's event processing, with no real keyboard
		// involved.
		field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_BACK_SPACE, '\b'));
	}

	private static void waitFocus(JTextField field) throws InterruptedException {
		// Polls up to 50 times at 100 ms, about 5 seconds, before asserting focus.
		for (int i = 0; i < 50 && !field.isFocusOwner(); i++) Thread.sleep(100);
		assertTrue(field.isFocusOwner());
	}

	@Test
	void hexFieldTakesPastedBytes() throws Exception {
		JHexField hex = new JHexField("01");
		new dksh.util.ClipboardTool().addTextComponent(hex);
		java.awt.datatransfer.Clipboard clip = java.awt.Toolkit.getDefaultToolkit().getSystemClipboard();
		clip.setContents(new java.awt.datatransfer.StringSelection(" ab cd"), null);
		SwingUtilities.invokeAndWait(() -> {
			// Position 2 is right after "01", so the pasted bytes go to the end.
			hex.setCaretPosition(2);
			hex.paste();
		});
		// The pasted hex is upper-cased and kept with its spaces.
		assertEquals("01 AB CD", hex.getText());
		clip.setContents(new java.awt.datatransfer.StringSelection(" xyz"), null);
		SwingUtilities.invokeAndWait(hex::paste);
		// The letters x, y and z are not hex, so the paste is refused whole and the text stays the
		// same.
		assertEquals("01 AB CD", hex.getText());
	}
}
