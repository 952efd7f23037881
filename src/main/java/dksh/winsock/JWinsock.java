/*
 * Wraps one TCP connection: the constructors open or take a socket, connectStreams wraps its
 * streams and starts a receive thread, and sendData writes bytes while holding the object's lock.
 * The receive thread reads one byte at a time with a short socket timeout. It gathers bytes until
 * the line has been quiet for several timeouts in a row, then hands the batch to every registered
 * JWinsockListener, either on a new thread per listener or inline. On a read error or idle expiry
 * it notifies listeners if still connected, closes the streams and socket, and clears its fields
 * and its listener list.
 */
package dksh.winsock;

import dksh.debug.Debug;
import dksh.debug.DebugItem;
import dksh.util.StringTool;
import dksh.util.VM;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class JWinsock {
	private static final Debug debug = new Debug(DebugItem.NETWORK, "JWinsock");
	/**
	 * Socket read timeout set by the receive thread; it is both the polling step and the unit for
	 * the quiet-gap and idle checks.
	 */
	public static int SOCKET_SLEEP = 20;
	/**
	 * Computed once when the class loads, so changing SOCKET_SLEEP later leaves it unchanged; with
	 * the defaults, 60 / 20 = 3 consecutive empty timeouts end a batch.
	 */
	public static int RECE_TIMEOUT = SOCKET_SLEEP * 3;
	/**
	 * When true, each listener gets a batch on its own new thread; when false, the receive thread
	 * calls the listeners in turn and blocks until they return.
	 */
	public static boolean NEW_THREAD_FOR_DATA_READY = true;
	public static int DEFAULT_BUFFER_SIZE = 8192;
	
	private final ArrayList<JWinsockListener> listeners = new ArrayList<JWinsockListener>();
	protected Socket socket;

	/**
	 * Client number given by the server, or -1 for a connection opened by the public constructors;
	 * -1 drops the number from log tags.
	 */
	protected final int index;
	protected DataInputStream dis;
	protected BufferedOutputStream bos;

	protected boolean connected = false;
	protected boolean writeDebug = true;
	private Thread receThread;
	/**
	 * -1 disables the idle check; any other value is compared against VM.upMillis() time since the
	 * thread started or since the last delivered batch.
	 */
	public int idleTimeout = -1;	// default is infinite


	/**
	 * Used for sockets the server has accepted; the receive thread is already running when the
	 * constructor returns.
	 */
	protected JWinsock(final Socket socket, int index, boolean debug)
		throws IOException {
		this.socket = socket;
		this.index = index;
		writeDebug = debug;
		connectStreams();
	}

	public JWinsock(final InetAddress host, final int port)
		throws IOException {
		this(host, port, true);
	}

	public JWinsock(final InetAddress host, final int port, boolean debug)
		throws IOException {
		// Connects at once; a failed connect throws before any stream or thread exists.
		this.socket = new Socket(host, port);
		this.index = -1;
		writeDebug = debug;
		connectStreams();
	}

	/**
	 * Needs socket to be set first; connected becomes true only after the receive thread has
	 * started.
	 */
	private void connectStreams()
		throws IOException {

		dis = new DataInputStream(socket.getInputStream());
		bos = new BufferedOutputStream(socket.getOutputStream(), DEFAULT_BUFFER_SIZE);
	
		receThread = new SocketReceiveThread(index, this);
		receThread.start();
		if (writeDebug) debug.log(5, "Conn " + (index == -1 ? "" : "" + index), "Client connected.");

		connected = true;
	}

	public void addJWinsockListener(final JWinsockListener listener) {
		// Duplicates are ignored, so a listener registered twice is still called once per event.
		if (listeners.contains(listener)) return;
		listeners.add(listener);
	}

	public void removeJWinsockListener(final JWinsockListener listener) {
		if ( ! listeners.contains(listener)) return;
		listeners.remove(listener);
		listeners.trimToSize();
	}


	/**
	 * Clearing connected first means the receive thread skips remoteClosed when its read then
	 * fails; each failure is swallowed so all three closes are tried.
	 */
	public void close() {
		connected = false;
		try { dis.close(); } catch (Exception e) {}
		try { bos.close(); } catch (Exception e) {}
		try { socket.close(); } catch (Exception e) {}
	}

	public boolean isConnected() { return connected; }

	/**
	 * Returns null once the receive thread has finished and cleared socket.
	 */
	public String getIP() {
		if (null == socket) return null;
		return socket.getInetAddress().getHostAddress();
	}

	public int getIndex() { return index; }

	/**
	 * The receive thread reads this on each empty timeout, so a change applies to the running
	 * connection.
	 */
	public void setIdleTimeout(final int idleTimeout) {
		this.idleTimeout = idleTimeout;
	}

	public synchronized boolean sendData(final String message)
		throws IOException {

		return sendData(message, true);
	}

	public synchronized boolean sendData(final String message, boolean flush)
		throws IOException {

		// getBytes uses the platform default charset, so how non-ASCII text is encoded depends on
		// the JVM setting.
		return sendData(message.getBytes(), flush);
	}

	public synchronized boolean sendData(final byte[] data)
		throws IOException {
	
		return sendData(data, true);
	}

	/**
	 * Synchronized so concurrent senders never interleave bytes; returns false without writing
	 * once the receive thread has cleared bos.
	 */
	public synchronized boolean sendData(final byte[] data, boolean flush)
		throws IOException {

		if (null == bos) return false;
		try {
			// The hex dump is built only when this connection logs and level 9 is accepted, since
			// it does one string concatenation per byte.
			if (writeDebug && DebugItem.NETWORK.accept(9)) {
				String frameDataStr = "";
				for (int i = 0; i < data.length; i++) {
					frameDataStr += StringTool.getHexString(data[i]) + " ";
				}
				debug.log(9, "Tx " + (index == -1 ? "" : "" + index), frameDataStr);
			}
			bos.write(data);
			// Without flush, the bytes can stay in the DEFAULT_BUFFER_SIZE buffer until a later
			// flushed send or until the buffer fills.
			if (flush) bos.flush();
		} catch (IOException ioe) {
			if (writeDebug) debug.log(4, "Tx " + (index == -1 ? "" : "" + index), ioe.getMessage());
			// Logged and rethrown so the caller sees the failure; this method does not close the
			// connection.
			throw ioe;
		}
		return true;
	}

	/**
	 * Inner class, so it uses dis, socket, listeners and connected of the enclosing JWinsock
	 * directly; the winsock field is only what gets passed to listeners.
	 */
	private class SocketReceiveThread extends Thread {
		private final JWinsock winsock;

		public SocketReceiveThread(final int index, final JWinsock winsock) {
			super("Winsock Receive Thread - " + index);
			this.winsock = winsock;
		}

		public void run() {
			try {
				// Bytes of the current batch, held as unsigned values 0 to 255.
				ArrayList<Integer> rece = new ArrayList<Integer>();
				// Counts read timeouts in a row since the last byte while a batch is pending.
				int receTimeout = 0;
				long idleStart = VM.upMillis();
				// Each read that waits SOCKET_SLEEP without a byte throws SocketTimeoutException,
				// which drives the batching and idle logic below.
				socket.setSoTimeout(SOCKET_SLEEP);
				while ( ! socket.isClosed()) {
					try {
						int data = dis.readUnsignedByte();	// it generate Timedout exception depends on the Socket Timeout
						if (-1 == data) throw new IOException("remote closed.");
						rece.add(data);
						// A new byte restarts the quiet-gap count, so a batch ends only after
						// RECE_TIMEOUT / SOCKET_SLEEP timeouts in a row.
						receTimeout = 0;
					} catch (SocketTimeoutException ste) {
						// With nothing pending, only the idle limit is checked; e.g. idleTimeout
						// 5000 with idleStart 1000 closes on the first empty timeout at or after
						// 6000.
						if (rece.size() == 0) {
							if (idleTimeout != -1) {
								if (idleStart + idleTimeout <= VM.upMillis()) throw new IOException("idle closed.");
							}
						} else {
							receTimeout++;
							// With the defaults, the first two timeouts keep waiting and the third
							// delivers the batch, after about 3 × 20 ms of silence.
							if (receTimeout < (RECE_TIMEOUT / SOCKET_SLEEP)) {
								continue;
							}
							if (writeDebug) debug.log(9, "Rx " + (index == -1 ? "" : "" + index), rece);
							if (NEW_THREAD_FOR_DATA_READY) {
								final int[] byteReceived = new int[rece.size()];
								for (int i = 0; i < rece.size(); i++) {
									byteReceived[i] = rece.get(i);
								}
								// Each value becomes one char with the same code point, so bytes 0
								// to 255 map one to one and no charset decoding takes place.
								final String dataStr = new String(byteReceived, 0, byteReceived.length);
								if (writeDebug) debug.log(9, "Rx " + (index == -1 ? "" : "" + index), "String = " + dataStr);
								for (final JWinsockListener listener : listeners) {
									// One thread per listener per batch, so a slow listener does
									// not stall reading, and the order of batches across these
									// threads is not fixed.
									new Thread("Winsock Listener Thread - " + index) {
										public void run() {
											try {
												// Exceptions are printed and dropped so one listener
												// cannot end the connection.
												listener.dataReceived(index, winsock, dataStr, byteReceived);
											} catch (Exception e) { e.printStackTrace(); }}
									}.start();
								}
							} else {
								int[] byteReceived = new int[rece.size()];
								for (int i = 0; i < rece.size(); i++) {
									byteReceived[i] = rece.get(i);
								}
								String dataStr = new String(byteReceived, 0, byteReceived.length);
								if (writeDebug) debug.log(9, "Rx " + (index == -1 ? "" : "" + index), "String = " + dataStr);
								// Inline delivery: reading pauses until every listener returns.
								for (final JWinsockListener listener : listeners) {
									try {
										listener.dataReceived(index, winsock, dataStr, byteReceived);
									} catch (Exception e) { e.printStackTrace(); }
								}
								byteReceived = null;
								dataStr = null;
							}

							// Reset for the next batch; idleStart restarts here, so idle time
							// counts from the last delivered batch, not from the last byte.
							rece.clear();
							rece.trimToSize();
							idleStart = VM.upMillis();
						}
					}
				}
			} catch (IOException e) {
				// Listeners get remoteClosed only when close() was not called first, since close()
				// clears connected before the read fails.
				if (connected) {
					for (final JWinsockListener listener : listeners) listener.remoteClosed(index, winsock);
				}
				close();
				if (writeDebug) {
					if ("remote closed.".equals(e.getMessage())) {
						debug.log(5, "Conn " + (index == -1 ? "" : "" + index), "Remote closed.");
					} else if ("idle closed.".equals(e.getMessage())) {
						debug.log(5, "Conn " + (index == -1 ? "" : "" + index), "Idle closed");
					} else {
						debug.log(5, "Conn " + (index == -1 ? "" : "" + index), "Closed : " + e.toString());
					}
				}
			}

			// Teardown after the loop, also reached when the socket closed without an exception;
			// afterwards sendData returns false, getIP returns null and no listener remains
			// registered.
			connected = false;
			bos = null;
			dis = null;
			socket = null;
			receThread = null;
			try {
				listeners.clear();
				listeners.trimToSize();
			} catch (Exception e) {}
		}
	}

	/**
	 * Demo client: connects to the given local port, prints each received batch, and sends a
	 * timestamp every second while the socket is open.
	 */
	public static void main(String[] args) {
		try {
			// Optional argument: the server port on this machine (default 8899).
			JWinsock winsock1 = new JWinsock(InetAddress.getByName("127.0.0.1"), args.length > 0 ? Integer.parseInt(args[0]) : 8899);
			winsock1.addJWinsockListener(new JWinsockListener() {
				public void dataReceived(int index, JWinsock clientWinsock, String dataStr, int[] data) {
					System.out.println(dataStr);
				}

				public void remoteClosed(int index, JWinsock clientWinsock) {
					System.out.println("Remote Closed.");
				}
			});
			while ( ! winsock1.socket.isClosed()) {
				System.out.println("send");
				winsock1.sendData(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS").format(new Date()));
				Thread.sleep(1000);
			}
			System.out.println("Quit.");
			System.exit(0);
		} catch (Exception e) { e.printStackTrace(); }
	}
}
