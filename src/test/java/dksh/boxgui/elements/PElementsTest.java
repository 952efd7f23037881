/*
 * Checks two parts of the element package that work through static state. The first test loads a
 * caption file into PLang's static captions and PFunction tags. The second drives a PKeypad by
 * sending mouse events to its key labels. The caption test saves the statics it changes and
 * restores them in finally, because they outlive the test. The keypad test builds and presses
 * everything inside one invokeAndWait, so all Swing work runs on the event dispatch thread.
 */
package dksh.boxgui.elements;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Applied at class level, the timeout fails any single test in this class that runs longer than 20
 * seconds.
 */
@Timeout(20)
class PElementsTest {

	@Test
	void captionsComeFromTheFileAndKeepTheirValueWhenMissingOrEmpty(@TempDir Path dir) throws Exception {
		// These captions and the MENU tag and tip are static and shared by every test in the run,
		// so they are saved here and put back in finally.
		String staff = PLang.LOGIN_STAFF_NUMBER, password = PLang.LOGIN_PASSWORD_LABEL;
		String menuTag = PFunction.MENU.getTag(), menuTip = PFunction.MENU.getTip();
		try {
			PLang.LOGIN_PASSWORD_LABEL = "Password";
			// With CONFIRM_QUIT null and absent from the file, the check below shows that get
			// returns null rather than an empty string.
			PLang.CONFIRM_QUIT = null;
			File file = dir.resolve("box_language_test.txt").toFile();
			Files.write(file.toPath(), ("# test\r\nLOGIN_STAFF_NUMBER=Staff No.\r\nLOGIN_PASSWORD_LABEL=\r\n"
					+ "MENU_TAG=Home\r\nMENU_TIP=\r\n").getBytes(StandardCharsets.UTF_8));
			// Building a PLang over the file loads its entries into the static captions. The
			// anonymous subclass body is empty, so only PLang's own constructor runs.
			new PLang(file.getPath()) {};

			assertEquals("Staff No.", PLang.get("LOGIN_STAFF_NUMBER"));
			assertEquals("Staff No.", PLang.LOGIN_STAFF_NUMBER);
			// an empty entry or no entry keeps what the caption held
			assertEquals("Password", PLang.get("LOGIN_PASSWORD_LABEL"));
			// No entry and a null caption give null.
			assertNull(PLang.get("CONFIRM_QUIT"));
			// A key that names no caption also gives null.
			assertNull(PLang.get("NO_SUCH_CAPTION"));
			// The MENU_TAG entry sets the tag of PFunction.MENU, so the caption file also reaches
			// function tags.
			assertEquals("Home", PFunction.MENU.getTag());
			// MENU_TIP= is empty in the file, so the tip keeps the value it held before loading.
			assertEquals(menuTip, PFunction.MENU.getTip());
		} finally {
			PLang.LOGIN_STAFF_NUMBER = staff;
			PLang.LOGIN_PASSWORD_LABEL = password;
			PFunction.MENU.setTag(menuTag);
			PFunction.MENU.setTip(menuTip);
		}
	}

	@Test
	void keypadTypesIntoItsTextField() throws Exception {
		// PVars.SOUND_ENABLE is a static flag shared with the rest of the program, and it is
		// switched off before any key is pressed.
		PVars.SOUND_ENABLE = false;
		List<JTextComponent> entered = new ArrayList<>();
		// Assertions run inside invokeAndWait, so a failure on the event thread comes back to the
		// test as an exception and fails it.
		SwingUtilities.invokeAndWait(() -> {
			PKeypad keypad = new PKeypad();
			JTextField text = new JTextField("");
			// The first argument receives the text component when the Enter key is pressed, as the
			// assertions on entered show.
			keypad.setTextComponent(entered::add, text);
			List<JLabel> keys = new ArrayList<>();
			collect(keypad, keys);
			// 7 8 9 / 4 5 6 / 1 2 3 / BS 0 EN
			for (int key : new int[] {6, 10, 7, 9, 2}) press(keys.get(key));
			// Keys are indexed in row order: 0-2 are 7 8 9, 3-5 are 4 5 6, 6-8 are 1 2 3, and 9-11
			// are BS 0 EN. Presses 6,10,7,9,2 type 1, 0, 2, then backspace removes the 2, and 9
			// follows, giving 109.
			assertEquals("109", text.getText());
			// Key 11 is EN, which hands the field to the consumer exactly once.
			press(keys.get(11));
			assertEquals(1, entered.size());
			assertSame(text, entered.get(0));

			// With the field disabled, key 0 (the 7) must leave the text as it was.
			text.setEnabled(false);
			press(keys.get(0));
			assertEquals("109", text.getText());
		});
	}

	/**
	 * Walks the tree depth first and keeps labels in component order, which fixes the key indexes
	 * used above. A JLabel is added but not searched further.
	 */
	private static void collect(java.awt.Container c, List<JLabel> keys) {
		for (java.awt.Component child : c.getComponents()) {
			if (child instanceof JLabel) keys.add((JLabel) child);
			else if (child instanceof java.awt.Container) collect((java.awt.Container) child, keys);
		}
	}

	/**
	 * A press followed by a release at (1,1) with button 1 and click count 1 acts as a click on
	 * the label. dispatchEvent delivers each event at once on the calling thread.
	 */
	private static void press(JLabel key) {
		long now = System.currentTimeMillis();
		key.dispatchEvent(new MouseEvent(key, MouseEvent.MOUSE_PRESSED, now, 0, 1, 1, 1, false, MouseEvent.BUTTON1));
		key.dispatchEvent(new MouseEvent(key, MouseEvent.MOUSE_RELEASED, now, 0, 1, 1, 1, false, MouseEvent.BUTTON1));
	}
}
