package dksh.webscreen;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The page's side of a WebSocket on 127.0.0.1: handshake, masked text frames out, text frames in.
 */
public class WsClient implements AutoCloseable {
	private final Socket socket;
	private final OutputStream out;
	private final List<String> received = new ArrayList<>();

	public WsClient(int port) throws IOException {
		socket = new Socket(InetAddress.getByName("127.0.0.1"), port);
		// A read that waits over ten seconds throws, which also ends the reader thread.
		socket.setSoTimeout(10000);
		out = socket.getOutputStream();
		out.write(("GET / HTTP/1.1\r\nHost: 127.0.0.1:" + port + "\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
				+ "Sec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\nSec-WebSocket-Version: 13\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
		out.flush();
		DataInputStream in = new DataInputStream(socket.getInputStream());
		String status = readLine(in);
		if (!status.startsWith("HTTP/1.1 101"))
			throw new IOException("no handshake: " + status);
		// Skips the response headers up to the blank line that ends them.
		while (!readLine(in).isEmpty()) {
		}
		Thread reader = new Thread(() -> {
			try {
				while (true) {
					// Server frames are read with no masking key. The opcode is the low four bits
					// of the first byte and the length is the low seven bits of the second; 126
					// means a 16-bit length follows and 127 a 64-bit one.
					int op = in.readUnsignedByte() & 0x0F;
					long len = in.readUnsignedByte() & 0x7F;
					if (len == 126) len = in.readUnsignedShort();
					else if (len == 127) len = in.readLong();
					byte[] data = new byte[(int) len];
					in.readFully(data);
					// Only text frames (opcode 1) are kept; other frames are still read in full so
					// the stream stays in step.
					if (op == 1)
						synchronized (received) {
							received.add(new String(data, StandardCharsets.UTF_8));
							received.notifyAll();
						}
				}
			} catch (IOException e) {
			}
		}, "WsClient reader");
		reader.setDaemon(true);
		reader.start();
	}

	private static String readLine(DataInputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		// Reads up to the line feed, drops carriage returns, and throws if the stream ends first.
		while ((c = in.read()) != '\n') {
			if (c < 0) throw new IOException("closed");
			if (c != '\r') line.write(c);
		}
		return line.toString(StandardCharsets.US_ASCII);
	}

	/** Sends one masked text frame, as a browser does. */
	public void send(String text) throws IOException {
		byte[] data = text.getBytes(StandardCharsets.UTF_8);
		byte[] mask = { 0x11, 0x22, 0x33, 0x44 };
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		// 0x81 marks a final text frame. The mask bit shares one byte with the length, so a text
		// must fit in 125 UTF-8 bytes.
		frame.write(0x81);
		frame.write(0x80 | data.length);
		frame.write(mask, 0, 4);
		for (int i = 0; i < data.length; i++)
			frame.write(data[i] ^ mask[i % 4]);
		out.write(frame.toByteArray());
		out.flush();
	}

	/** Waits until a received frame equals (or, ending in '*', starts with) the text; returns it. */
	public String await(String expected) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		synchronized (received) {
			while (true) {
				// Frames that arrived before this call match too, so call clear first to wait only
				// for new ones.
				for (String s : received)
					if (expected.endsWith("*") ? s.startsWith(expected.substring(0, expected.length() - 1)) : s.equals(expected))
						return s;
				long left = end - System.currentTimeMillis();
				if (left <= 0) throw new AssertionError("not received: " + expected + " in " + received);
				// Releases the lock until the reader's notifyAll or until the time left runs out,
				// then checks the list again.
				received.wait(left);
			}
		}
	}

	public List<String> received() {
		synchronized (received) {
			return new ArrayList<>(received);
		}
	}

	public void clear() {
		synchronized (received) {
			received.clear();
		}
	}

	public static int freePort() throws IOException {
		try (ServerSocket probe = new ServerSocket(0)) {
			return probe.getLocalPort();
		}
	}

	@Override
	public void close() throws IOException {
		socket.close();
	}
}
