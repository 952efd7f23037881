/*
 * Drives the LPR server the way its GUI starts it, end to end. It checks that the server refuses
 * to start without a settings file, then saves settings through the settings panel and reads them
 * back. It then recognises a dropped picture and answers a recognise request sent from a second
 * FieldNet server on loopback. Modal dialogs are dismissed from the test thread by answerDialog,
 * so each step that opens one is queued with invokeLater. The settings file is saved first and
 * restored in the finally block.
 */
package dksh.lpr;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import dksh.fieldnet.FieldNetCommand;
import dksh.fieldnet.FieldNetListener;
import dksh.fieldnet.FieldNetMember;
import dksh.fieldnet.FieldNetMessage;
import dksh.fieldnet.FieldNetServer;
import dksh.lpr.gui.LPRSettingPanel;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The LPR server as LPRServerGUI starts it: refused without settings, settings saved by the settings
 * panel, the FreeFlow engine stand-in with Hong Kong adjusting, a dropped picture and a FieldNet request
 * (needs a display).
 */
class LPRServerTest {

	@Test
	@Timeout(60)
	void settingsDropAndRequest(@TempDir Path tmp) throws Exception {
		// Builds real Swing windows, so the test is skipped when no display is available.
		assumeFalse(GraphicsEnvironment.isHeadless());
		File cfg = LPRServer.ENCODED_CONFIG;
		// Keeps the current settings so the finally block can restore them; null means no file
		// existed, and the file is then deleted again.
		byte[] original = cfg.exists() ? Files.readAllBytes(cfg.toPath()) : null;
		File capture = new File(tmp.toFile(), "capture");
		// The picture's comment carries the text "ABIO23" and the confidence 85, which the engine
		// reads as the plate.
		PlateImages.jpeg(new File(capture, "car.jpg"), "ABIO23 85");
		// Both start as null so the finally block closes only the servers that were actually
		// created.
		FieldNetServer lprSide = null, gate = null;
		try {
			// Settings: a fresh machine shows the defaults; save, then a new panel reads the same values back
			cfg.delete();
			// With the settings file deleted, the constructor must throw with exactly this
			// message.
			assertEquals("LPR setting file not found", assertThrows(Exception.class, LPRServer::new).getMessage());
			// One-element arrays let the lambdas run on the event thread and hand the created
			// object back to the test thread.
			LPRSettingPanel[] panel = new LPRSettingPanel[1];
			SwingUtilities.invokeAndWait(() -> panel[0] = new LPRSettingPanel());
			// The combo boxes are found by an item they offer; on a fresh machine "gx" and "hk"
			// are the selected defaults.
			assertEquals("gx", combo(panel[0], "gx").getSelectedItem());
			assertEquals("hk", combo(panel[0], "hk").getSelectedItem());
			SwingUtilities.invokeAndWait(() -> combo(panel[0], "gx").setSelectedItem("freeflow"));
			setFolder(panel[0], capture);
			// Save opens a modal dialog, so invokeAndWait would block until that dialog closed;
			// invokeLater returns at once and answerDialog presses OK from this thread.
			SwingUtilities.invokeLater(() -> click(panel[0], "Save"));
			assertEquals("Setting saved successfully.", answerDialog());
			// A fresh panel reads the file just written, so the selected "freeflow" item proves
			// the save happened.
			SwingUtilities.invokeAndWait(() -> panel[0] = new LPRSettingPanel());
			assertEquals("freeflow", combo(panel[0], "freeflow").getSelectedItem());

			// The server with the saved settings (FreeFlow tells once that its native library is absent)
			Thread dismiss = new Thread(() -> { try { answerDialog(); } catch(Exception e) {} });
			dismiss.setDaemon(true);
			dismiss.start();
			LPRServer server = new LPRServer();
			// The reference folder comes from the folder field saved above.
			assertEquals(capture.getPath(), server.refFolder.getPath());

			// A dropped picture is recognised and shown: I and O are read as digits
			LPRServerGUI[] gui = new LPRServerGUI[1];
			SwingUtilities.invokeAndWait(() -> { try { gui[0] = new LPRServerGUI(); } catch(Exception e) { throw new RuntimeException(e); } });
			gui[0].setLprServer(server);
			// Queued with invokeLater because the result is shown in a modal dialog that
			// answerDialog must close.
			SwingUtilities.invokeLater(() -> gui[0].filesDropped(new File[] { new File(capture, "car.jpg") }));
			assertEquals("AB1023", answerDialog());
			SwingUtilities.invokeAndWait(gui[0]::dispose);

			// A gate asks over FieldNet for the plate of a picture in the capture folder
			int pl = freePort(), pg = freePort();
			// Each server lists the other as its only member on loopback, so commands and results
			// travel between the two ports.
			lprSide = new FieldNetServer(pl);
			lprSide.addMember(new FieldNetMember("127.0.0.1", pg));
			// The LPR server is the listener that answers recognise commands arriving on this
			// side.
			lprSide.addFieldNetListener(server);
			gate = new FieldNetServer(pg);
			gate.addMember(new FieldNetMember("127.0.0.1", pl));
			LinkedBlockingQueue<String> results = new LinkedBlockingQueue<>();
			gate.addFieldNetListener(new FieldNetListener() {
				public boolean acceptCommand(FieldNetMember fromMember, FieldNetCommand cmd) { return false; }
				public void commandArrived(FieldNetMember fromMember, FieldNetMessage message, FieldNetCommand cmd, String[] cmdPara) {}
				public void resultArrived(FieldNetMember fromMember, FieldNetMessage message, FieldNetCommand cmd, String[] cmdPara) {
					// LinkedBlockingQueue rejects null elements, so String.valueOf turns a missing
					// "lpn" into the text "null"; the assertion then fails instead of the listener
					// throwing.
					if(cmd == FieldNetCommand.LICENSE_RECOGNIZE_SINGLE_FILE) results.add(String.valueOf(message.getParameterMap().get("lpn")));
				}
			});
			// Both servers start only after their listeners are attached, so no early message is
			// missed.
			lprSide.start();
			gate.start();
			HashMap<String, String> request = new HashMap<>();
			request.put("file", "car.jpg");
			// Only the file name is given; the test expects the picture to be found in the capture
			// folder saved in the settings.
			request.put("folder", null);
			request.put("area", null);
			request.put("priority", "1");
			gate.getMembers().get(0).sendCommand(FieldNetCommand.LICENSE_RECOGNIZE_SINGLE_FILE, request);
			// poll returns null after 15 seconds without a result, which fails the comparison.
			assertEquals("AB1023", results.poll(15, TimeUnit.SECONDS));
		} finally {
			if(null != lprSide) lprSide.close();
			if(null != gate) gate.close();
			if(null == original) cfg.delete(); else Files.write(cfg.toPath(), original);
		}
	}

	/**
	 * Binds a UDP socket on loopback to port 0, so the system picks a free port, and returns that
	 * number after the socket closes.
	 */
	static int freePort() throws Exception {
		try(DatagramSocket s = new DatagramSocket(0, InetAddress.getLoopbackAddress())) { return s.getLocalPort(); }
	}

	static void setFolder(LPRSettingPanel panel, File folder) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			// Sets every file field of the panel to the folder, reaching nested containers through
			// all.
			for(Component c : all(panel)) if(c instanceof dksh.guitool.JFileField) ((dksh.guitool.JFileField)c).setSelectedFile(folder);
		});
	}

	/** The combo box of the panel that offers the given item. */
	static JComboBox<?> combo(Container panel, String item) {
		// Searches depth-first and returns the first combo box that has an item equal to the given
		// text.
		for(Component c : all(panel)) {
			if(c instanceof JComboBox) {
				JComboBox<?> box = (JComboBox<?>)c;
				for(int i = 0; i < box.getItemCount(); i++) if(item.equals(box.getItemAt(i))) return box;
			}
		}
		// Reached only when no combo box offers the item.
		throw new IllegalStateException("no combo box with " + item);
	}

	/**
	 * Clicks the first button whose text matches exactly; it does nothing when there is none.
	 */
	static void click(Container c, String text) {
		for(Component b : all(c)) if(b instanceof javax.swing.AbstractButton && text.equals(((javax.swing.AbstractButton)b).getText())) { ((javax.swing.AbstractButton)b).doClick(); return; }
	}

	/**
	 * Lists every descendant of c in pre-order, without c itself.
	 */
	static java.util.List<Component> all(Container c) {
		java.util.ArrayList<Component> list = new java.util.ArrayList<>();
		for(Component child : c.getComponents()) {
			list.add(child);
			if(child instanceof Container) list.addAll(all((Container)child));
		}
		return list;
	}

	/** Waits for a message dialog, presses its OK and returns its message. */
	static String answerDialog() throws Exception {
		// Scans up to 150 times, 100 ms apart, so it waits roughly 15 seconds for a showing dialog
		// that holds a JOptionPane.
		for(int i = 0; i < 150; i++) {
			for(Window w : Window.getWindows()) {
				if(w instanceof JDialog && w.isShowing()) {
					for(Component c : all((Container)w)) {
						if(c instanceof JOptionPane) {
							JOptionPane pane = (JOptionPane)c;
							// The click goes to the event thread; the loop below then waits up to
							// 50 × 50 ms for the dialog to close, so the next call cannot find the
							// same dialog again.
							SwingUtilities.invokeLater(() -> click(pane, "OK"));
							for(int k = 0; k < 50 && w.isShowing(); k++) Thread.sleep(50);
							return String.valueOf(pane.getMessage());
						}
					}
				}
			}
			Thread.sleep(100);
		}
		throw new IllegalStateException("no dialog");
	}
}
