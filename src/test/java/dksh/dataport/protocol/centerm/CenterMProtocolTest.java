/*
 * Runs CenterMProtocol against a loopback fake LED controller. The controller checks each frame's
 * start byte, 16-bit sum and screen number, records what it received and answers with a result
 * code. Text and an image sent to screen 1 succeed; text sent to screen 9 is refused.
 */
package dksh.dataport.protocol.centerm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dksh.dataport.DataPort;
import dksh.dataport.Peers;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * LED controller: a network header (ID, length) around a control frame 68 32 screen 7B ...
 * whose 16-bit sum closes it; the controller answers 19 bytes, byte 12 being the result.
 */
@Timeout(20)
class CenterMProtocolTest {

	static Peers.Device controller(List<String> seen, int refuseScreen) {
		return (in, out) -> {
			while (true) {
				byte[] head = Peers.read(in, 8);
				// The control frame length is little-endian in header bytes 4 and 5.
				int len = (head[4] & 0xff) + (head[5] & 0xff) * 256;
				byte[] ctl = Peers.read(in, len);
				int sum = 0;
				for (int i = 0; i < len - 2; i++) sum += ctl[i];
				sum &= 0xffff;
				// A frame is accepted only with start byte 0x68, the sum's low byte then high byte
				// in its last two bytes, and a screen other than refuseScreen.
				boolean ok = (ctl[0] & 0xff) == 0x68 && (ctl[len - 2] & 0xff) == (sum & 0xff) && (ctl[len - 1] & 0xff) == (sum >> 8)
						&& ctl[2] != refuseScreen;
				int ccLen = (ctl[5] & 0xff) + (ctl[6] & 0xff) * 256;
				seen.add("screen " + ctl[2] + " action " + ctl[9] + " cc " + ccLen);
				byte[] reply = new byte[19];
				// The reply echoes the first four header bytes; byte 12 is 0 when the frame is
				// accepted and 1 when it is refused.
				System.arraycopy(head, 0, reply, 0, 4);
				reply[8] = 0x68;
				reply[12] = (byte) (ok ? 0 : 1);
				out.write(reply);
				out.flush();
			}
		};
	}

	@Test
	void textAndImageReachController() throws Exception {
		List<String> seen = Collections.synchronizedList(new ArrayList<>());
		try (Peers.Tcp peer = new Peers.Tcp(controller(seen, 9))) {
			DataPort port = new DataPort("CenterM");
			port.openPort(peer.portString());
			CenterMProtocol led = new CenterMProtocol(port);
			assertTrue(led.sendText(1, 0, "AB1234", 1, CenterMFontSize.FONT_SIZE_24, Color.GREEN));
			assertTrue(led.sendImage(1, 1, 0, 0, new BufferedImage(4, 2, BufferedImage.TYPE_INT_RGB)));
			// the controller answers a non-zero result code
			assertFalse(led.sendText(9, 0, "X", 1, CenterMFontSize.FONT_SIZE_16, Color.RED));
			// The expected content lengths follow from the inputs. The text terms grow as
			// (characters + 1) × 3: 7 × 3 for six characters and 2 × 3 for one. The image term is
			// 4 × 2 pixels × 3.
			assertEquals(List.of("screen 1 action 2 cc " + (1 + 6 + 7 * 3), "screen 1 action 3 cc " + (11 + 8 + 4 * 2 * 3), "screen 9 action 2 cc " + (1 + 6 + 2 * 3)), seen);
			led.close();
		}
	}
}
