/*
 * Checks printers built the way the program builds them. A fake ESC/POS printer (EscPosPeer) on
 * loopback records every byte it receives and answers status and layout queries unless it is
 * silent. The tests cover a QR receipt, a layout sent to ESC/POS and to the virtual printer's
 * folder, printer events, the paper-type check and the layout viewer. The waitFor and indexOf
 * methods of EscPosPeer let the tests look for byte sequences in the printed output.
 */
package dksh.printer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import dksh.DeviceType;
import dksh.devtool.PrintObjectViewer;
import dksh.dataport.DataPort;
import dksh.io.WorkDir;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Printers as the program makes them (Printer with a DeviceType, the port from
 * config/device_port.xml), printing to an ESC/POS printer simulated on 127.0.0.1 and to the
 * virtual printer's folder.
 */
@Timeout(30)
class PrinterTest {
	/**
	 * A receipt layout: the settings tags precede the body, and each abbr title gives a variable
	 * name and its type, with a format for fee and a size for the QR code.
	 */
	static final String LAYOUT = "<html>\n"
			+ "<charset>0</charset><charcode>0</charcode><kanjimode>true</kanjimode><density>0</density><leftmargin>0</leftmargin><width>72</width>\n"
			+ "<body><div style=\"width:384px;\">\n"
			+ "<!-- start -->\n"
			+ "<center><b>Car Park Receipt</b></center><br>\n"
			+ "<abbr title=plate:string>PLATE</abbr><br>\n"
			+ "Fee: <abbr title=fee:value[####.00]>0</abbr><br>\n"
			+ "<hr>\n"
			+ "<center><abbr title=link:qr[192]>QR</abbr></center><br>\n"
			+ "<!-- end -->\n"
			+ "</div></body></html>\n";

	/**
	 * Each int is cast to a byte, so only its low 8 bits are kept.
	 */
	static byte[] bytes(int... data) {
		byte[] b = new byte[data.length];
		for (int i = 0; i < data.length; i++)
			b[i] = (byte) data[i];
		return b;
	}

	static byte[] concat(byte[] a, byte[] b) {
		byte[] r = new byte[a.length + b.length];
		System.arraycopy(a, 0, r, 0, a.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	/** GS ( k store command carrying text, then the print command. */
	static void assertQr(EscPosPeer peer, String text) throws Exception {
		// The length is counted in UTF-8 bytes, which is how the text is compared.
		byte[] data = text.getBytes(StandardCharsets.UTF_8);
		// The stored length is the data plus 3 and is split low byte, high byte; for 300 data
		// bytes it is 303, sent as 47 and 1.
		int length = data.length + 3;
		byte[] store = concat(bytes(0x1D, 0x28, 0x6B, length & 0xff, length >> 8, 0x31, 0x50, 0x30), data);
		assertTrue(peer.waitFor(store, 3000), "QR data not stored");
		int at = peer.indexOf(store);
		// The print command must arrive after the store command, which the index comparison below
		// checks.
		assertTrue(peer.waitFor(bytes(0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x51, 0x30), 3000));
		assertTrue(at < peer.indexOf(bytes(0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x51, 0x30)));
	}

	@Test
	void qrReceiptGoesToTheConfiguredEscPosPrinter() throws Exception {
		// The work directory holds config/device_port.xml; the EpsonBAT500 entry points the
		// printer at the peer's port.
		try (WorkDir dir = new WorkDir(); EscPosPeer peer = new EscPosPeer(true, 0x12, '0')) {
			dir.write("config/device_port.xml", "<PortSetting><EpsonBAT500>" + peer.portString() + "</EpsonBAT500></PortSetting>");
			// what PrintDemo does
			Printer printer = new Printer(DeviceType.EPSON_BAT500);
			printer.printQrText("http://company.example/hk-zh-Hant/home/industries/technology", null, 192);
			assertQr(peer, "http://company.example/hk-zh-Hant/home/industries/technology");
			// Closes the printer before the try-with-resources block stops the peer and the work
			// directory.
			printer.close();
		}
	}

	@Test
	void layoutPrintsOnEscPosAndOnTheVirtualPrinter() throws Exception {
		try (WorkDir dir = new WorkDir(); EscPosPeer peer = new EscPosPeer(true, 0x12, '0')) {
			dir.write(new File(PrintObject.LAYOUT_FOLDER, "test_receipt.html").getPath(), LAYOUT);
			dir.keep(new File("virtual printer"));
			// The layout is named without its .html extension.
			PrintObject layout = new PrintObject("test_receipt");
			layout.setStringVariable("plate", "AB 1234");
			layout.setValueVariable("fee", 25.5);
			layout.setCodeVariable("link", "https://example.com/t/42");

			Printer escpos = new Printer(DeviceType.EPSON_BAT500, peer.portString());
			layout.sendToPrinter(escpos);
			// Waits up to 3 seconds for this sequence, which the message calls the cut; the later
			// checks use contains without waiting, because they expect everything printed before
			// the cut to have arrived already.
			assertTrue(peer.waitFor(bytes(0x1D, 0x56, 66, 0), 3000), "no cut");
			assertTrue(peer.contains(bytes(0x1B, 0x40)));
			assertTrue(peer.contains(concat(bytes(0x1B, 0x61, 1, 0x1B, 0x45, 1), "Car Park Receipt".getBytes())));
			assertTrue(peer.contains("AB 1234".getBytes()));
			assertTrue(peer.contains("Fee: ".getBytes()));
			// 25.5 formatted with ####.00 prints as 25.50.
			assertTrue(peer.contains("25.50".getBytes()));
			assertQr(peer, "https://example.com/t/42");
			escpos.close();

			// The virtual printer writes the print as a file into the "virtual printer" folder
			// instead of using the peer.
			Printer virtual = new Printer(DeviceType.VIRTUAL_PRINTER, peer.portString());
			layout.sendToPrinter(virtual);
			File[] prints = new File("virtual printer").listFiles();
			assertEquals(1, prints.length);
			// ISO-8859-1 decodes any byte, so reading the file cannot fail on encoding.
			String text = Files.readString(prints[0].toPath(), StandardCharsets.ISO_8859_1);
			// The test expects the virtual print to show the QR text in braces.
			assertTrue(text.contains("Car Park Receipt") && text.contains("AB 1234") && text.contains("25.50")
					&& text.contains("{https://example.com/t/42}"), text);
		}
	}

	@Test
	void eventsOnSuccessAndOnAMissingPrinter() throws Exception {
		// The spare peer never answers; the virtual printer is still expected to report online.
		// With 0x60 added to its paper status, the online peer is expected to report a paper end.
		try (EscPosPeer spare = new EscPosPeer(false, 0, '0'); EscPosPeer online = new EscPosPeer(true, 0x12 | 0x60, '0');
				EscPosPeer silent = new EscPosPeer(false, 0, '0')) {
			PrinterEvent e = firstEvent(new Printer(DeviceType.VIRTUAL_PRINTER, spare.portString()), PrinterEventType.CONNECTION);
			assertTrue(e.isPrinterOnline() && !e.isAbnormal());

			// an answering printer is connected, and this one reports its paper end
			Printer connected = new Printer(DeviceType.EPSON_BAT500, online.portString());
			e = firstEvent(connected, PrinterEventType.CONNECTION);
			assertTrue(e.isPrinterOnline() && !e.isAbnormal());
			e = firstEvent(connected, PrinterEventType.PAPER_END);
			assertTrue(!e.isPrinterOnline() && e.isAbnormal());
			assertTrue(connected.isConnectable());
			assertTrue(connected.isPaperError());
			connected.close();

			Printer missing = new Printer(DeviceType.EPSON_BAT500, silent.portString());
			e = firstEvent(missing, PrinterEventType.CONNECTION);
			// A printer that never answers is reported offline and abnormal.
			assertTrue(!e.isPrinterOnline() && e.isAbnormal());
			assertFalse(missing.isConnectable());
			missing.close();
		}
	}

	/** Adds a listener (which fires the current state) and returns its first event of the type. */
	static PrinterEvent firstEvent(Printer printer, PrinterEventType type) throws InterruptedException {
		// Events of other types are skipped; each poll lasts 100 ms, so the 3-second deadline is
		// checked regularly.
		LinkedBlockingQueue<PrinterEvent> events = new LinkedBlockingQueue<>();
		printer.addPrinterListener(events::add);
		long end = System.currentTimeMillis() + 3000;
		while (System.currentTimeMillis() < end) {
			PrinterEvent e = events.poll(100, TimeUnit.MILLISECONDS);
			if (null != e && e.getEventType() == type)
				return e;
		}
		throw new AssertionError("no " + type + " event");
	}

	@Test
	void searchCheckTellsTicketFromReceiptPaperAndRejectsSilence() throws Exception {
		try (EscPosPeer ticket = new EscPosPeer(true, 0x12, '2'); EscPosPeer receipt = new EscPosPeer(true, 0x12, '0');
				EscPosPeer silent = new EscPosPeer(false, 0, '0')) {
			// A layout reference of '2' gives true and '0' gives false; no answer at all must
			// throw IOException.
			assertTrue(EpsonBAT500.checkDeviceAndBM(open(ticket)));
			assertFalse(EpsonBAT500.checkDeviceAndBM(open(receipt)));
			assertThrows(IOException.class, () -> EpsonBAT500.checkDeviceAndBM(open(silent)));
		}
	}

	@Test
	void layoutViewerShowsTheLayoutWithItsSettings() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		try (WorkDir dir = new WorkDir()) {
			File file = dir.write(new File(PrintObject.LAYOUT_FOLDER, "test_receipt.html").getPath(), LAYOUT);
			AtomicReference<PrintObjectViewer> viewer = new AtomicReference<>();
			SwingUtilities.invokeAndWait(() -> {
				try {
					viewer.set(new PrintObjectViewer(null, new File[] { file }));
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
			try {
				assertTrue(viewer.get().isVisible());
				List<String> texts = new ArrayList<>();
				// the preview page loads in the background
				for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(100)) {
					texts.clear();
					collect(viewer.get().getContentPane(), texts);
					if (texts.toString().contains("Car Park Receipt"))
						break;
				}
				// The <width>72</width> setting of the layout is expected to show as the label "72
				// mm".
				assertTrue(texts.contains("72 mm"), texts.toString());
				assertTrue(texts.stream().anyMatch(t -> t.contains("Car Park Receipt")), texts.toString());
			} finally {
				// The viewer is disposed on the event thread even when an assertion fails.
				SwingUtilities.invokeAndWait(() -> viewer.get().dispose());
			}
		}
	}

	/**
	 * Walks the tree recursively and collects the text of every label and editor pane.
	 */
	static void collect(Container c, List<String> texts) {
		for (Component child : c.getComponents()) {
			if (child instanceof JLabel)
				texts.add(((JLabel) child).getText());
			if (child instanceof JEditorPane)
				texts.add(((JEditorPane) child).getText());
			if (child instanceof Container)
				collect((Container) child, texts);
		}
	}

	/**
	 * Opens a DataPort on the peer's tcpclient port string, as the paper-type check expects.
	 */
	static DataPort open(EscPosPeer peer) throws Exception {
		DataPort port = new DataPort("Search test");
		port.openPort(peer.portString());
		return port;
	}
}
