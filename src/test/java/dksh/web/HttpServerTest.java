package dksh.web;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

@Timeout(20)
class HttpServerTest {

	private static int freePort() throws Exception {
		try (ServerSocket probe = new ServerSocket(0)) {
			return probe.getLocalPort();
		}
	}

	/** Sends the request lines and returns the reply up to the blank line (and the body when asked). */
	private static String request(int port, boolean withBody, String... lines) throws Exception {
		try (Socket s = new Socket(InetAddress.getByName("127.0.0.1"), port)) {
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
			server.registerServiceProvider(null);
			server.init();
			String ok = request(port, true, "GET / HTTP/1.1", "Host: 127.0.0.1");
			assertTrue(ok.startsWith("HTTP/1.1 200 OK"), ok);
			assertTrue(ok.contains("<html>car park</html>"), ok);
			String missing = request(port, false, "GET /../secret.html HTTP/1.1", "Host: 127.0.0.1");
			assertTrue(missing.startsWith("HTTP/1.1 404"), missing);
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
			assertTrue(reply.contains("Sec-WebSocket-Accept: s3pPLMBiTxaQ9kYGzzhZRbK+xOo=\n"), reply);
		} finally {
			server.close();
		}
	}
}
