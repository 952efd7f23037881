/*
 * Starts a JWinsockServer on a free local port and connects a JWinsock client. It checks one line
 * going out, its echo coming back, and the close being seen by the server. Listeners put what
 * arrives into blocking queues, and the test thread polls them with timeouts, so a missing message
 * fails as null instead of hanging.
 */
package dksh.winsock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

@Timeout(20)
class JWinsockTest {

	@Test
	void serverAndClientExchangeLines() throws Exception {
		int port;
		// Binding port 0 lets the system pick a free port; the probe socket is closed so the
		// server can take that port.
		try (ServerSocket probe = new ServerSocket(0)) {
			port = probe.getLocalPort();
		}
		final BlockingQueue<String> atServer = new ArrayBlockingQueue<String>(10);
		final BlockingQueue<String> atClient = new ArrayBlockingQueue<String>(10);
		JWinsockServer server = new JWinsockServer(port);
		server.addJWinsockServerListener(new JWinsockServerListener() {
			// Each accepted client gets a listener that records its data and answers with "echo "
			// plus the same text.
			public void clientConnected(int index, JWinsock clientWinsock) {
				clientWinsock.addJWinsockListener(new JWinsockListener() {
					public void dataReceived(int index, JWinsock winsock, String dataStr, int[] data) {
						atServer.add(dataStr);
						try {
							winsock.sendData("echo " + dataStr);
						} catch (Exception e) {
							atServer.add(e.toString());
						}
					}

					public void remoteClosed(int index, JWinsock winsock) {
						atServer.add("closed");
					}
				});
			}
		});
		JWinsock client = null;
		// Retries for up to 50 rounds of 50 ms while the server is not yet accepting connections.
		for (int i = 0; i < 50 && null == client; i++) {
			try {
				client = new JWinsock(InetAddress.getByName("127.0.0.1"), port);
			} catch (java.net.ConnectException notYet) {
				Thread.sleep(50);
			}
		}
		try {
			client.addJWinsockListener(new JWinsockListener() {
				public void dataReceived(int index, JWinsock winsock, String dataStr, int[] data) {
					atClient.add(dataStr);
				}

				public void remoteClosed(int index, JWinsock winsock) {
				}
			});
			// Waits until the server counts the client before anything is sent.
			for (int i = 0; i < 100 && server.size() == 0; i++) Thread.sleep(20);
			Thread.sleep(200);
			assertTrue(client.sendData("hello\r\n"));
			assertEquals("hello\r\n", atServer.poll(5, TimeUnit.SECONDS));
			assertEquals("echo hello\r\n", atClient.poll(5, TimeUnit.SECONDS));
			client.close();
			// Closing the client fires remoteClosed on the server's side.
			assertEquals("closed", atServer.poll(5, TimeUnit.SECONDS));
		} finally {
			server.close();
		}
	}
}
