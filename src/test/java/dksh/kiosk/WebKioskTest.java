package dksh.kiosk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import dksh.DeviceType;
import dksh.ServicesPortRegister;
import dksh.card.CardReader;
import dksh.card.CardReaderManager;
import dksh.card.CardType;
import dksh.card.TaskType;
import dksh.util.FileOperation;
import dksh.webscreen.WsClient;

/**
 * Under Xvfb: the kiosk's page connects to the browser connector's WebSocket on 127.0.0.1, starts a
 * card poll that the virtual card reader answers (a ticket made and sent with its buttons, as a person
 * does), then a payment of 12.50 that the magnetic stripe reader checks on a swipe typed as its
 * keystrokes (the virtual reader takes no payments); each result comes back to the page.
 */
@Timeout(40)
class WebKioskTest {

	/**
	 * Searches depth first. A null text matches by type only. Otherwise only buttons whose text
	 * starts with the given text match.
	 */
	private static <T extends Component> T find(Container c, Class<T> type, String text) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child) && (null == text || (child instanceof AbstractButton && ((AbstractButton) child).getText().startsWith(text))))
				return type.cast(child);
			if (child instanceof Container) {
				T found = find((Container) child, type, text);
				if (null != found) return found;
			}
		}
		return null;
	}

	/** Types the text into the next input dialog and presses OK. */
	private static void answerInput(String text) throws Exception {
		// Tries up to 100 times, 100 ms apart, which is about 10 s in all.
		for (int i = 0; i < 100; i++) {
			boolean[] done = new boolean[1];
			SwingUtilities.invokeAndWait(() -> {
				for (Window w : Window.getWindows())
					if (w instanceof JDialog && w.isShowing()) {
						JOptionPane pane = find((JDialog) w, JOptionPane.class, null);
						// Only dialogs that want input are answered. Plain message dialogs are
						// left alone.
						if (null != pane && pane.getWantsInput()) {
							pane.setInputValue(text);
							// Setting the value ends the option pane as if OK were pressed. It
							// then returns the input value set just before.
							pane.setValue(JOptionPane.OK_OPTION);
							done[0] = true;
						}
					}
			});
			if (done[0]) return;
			Thread.sleep(100);
		}
		throw new AssertionError("no input dialog");
	}

	private static void waitTask(CardReader reader, TaskType type) throws Exception {
		// Waits up to 100 × 50 ms = 5 s. The assertion then reports the last task type seen.
		for (int i = 0; i < 100 && reader.getTaskType() != type; i++) Thread.sleep(50);
		assertEquals(type, reader.getTaskType());
	}

	@Test
	void pageStartsPollAndPaymentAndGetsResults() throws Exception {
		int wsPort = ServicesPortRegister.WEB_SOCKET.getPort();
		// Binding succeeds only on a free port, and the probe is closed at once so the kiosk can
		// bind it. A busy port skips the test.
		try (ServerSocket probe = new ServerSocket(wsPort)) {
		} catch (Exception busy) {
			assumeTrue(false, "port " + wsPort + " in use");
		}
		// the reader list as the device tool's card manager saves it: one virtual reader
		File config = CardReaderManager.ENCODED_CONFIG;
		File kept = new File(config.getPath() + ".testbackup");
		// The reader list is needed only while WebKiosk is built, so the original is put back
		// right after, even if construction fails.
		if (config.exists()) Files.move(config.toPath(), kept.toPath(), StandardCopyOption.REPLACE_EXISTING);
		WebKiosk kiosk;
		try {
			FileOperation.writeEncodedFile(config, "<CardReaderManager><Reader><Type>" + DeviceType.VIRTUAL_READER.getTag()
					+ "</Type><Use>true</Use><Parameter></Parameter></Reader>\r\n</CardReaderManager>", (byte) 0xCD);
			kiosk = new WebKiosk("PMS3000", null);
		} finally {
			config.delete();
			if (kept.exists()) Files.move(kept.toPath(), config.toPath());
		}
		// The only reader from the written config, the virtual one.
		CardReader virtual = kiosk.getReaders().getReaders().get(0);
		assertEquals(1, kiosk.getReaders().getReaders().size());
		CardReader stripe = kiosk.getReaders().addReader(DeviceType.KEYTYPE_CREDIT_CARD_READER, "", "union,alivecheck:60");
		// the kiosk listens to the readers the manager had when it was made; this one came later
		stripe.addCardReaderListener(kiosk);
		try {
			kiosk.start();
			try (WsClient page = new WsClient(wsPort)) {
				// The page counts as connected once the kiosk answers SYNC with these HIDE
				// messages.
				page.send("SYNC::");
				page.await("HIDE::OctopusUploadError");
				page.await("HIDE::OctopusBlacklistError");

				// poll: the virtual reader is asked for a card; a ticket is made and sent
				page.send("CTRL::startpoll");
				waitTask(virtual, TaskType.POLL);
				Window window = (Window) virtual.getDevice();
				SwingUtilities.invokeAndWait(() -> find(window, JComboBox.class, null).setSelectedItem(CardType.BARCODE));
				// invokeLater, because Make Card opens a modal input dialog that answerInput then
				// fills.
				SwingUtilities.invokeLater(() -> find(window, AbstractButton.class, "Make Card").doClick());
				answerInput("TICKET42");
				// Waits up to 50 × 100 ms for Polled to become enabled after the ticket is made.
				for (int i = 0; i < 50 && !find(window, AbstractButton.class, "Polled").isEnabled(); i++) Thread.sleep(100);
				SwingUtilities.invokeAndWait(() -> find(window, AbstractButton.class, "Polled").doClick());
				page.await("VALUE::cardtype::" + CardType.BARCODE.ordinal());
				page.await("VALUE::card::TICKET42");
				page.await("CLICK::cardpolled");

				// payment: 12.50 by credit card, swiped on the stripe reader
				page.clear();
				page.send("CTRL::startpay?12.50&CREDITCARD");
				waitTask(stripe, TaskType.PAYMENT);
				SwingUtilities.invokeAndWait(() -> {
					// Each character goes through the focus manager as one KEY_TYPED event, the
					// way keyboard input reaches the reader.
					for (char c : "%B6200000000000005^LEE/AMY  ^3012101?;6200000000000005=3012101?\n".toCharArray())
						KeyboardFocusManager.getCurrentKeyboardFocusManager().dispatchEvent(
								new KeyEvent(window, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, c));
				});
				// a swiped card carries no approved limit, so the reader refuses the amount and the
				// page gets the refusal
				page.await("VALUE::cardtype::" + CardType.UNION_CREDITCARD.ordinal());
				page.await("VALUE::error::100048");
				page.await("CLICK::carderror");
			}
		} finally {
			kiosk.getReaders().closeAll();
			// The WebSocket server is on a fixed port, so it is closed for the next run.
			kiosk.connector.webSocketServer.close();
		}
	}

	@Test
	void apiResultReadsStatusPrefixes() throws Exception {
		// ApiResult needs no running kiosk, only an instance to belong to
		WebKiosk.ApiResult ok = newResult("{\"result\":\"success\"}");
		assertTrue(ok.isOK());
		assertEquals("success", ok.getJson().getString("result"));
		WebKiosk.ApiResult refused = newResult("405:Method Not Allowed");
		assertEquals(405, refused.getStatus());
		assertEquals("Method Not Allowed", refused.getResponse());
		assertEquals("Method Not Allowed", refused.getJson().getString("error"));
		WebKiosk.ApiResult failed = newResult("-1:Connection refused");
		// A -1 prefix is reported as status 408.
		assertEquals(408, failed.getStatus());
		WebKiosk.ApiResult text = newResult("plain text");
		// Text without a status prefix counts as OK and is exposed under msg.
		assertTrue(text.isOK());
		assertEquals("plain text", text.getJson().getString("msg"));
	}

	private static WebKiosk.ApiResult newResult(String reply) throws Exception {
		// A non-static inner class constructor takes the enclosing instance first. Null is passed
		// for it.
		java.lang.reflect.Constructor<WebKiosk.ApiResult> c = WebKiosk.ApiResult.class.getDeclaredConstructor(WebKiosk.class, String.class);
		c.setAccessible(true);
		return c.newInstance(null, reply);
	}
}
