/*
 * Connects a DataPort to a remote TCP host as a client and wires the socket's streams into the
 * port's shared stream fields. openPort opens the socket, builds the buffered output, data input,
 * pushback reader and pushback byte streams, then enableListener starts a per-instance checking
 * thread and registers the instance in a static list. One static thread, started when the class
 * loads, pings each registered host in turn and closes a driver after five consecutive failed
 * pings. closePort tears down the streams and socket, stops the checking thread and unregisters
 * the instance, after which the checking thread reports the disconnect once.
 */
package dksh.dataport;

import dksh.debug.Debug;
import dksh.debug.DebugItem;
import dksh.util.IcmpPing;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.io.PushbackReader;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;

public class TcpClientPortDriver implements DataPortDriver {

	/**
	 * Drivers whose listener is enabled, guarded by the list's own monitor; enableListener adds,
	 * closePort removes, and the host-check thread reads only a copy.
	 */
	private static final ArrayList<TcpClientPortDriver> PING_SOCKETS = new ArrayList<TcpClientPortDriver>();

	/**
	 * One thread shared by all instances; its loop never ends, so it keeps cycling even when no
	 * driver is registered.
	 */
	private static final Thread HOST_CHECKING_THREAD = new Thread("TCP Host Check") {
		/**
		 * Check Alive Status of every socket created
		 */
		@Override
		public void run() {
			setPriority(Thread.MIN_PRIORITY);
			final ArrayList<TcpClientPortDriver> chkSockets = new ArrayList<TcpClientPortDriver>();
			boolean pingResult = false;
			while (true) {
				try {
					chkSockets.clear();
					synchronized (PING_SOCKETS) {
						// Copying under the lock lets closePort, which is called from inside this
						// loop, remove entries without disturbing the iteration.
						chkSockets.addAll((ArrayList<TcpClientPortDriver>) PING_SOCKETS
								.clone());
					}
					for (TcpClientPortDriver socket : chkSockets) {
						setName("TCP Host Checking : "
								+ socket.dataport.tc.getAddress()
										.getHostAddress());
						// Reset for each host so that an exception from both checks counts as a
						// loss instead of reusing the previous host's result.
						pingResult = false;
						try {
							pingResult = IcmpPing.ping(socket.dataport.tc
									.getAddress().getHostAddress(), 5000);
						} catch (Exception e) {
							// Fall back to the JDK reachability check
							try {
								pingResult = socket.dataport.tc.getAddress()
										.isReachable(5000);
							} catch (Exception e1) {
							}
						}
						if (pingResult) {
							socket.pingloss = 0;
							setName("TCP Host Reach : "
									+ socket.dataport.tc.getAddress()
											.getHostAddress());
						} else {
							socket.pingloss++;
							setName("TCP Host Loss : "
									+ socket.dataport.tc.getAddress()
											.getHostAddress());
							// pingloss counts consecutive misses and a success resets it: four
							// misses leave it at 4 with the port open, the fifth makes it 5 > 4
							// and closes it.
							if (socket.pingloss > 4) {
								socket.dataport.print(
										5,
										"Cannot Ping to : "
												+ socket.socket
														.getInetAddress()
														.getHostAddress());
								socket.closePort();
							}
						}
						// The one-second pause between hosts also spaces successive pings to the
						// same host.
						sleep(1000);
					}
					chkSockets.clear();
					// With more than ten drivers a round already holds over ten one-second pauses,
					// so the ten-second idle wait is skipped and the next round starts at once.
					if (PING_SOCKETS.size() > 10) {
						continue;
					}
					// Idling Task
					setName("TCP Host Check : " + PING_SOCKETS.size());
					sleep(10000);
				} catch (InterruptedException ie) {
				} catch (Exception e) {
					// A failure is logged and the loop restarts with a fresh copy, so a bad entry
					// ends only the current round.
					Debug.setLog(DebugItem.DATAPORT, e);
				}
			}
		}
	};

	static {
		// Started once at class load, before any instance exists.
		HOST_CHECKING_THREAD.start();
	}

	protected final DataPort dataport;
	protected DataCheckingThread dThread;
	/**
	 * Keeps enableListener from starting a second checking thread and is the checking thread's
	 * loop condition; closePort clears it.
	 */
	protected boolean listenerEn = false;
	/**
	 * Set only when openPort finishes, so a failed open never produces a disconnect notification.
	 */
	protected boolean connected = false;
	/**
	 * Latches after the first successful testRead so the connected event fires at most once per
	 * driver; nothing clears it.
	 */
	protected boolean fireConnected = false;
	protected Socket socket;
	/**
	 * Consecutive failed pings, written only by the host-check thread.
	 */
	protected int pingloss = 0;

	TcpClientPortDriver(final DataPort dataport) {
		this.dataport = dataport;
	}

	@Override
	public void openPort() throws DataPortException {
		try {
			// This constructor connects at once; an unknown or refusing host throws here, before
			// any stream exists.
			socket = new Socket(dataport.tc.getAddress().getHostAddress(),
					dataport.tc.getPort());
			dataport.print(5, "Port Opened : "
					+ dataport.tc.getAddress().getHostAddress() + ":"
					+ dataport.tc.getPort() + " for " + dataport.process);
			dataport.print(7, "Connect IO Streams");
			dataport.print(7,
					"Output Buffer size : " + socket.getSendBufferSize());
			dataport.comdataout = new BufferedOutputStream(socket
					.getOutputStream());
			dataport.comdatain = new DataInputStream(socket.getInputStream());
			dataport.print(7,
					"Input Buffer size : " + socket.getReceiveBufferSize());
			// Push-back room is sixteen times the receive buffer, e.g. a 65536-byte buffer gives
			// 1048576; both pushback wrappers sit on the same comdatain, so reading through either
			// consumes the same bytes.
			dataport.compush = new PushbackReader(new InputStreamReader(
					dataport.comdatain), socket.getReceiveBufferSize() * 16);
			dataport.compushis = new PushbackInputStream(dataport.comdatain,
					socket.getReceiveBufferSize() * 16);
			dataport.print(7, "Set Socket Timeout");
			// Reads on the socket give up after 10 ms instead of blocking indefinitely.
			socket.setSoTimeout(10);
			this.enableListener();
			connected = true;
		} catch (UnknownHostException uhe) {
			dataport.print(uhe);
			// closePort nulls whatever streams were already built, so a partial open leaves none
			// of them wired.
			closePort();
			throw new DataPortException(uhe);
		} catch (ConnectException ce) {
			// A refused connection is not printed
			closePort();
			throw new DataPortException(ce);
		} catch (Exception e) {
			dataport.print(e);
			closePort();
			throw new DataPortException(e);
		}
	}

	@Override
	public synchronized void closePort() {
		if (null != dataport.comdataout) {
			dataport.print(7, "Closing IO streams");
			try {
				dataport.comdataout.close();
				dataport.comdataout = null;
			} catch (Exception e) {
				dataport.print(e);
			}
		}
		if (null != dataport.compushis) {
			try {
				dataport.compushis.close();
				dataport.compushis = null;
			} catch (Exception e) {
				dataport.print(e);
			}
		}
		if (null != dataport.compush) {
			try {
				dataport.compush.close();
				dataport.compush = null;
			} catch (Exception e) {
				dataport.print(e);
			}
		}
		if (null != dataport.comdatain) {
			try {
				dataport.comdatain.close();
				dataport.comdatain = null;
			} catch (Exception e) {
				dataport.print(e);
			}
		}
		if (null != socket) {
			dataport.print(5,
					"Closing Socket to : " + socket.getInetAddress().getHostAddress());
			try {
				socket.close();
			} catch (Exception e) {
				dataport.print(e);
			}
		}
		// Clearing the flag and interrupting the thread ends the checking loop, which then fires
		// the disconnect event if connected was set.
		listenerEn = false;
		if (null != dThread) {
			dThread.interrupt();
		}
		synchronized (PING_SOCKETS) {
			PING_SOCKETS.remove(this);
		}
	}

	@Override
	public String getPortInfo() {
		return dataport.tc.getAddress().getHostAddress() + ":"
				+ dataport.tc.getPort();
	}

	@Override
	public synchronized void enableListener() {
		if (!listenerEn) {
			listenerEn = true;
			dThread = new DataCheckingThread();
			dThread.start();
			synchronized (PING_SOCKETS) {
				PING_SOCKETS.add(this);
			}
		}
	}

	@Override
	public boolean isClosed() {
		// True before openPort and after closePort.
		return null == socket || socket.isClosed();
	}

	/**
	 * Flag Event DataAvailable to all according Listeners
	 */
	private void fireDataAvailable() {
		for (int i = 0; i < dataport.listeners.size(); i++) {
			dataport.listeners.get(i).notifyDataAvailable(
					new InetSocketAddress(socket.getInetAddress(), socket
							.getPort()));
		}
	}

	/**
	 * Flag Event HostConnected to all according Listeners
	 */
	private void fireConnected() {
		dataport.print(8, "Host Connected");
		for (int i = 0; i < dataport.listeners.size(); i++) {
			dataport.listeners.get(i).notifyTcpConnected(
					socket.getInetAddress());
		}
	}

	/**
	 * Flag Event HostDisconnected to all according Listeners
	 */
	private void fireDisconnected() {
		dataport.print(8, "Host Disconnected");
		for (int i = 0; i < dataport.listeners.size(); i++) {
			dataport.listeners.get(i).notifyTcpDisconnected(
					socket.getInetAddress());
		}
	}

	/**
	 * Flag Event Communication Error to all according Listeners
	 */
	@SuppressWarnings("unused")
	private void fireCommunicationError() {
		dataport.print(8, "Communication Error");
		for (int i = 0; i < dataport.listeners.size(); i++) {
			dataport.listeners.get(i).notifyCommunicationError();
		}
	}

	/**
	 * Monitoring Thread
	 */
	private class DataCheckingThread extends Thread {
		public DataCheckingThread() {
			super("Data Checking : L.Port " + socket.getLocalPort() + " , R.Port " + socket.getPort());
			setPriority(Thread.MIN_PRIORITY);
		}

		@Override
		public void run() {
			int lastLength = 0;
			// Ends when closePort clears listenerEn or the socket is closed.
			while (listenerEn && !isClosed()) {
				try {
					// A false testRead is treated as a dead link; closePort then ends this loop.
					if (dataport.testRead()) {
						if (!fireConnected) {
							fireConnected = true;
							fireConnected();
						}
						// Notifies only when the buffered length grew since the last poll: 0 to 12
						// fires, 12 to 12 does not, and after a consumer drains to 0 an arrival of
						// 5 fires again.
						if (dataport.length() > lastLength) {
							fireDataAvailable();
						}
						lastLength = dataport.length();
					} else {
						closePort();
					}
					sleep(50);
				} catch (InterruptedException ie) {
				} catch (Exception e) {
					dataport.print(e);
				}
			}
			// Guarded by connected so the disconnect event fires once and only after a completed
			// openPort.
			if (connected) {
				connected = false;
				fireDisconnected();
			}
		}
	}

}
