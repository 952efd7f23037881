/*
 * Checks FTProtocol against a simulated parking sensor reached over a TCP peer. withCrc builds
 * frames that end in a CRC16. The sensor reads fixed 8-byte requests and drops any whose CRC
 * fails. It logs "address:function" for each good request, answers function 3 with a fixed status
 * reply and echoes every other request back. One test sends a status request and then a blue-lamp
 * command and checks what the listener reports. The other checks how a request is encoded.
 */
package dksh.dataport.protocol.luston;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dksh.dataport.DataPort;
import dksh.dataport.Peers;
import dksh.dataport.crc.CRC16IBM;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

@Timeout(20)
class FTProtocolTest {

	/**
	 * Each int is cut to its low byte, and the two CRC bytes go after the body in the order
	 * getCRCBytes returns them, which the encoding test shows to be low byte first.
	 */
	static byte[] withCrc(int... body) {
		byte[] f = new byte[body.length + 2];
		for (int i = 0; i < body.length; i++) f[i] = (byte) body[i];
		byte[] crc = CRC16IBM.getCRCBytes(f, 0, body.length);
		f[body.length] = crc[0];
		f[body.length + 1] = crc[1];
		return f;
	}

	/** Parking sensor at address 2: occupied, 123.4 cm measured; requests with a bad CRC get no answer. */
	static Peers.Device sensor(List<String> seen) {
		return (in, out) -> {
			while (true) {
				byte[] f = Peers.read(in, 8);
				// The CRC is taken over the first six bytes and must match the last two; otherwise
				// the request is only logged, so the caller gets no reply and must time out.
				byte[] crc = CRC16IBM.getCRCBytes(f, 0, 6);
				if (crc[0] != f[6] || crc[1] != f[7]) { seen.add("bad crc"); continue; }
				seen.add(f[0] + ":" + f[1]);
				// The reply is address 2, function 3, byte count 4 and four data bytes; the first
				// two, 0x04D2, are 1234, which the test expects back as a height of 123.4.
				if (f[1] == 0x03) out.write(withCrc(2, 0x03, 4, 0x04, 0xD2, 0x00, 0x01));
				else out.write(f);	// a write is echoed
				out.flush();
			}
		};
	}

	@Test
	void sensorStatusAndBlueLamp() throws Exception {
		List<String> seen = Collections.synchronizedList(new ArrayList<>());
		List<String> results = Collections.synchronizedList(new ArrayList<>());
		try (Peers.Tcp peer = new Peers.Tcp(sensor(seen))) {
			DataPort port = new DataPort("FT");
			port.openPort(peer.portString());
			FTProtocol ft = new FTProtocol(0, port);
			// The list is synchronized because the listener may be called off the test thread;
			// each entry packs address, command, height and the decoded response flags into one
			// string.
			ft.addFTListener((address, msg, height, response) -> results.add(address + " " + msg.getCmd() + " " + height + " " + Arrays.toString(response)));
			ft.sendMessage(new FTMessage(2, FTCommand.STATUS_INQUIRE));
			// Each send is awaited before the next one, so results stays in request order.
			assertTrue(Peers.waitFor(3000, () -> results.size() == 1));
			ft.sendMessage(new FTMessage(2, FTCommand.SET_BLUE));
			assertTrue(Peers.waitFor(3000, () -> results.size() == 2));
			assertEquals("2 STATUS_INQUIRE 123.4 [STATUS_OCCUPIED, EEPROM_VALID, ULTRASONIC_DETECTED, RESERVED_NOT_SET]", results.get(0));
			// The echoed write carries no measurement, and the protocol reports its height as
			// Infinity.
			assertEquals("2 SET_BLUE Infinity [RESERVED_SET]", results.get(1));
			// Exactly two good requests arrived, and SET_BLUE went out as function 6; a "bad crc"
			// entry here would mean the request CRC was wrong.
			assertEquals(List.of("2:3", "2:6"), seen);
			ft.close();
		}
	}

	@Test
	void requestCarriesCrc16LowByteFirst() {
		// The expected request is address 1, function 3, two 16-bit words and then the CRC, low
		// byte first.
		assertArrayEquals(new byte[] {0x01, 0x03, 0x00, 0x02, 0x00, 0x02, 0x65, (byte) 0xCB},
				new FTMessage(1, FTCommand.STATUS_INQUIRE).getData(null));
		// An address of 40 given to the constructor is read back as 31.
		assertEquals(31, new FTMessage(40, FTCommand.SET_BLUE).getAddress());
	}
}
