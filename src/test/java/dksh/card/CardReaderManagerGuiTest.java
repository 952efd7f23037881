/*
 * Starts a CardReaderManager from a config file written for the test, with one used virtual reader
 * and one unused Mifare reader. It then sends a barcode card from the virtual reader's window. The
 * config is deleted right after the manager reads it. The test is skipped when a real config
 * exists or no display is present. A process listener stops the poll on POLLED, and the test
 * checks the event, the manager's last card and the return to alive detection.
 */
package dksh.card;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import dksh.DeviceType;
import dksh.util.FileOperation;
import dksh.util.Xml;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** The card reader manager runs a virtual reader: a card sent from its window reaches the manager's process. */
class CardReaderManagerGuiTest {

	/**
	 * Depth-first search for the first button whose text matches exactly; returns null when none
	 * does.
	 */
	private static AbstractButton button(Container c, String text) {
		for (Component comp : c.getComponents()) {
			if (comp instanceof AbstractButton && text.equals(((AbstractButton) comp).getText())) return (AbstractButton) comp;
			if (comp instanceof Container) {
				AbstractButton b = button((Container) comp, text);
				if (null != b) return b;
			}
		}
		return null;
	}

	@Test
	@Timeout(20)
	void virtualReaderCardReachesManagerListeners() throws Exception {
		// The virtual reader is a window, so the test needs a display.
		assumeFalse(GraphicsEnvironment.isHeadless());
		// The manager reads its readers from its config file, as the card manager panel saves it.
		File cfg = CardReaderManager.ENCODED_CONFIG;
		// Skips rather than overwrites an existing config, so a real reader setup is never lost.
		assumeFalse(cfg.exists(), "a real reader config is present");
		boolean hadFolder = cfg.getParentFile().exists();
		String reader0 = Xml.add("VirtualCardReader", "Type") + Xml.add("true", "Use") + Xml.add("", "Parameter");
		String unused = Xml.add("MifareReader", "Type") + Xml.add("false", "Use") + Xml.add("", "Parameter");
		// Both readers sit in one CardReaderManager element; the second has Use false, so only one
		// reader is built.
		FileOperation.writeEncodedFile(cfg, Xml.add(Xml.add(reader0, "Reader") + Xml.add(unused, "Reader") + "\r\n", "CardReaderManager"), (byte) 0xCD);
		CardReaderManager crm;
		try {
			crm = new CardReaderManager(null, null, false);
		} finally {
			// The config is removed right after it is read, together with its folder when the test
			// created it.
			cfg.delete();
			if (!hadFolder) cfg.getParentFile().delete();
		}
		assertEquals(1, crm.getReaders().size());
		CardReader reader = crm.getReader(DeviceType.VIRTUAL_READER);
		BlockingQueue<CardEvent> events = new LinkedBlockingQueue<>();
		// As the manager's main does: a polled card stops the poll.
		crm.notifyProcess(ce -> {
			if (CardEventType.POLLED == ce.eventType) ce.reader.stopPoll();
			events.add(ce);
		});
		try {
			// Initialization of every reader must succeed before the window is used.
			assertTrue(crm.waitInitAll(0, false));
			VirtualReader window = (VirtualReader) reader.getDevice();
			assertTrue(window.isVisible());

			CardInfo card = new CardInfo();
			card.addCard(new BarcodeList("8800123456"));
			// Asking to poll for this entry record puts the virtual reader into POLL.
			crm.pollEntryRecord(card);
			assertEquals(TaskType.POLL, reader.getTaskType());
			// The window's Polled button is clicked on the event thread to send the card.
			SwingUtilities.invokeAndWait(() -> button(window, "Polled").doClick());

			CardEvent ce;
			// Other events such as NORMAL reports are skipped until POLLED arrives or 5 seconds
			// pass.
			do {
				ce = events.poll(5, TimeUnit.SECONDS);
				assertNotNull(ce, "no POLLED event");
			} while (CardEventType.POLLED != ce.eventType);
			assertSame(reader, ce.reader);
			assertEquals(CardType.BARCODE, ce.cardType);
			assertEquals("8800123456", ce.card.getTextID(CardType.BARCODE));
			// The manager keeps the polled card as its last card.
			assertSame(ce.card, crm.getLastCard());
			// The listener's stopPoll may finish later, so the test waits up to 50 times 20 ms for
			// alive detection.
			for (int i = 0; i < 50 && TaskType.ALIVE_DETECT != reader.getTaskType(); i++) Thread.sleep(20);
			assertEquals(TaskType.ALIVE_DETECT, reader.getTaskType());
		} finally {
			crm.closeAll();
		}
		// closeAll hides the virtual reader's window.
		assertFalse(((VirtualReader) reader.getDevice()).isVisible());
	}
}
