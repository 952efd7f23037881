/*
 * Opens DataPort with settings strings for a TCP client, a TCP server, a UDP socket and a serial
 * port. Each test checks that bytes sent reach a real peer and that bytes from the peer can be
 * read back. Peers supplies the other end: a one-client loopback TCP server, or a socat pty pair
 * registered as COM7. Incoming data arrives asynchronously, so each test polls with Peers.waitFor
 * on the buffer length or the listener count before it reads.
 */
package dksh.dataport;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * DataPort moving bytes over each kind of connection its settings string selects.
 */
@Timeout(20)
class DataPortTest {

	/** Counts DATA_AVAILABLE notifications. */
	static class Counter implements DataPortListener {
		/**
		 * Incremented on each notifyDataAvailable; the tests only check that it becomes positive.
		 */
		final AtomicInteger data = new AtomicInteger();
		/**
		 * Incremented on each notifyTcpConnected; the UDP test expects at least one after a
		 * datagram arrives from a new sender.
		 */
		final AtomicInteger connected = new AtomicInteger();
		public void notifyTcpConnected(InetAddress a) { connected.incrementAndGet(); }
		public void notifyTcpDisconnected(InetAddress a) { }
		public void notifyDataAvailable(InetSocketAddress a) { data.incrementAndGet(); }
		public void notifyCommunicationError() { }
	}

	@Test
	void tcpClientSendsAndReceives() throws Exception {
		// The peer reads five bytes and sends them back upper-cased, so "hello" returns as
		// "HELLO".
		try (Peers.Tcp peer = new Peers.Tcp((in, out) -> {
			byte[] got = Peers.read(in, 5);
			out.write(new String(got).toUpperCase().getBytes());
			out.flush();
		})) {
			DataPort port = new DataPort("test");
			Counter counter = new Counter();
			port.addDataPortListener(counter);
			port.openPort("TCPCLIENT-127.0.0.1:" + peer.port());
			assertEquals(DataPortType.TCPCLIENT, port.getType());
			// The address is normalised, so the check passes whether the port reports the numeric
			// loopback address or the name localhost.
			assertEquals("tcpclient-localhost:" + peer.port(), port.getConnectionString().replace("127.0.0.1", "localhost"));
			assertTrue(port.txString("hello"));
			assertTrue(port.flush());
			assertTrue(Peers.waitFor(3000, () -> counter.data.get() > 0));
			assertTrue(Peers.waitFor(3000, () -> { try { return port.length() >= 5; } catch (Exception e) { return false; } }));
			assertEquals("HELLO", port.rxString());
			port.closePort();
			assertTrue(port.isClosed());
		}
	}

	@Test
	void previewLongerThanReceivedAddsNoBytes() throws Exception {
		try (Peers.Tcp peer = new Peers.Tcp((in, out) -> {
			out.write("ab".getBytes());
			out.flush();
			// Blocks on a read so the peer keeps the connection open while the test previews.
			Peers.read(in, 1);
		})) {
			DataPort port = new DataPort("test");
			port.openPort(peer.portString());
			assertTrue(Peers.waitFor(3000, () -> { try { return port.length() >= 2; } catch (Exception e) { return false; } }));
			// Asks for four bytes when only two are buffered; the buffer must stay at two.
			port.preview(4);
			assertEquals(2, port.length());
			assertEquals("ab", port.rxString());
			port.closePort();
		}
	}

	@Test
	void tcpServerTalksToClient() throws Exception {
		int tcpPort;
		// Finds a free port by binding to port 0 and closing the socket; DataPort then listens on
		// that number.
		try (ServerSocket probe = new ServerSocket(0)) {
			tcpPort = probe.getLocalPort();
		}
		DataPort port = new DataPort("test");
		Counter counter = new Counter();
		port.addDataPortListener(counter);
		port.openPort("tcpserver-" + tcpPort);
		try (Socket client = new Socket(InetAddress.getLoopbackAddress(), tcpPort)) {
			client.getOutputStream().write("ping".getBytes());
			assertTrue(Peers.waitFor(3000, () -> { try { return port.length() >= 4; } catch (Exception e) { return false; } }));
			assertEquals("ping", port.rxString());
			assertTrue(Peers.waitFor(3000, () -> counter.data.get() >= 1));
			// The connection string reports the number of connected clients, here the one test
			// socket.
			assertEquals("tcpserver-1 Clients", port.getConnectionString());
			port.txString("pong");
			port.flush();
			assertEquals("pong", new String(Peers.read(client.getInputStream(), 4)));
		} finally {
			port.closePort();
		}
	}

	@Test
	void udpSocketExchangesDatagrams() throws Exception {
		int udpPort;
		try (DatagramSocket probe = new DatagramSocket(0)) {
			udpPort = probe.getLocalPort();
		}
		DataPort port = new DataPort("test");
		Counter counter = new Counter();
		port.addDataPortListener(counter);
		port.openPort("udpsocket-" + udpPort);
		try (DatagramSocket peer = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			peer.setSoTimeout(3000);
			// The 0xFF byte checks that rxData returns bytes as unsigned ints, 255 rather than -1.
			byte[] hello = {1, 2, 3, (byte) 0xFF};
			peer.send(new DatagramPacket(hello, hello.length, InetAddress.getLoopbackAddress(), udpPort));
			assertTrue(Peers.waitFor(3000, () -> { try { return port.length() >= 4; } catch (Exception e) { return false; } }));
			assertArrayEquals(new int[] {1, 2, 3, 0xFF}, port.rxData(4));
			assertTrue(counter.connected.get() >= 1);

			// For a UDP port, txData takes the destination address along with the payload.
			assertTrue(port.txData(new InetSocketAddress(InetAddress.getLoopbackAddress(), peer.getLocalPort()), new int[] {0x10, 0x20, 0x30}));
			DatagramPacket packet = new DatagramPacket(new byte[100], 100);
			peer.receive(packet);
			// the datagram holds the payload only, not the address header
			assertArrayEquals(new byte[] {0x10, 0x20, 0x30}, Arrays.copyOf(packet.getData(), packet.getLength()));
		} finally {
			port.closePort();
		}
	}

	@Test
	void serialPortThroughPty(@TempDir File dir) throws Exception {
		// The test is skipped by an assumption when socat is not installed.
		try (Peers.Pty pty = new Peers.Pty(dir, "COM7")) {
			assertTrue(Arrays.asList(DataPort.getSerialPortList()).contains("COM7"));
			DataPort port = new DataPort("test");
			Counter counter = new Counter();
			port.addDataPortListener(counter);
			port.openPort(pty.portString(19200));
			try {
				assertEquals("serial-COM7,19200,8,N,1", port.getConnectionString());
				assertTrue(port.txString("AT\r\n"));
				InputStream in = pty.in();
				assertEquals("AT\r\n", new String(Peers.read(in, 4)));
				OutputStream out = pty.out();
				out.write("OK\r\n".getBytes());
				out.flush();
				assertTrue(Peers.waitFor(3000, () -> { try { return port.lineready(); } catch (Exception e) { return false; } }));
				assertTrue(Peers.waitFor(3000, () -> counter.data.get() >= 1));
				assertEquals("OK", port.rxStringCRLF());
				// the same port cannot be opened twice
				DataPort second = new DataPort("test2");
				// A second open of COM7 while the first port holds it throws DataPortException.
				assertThrows(DataPortException.class, () -> second.openPort(pty.portString(9600)));
			} finally {
				port.closePort();
			}
			assertTrue(port.isClosed());
		}
		// An unknown port name, and a settings string without data bits, parity and stop bits,
		// both throw.
		assertThrows(DataPortException.class, () -> new DataPort("x").openPort("serial-COM99,9600,8,N,1"));
		assertThrows(DataPortException.class, () -> new DataPort("x").openPort("serial-COM7,9600"));
	}
}
