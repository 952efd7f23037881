/*
 * Tests KYT3Protocol against a fake card reader on loopback TCP, using a three-step exchange. The
 * host sends a command frame, the reader ACKs, the host sends ENQ, and only then does the reader
 * reply with a positive P frame or a negative N frame. The tests also check KYT3Frame's BCC check
 * directly, and that getCardLocation returns null when every reply fails its BCC.
 */
package dksh.dataport.protocol.kyt3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dksh.dataport.DataPort;
import dksh.dataport.Peers;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

@Timeout(30)
class KYT3ProtocolTest {

	/** Reads one SOH ... ETX BCC frame. */
	static int[] readFrame(InputStream in) throws Exception {
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		int b;
		// Collects bytes up to ETX; there is no SOH check here, the caller does that.
		while ((b = in.read()) != 0x03) {
			if (b < 0) throw new Exception("end");
			frame.write(b);
		}
		frame.write(0x03);
		// The byte after ETX is the BCC.
		frame.write(in.read());
		byte[] raw = frame.toByteArray();
		int[] data = new int[raw.length];
		// Bytes are converted to 0 to 255 so comparisons with 0x01 and with the computed BCC work.
		for (int i = 0; i < raw.length; i++) data[i] = raw[i] & 0xff;
		return data;
	}

	/** Reply frame SOH 'C' cm pm STX payload ETX BCC, BCC = XOR of everything after SOH. */
	static byte[] reply(int cm, int pm, int[] payload, boolean corrupt) {
		byte[] f = new byte[payload.length + 7];
		f[0] = 0x01; f[1] = 'C'; f[2] = (byte) cm; f[3] = (byte) pm; f[4] = 0x02;
		for (int i = 0; i < payload.length; i++) f[5 + i] = (byte) payload[i];
		f[f.length - 2] = 0x03;
		int bcc = 0;
		for (int i = 1; i < f.length - 1; i++) bcc ^= f[i];
		f[f.length - 1] = (byte) (corrupt ? bcc ^ 0x11 : bcc);
		return f;
	}

	/** Card reader: ACK, wait for ENQ, then answer the command. */
	static Peers.Device reader(boolean corrupt) {
		return (in, out) -> {
			while (true) {
				int[] cmd = readFrame(in);
				int bcc = 0;
				for (int i = 1; i < cmd.length - 1; i++) bcc ^= cmd[i];
				// Sends NAK and waits for the next frame when the start byte or the BCC is wrong.
				if (cmd[0] != 0x01 || bcc != cmd[cmd.length - 1]) { out.write(0x15); continue; }
				out.write(0x06);
				out.flush();
				// Without an ENQ the command is dropped and no reply is sent.
				if (in.read() != 0x05) continue;
				int[] payload;
				if (cmd[2] == '1' && cmd[3] == '0') payload = new int[] {'P', '0', 0x19};	// card location
				else if (cmd[2] == '1' && cmd[3] == '1') payload = new int[] {'P', 'V', '1', '.', '2'};
				else payload = new int[] {'N', '0', '2'};	// no card
				out.write(reply(cmd[2], cmd[3], payload, corrupt));
				out.flush();
			}
		};
	}

	@Test
	void readerLocationFirmwareAndNegativeReply() throws Exception {
		try (Peers.Tcp peer = new Peers.Tcp(reader(false))) {
			DataPort port = new DataPort("KYT3");
			port.openPort(peer.portString());
			KYT3Protocol kyt = new KYT3Protocol(port);
			CardLocation loc = kyt.getCardLocation();
			// The location payload '0', 0x19 must give this string and these sensor flags.
			assertEquals("--21S", loc.toString());
			assertTrue(loc.shutter && loc.sensor1 && loc.sensor2 && !loc.sensor3);
			assertEquals("PV1.2", kyt.getFirmware());
			KYT3Frame negative = kyt.sendCommand(KYT3Command.MOVE_STANDBY);
			assertFalse(negative.isPositive());
			assertEquals(KYT3Response.NO_CARD, negative.getNegativeResponse());
			assertFalse(negative.cardInside());
			port.closePort();
		}
	}

	@Test
	void badBccIsRefused() throws Exception {
		byte[] good = reply('1', '0', new int[] {'P', '0', 0x19}, false);
		int[] data = new int[good.length];
		for (int i = 0; i < good.length; i++) data[i] = good[i] & 0xff;
		assertFalse(new KYT3Frame(data.clone()).frameError);
		// Flips a bit of the payload byte after 'P', so the stored BCC no longer matches.
		data[6] ^= 0x01;
		assertTrue(new KYT3Frame(data).frameError);
		try (Peers.Tcp peer = new Peers.Tcp(reader(true))) {
			DataPort port = new DataPort("KYT3");
			port.openPort(peer.portString());
			KYT3Protocol kyt = new KYT3Protocol(port);
			// Shortens the wait between retries so the failing exchange ends within the 30 s test
			// timeout.
			kyt.RESPONSE_RETRY_WAIT = 100;
			assertNull(kyt.getCardLocation());
			port.closePort();
		}
	}
}
