/*
 * Drives two LED Swing windows from threads other than the event thread and skips when there is no
 * display. The font editor test writes a two-character font and opens the editor, whose
 * constructor blocks because the editor is modal. A helper thread finds the editor with waitFor,
 * sets a pixel, saves through the file chooser that findChooser locates, then disposes the editor
 * so the test thread can check the saved bytes. The driver test sends text to a local CenterMPeer,
 * then checks that the RGB region test changes the panel's controls only on the event thread.
 */
package dksh.led.gui;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import dksh.DeviceType;
import dksh.led.CenterMPeer;
import dksh.led.LedDrive;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** The LED font editor and the driver test panel (needs a display, e.g. xvfb-run). */
class LedGuiTest {

	/** A pixel set in the editor is in the saved font file; the other characters stay as they were. */
	@Test
	@Timeout(30)
	void fontEditorSavesEditedFont(@TempDir Path tmp) throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		File font = new File(tmp.toFile(), "ASC8X16.FON"), saved = new File(tmp.toFile(), "EDITED.FON");
		// At 8 columns of 2 bytes, each character takes 16 bytes, so the second character starts
		// at index 16.
		byte[] data = new byte[2 * 16]; // two characters of 8 columns by 2 bytes
		// Marks the first character so the test can see that the save leaves it as it was.
		data[0] = 0x01;
		Files.write(font.toPath(), data);
		// Remembered so the folder is removed at the end only when the editor created it.
		boolean fontFolder = new File("led", "_font").exists();
		// The modal constructor below blocks the test thread, so all clicks on the editor come
		// from this thread.
		Thread editing = new Thread(() -> {
			LedFontEditor editor = null;
			try {
				editor = (LedFontEditor)waitFor(w -> w instanceof LedFontEditor);
				// A final copy for the lambdas, since editor is reassigned.
				LedFontEditor shown = editor;
				SwingUtilities.invokeAndWait(() -> {
					// ledPanels index 1 is the second character; the test expects this pixel to
					// become the high bit of that character's first byte.
					JPanel pixel = shown.ledPanels.get(1).pixels[0][0];
					pixel.dispatchEvent(new MouseEvent(pixel, MouseEvent.MOUSE_PRESSED, 0, 0, 1, 1, 1, false, MouseEvent.BUTTON1));
				});
				// invokeLater, not invokeAndWait, because Save opens a modal chooser that would
				// keep this thread waiting until it closes.
				SwingUtilities.invokeLater(() -> shown.menuItem[0][3].doClick()); // File > Save
				// The editor itself is excluded; the wanted dialog is the one that holds a
				// JFileChooser.
				JFileChooser chooser = findChooser(waitFor(w -> w instanceof JDialog && w != shown && null != findChooser(w)));
				SwingUtilities.invokeAndWait(() -> { chooser.setSelectedFile(saved); chooser.approveSelection(); });
				// Polls for up to 5 seconds until the saved file is at least as long as the input.
				for(int i = 0; i < 50 && saved.length() < data.length; i++) Thread.sleep(100);
			} catch(Exception e) {
				e.printStackTrace();
			} finally {
				// Runs even when a step failed, so the modal constructor returns and the test does
				// not hang until its timeout.
				if(null != editor) SwingUtilities.invokeLater(editor::dispose); // ends the modal dialog
			}
		});
		editing.start();
		new LedFontEditor(null, font, "ASC8X16", 8, 16, false); // modal: returns when closed
		editing.join(5000);
		byte[] out = Files.readAllBytes(saved.toPath());
		assertEquals(data.length, out.length);
		assertEquals(0x01, out[0], "first character unchanged");
		// 0x80 is the top left pixel, which the click above set.
		assertEquals((byte)0x80, out[16], "top left pixel of the second character set");
		// Removes the folder only if it did not exist before the test.
		if(!fontFolder) new File("led", "_font").delete();
	}

	/**
	 * Send in the test panel of a CenterM drive puts the typed text into the chosen region; the RGB test steps
	 * the choosers and sends on the event thread, in line with the panel's own sends.
	 */
	@Test
	@Timeout(30)
	void driverTestPanelSendsText() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		// Port 0 lets the peer take a free port, which getPort reports for the drive and the
		// panel.
		try(CenterMPeer peer = new CenterMPeer(0)) {
			LedDrive drive = LedDrive.getDrive(DeviceType.CENTERM_LED, "Demo", "tcpclient-127.0.0.1:" + peer.getPort(), "", null);
			// A one-element array so the event-thread lambda can hand the panel back.
			LedDriverTestPanel[] panel = new LedDriverTestPanel[1];
			AtomicBoolean offEventThread = new AtomicBoolean();
			SwingUtilities.invokeAndWait(() -> {
				panel[0] = new LedDriverTestPanel(new JFrame(), drive);
				panel[0].targetIP.setText("127.0.0.1");
				panel[0].targetPort.setValue(peer.getPort());
				panel[0].regionChooser.setSelectedItem("R2");
				panel[0].text.setText("AB12");
			});
			SwingUtilities.invokeAndWait(() -> panel[0].sendText.doClick());
			String sent = null;
			// Takes up to 10 texts, waiting up to 1 second for each, and stops at the first one
			// ending in AB12.
			for(int i = 0; i < 10 && (null == sent || !sent.endsWith("AB12")); i++) sent = peer.texts.poll(1, TimeUnit.SECONDS);
			assertNotNull(sent);
			// The test expects region R2 to put 0,16,64,16 in front of the text.
			assertTrue(sent.startsWith("1,") && sent.endsWith(",0,16,64,16,AB12"), sent);

			SwingUtilities.invokeAndWait(() -> {
				panel[0].text.getDocument().addDocumentListener(new DocumentListener() {
					public void insertUpdate(DocumentEvent e) { changed(); }
					public void removeUpdate(DocumentEvent e) { changed(); }
					public void changedUpdate(DocumentEvent e) { changed(); }
					// compareAndSet(false, …) latches, so a single change made off the event
					// thread keeps the flag true for the rest of the test.
					void changed() { offEventThread.compareAndSet(false, !SwingUtilities.isEventDispatchThread()); }
				});
				panel[0].regionChooser.addItemListener(e -> offEventThread.compareAndSet(false, !SwingUtilities.isEventDispatchThread()));
				panel[0].regionTest.doClick(); // on
			});
			// Lets the RGB test step through some regions before it is switched off.
			Thread.sleep(1200); // through the first regions
			SwingUtilities.invokeAndWait(() -> panel[0].regionTest.doClick()); // off
			// Waits up to 2 seconds for the text field to read "Test" after the RGB test is
			// switched off.
			for(int i = 0; i < 20 && !"Test".equals(panel[0].text.getText()); i++) Thread.sleep(100);
			assertEquals("Test", panel[0].text.getText());
			assertFalse(offEventThread.get(), "text and region changed off the event thread");
			drive.close();
		}
	}

	interface WindowTest { boolean test(Window w); }

	/**
	 * Checks the showing windows every 100 ms for about 10 seconds and returns the first one that
	 * passes the test, or throws if none does.
	 */
	static Window waitFor(WindowTest test) throws InterruptedException {
		for(int i = 0; i < 100; i++) {
			for(Window w : Window.getWindows()) if(w.isShowing() && test.test(w)) return w;
			Thread.sleep(100);
		}
		throw new IllegalStateException("window not shown");
	}

	/**
	 * Depth-first search of the component tree that returns the first JFileChooser, or null when
	 * there is none.
	 */
	static JFileChooser findChooser(java.awt.Container c) {
		for(java.awt.Component child : c.getComponents()) {
			if(child instanceof JFileChooser) return (JFileChooser)child;
			if(child instanceof java.awt.Container) {
				JFileChooser f = findChooser((java.awt.Container)child);
				if(null != f) return f;
			}
		}
		return null;
	}
}
