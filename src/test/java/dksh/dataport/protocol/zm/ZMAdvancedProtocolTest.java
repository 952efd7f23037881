package dksh.dataport.protocol.zm;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dksh.dataport.DataPort;
import dksh.dataport.Peers;
import dksh.dataport.SerialPortDriver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * ZM camera on a serial port (socat pty): a snapshot request is answered with the size report
 * and the image in packages.
 */
@Timeout(30)
class ZMAdvancedProtocolTest {

	static final byte[] IMAGE = "\u00ff\u00d8JPEG$#body#$\u00ff\u00d9".getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);

	static void pkg(OutputStream out, int cam, int seq, byte[] data) throws Exception {
		ByteArrayOutputStream f = new ByteArrayOutputStream();
		f.write('$'); f.write('D'); f.write(cam);
		f.write(seq & 0xff); f.write(seq >> 8);
		f.write(data.length & 0xff); f.write(data.length >> 8);
		f.writeBytes(data);
		int sum = 0;
		for (byte b : data) sum += b & 0xff;
		f.write(sum & 0xff);
		f.write('#');
		out.write(f.toByteArray());
		out.flush();
	}

	static Peers.Device camera(List<String> commands) {
		return (in, out) -> {
			while (true) {
				ByteArrayOutputStream frame = new ByteArrayOutputStream();
				int b;
				while ((b = in.read()) != '#') frame.write(b);
				byte[] f = frame.toByteArray();
				commands.add(new String(f, 0, 2) + (f[2] & 0xff));
				if (f[0] != '$' || (f[2] & 0xff) == 255) continue;
				int cam = f[2];
				switch (f[1]) {
				case 'G':	// snapshot: size report (bytes and packages, low byte first), then packages
					out.write(new byte[] {'$', 'R', (byte) cam, (byte) IMAGE.length, 0, 0, 0, 2, 0, '#'});
					out.flush();
					Thread.sleep(100);
					pkg(out, cam, 0, java.util.Arrays.copyOfRange(IMAGE, 0, 10));
					Thread.sleep(100);
					pkg(out, cam, 1, java.util.Arrays.copyOfRange(IMAGE, 10, IMAGE.length));
					break;
				default:	// acknowledge
					out.write(new byte[] {'$', f[1], (byte) cam, '#'});
					out.flush();
				}
			}
		};
	}

	@Test
	void snapshotArrivesInPackages(@TempDir File dir) throws Exception {
		List<String> commands = Collections.synchronizedList(new ArrayList<>());
		List<String> events = Collections.synchronizedList(new ArrayList<>());
		ByteArrayOutputStream image = new ByteArrayOutputStream();
		try (Peers.Pty pty = new Peers.Pty(dir, "COM5")) {
			pty.serve(camera(commands));
			DataPort port = new DataPort("ZM");
			port.openPort(pty.portString(115200));
			ZMAdvancedProtocol zm = new ZMAdvancedProtocol(0, port);
			zm.addZMListener(new ZMAdvancedListener() {
				public void imageSizeReported(int cam, int size, int packages) { events.add("size " + cam + " " + size + " " + packages); }
				public void imageDataReceived(int cam, int seq, byte[] data) { events.add("pkg " + seq); image.writeBytes(data); }
				public void commandACK(int cam, ZMCommand cmd) { events.add("ack " + cam + " " + cmd); }
				public void ledACK(int id, int color, int state) { }
				public void ledDIP(int id, int dip) { }
			});
			zm.sendMessage(new ZMMessage(1, ZMCommand.SET_COMPRESSION_RATE, 100));
			assertTrue(Peers.waitFor(3000, () -> events.size() >= 1));
			// command frames go at 9600 bps, image requests at 115200
			assertEquals(9600, ((SerialPortDriver) port.getDriver()).getBaudRate());
			zm.sendMessage(new ZMMessage(1, ZMCommand.SET_IMAGE_SIZE, new int[] {0x32, 0x00, 0x10}));
			assertTrue(Peers.waitFor(5000, () -> events.size() >= 4));
			assertEquals(115200, ((SerialPortDriver) port.getDriver()).getBaudRate());
			assertEquals(List.of("ack 1 SET_COMPRESSION_RATE", "size 1 " + IMAGE.length + " 2", "pkg 0", "pkg 1"), events);
			assertArrayEquals(IMAGE, image.toByteArray());
			assertEquals(List.of("$B255", "$Q1", "$G1"), commands);
			zm.close();
		}
	}

	@Test
	void ackSplitAfterHeaderIsDelivered() throws Exception {
		List<String> events = Collections.synchronizedList(new ArrayList<>());
		try (Peers.Tcp peer = new Peers.Tcp((in, out) -> {
			while (true) {
				ByteArrayOutputStream frame = new ByteArrayOutputStream();
				int b;
				while ((b = in.read()) != '#') frame.write(b);
				byte[] f = frame.toByteArray();
				if ((f[2] & 0xff) == 255) continue;
				out.write('$');	// the header alone, then the rest of the acknowledge
				out.flush();
				Thread.sleep(200);
				out.write(new byte[] {f[1], f[2], '#'});
				out.flush();
			}
		})) {
			DataPort port = new DataPort("ZM");
			port.openPort(peer.portString());
			ZMAdvancedProtocol zm = new ZMAdvancedProtocol(0, port);
			zm.addZMListener(new ZMAdvancedListener() {
				public void imageSizeReported(int cam, int size, int packages) { }
				public void imageDataReceived(int cam, int seq, byte[] data) { }
				public void commandACK(int cam, ZMCommand cmd) { events.add("ack " + cam + " " + cmd); }
				public void ledACK(int id, int color, int state) { }
				public void ledDIP(int id, int dip) { }
			});
			zm.sendMessage(new ZMMessage(1, ZMCommand.SET_COMPRESSION_RATE, 100));
			assertTrue(Peers.waitFor(3000, () -> events.size() >= 1));
			assertEquals(List.of("ack 1 SET_COMPRESSION_RATE"), events);
			zm.close();
		}
	}

	@Test
	void frameMarkersAreChecked() throws Exception {
		ZMMessage msg = new ZMMessage("$R\u0001abcdef#", null);
		assertEquals(ZMCommand.REPORT_SNAPSHOT_SIZE, msg.cmd);
		assertEquals(1, msg.camID);
		assertEquals('f', msg.getParameter(5));
		assertThrows(Exception.class, () -> new ZMMessage("R\u0001abc#", null));
		assertThrows(Exception.class, () -> new ZMMessage("$R\u0001abc", null));
		assertArrayEquals(new int[] {'@', 2, 'S', 0, '#'}, new ZMMessage(2, ZMCommand.LED_DIP_SETTING).getData(null));
	}
}
