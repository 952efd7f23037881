package dksh.dataport;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assumptions.assumeTrue;

/**
 * Device peers for the data port tests: a one-client TCP server on 127.0.0.1, and a socat pty
 * pair whose first end is named as a serial port (COMn) through the javax.comm stand-in's
 * setting, while the test plays the device on the second end.
 */
public final class Peers {

	private Peers() {
	}

	/** Plays a device on the streams of one connection. */
	public interface Device {
		void run(InputStream in, OutputStream out) throws Exception;
	}

	/** TCP peer on 127.0.0.1: accepts one client and runs the device on it. */
	public static final class Tcp implements AutoCloseable {
		private final ServerSocket server;
		/**
		 * volatile because it is set on the peer thread and read by close on the test thread.
		 */
		private volatile Socket client;

		public Tcp(Device device) throws IOException {
			// Port 0 takes any free port. Backlog 1 and the loopback bind match the single local
			// client.
			server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
			Thread t = new Thread(() -> {
				try {
					client = server.accept();
					device.run(client.getInputStream(), client.getOutputStream());
				} catch (Exception e) {
					// peer ends with the test
				}
			}, "test tcp peer");
			// Daemon, so a device looping forever cannot keep the JVM alive.
			t.setDaemon(true);
			t.start();
		}

		public int port() {
			return server.getLocalPort();
		}

		/** DataPort setting that reaches this peer. */
		public String portString() {
			return "tcpclient-127.0.0.1:" + port();
		}

		@Override
		public void close() throws IOException {
			// client is null if nobody connected. Closing it makes the device's blocked read
			// throw, which ends the peer thread.
			if (null != client) client.close();
			server.close();
		}
	}

	/** socat pty pair: the first end is serial port {@code comName}, the test owns the second. */
	public static final class Pty implements AutoCloseable {
		private final Process socat;
		public final File deviceEnd, peerEnd;
		public final String comName;
		private FileInputStream in;
		private FileOutputStream out;

		public Pty(File dir, String comName) throws Exception {
			// Skips the test, rather than failing it, where socat is missing.
			assumeTrue(new File("/usr/bin/socat").canExecute() || new File("/bin/socat").canExecute(), "socat not installed");
			this.comName = comName;
			deviceEnd = new File(dir, comName + "-dev");
			peerEnd = new File(dir, comName + "-peer");
			// raw,echo=0 passes bytes unchanged and keeps the sender's bytes from being echoed
			// back. Output is discarded so a full pipe cannot stall socat.
			socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + deviceEnd, "pty,raw,echo=0,link=" + peerEnd)
					.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
			// socat creates the links after it starts, so the constructor polls for up to 5 s.
			long end = System.currentTimeMillis() + 5000;
			while (!(deviceEnd.exists() && peerEnd.exists()) && System.currentTimeMillis() < end) Thread.sleep(20);
			if (!deviceEnd.exists()) throw new IOException("socat pty pair not created");
			String ports = System.getProperty("javax.comm.ports", "");
			// Appends to any earlier mapping, so several pty pairs can be named at once.
			System.setProperty("javax.comm.ports", (ports.isEmpty() ? "" : ports + ",") + comName + "=" + deviceEnd);
		}

		/** Settings string of the device end for DataPort, e.g. serial-COM7,9600,8,N,1. */
		public String portString(int baud) {
			return "serial-" + comName + "," + baud + ",8,N,1";
		}

		/**
		 * Opened lazily, and only once per direction; synchronized so serve and the test share one
		 * stream.
		 */
		public synchronized InputStream in() throws IOException {
			if (null == in) in = new FileInputStream(peerEnd);
			return in;
		}

		public synchronized OutputStream out() throws IOException {
			if (null == out) out = new FileOutputStream(peerEnd);
			return out;
		}

		/** Runs the device on the peer end in a daemon thread. */
		public void serve(Device device) throws IOException {
			InputStream i = in();
			OutputStream o = out();
			Thread t = new Thread(() -> {
				try {
					device.run(i, o);
				} catch (Exception e) {
					// peer ends with the test
				}
			}, "test pty peer");
			t.setDaemon(true);
			t.start();
		}

		@Override
		public void close() throws Exception {
			socat.destroy();
			socat.waitFor(2, TimeUnit.SECONDS);
			try {
				if (null != in) in.close();
				if (null != out) out.close();
			} catch (IOException e) {
			}
		}
	}

	/** Reads exactly n bytes. */
	public static byte[] read(InputStream in, int n) throws IOException {
		// A single read may return fewer bytes than asked, so it loops. End of stream before n
		// bytes throws.
		byte[] b = new byte[n];
		int got = 0;
		while (got < n) {
			int r = in.read(b, got, n - got);
			if (r < 0) throw new IOException("stream ended");
			got += r;
		}
		return b;
	}

	/** Polls until the condition holds or the timeout passes. */
	public static boolean waitFor(long timeoutMs, java.util.function.BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		while (System.currentTimeMillis() < end) {
			if (condition.getAsBoolean()) return true;
			Thread.sleep(5);
		}
		// One last check after the deadline, so a condition that turns true right at the end still
		// counts.
		return condition.getAsBoolean();
	}
}
