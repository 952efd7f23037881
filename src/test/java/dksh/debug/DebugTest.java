/*
 * Checks that file logging filters messages by their item's level and writes entries as CSV, and
 * that a telnet debug writer streams log lines to a connected client. Debug state is global, so
 * the first test restores the old log folder in finally and the second removes its writer. Log
 * output is flushed and polled for, since entries are not shown to appear on disk at once.
 */
package dksh.debug;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

@Timeout(20)
class DebugTest {

	@Test
	void logFileKeepsLevelsOfItsItem(@TempDir File dir) throws Exception {
		// The log folder is static state shared with other tests, so it is saved here and restored
		// in finally.
		File oldFolder = Debug.getLogFolder();
		Debug.setLogFile(dir, "unit");
		try {
			// With ALGORITHMS set to the INFORMATION ordinal, a message at level 3 is kept and one
			// at level 7 is dropped.
			DebugItem.ALGORITHMS.setLogLevel(DebugLevel.INFORMATION.ordinal());
			Debug debug = new Debug(DebugItem.ALGORITHMS, "Main");
			debug.log(3, "kept at level 3");
			debug.log(7, "dropped at level 7");
			debug.log(new IllegalStateException("boom"));
			// The file name is today's date, then "_unit", then the extension of the INFORMATION
			// level.
			File csv = new File(dir, new SimpleDateFormat("yyyyMMdd").format(new Date()) + "_unit" + DebugLevel.INFORMATION.getExtension());
			String text = "";
			// Flushes and rereads up to 300 times at 10 ms (about 3 seconds) until the exception
			// text appears in the file.
			for (int i = 0; i < 300 && !text.contains("boom"); i++) {
				Debug.flush();
				Thread.sleep(10);
				if (csv.exists()) text = new String(Files.readAllBytes(csv.toPath()), "UTF-8");
			}
			assertTrue(text.contains("kept at level 3"), text);
			// The CSV must contain the WARNING flag as a quoted field.
			assertTrue(text.contains("\"" + DebugLevel.WARNING.getFlag() + "\""), text);
			assertTrue(text.contains("boom"), text);
			assertFalse(text.contains("dropped at level 7"), text);
		} finally {
			Debug.setLogFile(oldFolder, null);
		}
	}

	@Test
	void telnetServerShowsLogLines() throws Exception {
		int port;
		// Binds an ephemeral port only to learn a free number, then releases it for the telnet
		// server.
		try (ServerSocket probe = new ServerSocket(0)) {
			port = probe.getLocalPort();
		}
		DebugTelnetServer telnet = new DebugTelnetServer(Debug.THREAD_GROUP, "Debug Telnet Server", port);
		Debug.addDebugWriter(telnet);
		try (Socket client = new Socket(InetAddress.getByName("127.0.0.1"), port)) {
			client.setSoTimeout(10000);
			BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
			// The server sends a greeting line first, so it is read before any log line is
			// expected.
			assertTrue(in.readLine().contains("Debug Telnet"));
			Debug.setLog(DebugItem.NETWORK, 1, "line for telnet");
			Debug.flush();
			String line = in.readLine();
			// Each streamed line ends with " - " followed by the message.
			assertTrue(line.endsWith(" - line for telnet"), line);
		} finally {
			// The writer is global, so removing it keeps later logging from going to a closed
			// client.
			Debug.removeDebugWriter(telnet);
		}
	}
}
