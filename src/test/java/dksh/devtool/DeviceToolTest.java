/*
 * Exercises the DeviceTool Swing window. One instance is created on the event thread before all
 * tests and disposed after them, and the class is skipped on a headless system. The tests check
 * that the menus are built from DeviceCatalogue and DeviceType, and that device items are enabled
 * according to a PortSetting. They also open test, config and peripheral panels by calling
 * DeviceToolAction.actionPerformed on the event thread, reading the action's panel fields to see
 * which panel is open. The last tests drive the Danny Style panel against a local server socket
 * and run a device search on a silent socat pty.
 */
package dksh.devtool;

import static org.junit.jupiter.api.Assertions.*;

import dksh.DeviceCatalogue;
import dksh.DeviceType;
import dksh.dataport.PortSetting;
import dksh.devtool.search.SearchKYT3xxx;

import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assumptions.assumeFalse;

@Timeout(120)
class DeviceToolTest {

	/**
	 * The one window is shared by every test, so panels opened or port settings changed by one
	 * test remain for later tests.
	 */
	static DeviceTool tool;

	@BeforeAll
	static void open() throws Exception {
		// A headless system fails the assumption and skips the class; tool then stays null, which
		// is why close checks for null.
		assumeFalse(GraphicsEnvironment.isHeadless());
		SwingUtilities.invokeAndWait(() -> tool = new DeviceTool());
	}

	@AfterAll
	static void close() {
		if (null != tool) tool.dispose();
	}

	/**
	 * Compares item text only; getItem returns null for entries that are not menu items, such as
	 * separators, so those are skipped; returns null when nothing matches.
	 */
	static JMenuItem item(JMenu menu, String text) {
		for (int i = 0; i < menu.getItemCount(); i++) {
			if (null != menu.getItem(i) && text.equals(menu.getItem(i).getText())) return menu.getItem(i);
		}
		return null;
	}

	@Test
	void menusAreBuiltFromCatalogueAndDeviceTypes() {
		JMenuBar bar = tool.getJMenuBar();
		assertEquals(5, bar.getMenuCount());
		String[] titles = new String[5];
		for (int i = 0; i < 5; i++) titles[i] = bar.getMenu(i).getText();
		assertArrayEquals(new String[] {"Port", "Device", "Config", "Sound", "Peripheral"}, titles);
		JMenu device = bar.getMenu(1);
		assertEquals("Search", device.getItem(0).getText());
		// Each filtered catalogue has a submenu under Device holding one item per filtered device
		// type.
		for (DeviceCatalogue cata : DeviceCatalogue.getFilteredEnum()) {
			JMenu menu = (JMenu) item(device, cata.getTag());
			assertNotNull(menu, cata.getTag());
			assertEquals(DeviceType.getFilteredEnum(cata, true).length, menu.getItemCount());
		}
		// the Barrier item lists only barrier types with a config panel
		assertTrue(((JMenu) tool.menuItem[2][1]).getItemCount() > 0);
	}

	@Test
	void devicesAreEnabledByPortSetting() {
		JMenu readers = (JMenu) item(tool.getJMenuBar().getMenu(1), DeviceCatalogue.CARD_READER.getTag());
		JMenu misc = (JMenu) item(tool.getJMenuBar().getMenu(1), DeviceCatalogue.MISC.getTag());
		assertTrue(item(misc, DeviceType.KEY_PAD.getTag()).isEnabled());
		// VIRTUAL_READER has no item under the card reader menu at all.
		assertNull(item(readers, DeviceType.VIRTUAL_READER.getTag()));
		DeviceToolAction action = (DeviceToolAction) tool.menuItem[0][1].getActionListeners()[0];
		// With a PortSetting made from "none.xml", KYT3XXX is disabled until it is added on a
		// serial port.
		action.portSetting = new PortSetting("none.xml");
		action.enableDeviceByPortSetting();
		assertFalse(item(readers, DeviceType.KYT3XXX.getTag()).isEnabled());
		action.portSetting.addDevice(DeviceType.KYT3XXX, "serial-COM1,19200,8,N,1");
		action.enableDeviceByPortSetting();
		assertTrue(item(readers, DeviceType.KYT3XXX.getTag()).isEnabled());
		// the linked Mifare reader also needs its native libraries, which are not here
		action.portSetting.addDevice(DeviceType.MIFARE_READER_WRITER, "serial-COM2,9600,8,N,1");
		action.enableDeviceByPortSetting();
		assertFalse(item(readers, DeviceType.LINK_MIFARE_READER.getTag()).isEnabled());
	}

	@Test
	void testPanelsOpenFromTheMenuAndReportTheDevice() throws Exception {
		JMenu misc = (JMenu) item(tool.getJMenuBar().getMenu(1), DeviceCatalogue.MISC.getTag());
		JMenuItem keypad = item(misc, DeviceType.KEY_PAD.getTag());
		DeviceToolAction action = (DeviceToolAction) keypad.getActionListeners()[0];
		// Fires the keypad item on the event thread with the item as source, which should leave a
		// KEY_PAD test panel in dtp.
		SwingUtilities.invokeAndWait(() -> action.actionPerformed(new ActionEvent(keypad, ActionEvent.ACTION_PERFORMED, keypad.getText())));
		assertSame(DeviceType.KEY_PAD, action.dtp.type);
		DeviceTestPanel panel = new DeviceTestPanel(action, DeviceType.VIRTUAL_PRINTER, "");
		SwingUtilities.invokeAndWait(() -> panel.actionPerformed(new ActionEvent(panel, ActionEvent.ACTION_PERFORMED, "Print Test")));
		// Printing finishes asynchronously, so the report is polled up to 50 times at 100 ms for
		// "printed".
		for (int i = 0; i < 50 && !panel.report.getText().contains("printed"); i++) Thread.sleep(100);
		assertTrue(panel.report.getText().contains("printed"), panel.report.getText());
		// Firing the third Config item closes the test panel and opens the cmp panel.
		SwingUtilities.invokeAndWait(() -> action.actionPerformed(new ActionEvent(tool.menuItem[2][2], ActionEvent.ACTION_PERFORMED, "")));
		assertNull(action.dtp);
		assertNotNull(action.cmp);
	}

	@Test
	void configPanelsOpenFromTheConfigMenu() throws Exception {
		DeviceToolAction action = (DeviceToolAction) tool.menuItem[2][0].getActionListeners()[0];
		// Index 1 of the Config menu is a submenu, so only items 0 and 2 to 5 are fired.
		int[] items = {0, 2, 3, 4, 5};
		for (int i : items) {
			SwingUtilities.invokeAndWait(() -> action.actionPerformed(new ActionEvent(tool.menuItem[2][i], ActionEvent.ACTION_PERFORMED, "")));
		}
		// each opened panel replaced the one before it
		assertNull(action.ibc);
		assertNull(action.cmp);
		assertNull(action.fnc);
		assertNull(action.wsc);
		assertNotNull(action.lpr);
		// The last panel opened, lpr, sits four containers below the tool window.
		assertSame(tool, action.lpr.getParent().getParent().getParent().getParent());
	}

	@Test
	void dannyStylePanelTalksToTheDeviceOnItsPort() throws Exception {
		// A loopback server on the DANNY_STYLE_7188 service port, with a backlog of 1, plays the
		// device.
		try (java.net.ServerSocket device = new java.net.ServerSocket(dksh.ServicesPortRegister.DANNY_STYLE_7188.getPort(), 1,
				java.net.InetAddress.getByName("127.0.0.1"))) {
			DeviceToolAction action = (DeviceToolAction) tool.menuItem[4][0].getActionListeners()[0];
			SwingUtilities.invokeAndWait(() -> action.actionPerformed(new ActionEvent(tool.menuItem[4][0], ActionEvent.ACTION_PERFORMED, "")));
			DannyStyle7188Panel panel = action.ds7p;
			panel.address.setText("127.0.0.1");
			SwingUtilities.invokeAndWait(() -> panel.connect.doClick());
			try (java.net.Socket peer = device.accept()) {
				// After "<*>" arrives from the device side, the panel must report "Connection :
				// CONNECTED" within about five seconds.
				peer.getOutputStream().write("<*>".getBytes());
				for (int i = 0; i < 50 && !panel.messages.getText().contains("CONNECTED"); i++) Thread.sleep(100);
				assertTrue(panel.messages.getText().contains("Connection : CONNECTED"), panel.messages.getText());
				SwingUtilities.invokeAndWait(() -> panel.flash.read.doClick());
				byte[] buf = new byte[16];
				peer.setSoTimeout(5000);
				// the panel's alive check (acknowledge, mode query) comes ahead of the read request;
				// a read that times out fails the test
				String got = "";
				while (!got.contains("<?|0>")) got += new String(buf, 0, peer.getInputStream().read(buf));
			}
			SwingUtilities.invokeAndWait(() -> action.actionPerformed(new ActionEvent(tool.menuItem[2][2], ActionEvent.ACTION_PERFORMED, "")));
			// Opening the Config item clears ds7p, so the Danny Style panel is closed.
			assertNull(action.ds7p);
		}
	}

	@Test
	void searchOnASilentPortFindsNothing(@TempDir Path dir) throws Exception {
		File a = new File(dir.toFile(), "ttyA");
		// socat creates two linked ptys; their links appear asynchronously, so the loop waits up
		// to five seconds for ttyA.
		Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + a, "pty,raw,echo=0,link=" + new File(dir.toFile(), "ttyB")).start();
		try {
			for (int i = 0; i < 50 && !a.exists(); i++) Thread.sleep(100);
			// The javax.comm.ports property maps COM9 to the pty, and nothing answers on its other
			// end, so the search must find no device.
			System.setProperty("javax.comm.ports", "COM9=" + a);
			DeviceSearchPanel panel = new DeviceSearchPanel(null, tool);
			panel.runTask(SearchKYT3xxx::new);
			assertEquals(0, panel.found.getRowCount());
		} finally {
			// Clearing the property and stopping socat keep COM9 and the pty from affecting later
			// tests.
			System.clearProperty("javax.comm.ports");
			socat.destroy();
			socat.waitFor(5, TimeUnit.SECONDS);
		}
	}
}
