/*
 * Tests DS7188Port against a fake device thread on a loopback ServerSocket bound at the registered
 * DANNY_STYLE_7188 port. The device reads frames up to '>', records the command inside and answers
 * some of them. The test's listener sorts each incoming message into connection, debug, custom or
 * system and checks their order and text. A plain test checks how control and debug messages
 * render, and a third sends one reply in two writes to check that the port joins the pieces and
 * dispatches the frame once.
 */
package dksh.ds7188;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dksh.ServicesPortRegister;
import dksh.dataport.Peers;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * DS7188 controller on 127.0.0.1 at the registered service port: text frames &lt;cmd|param&gt;,
 * debug text in braces.
 */
@Timeout(20)
class DS7188PortTest {

	@Test
	void controllerAcknowledgesAndReports() throws Exception {
		// Synchronized lists because the device thread and the port's listener calls write to them
		// while the test thread reads them.
		List<String> received = Collections.synchronizedList(new ArrayList<>());
		List<String> events = Collections.synchronizedList(new ArrayList<>());
		// Backlog 1 on the loopback address: only the single client opened by openPort is
		// expected.
		try (ServerSocket server = new ServerSocket(ServicesPortRegister.DANNY_STYLE_7188.getPort(), 1, InetAddress.getLoopbackAddress())) {
			Thread device = new Thread(() -> {
				try (Socket s = server.accept()) {
					InputStream in = s.getInputStream();
					OutputStream out = s.getOutputStream();
					while (true) {
						ByteArrayOutputStream frame = new ByteArrayOutputStream();
						int b;
						// Reads one byte at a time until '>' ends a frame; -1 means the port
						// closed the socket, which ends the thread quietly. The '>' itself is not
						// kept, so "<DOOR|1>" leaves "<DOOR|1" in frame.
						while ((b = in.read()) != '>') {
							if (b < 0) return;
							frame.write(b);
						}
						// substring(1) drops the opening '<', so "<DOOR|1" becomes "DOOR|1".
						String cmd = frame.toString().substring(1);
						received.add(cmd);
						// The DOOR reply puts a braced debug text in front of the frame, so one
						// write carries both a debug and a command message; commands other than
						// these two get no reply.
						if (cmd.equals("*")) out.write("<*>".getBytes());
						else if (cmd.equals("DOOR|1")) out.write("{door opening}<DOOR|OK>".getBytes());
						out.flush();
					}
				} catch (Exception e) {
				}
			});
			// Daemon so a device thread still blocked in read does not keep the JVM alive after
			// the test.
			device.setDaemon(true);
			device.start();

			DS7188Port ds = new DS7188Port();
			ds.addDS7188Listener(e -> {
				DS7188Message m = e.getMessage();
				// Connection and debug messages are matched by type first; only the remaining ones
				// are split by maybeCustomCommand.
				String kind = m instanceof DS7188ConnectionMessage ? "conn" : m instanceof DS7188DebugMessage ? "debug" : m.maybeCustomCommand() ? "custom" : "system";
				events.add(kind + " " + m);
			});
			ds.openPort("127.0.0.1");
			assertTrue(ds.isAlive());
			assertTrue(ds.sendMessage(new DS7188ControlMessage("DOOR", "1")));
			// Three events at least: Connected, the debug text and the DOOR reply.
			assertTrue(Peers.waitFor(3000, () -> events.size() >= 3));
			ds.closePort();
			assertTrue(Peers.waitFor(3000, () -> events.contains("conn Disconnected")));
			// The device must see "*" first, a frame the port sends by itself after connecting,
			// and only then the DOOR command.
			assertEquals(List.of("*", "DOOR|1"), received.subList(0, 2));
			assertEquals("conn Connected", events.get(0));
			// The listener strings show the message text without its braces or angle brackets.
			assertTrue(events.containsAll(List.of("debug door opening", "custom DOOR|OK")), events.toString());
		}
	}

	@Test
	void framesAreSplitIntoCommandAndText() {
		// MODE is written as "~" in the frame, and toString gives the frame without its angle
		// brackets.
		DS7188Message mode = new DS7188ControlMessage(SystemCommand.MODE, "1");
		assertEquals("<~|1>", mode.dataStr);
		assertEquals("~|1", mode.toString());
		assertTrue(mode.isSystemCommand());
		assertFalse(new DS7188ControlMessage("LAMP").isSystemCommand());
		// An empty parameter leaves out the '|' separator.
		assertEquals("<LAMP>", new DS7188ControlMessage("LAMP", "").dataStr);
		assertFalse(new DS7188DebugMessage("{x}").isSystemCommand());
	}

	@Test
	void frameSplitAcrossPacketsIsDispatchedOnce() throws Exception {
		List<String> events = Collections.synchronizedList(new ArrayList<>());
		try (ServerSocket server = new ServerSocket(ServicesPortRegister.DANNY_STYLE_7188.getPort(), 1, InetAddress.getLoopbackAddress())) {
			Thread device = new Thread(() -> {
				try (Socket s = server.accept()) {
					OutputStream out = s.getOutputStream();
					// the trailer of the reply comes a moment after its start
					out.write("<DOOR|".getBytes());
					out.flush();
					// The pause makes the two halves arrive in separate reads on the port side.
					Thread.sleep(300);
					out.write("OK>".getBytes());
					out.flush();
					// Blocks until the port closes, so the socket stays open while the test checks
					// the reply.
					s.getInputStream().read();
				} catch (Exception e) {
				}
			});
			device.setDaemon(true);
			device.start();

			DS7188Port ds = new DS7188Port();
			ds.addDS7188Listener(e -> {
				// Connection events are skipped so only data frames are counted.
				if (!(e.getMessage() instanceof DS7188ConnectionMessage)) events.add(e.getMessage().dataStr);
			});
			ds.openPort("127.0.0.1");
			assertTrue(Peers.waitFor(3000, () -> events.contains("<DOOR|OK>")));
			// Extra wait so that a second dispatch of a partial or repeated frame would show up
			// before the exact-list check.
			Thread.sleep(200);
			ds.closePort();
			assertEquals(List.of("<DOOR|OK>"), new ArrayList<>(events));
		}
	}
}
