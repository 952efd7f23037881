/*
 * Drives the box panels inside a real JFrame holding a PBackPane, using the buttons and keys a
 * cashier would use. A small Login stub is both login processor and action listener. It accepts
 * only staff 7 with password 1234, shows its channel pane on login, and opens an
 * HourlyCashierPanel when the hourly cashier function fires. Each test gets a fresh frame in setup
 * and disposes of it afterwards. All component work runs on the event dispatch thread through
 * invokeAndWait.
 */
package dksh.boxgui.panels;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dksh.boxgui.elements.PActionEvent;
import dksh.boxgui.elements.PActionListener;
import dksh.boxgui.elements.PBackPane;
import dksh.boxgui.elements.PChannelPane;
import dksh.boxgui.elements.PDock;
import dksh.boxgui.elements.PDockButton;
import dksh.boxgui.elements.PFunction;
import dksh.boxgui.elements.PLoginProcessor;
import dksh.boxgui.elements.PVars;
import dksh.guitool.JIntegerField;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The box panels in a back pane, driven through their docks as a cashier would.
 */
@Timeout(20)
class BoxPanelsTest {

	/** Staff 7 with password 1234; channels open the hourly cashier. */
	static class Login implements PLoginProcessor, PActionListener {
		/**
		 * Stays null until switchOperator runs, so the login test can tell a refused password from
		 * an accepted one.
		 */
		String operator = null;
		PBackPane backPane;
		/**
		 * The channel pane reports its button presses back to this stub through pActionPerformed.
		 */
		PChannelPane channels = new PChannelPane(this);
		public boolean isPasswordMatch(String staffId, String password) { return "7".equals(staffId) && "1234".equals(password); }
		public PChannelPane operatorLogin(String staffId) { return channels; }
		public PChannelPane serviceLogin() { return null; }
		public JPanel getLoginPanel() { return null; }
		public boolean isPermitted(PFunction function, String staffId, String parameters) { return true; }
		public PDock getFunctionDock(PFunction function) { return null; }
		/**
		 * Records the operator and then shows the channel pane that operatorLogin returns for that
		 * staff id.
		 */
		public void switchOperator(String staffId) { operator = staffId; backPane.showChannelPane(operatorLogin(staffId)); }
		public void pActionPerformed(PActionEvent pae) {
			// Only the hourly cashier function is handled; any other function pressed on the
			// channels does nothing.
			if (PFunction.HOURLY_CASHIER == pae.funcBtn.getFunction()) backPane.showPanel(new HourlyCashierPanel(backPane));
		}
	}

	/**
	 * A single Login serves both the back pane and the channels; setup links its backPane field to
	 * the pane it creates.
	 */
	private final Login login = new Login();
	private PBackPane backPane;
	private JFrame frame;

	/**
	 * Runs before each test on the event thread. It creates the back pane wired to the stub, adds
	 * the hourly cashier channel, and shows a 1024 by 768 frame, so panels have a visible parent.
	 */
	@BeforeEach
	void frame() throws Exception {
		PVars.SOUND_ENABLE = false;
		SwingUtilities.invokeAndWait(() -> {
			backPane = login.backPane = new PBackPane(login);
			// This is the only channel added, which is why the hourly test can click the first
			// AbstractButton it finds on the channels.
			login.channels.addChannel(PFunction.HOURLY_CASHIER, null);
			frame = new JFrame();
			frame.setContentPane(backPane);
			frame.setSize(1024, 768);
			frame.setVisible(true);
		});
	}

	@AfterEach
	void close() throws Exception {
		// Disposes of the frame on the event thread after each test, so no window from one test
		// stays open for the next.
		SwingUtilities.invokeAndWait(() -> frame.dispose());
	}

	/**
	 * Collects every matching component in depth-first order. Unlike a search that stops at a
	 * match, it keeps looking inside matched containers, so nested matches are also returned.
	 */
	static <T> List<T> find(Container c, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Component child : c.getComponents()) {
			if (type.isInstance(child)) found.add(type.cast(child));
			if (child instanceof Container) found.addAll(find((Container) child, type));
		}
		return found;
	}

	/**
	 * Returns the first dock button under c that carries the function, or null when there is none.
	 */
	static PDockButton button(Container c, PFunction function) {
		for (PDockButton b : find(c, PDockButton.class)) if (b.getFunction() == function) return b;
		return null;
	}

	@Test
	void loginTakesStaffAndRefusesWrongPassword() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			LoginPanel panel = new LoginPanel(backPane, login);
			backPane.showPanel(panel);
			// Each panel is taken to hold one staff field and one password field, so the first of
			// each is used.
			JIntegerField staff = find(panel, JIntegerField.class).get(0);
			JPasswordField password = find(panel, JPasswordField.class).get(0);

			staff.setText("7");
			password.setText("9999");
			// Acts as Enter in the password field. With 9999 the password check fails, the
			// operator stays null and the password field is cleared.
			panel.keyEnterPressed(password);
			assertNull(login.operator);
			assertEquals("", password.getText());

			staff.setText("7");
			password.setText("1234");
			// With 1234 the check passes and switchOperator records staff 7.
			panel.keyEnterPressed(password);
			assertEquals("7", login.operator);
			// the login opened the operator's channels
			assertTrue(login.channels.isShowing());
		});
	}

	@Test
	void hourlyCashierDockSendsActionsToThePanel() throws Exception {
		// The click and the lookup use separate invokeAndWait calls, so events the click puts on
		// the queue are handled before the second block looks for the panel.
		SwingUtilities.invokeAndWait(() -> {
			backPane.showChannelPane(login.channels);
			find(login.channels, AbstractButton.class).get(0).doClick();
		});
		SwingUtilities.invokeAndWait(() -> {
			HourlyCashierPanel panel = find(backPane, HourlyCashierPanel.class).get(0);
			PDock dock = panel.getTaskDock();
			List<PFunction> docked = new ArrayList<>();
			// Records the dock's functions in component order, so the list below also checks their
			// order.
			for (PDockButton b : find(dock, PDockButton.class)) docked.add(b.getFunction());
			// the popup items are not on the dock, only their popups
			assertEquals(Arrays.asList(PFunction.MENU, PFunction.HOURLY_SEARCH_MANUAL_POPUP, PFunction.HOURLY_COUPON_CASH_POPUP,
					PFunction.HOURLY_COUPON_TIME_POPUP, PFunction.HOURLY_TARIFF_TYPE_POPUP, PFunction.HOURLY_PAYMENT_POPUP,
					PFunction.HOURLY_PRINT_RECEIPT, PFunction.HOURLY_CLEAR_SCREEN), docked);

			// Clear screen leaves only the search popup usable; payment and clear screen itself
			// are disabled until a ticket is found.
			button(dock, PFunction.HOURLY_CLEAR_SCREEN).doClick();
			assertFalse(button(dock, PFunction.HOURLY_PAYMENT_POPUP).isEnabled());
			assertFalse(button(dock, PFunction.HOURLY_CLEAR_SCREEN).isEnabled());
			assertTrue(button(dock, PFunction.HOURLY_SEARCH_MANUAL_POPUP).isEnabled());

			// the search popup opens with its three items; a ticket search opens the payment menus
			button(dock, PFunction.HOURLY_SEARCH_MANUAL_POPUP).doClick();
			// Popup buttons are found through every open window, since they are not under the
			// dock.
			PDockButton ticket = findShowing(PFunction.HOURLY_SEARCH_BARCODE);
			// The ticket button's parent holds the popup's three dock buttons.
			assertEquals(3, find(ticket.getParent(), PDockButton.class).size());
			// The ticket search closes the popup and enables payment and clear screen. Print
			// receipt stays disabled, since nothing has been paid.
			ticket.doClick();
			assertFalse(ticket.isShowing());
			assertTrue(button(dock, PFunction.HOURLY_PAYMENT_POPUP).isEnabled());
			assertTrue(button(dock, PFunction.HOURLY_CLEAR_SCREEN).isEnabled());
			assertFalse(button(dock, PFunction.HOURLY_PRINT_RECEIPT).isEnabled());

			// MENU closes the panel and brings the channels back
			button(dock, PFunction.MENU).doClick();
			assertFalse(panel.isShowing());
			assertTrue(login.channels.isShowing());
		});
	}

	/**
	 * Scans every window and returns a button only while it is showing, so stale popups that are
	 * hidden are passed over.
	 */
	private static PDockButton findShowing(PFunction function) {
		for (Window w : Window.getWindows()) {
			for (PDockButton b : find(w, PDockButton.class)) if (b.getFunction() == function && b.isShowing()) return b;
		}
		return null;
	}

	@Test
	void commandPromptRunsACommandAndPrintsItsOutput() throws Exception {
		CommandPromptPanel[] panel = new CommandPromptPanel[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				// The constructor throws a checked exception, which a Runnable cannot pass on, so
				// it is wrapped to fail the test.
				panel[0] = new CommandPromptPanel(backPane);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			backPane.showPanel(panel[0]);
			JTextField input = find(panel[0], JTextField.class).get(0);
			// The expected output box-42 is 40+2 expanded, so finding it shows the line was
			// evaluated and not echoed word for word.
			input.setText("echo box-$((40+2))");
			// Sends Enter straight to the field. The field is cleared once the command is taken.
			input.dispatchEvent(new KeyEvent(input, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n'));
			assertEquals("", input.getText());
		});
		// Output arrives later, so the text area is polled from the test thread up to 100 times 50
		// ms, about 5 seconds.
		JTextArea output = find(panel[0], JTextArea.class).get(0);
		for (int i = 0; i < 100 && !output.getText().contains("box-42"); i++) Thread.sleep(50);
		assertTrue(output.getText().contains("box-42"), output.getText());
		// close must report true once the command has finished.
		assertTrue(panel[0].close());
	}
}
