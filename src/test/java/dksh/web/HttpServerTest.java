package dksh.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

@Timeout(20)
class HttpServerTest {

	/**
	 * The OS picks the port for port 0. The probe socket closes on return, which leaves the port
	 * free for the server to bind.
	 */
	private static int freePort() throws Exception {
		try (ServerSocket probe = new ServerSocket(0)) {
			return probe.getLocalPort();
		}
	}

	/** Sends the request lines and returns the reply up to the blank line (and the body when asked). */
	private static String request(int port, boolean withBody, String... lines) throws Exception {
		// Each line ends in CRLF, and an extra CRLF ends the headers. Without withBody, reading
		// stops at the first blank line. With it, that blank line starts the body, and reading
		// stops at the next blank line, at a line holding "</html>" or at end of stream. readLine
		// drops the CR, so the reply comes back joined with "\n".
		try (Socket s = new Socket(InetAddress.getByName("127.0.0.1"), port)) {
			// A server that never answers makes readLine throw after 10 s, so the test does not
			// hang.
			s.setSoTimeout(10000);
			PrintStream out = new PrintStream(s.getOutputStream(), true);
			for (String line : lines) out.print(line + "\r\n");
			out.print("\r\n");
			out.flush();
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
			StringBuilder reply = new StringBuilder();
			String line;
			boolean body = false;
			while (null != (line = in.readLine())) {
				if (line.isEmpty() && (body || !withBody)) break;
				if (line.isEmpty()) body = true;
				reply.append(line).append('\n');
				if (body && line.contains("</html>")) break;
			}
			return reply.toString();
		}
	}

	@Test
	void answersPagesAndNotFound(@TempDir File root) throws Exception {
		Files.write(new File(root, "index.html").toPath(), "<html>car park</html>".getBytes());
		int port = freePort();
		HttpServer server = new HttpServer(port);
		try {
			server.wwwRoot = root.getAbsolutePath();
			// No service provider (null) is registered here, and the server is still expected to
			// answer from wwwRoot.
			server.registerServiceProvider(null);
			server.init();
			String ok = request(port, true, "GET / HTTP/1.1", "Host: 127.0.0.1");
			assertTrue(ok.startsWith("HTTP/1.1 200 OK"), ok);
			assertTrue(ok.contains("<html>car park</html>"), ok);
			// A path that climbs out of the root must give 404, not the file.
			String missing = request(port, false, "GET /../secret.html HTTP/1.1", "Host: 127.0.0.1");
			assertTrue(missing.startsWith("HTTP/1.1 404"), missing);
		} finally {
			server.close();
		}
	}

	/** A posted form value that is not ASCII comes to the service as the text that was typed. */
	@Test
	void postedFormValueIsDecodedAsUtf8(@TempDir File root) throws Exception {
		Files.write(new File(root, "index.html").toPath(), "<html>paid</html>".getBytes());
		BlockingQueue<String> posted = new ArrayBlockingQueue<>(1);
		int port = freePort();
		HttpServer server = new HttpServer(port);
		try {
			server.wwwRoot = root.getAbsolutePath();
			// The provider's serve makes one service per connection (index, socket). That service
			// records the raw parameter and then hands it on to the normal handling.
			server.registerServiceProvider(new HttpService(server) {
				@Override
				public HttpService serve(int index, Socket socket) throws java.io.IOException {
					return new HttpService(server, index, socket) {
						@Override
						protected void processPost(String target, String parameter) throws java.io.IOException {
							posted.add(parameter);
							super.processPost(target, parameter);
						}
					};
				}
			});
			server.init();
			try (Socket s = new Socket(InetAddress.getByName("127.0.0.1"), port)) {
				// Content-Length 17 is the byte count of "name=Jos%C3%A9+Li". %C3%A9 is the UTF-8
				// form of "é" and "+" is a space, so the parameter decodes to "name=José Li".
				s.getOutputStream().write("POST /index.html HTTP/1.1\r\nContent-Length: 17\r\n\r\nname=Jos%C3%A9+Li".getBytes());
				assertEquals("name=José Li", posted.poll(10, TimeUnit.SECONDS));
			}
		} finally {
			server.close();
		}
	}

	@Test
	void webSocketHandshakeAcceptKey() throws Exception {
		int port = freePort();
		HttpServer server = new HttpServer(port);
		try {
			server.registerServiceProvider(new WebSocketService(server));
			server.init();
			// key and answer of the WebSocket protocol's own example (RFC 6455)
			String reply = request(port, false, "GET /chat HTTP/1.1", "Host: 127.0.0.1", "Upgrade: websocket",
					"Connection: Upgrade", "Sec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==", "Sec-WebSocket-Version: 13");
			assertTrue(reply.startsWith("HTTP/1.1 101"), reply);
			// The answer is the base64 SHA-1 of the key joined with the protocol GUID. The
			// trailing "\n" checks that the header line ends right after the value.
			assertTrue(reply.contains("Sec-WebSocket-Accept: s3pPLMBiTxaQ9kYGzzhZRbK+xOo=\n"), reply);
		} finally {
			server.close();
		}
	}

	@Test
	void webSocketFragmentedMessageIsDeliveredWhole() throws Exception {
		int port = freePort();
		HttpServer server = new HttpServer(port);
		BlockingQueue<String> got = new ArrayBlockingQueue<>(10);
		try {
			server.registerServiceProvider(new WebSocketService(server));
			// Frames with opCode -1 are skipped, so only message text reaches the queue.
			server.addWebSocketListener(frame -> { if (frame.opCode != -1) got.add(frame.getString()); });
			server.init();
			try (Socket s = new Socket(InetAddress.getByName("127.0.0.1"), port)) {
				OutputStream out = s.getOutputStream();
				out.write(("GET /chat HTTP/1.1\r\nHost: 127.0.0.1\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
						+ "Sec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\nSec-WebSocket-Version: 13\r\n\r\n").getBytes());
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
				// Reads past the handshake reply up to its blank line, so that only frame bytes
				// follow.
				while (!in.readLine().isEmpty()) {
				}
				// "Hel" in a non-final text frame, then "lo" in a final continuation frame, each with its own mask
				out.write(new byte[] { 0x01, (byte) 0x83, 1, 2, 3, 4, 'H' ^ 1, 'e' ^ 2, 'l' ^ 3,
						(byte) 0x80, (byte) 0x82, 5, 6, 7, 8, 'l' ^ 5, 'o' ^ 6 });
				// In RFC 6455 framing, 0x01 is a text frame without FIN and 0x80 is a final
				// continuation frame. 0x83 and 0x82 set the mask bit with lengths 3 and 2, and
				// each payload byte is XORed with mask byte i % 4.
				out.flush();
				// Both fragments must come to the listener joined as one "Hello", not as "Hel" and
				// "lo".
				assertEquals("Hello", got.poll(5, TimeUnit.SECONDS));
			}
		} finally {
			server.close();
		}
	}
}
