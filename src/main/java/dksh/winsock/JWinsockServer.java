/*
 * Listens on one TCP port and wraps each accepted connection in a JWinsock with the smallest free
 * client number. A single monitor thread binds the ServerSocket and accepts clients while the
 * count is below MAX_CONNECION_LIMIT. It stores each client in the shared clients vector and
 * notifies each JWinsockServerListener on its own thread. If binding or the accept loop fails, the
 * thread closes the socket and binds again after a short pause, unless close() or
 * setReBindOnError(false) stopped it. Clients leave the vector only through remove().
 */
package dksh.winsock;

import dksh.debug.Debug;
import dksh.debug.DebugItem;

import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;

public class JWinsockServer {
	/**
	 * -1 means no limit; otherwise, while the client count is at the limit, the monitor thread
	 * stops accepting and checks again each second.
	 */
	public static int MAX_CONNECION_LIMIT = -1;

	/**
	 * Shared between the monitor thread, which adds, and callers that read or remove;
	 * getClientSockets returns this same object.
	 */
	private final Vector<JWinsock> clients = new Vector<JWinsock>();
	private final ArrayList<JWinsockServerListener> listeners = new ArrayList<JWinsockServerListener>();

	private ServerSocket socket;
	private final int port;
	private Thread serviceThread;

	private boolean reBindSocketOnError = true;
	private boolean killServer = false;
	private final Debug debug;
	protected boolean writeDebug = true;

	/**
	 * Starts the monitor thread at once, so binding happens in the background and a bind failure
	 * is only logged and retried.
	 */
	public JWinsockServer(final int port) {
		this.port = port;
		debug = new Debug(DebugItem.NETWORK, "JWinsockServ " + port);
		serviceThread = new ClientWaitingThread();
		serviceThread.start();
	}

	/**
	 * debugClient only sets debug output for the accepted JWinsocks; the server's own log lines
	 * ignore it.
	 */
	public JWinsockServer(final int port, boolean debugClient) {
		this.port = port;
		writeDebug = debugClient;
		debug = new Debug(DebugItem.NETWORK, "JWinsockServ " + port);
		serviceThread = new ClientWaitingThread();
		serviceThread.start();
	}

	/**
	 * Closing the ServerSocket makes a blocked accept throw; killServer keeps that from being
	 * logged and ends both loops.
	 */
	public void close() {
		killServer = true;	// avoid re-bind
		setReBindOnError(false);
		if (null != serviceThread) serviceThread.interrupt();
		try { socket.close(); } catch (Exception e) {}
	}

	public void setReBindOnError(boolean reBindSocketOnError) { this.reBindSocketOnError = reBindSocketOnError; }

	public void addJWinsockServerListener(final JWinsockServerListener listener) {
		if (listeners.contains(listener)) return;
		listeners.add(listener);
	}

	public void removeJWinsockServerListener(final JWinsockServerListener listener) {
		if ( ! listeners.contains(listener)) return;
		listeners.remove(listener);
		listeners.trimToSize();
	}

	/**
	 * Finds a client by its number, not by its position in the vector; null if no client has that
	 * number.
	 */
	public JWinsock get(final int index) {
		for (int i = 0; i < clients.size(); i++) {
			if (index == clients.get(i).index) {
				return clients.get(i);
			}
		}
		return null;
	}

	public int size() { return clients.size(); }

	/**
	 * A JWinsock not in the list is still closed; only a listed one is logged and changes the
	 * monitor thread's name.
	 */
	public void remove(JWinsock winsock) {
		if (null == winsock) return;
		if ( ! clients.contains(winsock)) {
			winsock.close();
			winsock = null;
			return;
		}
		clients.remove(winsock);
		clients.trimToSize();
		winsock.close();
		debug.log(5, "Client " + winsock.index + " removed");
		serviceThread.setName("Socket Monitor Thread - " + clients.size());
		winsock = null;
	}

	/**
	 * Smallest non-negative number not in use: each match bumps index and restarts the scan. E.g.
	 * numbers {0, 2, 1}: 0 matches so index becomes 1; the rescan finds 1 last, giving 2; the next
	 * finds 2, giving 3; the final scan finds nothing and returns 3.
	 */
	private int getUseableIndex() {
		int index = 0;
		for (int i = 0; i < clients.size(); i++) {
			if (index == clients.get(i).index) {
				index++;
				i = -1;
			}
		}
		return index;
	}

	public int[] getClientIndexes() {
		int[] indexes = new int[clients.size()];
		for (int i = 0; i < clients.size(); i++) {
			indexes[i] = clients.get(i).index;
		}
		return indexes;
	}

	public Vector<JWinsock> getClientSockets() {
		return clients;
	}

	private class ClientWaitingThread extends Thread {
		public ClientWaitingThread() {
			super("Socket Monitor Thread");
		}

		public void run() {
			do {
				try {
					socket = new ServerSocket(port);
					debug.log(5, "Server started.");
					// Runs once per binding; killServer ends it even while the socket is still
					// open.
					while ( ! socket.isClosed() && ! killServer) {
						try {
							setName("Socket Monitor Thread - " + clients.size());
							if (MAX_CONNECION_LIMIT != -1 && clients.size() >= MAX_CONNECION_LIMIT) {
								Thread.sleep(1000);
								continue;
							}
							Socket clientSocket = socket.accept();
							final int index = getUseableIndex();
							// Starts the client's receive thread before the client is added to
							// clients.
							final JWinsock newClient = new JWinsock(clientSocket, index, writeDebug);
							// getIP is null if that receive thread has already torn the connection
							// down; such a client is neither stored nor announced.
							if (null != newClient.getIP()) {
								clients.add(newClient);
								for (final JWinsockServerListener listener : listeners) {
									// Each listener runs on a fresh thread so a slow handler does
									// not delay the next accept.
									new Thread() { public void run() { listener.clientConnected(index, newClient); }}.start();
								}
							}
						} catch (Exception e) { if ( ! killServer) debug.log(e); }
					}
				} catch (Throwable t) { debug.log(t); }
				try { socket.close(); } catch (Exception e) {}
				debug.log(5, "Server ended.");
				// Pauses before binding again after a failure, so a port that stays unavailable is
				// retried about ten times a second rather than in a tight loop.
				if ( ! killServer) {
					try { sleep(100); } catch (Exception e) {}
				}
			} while (reBindSocketOnError && ! killServer);
		}
	}

	/**
	 * Demo server: clients' data callbacks run inline, and every second a timestamp line goes to
	 * each client looked up by the numbers 0 to size() - 1.
	 */
	public static void main(String[] args) {
		try {
			JWinsock.NEW_THREAD_FOR_DATA_READY = false;
			// Optional argument: the port to listen on (default 1000).
			JWinsockServer server = new JWinsockServer(args.length > 0 ? Integer.parseInt(args[0]) : 1000);
			for (;;) {
				for (int i = 0; i < server.size(); i++) {
					try { server.get(i).sendData(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS").format(new Date()) + "\r\n"); } catch (Exception e) { e.printStackTrace(); }
				}
				Thread.sleep(1000);
			}
		} catch (Exception e) { e.printStackTrace(); }
	}
}
