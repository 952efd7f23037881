/*
 * Tests FieldNet over loopback UDP and the packet form of FieldNetMessage. Two tests start real
 * servers on free ports: one sends a command from a central server to one of two members and waits
 * for the delivery and the acknowledgement. The other sends a broken packet and expects a NAK. The
 * rest build packets in memory, parse them back and check the NAK types for broken input. They
 * also check the member roles read from config/device_fieldnet.xml.
 */
package dksh.fieldnet;

import static org.junit.jupiter.api.Assertions.*;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

class FieldNetTest {
	/**
	 * All sockets bind to loopback, so the tests send nothing onto the network.
	 */
	static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

	/**
	 * Binds a UDP socket to port 0 so that the system picks a free port, then closes it and
	 * returns the number for a server to bind next.
	 */
	static int freePort() throws Exception {
		try(DatagramSocket s = new DatagramSocket(0, LOOPBACK)) { return s.getLocalPort(); }
	}

	/** A FieldNetMonitor that only records the messages acknowledged by a member. */
	static class AckMonitor implements FieldNetMonitor {
		/**
		 * The monitor's callbacks may run on the server's own threads, so the acknowledged source
		 * messages go into a blocking queue that the test polls with a timeout.
		 */
		final LinkedBlockingQueue<FieldNetMessage> acked = new LinkedBlockingQueue<>();
		public void memberStatusChanged(FieldNetMember member, boolean onlineStatus) {}
		public void memberPingSuccess(FieldNetMember member) {}
		public void messageSendFailure(FieldNetMember member, FieldNetMessage message, FieldNetNakType nakType) {}
		public void messageSendSuccess(FieldNetMember member, FieldNetMessage sourceMessage, FieldNetMessage ackMessage) { acked.add(sourceMessage); }
	}

	/** Server and two members on loopback: a command reaches the listener of the member it is sent to and is acknowledged. */
	@Test
	@Timeout(20)
	void commandIsDeliveredAndAcknowledged() throws Exception {
		// One port for the central server and one for each member, each taken from a socket that
		// has already been closed.
		int ps = freePort(), pa = freePort(), pb = freePort();
		FieldNetServer server = new FieldNetServer(ps);
		// The server lists a first and b second; the test later takes member index 1 as b.
		server.addMember(new FieldNetMember("127.0.0.1", pa));
		server.addMember(new FieldNetMember("127.0.0.1", pb));
		FieldNetServer a = new FieldNetServer(pa);
		// Each member lists only the central server, so a and b know nothing of each other.
		a.addMember(new FieldNetMember("127.0.0.1", ps));
		FieldNetServer b = new FieldNetServer(pb);
		b.addMember(new FieldNetMember("127.0.0.1", ps));
		LinkedBlockingQueue<String> atA = new LinkedBlockingQueue<>(), atB = new LinkedBlockingQueue<>();
		a.addFieldNetListener(recorder(atA));
		b.addFieldNetListener(recorder(atB));
		AckMonitor monitor = new AckMonitor();
		server.addFieldNetMonitor(monitor);
		try {
			// Servers are started only after their members, listeners and monitor are in place, so
			// no early message is missed.
			server.start(); a.start(); b.start();
			// sendCommand returns the task ID, which the acknowledgement seen by the monitor must
			// carry.
			long task = server.getMembers().get(1).sendCommand(FieldNetCommand.IO_BOARD_STATUS_CHANGED, "ON", "3");
			// The listener formats the command code followed by its parameters, so ON and 3 arrive
			// as "IOBSC ON,3".
			assertEquals("IOBSC ON,3", atB.poll(10, TimeUnit.SECONDS));
			FieldNetMessage acked = monitor.acked.poll(10, TimeUnit.SECONDS);
			assertNotNull(acked);
			assertEquals(task, acked.getTaskId());
			// A short wait that expects nothing, enough to catch a command wrongly delivered to
			// member a.
			assertNull(atA.poll(300, TimeUnit.MILLISECONDS), "only the addressed member gets the command");
		} finally {
			// All three servers are closed even when an assertion fails, so that their ports are
			// released.
			server.close(); a.close(); b.close();
		}
	}

	/**
	 * A listener that accepts only IO_BOARD_STATUS_CHANGED and queues each command as its code, a
	 * space, and its parameters joined by commas.
	 */
	private static FieldNetListener recorder(LinkedBlockingQueue<String> queue) {
		return new FieldNetListener() {
			public boolean acceptCommand(FieldNetMember fromMember, FieldNetCommand cmd) { return cmd == FieldNetCommand.IO_BOARD_STATUS_CHANGED; }
			public void commandArrived(FieldNetMember fromMember, FieldNetMessage message, FieldNetCommand cmd, String[] cmdPara) {
				queue.add(cmd.getCode() + " " + String.join(",", cmdPara));
			}
			public void resultArrived(FieldNetMember fromMember, FieldNetMessage message, FieldNetCommand cmd, String[] cmdPara) {}
		};
	}

	/** A packet of an undefined message type is answered with a NAK to its sender. */
	@Test
	@Timeout(20)
	void malformedMessageIsAnsweredWithNak() throws Exception {
		int ps = freePort();
		FieldNetServer server = new FieldNetServer(ps);
		try(DatagramSocket client = new DatagramSocket(0, LOOPBACK)) {
			server.start();
			client.setSoTimeout(500);
			byte[] bad = new byte[20]; // sent time 0 and message type 0 (NULL)
			// The test expects this byte to come back as the NAK's task ID, 7.
			bad[11] = 7;
			// Up to ten attempts at 500 ms each; a timeout means the server is not yet bound, so
			// the packet is sent again.
			for(int i = 0; i < 10; i++) {
				client.send(new DatagramPacket(bad, bad.length, LOOPBACK, ps));
				DatagramPacket reply = new DatagramPacket(new byte[1024], 1024);
				try { client.receive(reply); } catch(java.net.SocketTimeoutException e) { continue; } // server still binding
				// The reply is cut to its received length before parsing, because the receive
				// buffer is 1024 bytes.
				FieldNetMessage nak = new FieldNetMessage(reply.getAddress(), reply.getPort(), Arrays.copyOf(reply.getData(), reply.getLength()));
				assertEquals(FieldNetMessageType.NAK, nak.getType());
				assertEquals(FieldNetNakType.NULL_MESSAGE_TYPE_FOUND, nak.getNakType());
				assertEquals(7, nak.getTaskId());
				// One well-formed NAK is enough; returning here skips the failure below.
				return;
			}
			fail("no NAK received");
		} finally {
			server.close();
		}
	}

	/** Build and parse: a command survives the packet form; broken packets raise the matching NAK type. */
	@Test
	void messageBuildAndParse() throws Exception {
		FieldNetMessage sent = new FieldNetMessage(FieldNetCommand.IO_BOARD_STATUS_CHANGED, "OFF", "12");
		// Sets a non-zero send time; the zeroed copy below shows that a packet whose first eight
		// bytes are zero is refused with REMOTE_TIME_NOT_RECEIVED.
		sent.refreshSendTime();
		// The packet is cut to its length, so the parser sees exactly the bytes that would be
		// sent.
		byte[] packet = Arrays.copyOf(sent.getPacketData(0), sent.getPacketLength(0));
		FieldNetMessage got = new FieldNetMessage(LOOPBACK, 1, packet);
		assertEquals(FieldNetMessageType.COMMAND, got.getType());
		assertEquals(FieldNetCommand.IO_BOARD_STATUS_CHANGED, got.getCommand());
		assertArrayEquals(new String[] { "OFF", "12" }, got.getParameter());
		// The task ID survives the round trip, so a reply can be matched to its command.
		assertEquals(sent.getTaskId(), got.getTaskId());

		FieldNetMessageBuildException shortPacket = assertThrows(FieldNetMessageBuildException.class,
				() -> new FieldNetMessage(LOOPBACK, 1, new byte[10]));
		assertEquals(FieldNetNakType.PACKET_SIZE_NOT_COMPATIBLE, shortPacket.getNakType());

		byte[] noTime = packet.clone();
		Arrays.fill(noTime, 0, 8, (byte)0);
		FieldNetMessageBuildException zeroTime = assertThrows(FieldNetMessageBuildException.class,
				() -> new FieldNetMessage(LOOPBACK, 1, noTime));
		assertEquals(FieldNetNakType.REMOTE_TIME_NOT_RECEIVED, zeroTime.getNakType());
		// Even a refused packet yields a NAK carrying the sender's task ID, so the NAK can be
		// matched to the command that failed.
		assertEquals(sent.getTaskId(), zeroTime.getNakMessage().getTaskId());
	}

	/** A reply RESULT keeps a parameter with multi-byte characters whole through the packet form. */
	@Test
	void replyResultKeepsMultiByteParameter() throws Exception {
		FieldNetMessage command = new FieldNetMessage(FieldNetCommand.BARRIER_UP);
		// A RESULT reply built from the command keeps the command's task ID as its source task ID,
		// as checked after the parse.
		FieldNetMessage reply = new FieldNetMessage(command, FieldNetCommand.BARRIER_UP, true, "閘門已開");
		reply.refreshSendTime();
		byte[] packet = Arrays.copyOf(reply.getPacketData(0), reply.getPacketLength(0));
		FieldNetMessage got = new FieldNetMessage(LOOPBACK, 1, packet);
		assertEquals(FieldNetMessageType.RESULT, got.getType());
		assertEquals(command.getTaskId(), got.getSourceTaskId());
		// The parameter must come back with the same characters; cutting a multi-byte character
		// would change it.
		assertArrayEquals(new String[] { "閘門已開" }, got.getParameter());
	}

	/** Roles from config/device_fieldnet.xml: the role filter decides which members join, own entries give the own roles. */
	@Test
	void memberRolesFromConfig() throws Exception {
		// Port 0 is never started here; these servers only load the config.
		FieldNetServer all = new FieldNetServer(0);
		all.loadConfig(new String[0]);
		// With no own addresses and no filter, both members in the shipped config join; only the
		// second is the system monitor.
		assertEquals(2, all.getMembers().size());
		assertFalse(all.getMembers().get(0).isSystemMonitor());
		assertTrue(all.getMembers().get(1).isSystemMonitor());

		FieldNetServer monitorOnly = new FieldNetServer(0);
		// Filtering on MONITOR leaves only the member at 127.0.0.3.
		monitorOnly.loadConfig(new String[0], FieldNetMemberRole.MONITOR);
		assertEquals(1, monitorOnly.getMembers().size());
		assertEquals("127.0.0.3", monitorOnly.getMembers().get(0).toString());

		FieldNetServer self = new FieldNetServer(0);
		// When both config addresses are given as this server's own, neither joins as a member,
		// and the roles of those entries become the server's own roles.
		self.loadConfig(new String[] { "127.0.0.2", "127.0.0.3" });
		assertTrue(self.getMembers().isEmpty());
		assertEquals(new ArrayList<>(Arrays.asList(FieldNetMemberRole.MONITOR)), self.getSelfRoles());

		// A role entry such as "MONITOR:004" keeps its ID when it makes the member the monitor.
		FieldNetMember member = new FieldNetMember(LOOPBACK, 8099);
		member.addRole(FieldNetMemberRole.MONITOR, "004");
		assertTrue(member.isSystemMonitor());
		assertEquals("004", member.getRoleID(FieldNetMemberRole.MONITOR));
	}
}
