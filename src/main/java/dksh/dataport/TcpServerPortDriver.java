/*
 * Runs a TCP server for a DataPort and multiplexes every accepted client onto the port's single
 * set of stream fields through two in-process pipes. openPort binds the server socket and builds
 * the pipes; enableListener then starts an accept thread and an output thread. Each accepted
 * client gets a thread that copies its incoming bytes one at a time into the client-to-port pipe
 * and notifies listeners, while bytes the port writes flow through the port-to-server pipe and the
 * output thread copies them to every connected client. The clients list is shared by these threads
 * and guarded by its own monitor. Static helpers list MAC addresses and local IPv4 addresses and
 * test whether a port number is free.
 */
package dksh.dataport;

import dksh.util.StringTool;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PushbackInputStream;
import java.io.PushbackReader;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;

public class TcpServerPortDriver implements DataPortDriver {

	private final DataPort dataport;

	private SocketListeningThread sThread;
	private ServerOutputThread soThread;
	private ServerSocket server;
	private boolean listenerEn = false;

	/**
	 * Carries the port's written bytes to ServerOutputThread.
	 */
	protected PipedInputStream pisServerToThis;
	protected PipedOutputStream posServerToThis;
	/**
	 * Carries bytes from all client threads to the port's input streams.
	 */
	protected PipedInputStream pisClientToThis;
	protected PipedOutputStream posClientToThis;

	/**
	 * The accept thread adds entries and each client thread removes itself; other readers copy it
	 * under its lock.
	 */
	private ArrayList<ClientInputThread> clients = new ArrayList<ClientInputThread>();

	TcpServerPortDriver(final DataPort dataport) {
		this.dataport = dataport;
	}

	@Override
	public void openPort() throws DataPortException {
		try {
			dataport.print(5, "Opening Port : " + dataport.ts + " for " + dataport.process);

			// ServerSocket(int) binds all local addresses on that port and throws if the port is
			// taken.
			server = new ServerSocket(dataport.ts);
			dataport.print(7, "Disable Socket Timeout");
			// Zero makes accept block indefinitely.
			server.setSoTimeout(0);

			dataport.print(7, "Connect IO Streams");
			pisServerToThis = new PipedInputStream();
			posServerToThis = new PipedOutputStream(pisServerToThis);
			// Bytes written by the port reach the pipe only when flushed or when the buffer fills,
			// and reach clients only after the output thread reads them.
			dataport.comdataout = new BufferedOutputStream(posServerToThis);

			posClientToThis = new PipedOutputStream();
			// The pipe holds 65536 bytes; once it is full, client threads block in write until the
			// port reads its input.
			pisClientToThis = new PipedInputStream(posClientToThis, 65536);
			dataport.comdatain = new DataInputStream(pisClientToThis);
			dataport.compush = new PushbackReader(new InputStreamReader(dataport.comdatain), 65536);
			dataport.compushis = new PushbackInputStream(dataport.comdatain, 65536);
		} catch (IOException ioe) {
			dataport.print(ioe);
			closePort();
			throw new DataPortException(ioe);
		}
	}

	@Override
	public void closePort() {
		if (null != server && !server.isClosed()) {
			// Each client thread removes itself once its socket closes, so a snapshot is walked.
			final ArrayList<ClientInputThread> closing;
			synchronized (clients) {
				closing = new ArrayList<ClientInputThread>(clients);
			}
			// Closing each client socket makes that client's blocked read fail, so its thread
			// exits, removes itself and sends its disconnect notification.
			for (int i = 0; i < closing.size(); i++) {
				dataport.print(5, "Closing Client : " + closing.get(i).clientSocket.getInetAddress().getHostAddress());
				try {
					closing.get(i).clientSocket.close();
				} catch (IOException ioe) {
					dataport.print(ioe);
				}
			}
			dataport.print(5, "Closing Server Socket");
			try {
				// A closed server makes accept throw and ends the listening and output loops at
				// their next isClosed check; a second closePort call finds the server closed and
				// does nothing.
				server.close();
			} catch (IOException ioe) {
				dataport.print(ioe);
			}
			listenerEn = false;
		}
	}

	@Override
	public boolean isClosed() {
		// Reflects only the server socket, not the state of individual clients.
		return server.isClosed();
	}

	@Override
	public String getPortInfo() {
		// Counts accepted clients still in the list, e.g. 3 gives "3 Clients" and one gives "1
		// Clients".
		if (clients.size() == 0) {
			return "No Client";
		}
		if (clients.size() == 1) {
			return "1 Clients";
		}
		return clients.size() + " Clients";
	}

	@Override
	public void enableListener() {
		// Must follow openPort, since both threads use the server socket and the pipes.
		if (!listenerEn) {
			dataport.print(5, "Starting Listener Thread");
			sThread = new SocketListeningThread();
			sThread.start();
			dataport.print(5, "Starting Monitoring Thread");
			soThread = new ServerOutputThread();
			soThread.start();
			listenerEn = true;
		}
	}

	/**
	 * @param addr
	 *            address of message sender (client side)
	 * @param data
	 *            byte of data receive at client side
	 */
	private synchronized void sendToServer(final int data, final InetSocketAddress addr) throws IOException {
		// Synchronized so each client's byte and its notifications finish before another client's
		// byte is written; bytes from several clients can interleave in the port's one input
		// stream, told apart only by the address passed to listeners.
		posClientToThis.write(data);
		for (int i = 0; i < dataport.listeners.size(); i++) {
			dataport.listeners.get(i).notifyDataAvailable(addr);
		}
	}

	private void removeClient(final ClientInputThread removeMe) {
		synchronized (clients) {
			// Returns quietly if the thread was already removed; trimToSize shrinks storage after
			// the removal.
			if (!clients.contains(removeMe)) {
				return;
			}
			clients.remove(removeMe);
			clients.trimToSize();
		}
	}

	private class ClientInputThread extends Thread {

		Socket clientSocket;
		OutputStream os;
		InputStream is;

		public ClientInputThread(final Socket clientSocket) throws IOException {
			super("Client Checking Thread");
			this.clientSocket = clientSocket;
			this.os = this.clientSocket.getOutputStream();
			this.is = this.clientSocket.getInputStream();
		}

		@Override
		public void run() {
			int data;
			// Reads byte by byte and stops on end of stream, on any exception (including the one
			// from closePort closing the socket), or when the server closes.
			while (!server.isClosed() && !clientSocket.isClosed() && clientSocket.isConnected()) {
				try {
					data = is.read();
					if (-1 != data) {
						sendToServer(data, new InetSocketAddress(clientSocket.getInetAddress(), clientSocket.getPort()));
					} else {
						break;
					}
				} catch (Exception e) {
					break;
				}
			}
			try {
				is.close();
			} catch (Exception e) {
			}
			// Removed from the list before its output closes, so later snapshots taken by the
			// output thread no longer include it.
			removeClient(this);
			try {
				os.close();
			} catch (Exception e) {
			}
			try {
				clientSocket.close();
			} catch (Exception e) {
			}
			// Every exit path, including shutdown through closePort, ends with a disconnect
			// notification.
			for (int i = 0; i < dataport.listeners.size(); i++) {
				dataport.listeners.get(i).notifyTcpDisconnected(clientSocket.getInetAddress());
			}
		}
	}

	private class ServerOutputThread extends Thread {

		public ServerOutputThread() {
			super("Server Output Thread");
		}

		@Override
		public void run() {
			while (!server.isClosed()) {
				try {
					if (pisServerToThis.available() > 0) {
						// Drains whatever is buffered in one read, e.g. 300 available bytes go out
						// as one 300-byte write to each client.
						byte[] data = new byte[pisServerToThis.available()];
						pisServerToThis.read(data, 0, data.length);
						final ArrayList<ClientInputThread> targets;
						synchronized (clients) {
							targets = new ArrayList<ClientInputThread>(clients);
						}
						for (int i = 0; i < targets.size(); i++) {
							try {
								// A failed write is reported but delivery to the remaining clients
								// continues; the failing client stays listed until its own thread
								// exits.
								targets.get(i).os.write(data);
							} catch (IOException ioe) {
								dataport.print(ioe);
								for (int j = 0; j < dataport.listeners.size(); j++) {
									dataport.listeners.get(j).notifyCommunicationError();
								}
							}
						}
					} else {
						// Polls every 10 ms while the pipe is empty.
						sleep(10);
					}
				} catch (Exception e) {
					dataport.print(e);
					for (int i = 0; i < dataport.listeners.size(); i++) {
						dataport.listeners.get(i).notifyCommunicationError();
					}
				}
			}
		}
	}

	private class SocketListeningThread extends Thread {

		public SocketListeningThread() {
			super("Server Listening Thread");
		}

		@Override
		public void run() {
			while (!server.isClosed()) {
				try {
					Socket socket = server.accept();
					// No read timeout, so each client's per-byte read blocks until data arrives or
					// the socket closes.
					socket.setSoTimeout(0);
					final ClientInputThread client = new ClientInputThread(socket);
					synchronized (clients) {
						// Added before start so a client that exits at once is found and removed
						// by removeClient instead of staying listed after its thread has ended.
						clients.add(client);
					}
					client.start();
					dataport.print(5, "New Client Connected : " + socket.getInetAddress().getHostAddress() + ":" + socket.getPort());
					for (int i = 0; i < dataport.listeners.size(); i++) {
						dataport.listeners.get(i).notifyTcpConnected(socket.getInetAddress());
					}
				} catch (IOException ioe) {
					// Closing the server also makes accept throw, with a different message, so
					// that exception is reported here before the loop sees isClosed.
					if (!"Accept timed out".equals(ioe.getMessage())) {
						dataport.print(ioe);
						for (int i = 0; i < dataport.listeners.size(); i++) {
							dataport.listeners.get(i).notifyCommunicationError();
						}
					}
				}
			}
		}
	}

	public static String getMacAddress(final byte[] hardwareAddress) {
		// Formats each byte as two uppercase hex digits joined by colons, e.g. {0x00, 0x1A, 0x2B}
		// gives "00:1A:2B"; null or an empty array gives "".
		if (hardwareAddress != null) {
			StringBuffer macAddress = new StringBuffer();
			for (int i = 0; i < hardwareAddress.length; i++) {
				macAddress.append(String.format("%02X%s", hardwareAddress[i], (i < hardwareAddress.length - 1) ? ":" : ""));
			}
			return macAddress.toString();
		}
		return "";
	}

	public static String[] getInterfaceList(final boolean withColon) throws SocketException {
		Enumeration<NetworkInterface> ni = NetworkInterface.getNetworkInterfaces();
		String macAddress;
		ArrayList<String> macList = new ArrayList<String>();
		while (ni.hasMoreElements()) {
			NetworkInterface nextElement = ni.nextElement();
			macAddress = getMacAddress(nextElement.getHardwareAddress());
			// Interfaces without a hardware address yield "" and are skipped; the result is sorted
			// ascending, e.g. "001A2B3C4D5E" when colons are dropped.
			if (!"".equals(macAddress) && !macList.contains(macAddress)) {
				if (withColon)
					macList.add(macAddress);
				else
					macList.add(StringTool.replaceAll(macAddress, ":", ""));
			}
		}
		Collections.sort(macList);
		String[] macListArray = new String[macList.size()];
		macList.toArray(macListArray);
		return macListArray;
	}

	public static String getLocalIP() throws SocketException {
		Enumeration<NetworkInterface> ni = NetworkInterface.getNetworkInterfaces();
		while (ni.hasMoreElements()) {
			NetworkInterface nextElement = ni.nextElement();
			Enumeration<InetAddress> inetAddresses = nextElement.getInetAddresses();
			int index;
			String ipaddress;
			ArrayList<String> addrStr = new ArrayList<String>();
			for (InetAddress inetAddress : Collections.list(inetAddresses)) {
				// The text form of an address starts with a slash when no host name is known;
				// removing slashes leaves the bare address.
				ipaddress = "" + inetAddress;
				ipaddress = ipaddress.replaceAll("/", "");
				index = ipaddress.indexOf(".");
				if (index != -1 && !inetAddress.isLoopbackAddress()) {
					index++;
					index = ipaddress.indexOf(".", index);
					if (index != -1) {
						index++;
						index = ipaddress.indexOf(".", index);
						if (index != -1) {
							index++;
							index = ipaddress.indexOf(".", index);
							if (index == -1) {
								addrStr.add(ipaddress);
							}
						}
					}
				}
			}
			// Return First Interface IP Network only
			if (addrStr.size() > 0) {
				Collections.sort(addrStr);
				return addrStr.get(0);
			}
		}
		return "127.0.0.1";
	}

	public static String[] getLocalIPList() throws SocketException {
		Enumeration<NetworkInterface> ni = NetworkInterface.getNetworkInterfaces();
		while (ni.hasMoreElements()) {
			NetworkInterface nextElement = ni.nextElement();
			Enumeration<InetAddress> inetAddresses = nextElement.getInetAddresses();
			int index;
			String ipaddress;
			ArrayList<String> addrStr = new ArrayList<String>();
			for (InetAddress inetAddress : Collections.list(inetAddresses)) {
				ipaddress = "" + inetAddress;
				ipaddress = ipaddress.replaceAll("/", "");
				index = ipaddress.indexOf(".");
				if (index != -1 && !inetAddress.isLoopbackAddress()) {
					index++;
					index = ipaddress.indexOf(".", index);
					if (index != -1) {
						index++;
						index = ipaddress.indexOf(".", index);
						if (index != -1) {
							index++;
							index = ipaddress.indexOf(".", index);
							if (index == -1) {
								addrStr.add(ipaddress);
							}
						}
					}
				}
			}
			// Return First Interface IP Network only
			if (addrStr.size() > 0) {
				Collections.sort(addrStr);
				return addrStr.toArray(new String[addrStr.size()]);
			}
		}
		return new String[] { "127.0.0.1" };
	}

	public static boolean isNetworkPortUseable(int port) {
		// True only if a TCP server socket and then a UDP socket can each bind the port; any
		// failure (port in use, no permission, out of range) gives false.
		try {
			ServerSocket testTCP = new ServerSocket(port);
			testTCP.close();
			DatagramSocket testUDP = new DatagramSocket(port);
			testUDP.close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

}
