/*
 * Tests KHT2Protocol against a fake dispenser on loopback TCP. Frames of STX, command, ETX and BCC
 * are ACKed with 0x06 or refused with 0x15, and a status request also gets a status frame back.
 * The tests cover status decoding, issue and error clear, an interrupt ending a wait on a silent
 * dispenser, and rejection of a bad BCC both when parsing and on the wire.
 */
package dksh.dataport.protocol.kht2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dksh.dataport.DataPort;
import dksh.dataport.Peers;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

@Timeout(20)
class KHT2ProtocolTest {

	/** Dispenser: ACKs every valid frame, answers a status request with jam/stock bits. */
	static Peers.Device dispenser(List<Integer> commands, boolean corruptStatus) {
		return (in, out) -> {
			while (true) {
				byte[] f = Peers.read(in, 4);
				if (f[0] != 0x02 || f[2] != 0x03 || (f[0] ^ f[1] ^ f[2]) != f[3]) {
					out.write(0x15);
					continue;
				}
				// Commands are recorded only for valid frames, in arrival order.
				commands.add(f[1] & 0xff);
				out.write(0x06);
				if (f[1] == 0x31) {
					byte[] status = {0x02, 0x32, 0x33, 0x03, 0};	// flag bits carried in ASCII digits
					status[4] = (byte) (status[0] ^ status[1] ^ status[2] ^ status[3]);
					// Flipping bit 0x40 of the BCC makes the status frame fail its check.
					if (corruptStatus) status[4] ^= 0x40;
					out.write(status);
				}
				out.flush();
			}
		};
	}

	@Test
	void dispenserStatusAndIssue() throws Exception {
		List<Integer> commands = Collections.synchronizedList(new ArrayList<>());
		try (Peers.Tcp peer = new Peers.Tcp(dispenser(commands, false))) {
			DataPort port = new DataPort("KHT2");
			port.openPort(peer.portString());
			KHT2Protocol kht = new KHT2Protocol(port);
			KHT2Response response = kht.statusRequest();
			HashMap<KHT2Status, Boolean> status = response.getStatus();
			assertFalse(status.get(KHT2Status.DISPENSER_JAM));
			assertTrue(status.get(KHT2Status.FEED_JAM));
			assertTrue(status.get(KHT2Status.CARD_EMPTY));
			assertTrue(status.get(KHT2Status.LOW_WARNING));
			assertTrue(kht.issue());
			assertTrue(kht.errorClear());
			// Status request, issue and error clear, in the order they were called.
			assertEquals(List.of(0x31, 0x40, 0x30), commands);
			port.closePort();
		}
	}

	@Test
	void interruptEndsSensorWait() throws Exception {
		// The peer reads and discards everything and never answers, so waitSensor can end only by
		// interrupt or by its 10 s limit.
		try (Peers.Tcp peer = new Peers.Tcp((in, out) -> { while (in.read() != -1) { } })) {	// a dispenser that never answers
			DataPort port = new DataPort("KHT2");
			port.openPort(peer.portString());
			KHT2Protocol kht = new KHT2Protocol(port);
			Thread waiter = Thread.currentThread();
			Thread interrupter = new Thread(() -> {
				try { Thread.sleep(300); } catch (InterruptedException e) { }
				// Interrupts the test thread after 300 ms, while it is inside waitSensor.
				waiter.interrupt();
			});
			interrupter.start();
			long start = System.currentTimeMillis();
			assertThrows(InterruptedException.class, () -> kht.waitSensor(10000, false, false, false));
			// Must finish well under the 10000 ms passed to waitSensor.
			assertTrue(System.currentTimeMillis() - start < 5000);
			port.closePort();
		}
	}

	@Test
	void badBccIsRefused() throws Exception {
		// A wrong BCC, then a wrong start byte; both are rejected.
		assertThrows(Exception.class, () -> new KHT2Response(new int[] {0x02, 0x31, 0x03, 0x7F}));
		assertThrows(Exception.class, () -> new KHT2Response(new int[] {0x05, 0x01, 0x03, 0x07}));
		assertEquals(0x02 ^ 0x31 ^ 0x03, new KHT2Frame(KHT2Command.STATUS_REQUEST).getFrameData()[3]);
		try (Peers.Tcp peer = new Peers.Tcp(dispenser(new ArrayList<>(), true))) {
			DataPort port = new DataPort("KHT2");
			port.openPort(peer.portString());
			// With the corrupted status frame, statusRequest returns null.
			assertNull(new KHT2Protocol(port).statusRequest());
			port.closePort();
		}
	}
}
