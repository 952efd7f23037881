/*
 * Builds one kiosk layout through the editor API and saves it, then checks that it reopens and
 * saves to identical text and that ScreenLayout shows it with the right panels, objects and
 * variable text. Every test starts from the file `build` writes and then edits or reloads it.
 * Frames are disposed in `finally` blocks so no window outlives a test under Xvfb.
 */
package dksh.screen;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.InternalFrameListener;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Under Xvfb: a layout saved by the editor loads back into the editor unchanged and into the
 * screen layout with its panels, objects and variables; broken numbering and a file without
 * objects are handled as the format says.
 */
@Timeout(30)
class ScreenLayoutTest {

	/** The editor casts its listener to these three. */
	static class Listener extends MouseAdapter implements ActionListener, InternalFrameListener {
		/**
		 * Every handler is empty: these tests drive the editor through its methods, never through
		 * events.
		 */
		public void actionPerformed(ActionEvent e) { }
		public void internalFrameOpened(InternalFrameEvent e) { }
		public void internalFrameClosing(InternalFrameEvent e) { }
		public void internalFrameClosed(InternalFrameEvent e) { }
		public void internalFrameIconified(InternalFrameEvent e) { }
		public void internalFrameDeiconified(InternalFrameEvent e) { }
		public void internalFrameActivated(InternalFrameEvent e) { }
		public void internalFrameDeactivated(InternalFrameEvent e) { }
	}

	/**
	 * Reads a comma separated rectangle; the bounds check in the first test compares one with a
	 * component's `getBounds`, so "10,20,120,40" is x 10, y 20, width 120, height 40.
	 */
	private static ScreenRectangle rect(String s) {
		return new ScreenRectangle(s);
	}

	/**
	 * Main gets the Ok button, the Hello label and the Clock; Popup gets the Led indicator and the
	 * Notes pane. Hello's text holds the NAME variable that the other tests fill in.
	 */
	private static File build(File dir) throws Exception {
		ScreenLayoutEditor editor = new ScreenLayoutEditor(new Listener());
		editor.setEditorScreen("Kiosk", rect("0,0,800,600"));
		editor.setEditorBackgroundColor(new Color(10, 20, 30));
		editor.setDefaultFont(new Font("SansSerif", Font.BOLD, 20));
		editor.addScreenPanel("Main", rect("0,0,800,500"), Color.WHITE);
		editor.addScreenPanel("Popup", rect("100,100,300,200"), new Color(200, 0, 0));
		editor.addScreenButton("Main", "Ok", "OK", rect("10,20,120,40"), new Font("Serif", Font.PLAIN, 18), Color.RED,
				SwingConstants.LEFT, SwingConstants.TOP, "", "", 0, 0);
		editor.addScreenLabel("Main", "Hello", "Hello %NAME%", rect("10,80,300,40"), Color.YELLOW, new Font("SansSerif", Font.ITALIC, 16),
				Color.BLUE, SwingConstants.RIGHT, SwingConstants.CENTER, "", "", 0, 0, true);
		editor.addScreenClock("Main", "Clock", "HH:mm", rect("500,10,200,40"), null, new Font("SansSerif", Font.PLAIN, 16), Color.BLACK,
				SwingConstants.CENTER, SwingConstants.CENTER, false);
		editor.addScreenIndicator("Popup", "Led", "%STATE%", rect("10,10,50,50"), true);
		editor.addScreenEditorPane("Popup", "Notes", "<b>note</b>", rect("10,70,250,100"), Color.WHITE, new Font("SansSerif", Font.PLAIN, 12),
				Color.BLACK, false);
		File file = new File(dir, "kiosk.xml");
		editor.saveLayout(file.getPath());
		// The editor screen is a window, so it is disposed once the file is written; the caller
		// only needs the file.
		editor.getEditorScreen().dispose();
		return file;
	}

	@Test
	void savedLayoutLoadsBackUnchanged(@TempDir File dir) throws Exception {
		File first = build(dir);
		ScreenLayoutEditor again = new ScreenLayoutEditor(new Listener());
		again.openEditorScreen(first.getPath());
		assertEquals("Kiosk", again.getEditorTitle());
		assertEquals(new Color(10, 20, 30), again.getEditorBackgroundColor());
		File second = new File(dir, "again.xml");
		again.saveLayout(second.getPath());
		again.getEditorScreen().dispose();
		// Comparing whole texts proves that opening and saving again changes nothing, down to
		// order and formatting.
		assertEquals(Files.readString(first.toPath()), Files.readString(second.toPath()));

		// The same file is read a second time, now by the runtime viewer rather than the editor.
		ScreenLayout layout = new ScreenLayout(first.getPath());
		try {
			assertEquals("Kiosk", layout.getTitle());
			// front to back, as in the editor: the panel added last lies in front
			assertArrayEquals(new String[] { "Popup", "Main" }, layout.getPanelNames());
			// Objects are numbered in reverse order of adding: Ok was added first and comes last
			// as "3: Ok".
			assertArrayEquals(new String[] { "1: Clock", "2: Hello", "3: Ok" }, layout.getObjectNames("Main"));
			assertEquals(rect("10,20,120,40"), layout.getComponent("Main", "Ok").getBounds());
			assertEquals(new Font("Serif", Font.PLAIN, 18), layout.getComponent("Main", "Ok").getFont());
			assertEquals(Color.RED, layout.getComponent("Main", "Ok").getForeground());
			// variables are filled in when the panel is refreshed; an unknown one shows as <NULL>
			layout.refreshPanel("Main");
			assertEquals("Hello <NULL>", ((JLabel) layout.getComponent("Main", "Hello")).getText());
			// Setting a variable does not change the label by itself; the next refresh puts the
			// value into the text.
			layout.setVariableContent("NAME", "Ann");
			layout.refreshPanel("Main");
			assertEquals("Hello Ann", ((JLabel) layout.getComponent("Main", "Hello")).getText());
		} finally {
			// Disposed in `finally` so that a failed assertion still closes the viewer's frame.
			layout.getJFrame().dispose();
		}
	}

	@Test
	void numberingGapEndsPanelsAndMissingObjectsFails(@TempDir File dir) throws Exception {
		File file = build(dir);
		String xml = Files.readString(file.toPath());
		// Renaming both the opening and closing tag of the second panel leaves a gap after Panel1.
		// Reading stops at the gap, so only Main remains.
		Files.writeString(file.toPath(), xml.replace("Panel2>", "Panel3>"));
		ScreenLayout layout = new ScreenLayout(file.getPath());
		assertArrayEquals(new String[] { "Main" }, layout.getPanelNames());
		layout.getJFrame().dispose();

		Files.writeString(file.toPath(), "<Screen><Title>Empty</Title><PosSize>0,0,10,10</PosSize></Screen>");
		// A screen with a title and size but no panel or object is expected to fail loading with
		// this exception.
		assertThrows(StringIndexOutOfBoundsException.class, () -> new ScreenLayout(file.getPath()));
	}

	@Test
	void variableNamingItselfEndsInTheErrorText(@TempDir File dir) throws Exception {
		ScreenLayout layout = new ScreenLayout(build(dir).getPath());
		try {
			// NAME's value contains NAME itself, so every substitution brings the variable back.
			layout.setVariableContent("NAME", "Ann %NAME%");
			// Run preemptively with a limit, so a refresh that kept substituting would fail the
			// test instead of hanging it; the label must end with VARERR.
			assertTimeoutPreemptively(Duration.ofSeconds(10), () -> layout.refreshPanel("Main"));
			assertEquals(ScreenLayout.VARERR, ((JLabel) layout.getComponent("Main", "Hello")).getText());
		} finally {
			layout.getJFrame().dispose();
		}
	}
}
