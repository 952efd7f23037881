/*
 * Tests DeviceMonitor with the system monitors and a PingLogger aimed at the loopback address,
 * redirecting the log folder into a temp directory. holds reads a saved .dat file as a UTF header,
 * two ints whose product is the number of doubles, and then those doubles, and looks for one exact
 * value. A second test runs an icmp4j ping on loopback to check that ICMP works on this machine at
 * all.
 */
package dksh.devmon;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;

import org.icmp4j.IcmpPingRequest;
import org.icmp4j.IcmpPingResponse;
import org.icmp4j.IcmpPingUtil;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import dksh.debug.Debug;

@Timeout(30)
class DeviceMonitorTest {

	private static boolean holds(File dat, double wanted) throws Exception {
		try (DataInputStream in = new DataInputStream(new FileInputStream(dat))) {
			in.readUTF();
			// The two ints multiply to the number of doubles; for example 2 and 3 mean six values
			// follow.
			int values = in.readInt() * in.readInt();
			// Uses exact double equality, so only a value stored as exactly 100.0 matches.
			for (int i = 0; i < values; i++) if (in.readDouble() == wanted) return true;
		}
		return false;
	}

	/** DeviceMonitor with the system monitors and a PingLogger pinging this machine. */
	@Test
	void pingLoggerOnLoopbackSavesFullRate(@TempDir File dir) throws Exception {
		File oldFolder = Debug.getLogFolder();
		Debug.setLogFile(dir, "devmon");
		try {
			DeviceMonitor.addSystemMonitors();
			PingLogger ping = new PingLogger(new String[] { "127.0.0.1" }, 100);
			DeviceMonitor.addLogger(ping);
			// Gives the ping logger 700 ms to collect results before runTask saves them.
			Thread.sleep(700);
			// Runs the monitor's task once directly, so the files are written now instead of on
			// its schedule.
			DeviceMonitor.getInstance().runTask();
			File folder = new File(dir, "monitor");
			assertTrue(holds(new File(folder, "Ping Log.dat"), 100.0));
			assertTrue(new File(folder, "Thread Counter.dat").isFile());
			DeviceMonitor.closeAll();
			// The saved value is still there after closeAll.
			assertTrue(holds(new File(folder, "Ping Log.dat"), 100.0));
		} finally {
			Debug.setLogFile(oldFolder, null);
		}
	}

	@Test
	void icmpPingAnswersOnLoopback() {
		IcmpPingRequest request = IcmpPingUtil.createIcmpPingRequest();
		request.setHost("127.0.0.1");
		request.setTimeout(1000);
		IcmpPingResponse response = IcmpPingUtil.executePingRequest(request);
		assertTrue(response.getSuccessFlag(), IcmpPingUtil.formatResponse(response));
		assertTrue(IcmpPingUtil.formatResponse(response).startsWith("Reply from 127.0.0.1"));
	}
}
