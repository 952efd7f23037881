/*
 * Drives UDProtocol against a fake ultrasonic detector over TCP. Replies arrive through a
 * UDListener callback, so the test waits for the reply count to grow after each send. It also
 * checks UDMessage's frame bytes and address limits without a connection.
 */
package dksh.dataport.protocol.keytop;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dksh.dataport.DataPort;
import dksh.dataport.Peers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

@Timeout(20)
class UDProtocolTest {

	/** Ultrasonic detector at address 7; frames A3 addr cmd xor. A frame with a wrong XOR gets no answer. */
	static Peers.Device detector() {
		return (in, out) -> {
			while (true) {
				byte[] f = Peers.read(in, 4);
				// Frames with the wrong start byte or XOR are dropped without an answer, and the
				// detector reads the next four bytes.
				if ((f[0] & 0xff) != 0xA3 || (f[0] ^ f[1] ^ f[2]) != f[3]) continue;
				// Only address 7 answers.
				if (f[1] != 7) continue;
				Thread.sleep(50);	// a detector's answer time: UDProtocol takes replies once its send has returned
				if ((f[2] & 0xff) == 0xA6)	// settings: distance, colours, scan rate, measured distance (BCD metres), status
					out.write(new byte[] {7, 0x03, (byte) 0xD2, (byte) 0xDB, (byte) 0xA9, 0x00, 0x05, (byte) 0xE1});
				else if ((f[2] & 0xff) == 0xA5)
					out.write(new byte[] {0x09, 7, (byte) 0xE2});	// a stray byte first, then the reply
				else
					out.write(new byte[] {7, (byte) 0xE5});
				out.flush();
			}
		};
	}

	@Test
	void detectorStatusAndSettings() throws Exception {
		List<String> replies = Collections.synchronizedList(new ArrayList<>());
		try (Peers.Tcp peer = new Peers.Tcp(detector())) {
			DataPort port = new DataPort("UD");
			port.openPort(peer.portString());
			UDProtocol ud = new UDProtocol(0, port);
			// Each reply is recorded as address, command name and the decoded response list.
			ud.addUDListener((address, request, response) -> replies.add(address + " " + request.getCmd() + " " + Arrays.toString(response)));
			ud.sendMessage(new UDMessage(7, UDCommand.STATUS_INQUIRE));
			assertTrue(Peers.waitFor(3000, () -> replies.size() == 1));
			ud.sendMessage(new UDMessage(7, UDCommand.SETTING_INQUIRE));
			assertTrue(Peers.waitFor(3000, () -> replies.size() == 2));
			ud.sendMessage(new UDMessage(7, UDCommand.VACANT_GREEN_ON));
			assertTrue(Peers.waitFor(3000, () -> replies.size() == 3));
			assertEquals("7 STATUS_INQUIRE [STATUS_OCCUPIED]", replies.get(0));
			assertEquals("7 SETTING_INQUIRE [SETTING_DISTANCE_2_0, VACANT_GREEN_ON, OCCUPIED_RED_ON, SCAN_1_SECOND, SCAN_DISTANCE_0_05, STATUS_VACANT]", replies.get(1));
			assertEquals("7 VACANT_GREEN_ON [ACKNOWLEDGE]", replies.get(2));
			ud.close();
		}
	}

	@Test
	void frameCarriesXorAndClampedAddress() {
		// Address 99 is sent as 60, and the last byte is the XOR of the three bytes before it;
		// getData is called with null.
		assertArrayEquals(new int[] {0xA3, 60, 0xA5, 0xA3 ^ 60 ^ 0xA5}, new UDMessage(99, UDCommand.STATUS_INQUIRE).getData(null));
		// Address 0 is raised to 1.
		assertEquals(1, new UDMessage(0, UDCommand.RESTART).getAddress());
	}
}
