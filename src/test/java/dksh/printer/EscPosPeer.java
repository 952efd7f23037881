package dksh.printer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * ESC/POS printer on 127.0.0.1 for tests: keeps what it is sent, answers the real-time status
 * request (DLE EOT n) and the paper layout request (FS ( L fn 34) unless it is silent.
 */
class EscPosPeer extends Thread implements AutoCloseable {
	final ServerSocket server;
	final ByteArrayOutputStream received = new ByteArrayOutputStream();
	private final boolean answer;
	private final int paperStatus;
	private final char layout;
	private Socket socket;

	/**
	 * @param answer      false for a printer that never answers
	 * @param paperStatus DLE EOT 4 answer (0x12 paper present)
	 * @param layout      paper layout reference ('0' receipt, '2' black mark)
	 */
	EscPosPeer(boolean answer, int paperStatus, char layout) throws Exception {
		super("EscPosPeer");
		// Port 0 picks a free port; the backlog of 1 and the loopback address keep it to this
		// machine.
		server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		this.answer = answer;
		this.paperStatus = paperStatus;
		this.layout = layout;
		// Daemon, so a peer that is never connected does not keep the JVM running.
		setDaemon(true);
		start();
	}

	String portString() {
		return "tcpclient-127.0.0.1:" + server.getLocalPort();
	}

	@Override
	public void run() {
		try {
			// Only one connection is ever accepted.
			socket = server.accept();
			OutputStream out = socket.getOutputStream();
			InputStream in = socket.getInputStream();
			// last1 and last2 hold the two bytes before b, and stay -1 until those have arrived.
			int b, last1 = -1, last2 = -1;
			while ((b = in.read()) != -1) {
				synchronized (received) {
					received.write(b);
				}
				// After DLE EOT, b is n: n 4 gets paperStatus, any other n gets 0x12.
				if (answer && last2 == 0x10 && last1 == 0x04) {
					out.write(b == 4 ? paperStatus : 0x12);
					out.flush();
				}
				// FS ( L 2 0 <fn=34> <m=64>
				if (answer && b == 0x40 && last1 == 0x22 && last2 == 0x00) {
					out.write(new byte[] { 0x37, 0x39, (byte) layout, 0x1F, '8', '0', 0x00 });
					out.flush();
				}
				// Shifted after the checks, so the checks see the bytes before b.
				last2 = last1;
				last1 = b;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * The copy is taken under the lock because run keeps writing.
	 */
	byte[] received() {
		synchronized (received) {
			return received.toByteArray();
		}
	}

	/** Index of seq in what was received, or -1. */
	int indexOf(byte[] seq) {
		byte[] data = received();
		for (int i = 0; i + seq.length <= data.length; i++) {
			boolean match = true;
			for (int j = 0; j < seq.length && match; j++)
				match = data[i + j] == seq[j];
			if (match)
				return i;
		}
		return -1;
	}

	boolean contains(byte[] seq) {
		return indexOf(seq) >= 0;
	}

	/** Waits until seq was received. */
	boolean waitFor(byte[] seq, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!contains(seq) && System.currentTimeMillis() < end)
			Thread.sleep(20);
		// Checked once more after the deadline, so a late arrival still counts.
		return contains(seq);
	}

	@Override
	public void close() throws Exception {
		// Closing the server ends a waiting accept; closing the socket ends the read loop.
		server.close();
		if (null != socket)
			socket.close();
	}
}
