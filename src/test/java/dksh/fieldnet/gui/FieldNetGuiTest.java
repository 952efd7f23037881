/*
 * Drives the FieldNet Swing windows on the config file in config/. One test opens the server
 * monitor and checks its tabs. The other adds a role in the config editor, saves, answers the
 * dialog that follows with No, and loads a FieldNetServer back from the saved file, restoring the
 * file's bytes at the end. Both tests are skipped on a headless environment, and Swing components
 * are touched only through invokeAndWait or invokeLater.
 */
package dksh.fieldnet.gui;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import dksh.fieldnet.FieldNetMemberRole;
import dksh.fieldnet.FieldNetServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** The FieldNet windows on config/device_fieldnet.xml (needs a display, e.g. xvfb-run). */
class FieldNetGuiTest {
	/**
	 * Relative path, so the tests must run from a working directory that holds config/.
	 */
	static final File CONFIG = new File("config", "device_fieldnet.xml");

	@Test
	@Timeout(20)
	void monitorListsMembersAndRoles() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		FieldNetServer server = new FieldNetServer(0);
		// Reads the members from the config file.
		server.loadConfig(new String[0]);
		SwingUtilities.invokeAndWait(server::showGui);
		try {
			FieldNetServerMonitor monitor = null;
			// Scans every window for a showing monitor; if several match, the last one wins.
			for(Window w : Window.getWindows()) if(w instanceof FieldNetServerMonitor && w.isShowing()) monitor = (FieldNetServerMonitor)w;
			assertNotNull(monitor);
			// One tab per member, titled with its address, plus the monitor tab, as the titles and
			// tooltips show.
			assertEquals(2, monitor.tab.getTabCount());
			assertEquals("127.0.0.2", monitor.tab.getTitleAt(0));
			assertEquals("", monitor.tab.getToolTipTextAt(0));
			assertEquals("Monitor", monitor.tab.getToolTipTextAt(1));
		} finally {
			SwingUtilities.invokeAndWait(server::hideGui);
		}
	}

	/** Config > FieldNet: a role added in the editor is saved to the file and FieldNet reads it back. */
	@Test
	@Timeout(20)
	void configSavedAndReadBack() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		// The original bytes are kept so the finally block can restore the file however the test
		// ends.
		byte[] original = Files.readAllBytes(CONFIG.toPath());
		try {
			// A one-element array lets the lambda on the event thread hand the editor back to the
			// test thread.
			FieldNetConfig[] config = new FieldNetConfig[1];
			SwingUtilities.invokeAndWait(() -> {
				config[0] = new FieldNetConfig();
				config[0].networkPort.setValue(8111);
				FieldNetMemberConfig first = config[0].members.get(0);
				first.addRole.doClick();
				// addRole appends the new role row, so the last row gets MONITOR's tag.
				first.roles.get(first.roles.size() - 1).role.setSelectedItem(FieldNetMemberRole.MONITOR.getTag());
			});
			// invokeLater lets the test thread go on and answer the dialog the save opens, even
			// while the click is still running on the event thread.
			SwingUtilities.invokeLater(() -> config[0].saveMember.doClick());
			// the save asks whether to test the new setting: answer No
			clickInDialog("No");

			// The server is looked up by its address in the saved file, and 8111 is the port set
			// in the editor.
			FieldNetServer server = FieldNetServer.getFromConfig("127.0.0.2");
			assertEquals(8111, server.usePort);
			server.loadConfig(new String[0]);
			// Two members: the edited one with its new MONITOR role, and a system monitor.
			assertEquals(2, server.getMembers().size());
			assertTrue(server.getMembers().get(0).isRole(FieldNetMemberRole.MONITOR));
			assertTrue(server.getMembers().get(1).isSystemMonitor());
		} finally {
			Files.write(CONFIG.toPath(), original);
		}
	}

	/**
	 * Checks every showing JDialog every 100 ms for up to about 10 s; the first button with
	 * exactly this text is clicked on the event thread. The test fails when no such dialog
	 * appears.
	 */
	static void clickInDialog(String text) throws Exception {
		for(int i = 0; i < 100; i++) {
			for(Window w : Window.getWindows()) {
				if(w instanceof JDialog && w.isShowing()) {
					AbstractButton b = find((Container)w, text);
					if(null != b) { SwingUtilities.invokeLater(b::doClick); return; }
				}
			}
			Thread.sleep(100);
		}
		fail("no dialog with " + text);
	}

	/**
	 * Depth-first search through nested containers; returns the first button whose text matches
	 * exactly, else null.
	 */
	static AbstractButton find(Container c, String text) {
		for(Component child : c.getComponents()) {
			if(child instanceof AbstractButton && text.equals(((AbstractButton)child).getText())) return (AbstractButton)child;
			if(child instanceof Container) {
				AbstractButton b = find((Container)child, text);
				if(null != b) return b;
			}
		}
		return null;
	}
}
