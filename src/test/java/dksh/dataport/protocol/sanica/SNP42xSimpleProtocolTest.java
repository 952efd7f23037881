/*
 * Tests SNP42xSimpleProtocol against a simulated lock plate at address 3 on a socat pty. A "#"
 * poll telegram is answered with a short PS status frame. An SOH frame carrying PS is answered
 * with the long status including counters, and any other SOH frame is acknowledged with a "#03"
 * ACK telegram. The plate records every request it gets, so the test can check the poll, status
 * and control commands in order. A second test parses frames directly and shows that a plate whose
 * CRCs are all wrong is never found by scanDevice.
 */
package dksh.dataport.protocol.sanica;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dksh.dataport.DataPort;
import dksh.dataport.Peers;
import dksh.dataport.crc.CRC16IBM;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Lock plate on a serial port (socat pty): '#'-telegrams for poll and acknowledge, SOH frames
 * with a CRC16 written as four hex characters.
 */
@Timeout(30)
class SNP42xSimpleProtocolTest {

	/** SOH addr STX cmd data ETX crc-hex (high byte first), CRC over cmd..ETX. */
	static byte[] sohFrame(int address, String cmd, String data, boolean corrupt) {
		// The two-digit address is text, so the payload starts at index 4, after SOH, the two
		// digits and STX.
		ByteArrayOutputStream f = new ByteArrayOutputStream();
		f.write(0x01);
		f.writeBytes(String.format("%02d", address).getBytes());
		f.write(0x02);
		f.writeBytes((cmd + data).getBytes());
		f.write(0x03);
		byte[] body = f.toByteArray();
		// The CRC covers the command and data through ETX.
		byte[] crc = CRC16IBM.getCRCBytes(body, 4, body.length - 4);
		// Flipping one bit of the high byte makes the hex CRC wrong while keeping the frame
		// well-formed.
		if (corrupt) crc[1] ^= 0x01;
		// The high byte is written first as two uppercase hex digits, then the low byte.
		f.writeBytes(String.format("%02X%02X", crc[1], crc[0]).getBytes());
		return f.toByteArray();
	}

	/** Plate at address 3: loop occupied, mat stepped, plate declining, switch in the middle. */
	static Peers.Device plate(List<String> received, boolean corrupt) {
		return (in, out) -> {
			while (true) {
				int first = in.read();
				if (first == '#') {
					// Reads the two address digits and the control byte; ENQ (0x05) is recorded as
					// "ENQ", anything else as "?".
					byte[] rest = Peers.read(in, 3);
					received.add("#" + new String(rest, 0, 2) + (rest[2] == 0x05 ? "ENQ" : "?"));
					// The short status "2210" holds only the four state fields, with no counters.
					out.write(sohFrame(3, "PS", "2210", corrupt));
				} else if (first == 0x01) {
					ByteArrayOutputStream frame = new ByteArrayOutputStream();
					int b;
					while ((b = in.read()) != 0x03) frame.write(b);
					Peers.read(in, 4);
					String text = frame.toString();	// addr STX cmd data
					// Drops the STX at index 2, so "03" then "PC02" is recorded as "03PC02".
					received.add(text.substring(0, 2) + text.substring(3));
					// The long status holds the same four state fields followed by five four-digit
					// hex counters.
					if (text.startsWith("PS", 3)) out.write(sohFrame(3, "PS", "2210" + "0010" + "0002" + "0003" + "00FF" + "0004", corrupt));
					else out.write(new byte[] {'#', '0', '3', 0x06});
				}
				out.flush();
			}
		};
	}

	@Test
	void plateStatusUpAndDown(@TempDir File dir) throws Exception {
		List<String> received = Collections.synchronizedList(new ArrayList<>());
		try (Peers.Pty pty = new Peers.Pty(dir, "COM11")) {
			pty.serve(plate(received, false));
			DataPort port = new DataPort("SNP42x");
			port.openPort(pty.portString(9600));
			SNP42xSimpleProtocol snp = new SNP42xSimpleProtocol(port);
			snp.setDataPort(port);

			// Passing true takes the "#" poll path, whose reply has no counters.
			SNP42xStatus fast = snp.getStatus(3, true);
			assertEquals(SNP42xLoopStatus.OCCUPIED, fast.loop);
			assertEquals(SNP42xMatStatus.STEPPED, fast.mat);
			assertEquals(SNP42xPlateStatus.DECLINING, fast.plate);
			assertEquals(SNP42xMicroSwStatus.MIDDLE, fast.microsw);
			assertFalse(fast.isCountAvailable());

			SNP42xStatus full = snp.getStatus(3, false);
			// The counters are parsed as hex: "0010" is 16, "00FF" is 255 and "0004" is 4.
			assertEquals(16, full.loopCount);
			assertEquals(255, full.offLevelCount);
			assertEquals(4, full.onBaseCount);

			assertTrue(snp.sendControl(3, SNP42xLoopSensorControl.KEEP_CURRENT, SNP42xPlateControl.UP));
			assertTrue(snp.sendControl(3, SNP42xLoopSensorControl.KEEP_CURRENT, SNP42xPlateControl.DOWN));
			// The fast status used "#03ENQ", the full one an SOH PS frame, and UP and DOWN went
			// out as PC02 and PC01.
			assertEquals(List.of("#03ENQ", "03PS", "03PC02", "03PC01"), received);
			port.closePort();
		}
	}

	@Test
	void badCrcIsRefused(@TempDir File dir) throws Exception {
		byte[] good = sohFrame(3, "PS", "2210", false);
		int[] data = new int[good.length];
		for (int i = 0; i < good.length; i++) data[i] = good[i] & 0xff;
		SNP42xFrame frame = new SNP42xFrame(data.clone());
		assertFalse(frame.isNak());
		assertEquals(3, frame.getAddress());
		assertEquals("2210", new String(frame.getData()));
		// Swaps the last hex digit between '0' and '1', so the CRC text no longer matches the
		// payload.
		data[data.length - 1] = data[data.length - 1] == '0' ? '1' : '0';
		assertTrue(new SNP42xFrame(data).isNak());
		// A "#" telegram ending in NAK (0x15) is also treated as a NAK.
		assertTrue(new SNP42xFrame(new int[] {'#', '0', '3', 0x15}).isNak());

		try (Peers.Pty pty = new Peers.Pty(dir, "COM12")) {
			pty.serve(plate(new ArrayList<>(), true));
			DataPort port = new DataPort("SNP42x");
			port.openPort(pty.portString(9600));
			// Every reply from this plate has a bad CRC, so the scan finds no device and returns
			// null.
			assertNull(new SNP42xSimpleProtocol(port).scanDevice(3));
			port.closePort();
		}
	}
}
