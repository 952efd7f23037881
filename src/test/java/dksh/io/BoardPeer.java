package dksh.io;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

/**
 * IO board on 127.0.0.1 for tests: echoes each "#x" command as "#x*", answers READ_STATUS with the
 * two status bytes (active low), and sends the INPUT_CHANGED alert when an input changes.
 */
public class BoardPeer extends Thread implements AutoCloseable {
	final ServerSocket server;
	final ByteArrayOutputStream received = new ByteArrayOutputStream();
	/**
	 * Inputs are active low, so 0xff means no input is active.
	 */
	private volatile int dataH = 0xff, dataL = 0xff;
	private volatile OutputStream out;
	private Socket socket;

	public BoardPeer() throws Exception {
		super("BoardPeer");
		// Loopback, free port, backlog 1; run accepts a single connection.
		server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		setDaemon(true);
		start();
	}

	public String portString() {
		return "tcpclient-127.0.0.1:" + server.getLocalPort();
	}

	/** Sets the inputs of bit index 0..15 active (true) or not, then raises the alert. */
	public void input(int bit, boolean active) throws Exception {
		// Bits 0..7 go to dataH and 8..15 to dataL, highest bit first. Bit 0 is mask 0x80 of dataH
		// and bit 15 is mask 0x01 of dataL; active clears the bit.
		int mask = 0x80 >> (bit % 8);
		if (bit < 8)
			dataH = active ? (dataH & ~mask) : (dataH | mask);
		else
			dataL = active ? (dataL & ~mask) : (dataL | mask);
		// The alert goes out after the state is changed, so a READ_STATUS sent in answer sees the
		// new bits.
		send(IOControlCommand.INPUT_CHANGED.getTag().getBytes());
	}

	/**
	 * Synchronized so the alert from the test thread and replies from run do not interleave.
	 * Before a connection is accepted, data is dropped.
	 */
	synchronized void send(byte[] data) throws Exception {
		if (null != out) {
			out.write(data);
			out.flush();
		}
	}

	@Override
	public void run() {
		try {
			socket = server.accept();
			out = socket.getOutputStream();
			InputStream in = socket.getInputStream();
			int b;
			// Every byte is recorded, including those outside commands, so waitFor can find any
			// sequence.
			while ((b = in.read()) != -1) {
				record(b);
				if (b != '#')
					continue;
				int tag = in.read();
				record(tag);
				IOControlCommand cmd = IOControlCommand.getEnum("" + (char) tag);
				// An unknown tag reads no value bytes.
				int[] values = new int[null == cmd ? 0 : cmd.getNosOfValue()];
				for (int i = 0; i < values.length; i++) {
					values[i] = in.read();
					record(values[i]);
				}
				switch (tag) {
				case 'R':
					send(new byte[] { '#', 'R', (byte) dataH, (byte) dataL, '*' });
					break;
				case 'Q':
					send(new byte[] { '#', 'Q', 0, 0, '*' });
					break;
				case 'M':
				case 'N':
					// counts, then the sequence of the command
					send(new byte[] { '#', (byte) tag, 0, (byte) values[0], '*' });
					break;
				case 'X':
					send(new byte[] { '#', 'X', 0, 0, '*' });
					break;
				default:
					send(new byte[] { '#', (byte) tag, '*' });
				}
			}
		} catch (Exception e) {
		}
	}

	private void record(int b) {
		synchronized (received) {
			received.write(b);
		}
	}

	public byte[] received() {
		synchronized (received) {
			return received.toByteArray();
		}
	}

	/** Waits until the received bytes contain seq after position from, returns its index or -1. */
	public int waitFor(int from, long timeoutMs, int... seq) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		do {
			byte[] data = received();
			// Bytes are compared unsigned, so seq values run from 0 to 255.
			for (int i = Math.max(0, from); i + seq.length <= data.length; i++) {
				boolean match = true;
				for (int j = 0; j < seq.length && match; j++)
					match = (data[i + j] & 0xff) == seq[j];
				if (match)
					return i;
			}
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
		return -1;
	}

	@Override
	public void close() throws Exception {
		// Closing the server socket ends a waiting accept; closing the socket ends the read loop.
		server.close();
		if (null != socket)
			socket.close();
	}

	@Override
	public String toString() {
		return Arrays.toString(received());
	}
}
