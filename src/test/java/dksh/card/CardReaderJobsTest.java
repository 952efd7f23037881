/*
 * Runs card readers end to end against peers on the loopback address. The Mifare, Octopus and
 * Macau Pass readers talk to raw sockets, the BBPOS terminal to an HTTP server, and the magnetic
 * reader reads plain track strings. Each reader gets a TCPCLIENT port string pointing at a test
 * server, and listen queues its events, where next waits for them while skipping NORMAL reports.
 * linePeer plays the device for the line-based readers and keeps the stored value in an array the
 * test reads after a deduct. Each reader is closed in finally.
 */
package dksh.card;

import static org.junit.jupiter.api.Assertions.*;

import dksh.DeviceType;
import dksh.util.FileOperation;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** Readers built by CardReader as the program builds them, with a device peer on 127.0.0.1. */
class CardReaderJobsTest {

	/** Next event that is not a NORMAL/INIT report. */
	private static CardEvent next(BlockingQueue<CardEvent> events) throws InterruptedException {
		// Each wait lasts up to 5 seconds; a timeout fails the test with "no card event" rather
		// than blocking until the class timeout.
		while (true) {
			CardEvent ce = events.poll(5, TimeUnit.SECONDS);
			assertNotNull(ce, "no card event");
			if (ce.eventType != CardEventType.NORMAL) return ce;
		}
	}

	/**
	 * The listener adds every event to a blocking queue, so the test thread can wait for the next
	 * event with a timeout.
	 */
	private static BlockingQueue<CardEvent> listen(CardReader reader) {
		BlockingQueue<CardEvent> events = new LinkedBlockingQueue<>();
		reader.addCardReaderListener(events::add);
		return events;
	}

	@Test
	@Timeout(20)
	void mifareReaderOnTcpPeerReadsCard() throws Exception {
		// Port 0 takes any free port on the loopback address, and the backlog of 1 admits the
		// single reader connection.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// The device string makes the reader connect as a TCP client to this server's port.
			CardReader reader = new CardReader(0, DeviceType.MIFARE_READER, "TCPCLIENT-127.0.0.1:" + server.getLocalPort(), "alivecheck:1");
			BlockingQueue<CardEvent> events = listen(reader);
			reader.init();
			// The reader's connection is accepted once init has run; the socket is then used to
			// send the card frame.
			try (Socket peer = server.accept()) {
				// Reads on the peer socket give up after 100 ms.
				peer.setSoTimeout(100);
				OutputStream out = peer.getOutputStream();
				reader.startPoll();
				// startPoll sets the task to POLL. After a card is polled the task drops to NULL,
				// and stopPoll then sets ALIVE_DETECT.
				assertEquals(TaskType.POLL, reader.getTaskType());
				out.write(frame("1234ABCD"));
				out.flush();
				CardEvent polled = next(events);
				assertEquals(CardEventType.POLLED, polled.eventType);
				assertEquals("1234ABCD", polled.card.getMifareCard().getHexID());
				assertEquals(TaskType.NULL, reader.getTaskType());
				reader.stopPoll();
				assertEquals(TaskType.ALIVE_DETECT, reader.getTaskType());
			} finally {
				reader.close();
			}
			// The reader's task thread ends on close.
			dksh.util.Watchable device = (dksh.util.Watchable) reader.getDevice();
			// Waits up to 100 times 20 ms, about 2 seconds, for the watch to end.
			for (int i = 0; i < 100 && !device.isWatchEnded(); i++) Thread.sleep(20);
			assertTrue(device.isWatchEnded());
		}
	}

	/**
	 * Builds a 12-byte frame: byte 0 is 2, bytes 1 to 8 are the id's first eight ASCII characters,
	 * then 13, 10 and 3. An id shorter than 8 characters makes arraycopy throw.
	 */
	private static byte[] frame(String id) {
		byte[] f = new byte[12];
		f[0] = 2;
		System.arraycopy(id.getBytes(StandardCharsets.US_ASCII), 0, f, 1, 8);
		f[9] = 13;
		f[10] = 10;
		f[11] = 3;
		return f;
	}

	/**
	 * Line protocol reader peer: answers ID, POLL (rv, then the card's data), DEDUCT and XFILE (the
	 * exchange data), and reports ERR for an unknown command.
	 */
	private static void linePeer(Socket s, int[] rv, String cardData) {
		// Passes a beforePoll that does nothing and returns null.
		linePeer(s, rv, cardData, () -> null);
	}

	/** The same peer, calling beforePoll before it answers each POLL. */
	private static void linePeer(Socket s, int[] rv, String cardData, Callable<?> beforePoll) {
		// Reads bytes up to each carriage return, splits the line on commas and answers on the
		// command word with a reply ending in a carriage return. For example, DEDUCT,125 with 1000
		// stored leaves 875 and replies OK,875. It stops when the stream ends, and any exception,
		// such as from a closed socket, quietly ends the peer.
		try {
			InputStream in = s.getInputStream();
			OutputStream out = s.getOutputStream();
			StringBuilder line = new StringBuilder();
			int c;
			while ((c = in.read()) >= 0) {
				if (c != '\r') {
					line.append((char) c);
					continue;
				}
				String[] cmd = line.toString().split(",");
				line.setLength(0);
				String reply;
				switch (cmd[0]) {
				case "ID": reply = "OK,0A1B2C"; break;
				case "POLL": beforePoll.call(); reply = "OK," + rv[0] + "," + cardData; break;
				// rv is shared with the test thread, which reads the balance after a deduct.
				case "DEDUCT": rv[0] -= Integer.parseInt(cmd[1]); reply = "OK," + rv[0]; break;
				case "XFILE": reply = "OK,XF-12345678-1250"; break;
				default: reply = "ERR,100003";
				}
				out.write((reply + "\r").getBytes(StandardCharsets.US_ASCII));
				out.flush();
			}
		} catch (Exception e) {
		}
	}

	@Test
	@Timeout(20)
	void octopusReaderPollsAndPaysThroughItsPort() throws Exception {
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// Values are in tenths: 1000 shows as 100.0, and a 12.5 payment deducts 125, leaving
			// 875.
			int[] rv = { 1000 };
			Thread peer = new Thread(() -> {
				try (Socket s = server.accept()) {
					linePeer(s, rv, "12345678,1-A1-0-1-0,9F8E");
				} catch (Exception e) {
				}
			});
			peer.start();
			// The manager refuses to start without its reader list; with the list as the card manager
			// panel saves it with no reader, it takes the Octopus reader.
			File config = CardReaderManager.ENCODED_CONFIG;
			File kept = new File(config.getPath() + ".testbackup");
			if (config.exists()) Files.move(config.toPath(), kept.toPath(), StandardCopyOption.REPLACE_EXISTING);
			CardReaderManager crm;
			try {
				// With no config file, the constructor must fail with this exact message.
				assertEquals("Card Reader Manager config file not found",
						assertThrows(Exception.class, () -> new CardReaderManager(null, null, false)).getMessage());
				// Writes a reader list with no readers, which the manager accepts; the reader used
				// here is added next.
				FileOperation.writeEncodedFile(config, "<CardReaderManager>\r\n</CardReaderManager>", (byte) 0xCD);
				crm = new CardReaderManager(null, null, false);
			} finally {
				config.delete();
				if (kept.exists()) Files.move(kept.toPath(), config.toPath());
			}
			CardReader reader = crm.addReader(DeviceType.OCTOPUS_READER, "TCPCLIENT-127.0.0.1:" + server.getLocalPort(), "alivecheck:60,paymentblock:60");
			BlockingQueue<CardEvent> events = listen(reader);
			try {
				reader.init();
				// The factory id comes from the peer's reply to ID, OK,0A1B2C.
				assertEquals("0A1B2C", reader.getFactoryID());
				reader.startPoll();
				CardEvent polled = next(events);
				assertEquals(CardEventType.POLLED, polled.eventType);
				assertEquals("12345678", polled.card.getTextID(CardType.OCTOPUS));
				// Stored value 1000 tenths reads as 100.0.
				assertEquals("100.0", polled.card.getOctopusCard().getRVString());

				reader.startPay(new BigDecimal("12.5"));
				CardEvent paid = next(events);
				assertEquals(CardEventType.PAID, paid.eventType, "error " + paid.errorCode);
				// 1000 minus 125 tenths leaves 875, and the event reports the 12.5 difference.
				assertEquals(875, rv[0]);
				assertEquals(new BigDecimal("12.5"), paid.card.getOctopusCard().getDifferentRV());
				// The same card is refused while the payment block runs.
				reader.startPay(new BigDecimal("1"));
				CardEvent blocked = next(events);
				// The second payment is refused with error 300002, and the peer's balance is not
				// touched.
				assertEquals(300002, blocked.errorCode);
				assertEquals(875, rv[0]);

				// The manager's day end asks the Octopus reader for its exchange file.
				crm.waitDayEndJob(5000);
				assertNotNull(reader.getLastDayEndFile(), "no day end file");
				File xfile = reader.getLastDayEndFile()[0];
				assertEquals("XF-12345678-1250", new String(Files.readAllBytes(xfile.toPath()), StandardCharsets.US_ASCII));
				// The exchange file and then its folder are removed; the folder delete only
				// succeeds once the folder is empty.
				xfile.delete();
				xfile.getParentFile().delete();
			} finally {
				reader.close();
			}
		}
	}

	@Test
	@Timeout(20)
	void macauPassReaderPollsAndPaysThroughItsPort() throws Exception {
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// 500 tenths reads as 50.0, and paying 12.5 deducts 125, leaving 375.
			int[] rv = { 500 };
			Thread peer = new Thread(() -> {
				try (Socket s = server.accept()) {
					linePeer(s, rv, "87654321,0000ABCD");
				} catch (Exception e) {
				}
			});
			peer.start();
			// The macaupass parameter goes with the alivecheck setting on this reader.
			CardReader reader = new CardReader(0, DeviceType.MACAUPASS_READER, "TCPCLIENT-127.0.0.1:" + server.getLocalPort(), "alivecheck:60,macaupass");
			BlockingQueue<CardEvent> events = listen(reader);
			try {
				reader.init();
				assertEquals("0A1B2C", reader.getFactoryID());
				reader.startPoll();
				CardEvent polled = next(events);
				assertEquals(CardEventType.POLLED, polled.eventType, "error " + polled.errorCode);
				assertEquals(CardType.MACAUPASS, polled.cardType);
				assertEquals("87654321", polled.card.getMacauPass().getTextID());
				assertEquals("50.0", polled.card.getMacauPass().getRVString());

				reader.startPay(new BigDecimal("12.5"));
				CardEvent paid = next(events);
				assertEquals(CardEventType.PAID, paid.eventType, "error " + paid.errorCode);
				assertEquals(375, rv[0]);
				assertEquals(new BigDecimal("12.5"), paid.card.getMacauPass().getDifferentRV());
			} finally {
				reader.close();
			}
		}
	}

	@Test
	@Timeout(20)
	void lineReaderStoppedDuringPollDropsLateCard() throws Exception {
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// pollSent opens when the peer receives POLL. The peer then holds its reply until
			// stopped opens, for at most 5 seconds, so the card only arrives after stopPoll.
			CountDownLatch pollSent = new CountDownLatch(1);
			CountDownLatch stopped = new CountDownLatch(1);
			Thread peer = new Thread(() -> {
				try (Socket s = server.accept()) {
					// The card comes only after the poll has been stopped.
					linePeer(s, new int[] { 1000 }, "12345678,1-A1-0-1-0,9F8E", () -> {
						pollSent.countDown();
						return stopped.await(5, TimeUnit.SECONDS);
					});
				} catch (Exception e) {
				}
			});
			peer.start();
			CardReader reader = new CardReader(0, DeviceType.OCTOPUS_READER, "TCPCLIENT-127.0.0.1:" + server.getLocalPort(), "alivecheck:60");
			BlockingQueue<CardEvent> events = listen(reader);
			try {
				reader.init();
				reader.startPoll();
				assertTrue(pollSent.await(5, TimeUnit.SECONDS), "no poll sent");
				reader.stopPoll();
				stopped.countDown();
				// NORMAL reports are skipped in 1-second waits; any other event within a second of
				// the late reply fails the test.
				CardEvent late = events.poll(1, TimeUnit.SECONDS);
				while (null != late && late.eventType == CardEventType.NORMAL) late = events.poll(1, TimeUnit.SECONDS);
				assertNull(late, null == late ? "" : "event after stopPoll: " + late.eventType + " " + late.errorCode);
				// Stopping the poll puts the reader back on alive detection.
				assertEquals(TaskType.ALIVE_DETECT, reader.getTaskType());
			} finally {
				reader.close();
			}
		}
	}

	@Test
	@Timeout(20)
	void bbposSaleWithUnsupportedCardTypeReportsErrorOnce() throws Exception {
		// Counts sale requests, so the test can show the sale went to the terminal exactly once.
		AtomicInteger sales = new AtomicInteger();
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.createContext("/pos", exchange -> {
			String body = "<WAPIResult><resultCode>RESULT_OK</resultCode></WAPIResult>";
			// Only a SALE query gets a completed AMEX sale; every other request gets a bare
			// RESULT_OK.
			if (exchange.getRequestURI().getQuery().contains("transactionType=SALE")) {
				sales.incrementAndGet();
				body = "<WAPIResult><resultCode>RESULT_OK</resultCode><state>COMPLETE</state><status>SUCCESS</status>"
						+ "<cardData><cardType>AMEX</cardType><maskedPan>3700XXXXXXX0005</maskedPan></cardData></WAPIResult>";
			}
			byte[] bytes = body.getBytes(StandardCharsets.US_ASCII);
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		http.start();
		// The reader accepts only visa and master, so the AMEX card from the sale is not a type it
		// takes.
		CardReader reader = new CardReader(0, DeviceType.BBPOS_CARD_READER, "tcpclient-127.0.0.1:" + http.getAddress().getPort(), "alivecheck:60,visa,master");
		BlockingQueue<CardEvent> events = listen(reader);
		try {
			reader.init();
			reader.startPay(new BigDecimal("10"));
			// The completed sale is reported as an error once, not sent to the terminal again.
			CardEvent failed = next(events);
			// The completed sale with an unaccepted card type comes back as error 300001, and the
			// sale counter stays at 1.
			assertEquals(300001, failed.errorCode);
			assertEquals(1, sales.get());
		} finally {
			reader.close();
			// Stop delay 0 shuts the server down at once.
			http.stop(0);
		}
	}

	@Test
	void magneticTapeAnalyserDecodesTracks() throws Exception {
		// The port string is empty since this reader is not connected; only its accepted types
		// union and klub11 matter here.
		CardReader reader = new CardReader(0, DeviceType.KEYTYPE_CREDIT_CARD_READER, "", "union,klub11");
		// Poll types are filled from the accepted types, so the analyser treats every accepted
		// type as being polled.
		reader.pollTheseType.addAll(reader.acceptTypes);
		// splitTracks puts the text between ';' and '?' in index 1, the second track.
		String[] union = KeyTypeCreditCardReader.splitTracks("%B6200000000000005^LEE/AMY  ^3012101?;6200000000000005=3012101?");
		assertEquals("6200000000000005=3012101", union[1]);
		Card card = MagneticTapeAnalyser.getCard(reader, union);
		assertEquals(CardType.UNION_CREDITCARD, card.getCardType());
		assertEquals("AMY LEE", ((CreditCard) card).getCardHolder());
		// A Union card read from tracks has a card limit of zero.
		assertEquals(BigDecimal.ZERO, ((CreditCard) card).getCardLimit());

		// Klub.11 in track 1 form uses '-' separators; the newer form uses '=' on track 2.
		Card klub = MagneticTapeAnalyser.getCard(reader, KeyTypeCreditCardReader.splitTracks("%01-01-00001234-4-2-01?"));
		assertTrue(klub instanceof Klub11Card);
		assertEquals("00001234", klub.getTextID());
		Card newKlub = MagneticTapeAnalyser.getCard(reader, KeyTypeCreditCardReader.splitTracks(";02=01=00000018=2=1=03?"));
		assertEquals("00000018", newKlub.getTextID());

		// A Visa card is not taken by a reader polling Union and Klub.11 only, nor is a bad Klub card.
		assertEquals(100024, assertThrows(CardReaderException.class, () -> MagneticTapeAnalyser.getCard(reader,
				KeyTypeCreditCardReader.splitTracks("%B4111111111111111^DOE/JOHN^3012101?"))).getErrorCode());
		assertEquals(100024, assertThrows(CardReaderException.class, () -> MagneticTapeAnalyser.getCard(reader,
				KeyTypeCreditCardReader.splitTracks("%01-01-00001234-9-2-01?"))).getErrorCode());
	}
}
