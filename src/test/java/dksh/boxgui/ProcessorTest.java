/*
 * Drives the cashier programs end to end by building an HourlyProcessor or OctopusProcessor, the
 * way their mains start them. Each test then logs in through the login panel and opens a function
 * by clicking its channel button. Setup writes a two-person staff file to a temporary folder,
 * points AbstractProcessor.STAFF_FILE at it, turns sound off and clears the logged-in staff. It
 * also counts the FieldNet servers already running, so teardown can close only the ones a
 * processor started. The open helper reports success only when the dock button expected for the
 * opened panel is showing.
 */
package dksh.boxgui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dksh.boxgui.elements.PChannelButton;
import dksh.boxgui.elements.PDockButton;
import dksh.boxgui.elements.PFunction;
import dksh.boxgui.elements.PLoginProcessor;
import dksh.boxgui.elements.PVars;
import dksh.boxgui.panels.FieldNetSpacePanel;
import dksh.boxgui.panels.HourlyCashierPanel;
import dksh.boxgui.panels.LPRServerPanel;
import dksh.boxgui.panels.OctopusOperationPanel;
import dksh.fieldnet.FieldNetServer;
import dksh.guitool.JIntegerField;

import java.awt.Component;
import java.awt.Container;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JList;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The cashier programs as started from their mains: staff login from the staff file, then the
 * processor's panel opened from its channel.
 */
@Timeout(30)
class ProcessorTest {

	/**
	 * The processor under test, set by each test so that teardown can dispose of its window; it
	 * stays null if a test fails before building one.
	 */
	private AbstractProcessor processor;

	/**
	 * The number of FieldNet servers before the test, used as the start index of the servers the
	 * processor adds.
	 */
	private int servers;

	@BeforeEach
	void staff(@TempDir Path dir) throws Exception {
		Path file = dir.resolve("box_staff.txt");
		// Staff 1 is a Supervisor with password 9999 and staff 7 is a Cashier with password 1234;
		// the tests log in with both and with wrong passwords.
		Files.writeString(file, "# ID,Name,Level,Level ID,Password\n1,Boss,Supervisor,1,9999\n7,Amy,Cashier,4,1234\n");
		// A static that the processors read for logins, so it must be set before any processor is
		// built.
		AbstractProcessor.STAFF_FILE = file.toString();
		PVars.SOUND_ENABLE = false;
		// The logged-in details are static and outlive a test, so they are cleared here to make a
		// null staffId mean that no login has succeeded yet.
		PLoginProcessor.details.staffId = null;
		// Taken before the processor is built; for example, 0 here and 1 after HourlyProcessor
		// starts means the server at index 0 is the processor's.
		servers = FieldNetServer.getServers().size();
	}

	@AfterEach
	void close() throws Exception {
		// Disposed on the event thread; the processor's window is found as the ancestor of its
		// back pane.
		SwingUtilities.invokeAndWait(() -> { if (null != processor) SwingUtilities.getWindowAncestor(processor.backPane).dispose(); });
		// Cleared again so that a login from this test cannot leak into the next one.
		PLoginProcessor.details.staffId = null;
		// the servers that the processors started from config/device_fieldnet.xml
		for (FieldNetServer server : FieldNetServer.getServers().subList(servers, FieldNetServer.getServers().size())) server.close();
	}

	/**
	 * Collects every component of the given type under the container at any depth, in component
	 * order, parents before their children; an empty list means none is attached.
	 */
	static <T> List<T> find(Container c, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Component child : c.getComponents()) {
			if (type.isInstance(child)) found.add(type.cast(child));
			// A match that is itself a container is searched too, so a matching panel nested in
			// another matching panel is also found.
			if (child instanceof Container) found.addAll(find((Container) child, type));
		}
		return found;
	}

	/**
	 * Fills the first integer field and the first password field of the login panel, then calls
	 * keyEnterPressed as the Enter key would; it all runs in one event-thread task, so the login
	 * has been tried when this returns.
	 */
	private void login(String staff, String password) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			// The staff ID goes in the first JIntegerField found, so the login panel is expected
			// to have its ID field before any other integer field.
			find(processor.loginPanel, JIntegerField.class).get(0).setText(staff);
			JPasswordField text = find(processor.loginPanel, JPasswordField.class).get(0);
			text.setText(password);
			processor.loginPanel.keyEnterPressed(text);
		});
	}

	/** Clicks the channel of the function and tells whether the dock of the panel shown holds the button. */
	private boolean open(PFunction channel, PFunction dockButton) throws Exception {
		// A one-element array, because the lambda cannot assign a local variable but can write
		// into an array it captures.
		boolean[] shown = new boolean[1];
		SwingUtilities.invokeAndWait(() -> {
			// Every channel button whose function matches is clicked, so if the same function
			// appears twice, both are clicked.
			for (PChannelButton ch : find(processor.backPane, PChannelButton.class)) if (channel == ch.getFunction()) ch.doClick();
			// This runs in the same event-thread task right after the click, so it sees only what
			// the click changed synchronously; isShowing excludes dock buttons on panels that are
			// hidden.
			for (PDockButton b : find(processor.backPane, PDockButton.class)) if (dockButton == b.getFunction() && b.isShowing()) shown[0] = true;
		});
		return shown[0];
	}

	@Test
	void hourlyCashierLogsInAndOpensCashierPanel() throws Exception {
		processor = new HourlyProcessor();
		// The processor shows its window when it is constructed, so the back pane and the login
		// panel already show without any event-thread wait.
		assertTrue(processor.backPane.isShowing());
		assertTrue(processor.loginPanel.isShowing());

		// Staff 7 with a wrong password: staffId stays null and the login panel remains on screen.
		login("7", "0000");
		assertNull(PLoginProcessor.details.staffId);
		assertTrue(processor.loginPanel.isShowing());

		login("7", "1234");
		// The display name comes from the second column of the staff file line
		// "7,Amy,Cashier,4,1234".
		assertEquals("Amy", PLoginProcessor.details.displayName);
		assertFalse(processor.loginPanel.isShowing());
		// a cashier level gets no service mode
		assertNull(processor.serviceLogin());

		// The hourly channel's panel counts as shown when the HOURLY_PAYMENT_POPUP dock button is
		// visible.
		assertTrue(open(PFunction.HOURLY_CASHIER, PFunction.HOURLY_PAYMENT_POPUP));
		// Exactly one cashier panel is attached, so the click opened the panel once.
		assertEquals(1, find(processor.backPane, HourlyCashierPanel.class).size());
	}

	@Test
	void octopusSupervisorLogsInAndOpensOctopusPanel() throws Exception {
		processor = new OctopusProcessor();
		// 1234 is Amy's password, not the supervisor's, so the supervisor login with it fails;
		// passwords are checked per staff ID.
		login("1", "1234");
		assertNull(PLoginProcessor.details.staffId);

		login("1", "9999");
		// The staff ID is kept as the text from the file's first column.
		assertEquals("1", PLoginProcessor.details.staffId);
		assertTrue(open(PFunction.OCTOPUS_OPERATION, PFunction.OCTOPUS_RELOAD));
		assertEquals(1, find(processor.backPane, OctopusOperationPanel.class).size());
		// once a card is polled, Reload lays its view out in the panel on screen
		OctopusOperationPanel panel = find(processor.backPane, OctopusOperationPanel.class).get(0);
		// With polled set to false, as the existing comment describes, the panel gets a card to
		// reload.
		SwingUtilities.invokeAndWait(() -> panel.recordPolled(false));
		// The channel is clicked again so that the Reload dock button is showing before it is
		// clicked.
		assertTrue(open(PFunction.OCTOPUS_OPERATION, PFunction.OCTOPUS_RELOAD));
		SwingUtilities.invokeAndWait(() -> {
			for (PDockButton b : find(processor.backPane, PDockButton.class)) if (PFunction.OCTOPUS_RELOAD == b.getFunction() && b.isShowing()) b.doClick();
		});
		// An empty task run with invokeAndWait returns only after the events queued by the Reload
		// click ahead of it have run, so the layout is done before the sizes are read.
		SwingUtilities.invokeAndWait(() -> {});
		// A non-zero width and height of the panel's first child show that it has been laid out.
		assertTrue(panel.getComponent(0).getWidth() > 0 && panel.getComponent(0).getHeight() > 0);
		// the Octopus program serves no hourly panel
		assertFalse(processor.isPermitted(PFunction.HOURLY_CASHIER, "1", null));
	}

	/** With config/device_fieldnet.xml (shipped) the processor starts FieldNet: the space panel lists its service, the LPR panel serves the server. */
	@Test
	void hourlyCashierJoinsFieldNet() throws Exception {
		processor = new HourlyProcessor();
		// Building the processor adds exactly one FieldNet server from the shipped config,
		// appended after those counted in setup.
		assertEquals(servers + 1, FieldNetServer.getServers().size());
		FieldNetServer server = FieldNetServer.getServers().get(servers);
		// The supervisor login is used here, so the space and LPR channels are expected to be open
		// to that level.
		login("1", "9999");

		// The MENU dock button being visible is what marks the space panel as shown.
		assertTrue(open(PFunction.SPACE_MANAGEMENT, PFunction.MENU));
		FieldNetSpacePanel space = find(processor.backPane, FieldNetSpacePanel.class).get(0);
		// One list entry: the single service the config gives the space panel.
		assertEquals(1, find(space, JList.class).get(0).getModel().getSize());
		// Home leaves the space panel for the channels
		SwingUtilities.invokeAndWait(() -> { for (PDockButton b : find(processor.backPane, PDockButton.class)) if (PFunction.MENU == b.getFunction() && b.isShowing()) b.doClick(); });
		assertFalse(space.isShowing());

		assertTrue(open(PFunction.LICENSE_RECOGNIZE, PFunction.LICENSE_ALERT));
		LPRServerPanel lpr = find(processor.backPane, LPRServerPanel.class).get(0);
		assertEquals(PFunction.LICENSE_RECOGNIZE, lpr.getChannelButton().getFunction());
		// listeners is a private field of FieldNetServer, read by reflection to check that the LPR
		// panel has been registered with the processor's server.
		Field listeners = FieldNetServer.class.getDeclaredField("listeners");
		listeners.setAccessible(true);
		assertTrue(((List<?>) listeners.get(server)).contains(lpr));
	}
}
