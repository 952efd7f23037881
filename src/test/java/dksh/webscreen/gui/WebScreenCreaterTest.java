/*
 * Drives the web screen creater panel with no person present. It fills the fields on the Swing
 * event thread, clicks save and approves the file dialog from the test thread, then reads the
 * saved XML back. It then clicks the test button and talks to the started screen through WsClient;
 * the finally block releases that button and deletes both config files.
 */
package dksh.webscreen.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import dksh.util.XmlConfig;
import dksh.webscreen.WsClient;

/**
 * Under Xvfb: the creater panel saves a web screen config through its file dialog, and its test
 * button starts a web screen from the values, showing what the page sends.
 */
@Timeout(30)
class WebScreenCreaterTest {

	/**
	 * Searches the component tree depth-first and returns the first JFileChooser found, or null.
	 */
	private static JFileChooser findChooser(Container c) {
		for (Component child : c.getComponents()) {
			if (child instanceof JFileChooser) return (JFileChooser) child;
			if (child instanceof Container) {
				JFileChooser found = findChooser((Container) child);
				if (null != found) return found;
			}
		}
		return null;
	}

	/** Waits for the open file dialog and approves the given file in it. */
	private static void approve(File file) throws Exception {
		// Tries up to 100 rounds of 100 ms, about ten seconds, before giving up.
		for (int i = 0; i < 100; i++) {
			JFileChooser[] chooser = new JFileChooser[1];
			// Windows are searched on the event thread, where Swing components are meant to be
			// read.
			SwingUtilities.invokeAndWait(() -> {
				for (Window w : Window.getWindows())
					if (w instanceof JDialog && w.isShowing() && null == chooser[0])
						chooser[0] = findChooser((JDialog) w);
			});
			if (null != chooser[0]) {
				SwingUtilities.invokeAndWait(() -> {
					chooser[0].setSelectedFile(file);
					chooser[0].approveSelection();
				});
				return;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no file dialog");
	}

	@Test
	void savesConfigAndStartsTestScreen() throws Exception {
		File saved = new File("config", "_creater_test.xml").getAbsoluteFile();
		File started = new File("config", "_webscreen_test.xml");
		int httpPort = WsClient.freePort(), wsPort = WsClient.freePort();
		WebScreenCreater creater = new WebScreenCreater();
		try {
			SwingUtilities.invokeAndWait(() -> {
				creater.httpPort.setValue(httpPort);
				creater.wsPort.setValue(wsPort);
				creater.width.setValue(1024);
				creater.height.setValue(768);
			});
			// invokeLater returns at once, so this thread is free to find and approve the dialog
			// the click opens.
			SwingUtilities.invokeLater(creater.save::doClick);
			approve(saved);
			// The file may appear only after the dialog closes, so wait up to five seconds for it.
			for (int i = 0; i < 50 && !saved.exists(); i++) Thread.sleep(100);

			XmlConfig config = new XmlConfig(saved, "WebScreen");
			assertEquals(httpPort, config.getInt("HttpServerPort"));
			assertEquals(wsPort, config.getInt("WebSocketServerPort"));
			// The values not set above come from the panel itself.
			assertEquals("webscreen", config.getString("HttpRootPath"));
			assertEquals("index.html", config.getString("HttpDefaultPage"));
			assertEquals("default.txt", config.getString("CaptionFile"));
			assertEquals(1024, config.getInt("WebScreenWidth"));
			assertEquals(768, config.getInt("WebScreenHeight"));
			assertTrue(config.getBoolean("AutoHideCursor"));

			SwingUtilities.invokeAndWait(creater.test::doClick);
			try (WsClient page = new WsClient(wsPort)) {
				// The test expects ECHO::alive to come back as alive, and CTRL::pressed to appear
				// in the status text as "CTRL : pressed".
				page.send("ECHO::alive");
				page.await("alive");
				page.send("CTRL::pressed");
				for (int i = 0; i < 50 && !creater.status.getText().contains("CTRL : pressed"); i++) Thread.sleep(100);
				assertTrue(creater.status.getText().contains("CTRL : pressed"), creater.status.getText());
			}
		} finally {
			// If the test button is still selected, a second click releases it before the files
			// are deleted.
			if (creater.test.isSelected()) SwingUtilities.invokeAndWait(creater.test::doClick);
			saved.delete();
			started.delete();
		}
	}
}
