/*
 * Tests for WebScreen, built before each test from a config file that sets two free ports, the
 * shipped page folder as root and an 800×600 size. A WsClient stands in for the browser page: it
 * sends frames in the form "ACTION::argument" and records those the screen pushes. Listener events
 * from the screen go into a bounded queue. The static warning list is cleared both before and
 * after each test, so items do not leak from one test to another.
 */
package dksh.webscreen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The web screen with the shipped page (webscreen/) on free ports of 127.0.0.1: the page over HTTP,
 * actions and warnings over its WebSocket, and the clicks of the page back to the program.
 */
@Timeout(30)
class WebScreenTest {
	@TempDir
	File dir;
	/**
	 * Both ports come from WsClient.freePort, one for HTTP and one for the WebSocket service named
	 * in the config.
	 */
	int httpPort, wsPort;
	WebScreen ws;
	WsClient page;
	/**
	 * ArrayBlockingQueue.add throws once the 20 places are full, so a test must poll the events it
	 * causes.
	 */
	final BlockingQueue<WebScreenEvent> events = new ArrayBlockingQueue<>(20);

	@BeforeEach
	void start() throws Exception {
		httpPort = WsClient.freePort();
		wsPort = WsClient.freePort();
		File config = new File(dir, "webscreen.xml");
		// HttpRootPath is made absolute from the working directory, which must therefore hold the
		// "webscreen" folder.
		Files.writeString(config.toPath(), "<WebScreen>\n"
				+ "<HttpServerPort>" + httpPort + "</HttpServerPort>\n"
				+ "<WebSocketServerPort>" + wsPort + "</WebSocketServerPort>\n"
				+ "<HttpRootPath>" + new File("webscreen").getAbsolutePath() + "</HttpRootPath>\n"
				+ "<HttpDefaultPage>index.html</HttpDefaultPage>\n<CaptionFile>default.txt</CaptionFile>\n"
				+ "<CharacterSet>utf-8</CharacterSet>\n<WebScreenWidth>800</WebScreenWidth>\n<WebScreenHeight>600</WebScreenHeight>\n"
				+ "<AutoHideCursor>false</AutoHideCursor>\n</WebScreen>\n");
		ws = new WebScreen(config);
		ws.addWebScreenListener(events::add);
		ws.init();
		// warnItems is reached through the class and not an instance, so its state outlives any
		// one WebScreen and must be reset here.
		WebScreenWarnList.warnItems.clear();
	}

	@AfterEach
	void stop() throws Exception {
		// page stays null in tests that never call connect.
		if (null != page) page.close();
		ws.close();
		WebScreenWarnList.warnItems.clear();
	}

	/** Connects the page's WebSocket; the echo answer shows the service is connected. */
	private WsClient connect() throws Exception {
		page = new WsClient(wsPort);
		page.send("ECHO::alive");
		// Sends an echo request and waits for the reply, which proves that the socket is linked to
		// the screen.
		page.await("alive");
		// Dropping the echo frames means that later checks of received() see only the frames of
		// the test itself.
		page.clear();
		return page;
	}

	/**
	 * Lines are joined with CRLF and a blank line ends the request. transferTo reads until the
	 * server closes the connection, so a request the server drops returns "".
	 */
	private String http(String... lines) throws Exception {
		try (Socket s = new Socket(InetAddress.getByName("127.0.0.1"), httpPort)) {
			s.setSoTimeout(10000);
			s.getOutputStream().write((String.join("\r\n", lines) + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
			InputStream in = s.getInputStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			in.transferTo(reply);
			return reply.toString(StandardCharsets.UTF_8);
		}
	}

	@Test
	void servesPageAndPushesShowHideAndWarnings() throws Exception {
		String index = http("GET / HTTP/1.1", "Host: 127.0.0.1");
		assertTrue(index.startsWith("HTTP/1.1 200 OK"), index);
		assertTrue(index.contains("<title>WebScreen</title>"), index);
		// The first line of the shipped page file must be cut from the reply.
		assertFalse(index.contains("drops this first line"), "first line of the page is not sent");
		// The WebSocket port must be written into the socket address of the page.
		assertTrue(index.contains("\":" + wsPort + "/\""), "socket port filled in");
		assertTrue(index.contains("var captionFile = \"default.txt\";"), index);
		assertTrue(index.contains("css/ws-800x600.css"), index);
		// "<NULL>" in the page would mark a variable that was left unset.
		assertFalse(index.contains("<NULL>"), "every variable of the page is set");
		assertTrue(http("GET /caption/default.txt HTTP/1.1").contains("WELCOME=Welcome"));

		connect();
		ws.show("PresentScreen");
		page.await("SHOW::PresentScreen::");
		ws.hide("PresentScreen", WebScreenShowHideEffect.FADE, "slow", 400);
		page.await("HIDE::PresentScreen::fade::slow::400::");

		WebScreenWarnList warnings = new WebScreenWarnList(ws);
		// Creating the warning list hides WarnDetail at once, before any item is added.
		page.await("HIDE::WarnDetail::");
		warnings.addWarnItem("Printer", "Paper low");
		page.await("SHOW::WarnDetail::fade::");
		// The warnings go to the page as an HTML table in a POST to WarnContent.
		String table = page.await("POST::WarnContent::*");
		assertTrue(table.contains("<td id=\"WarnContentItem\">Printer</td><td id=\"WarnContentText\">Paper low</td>"), table);

		page.send("CLICK::btnOk");
		// A CLICK frame from the page reaches the listener as an event, with the element id as its
		// parameter.
		WebScreenEvent click = events.poll(5, TimeUnit.SECONDS);
		assertEquals(WebScreenClientAction.CLICK, click.getAction());
		assertEquals("btnOk", click.getParameter());
	}

	@Test
	void actionsBuildEffectChainsAndSyncReplaysState() throws Exception {
		connect();
		// optional parts only count as a chain: effect, then parameters, then time, then fadeout panel
		ws.show("a", WebScreenShowHideEffect.SLIDE, "left", 300, "b");
		page.await("SHOW::a::slide::left::300::b::");
		// A null effect ends the chain at once, so "ignored" and 300 never reach the page and only
		// "SHOW::c::" goes out.
		ws.show("c", null, "ignored", 300);
		page.await("SHOW::c::");
		// Null parameters end the chain after the effect, so the 300 is dropped and "blind" is the
		// last part.
		ws.hide("d", WebScreenShowHideEffect.BLIND, null, 300);
		page.await("HIDE::d::blind::");

		// An element that was never shown or hidden counts as showing.
		assertTrue(ws.isShowing("never-touched"));
		assertFalse(ws.isShowing("d"));
		ws.show("d");
		assertTrue(ws.isShowing("d"));

		// post and caption replace each other for one element
		ws.post("msg", "hello");
		ws.caption("msg", "WELCOME");
		assertTrue(ws.isCaptioned("msg", "WELCOME"));
		// The caption has replaced the post, so the earlier post no longer counts.
		assertFalse(ws.isPosting("msg", "hello"));
		ws.post("msg", "again");
		assertFalse(ws.isCaptioned("msg", "WELCOME"));
		// css is kept per element and property
		ws.css("msg", "color", "red");
		ws.css("msg", "width", "10px");
		ws.css("msg", "color", "blue");
		assertTrue(ws.isStyled("msg", "color", "blue"));
		assertFalse(ws.isStyled("msg", "color", "red"));
		assertTrue(ws.isStyled("msg", "width", "10px"));
		ws.hide("c");
		ws.caption("title", "THANK_YOU");
		// the actions go out on the sender thread: wait for all 12 before asking for the replay
		for (int i = 0; i < 50 && page.received().size() < 12; i++) Thread.sleep(100);
		assertEquals(Arrays.asList("SHOW::a::slide::left::300::b::", "SHOW::c::", "HIDE::d::blind::", "SHOW::d::", "POST::msg::hello",
				"CAPTION::msg::WELCOME", "POST::msg::again", "CSS::msg::color::red", "CSS::msg::width::10px", "CSS::msg::color::blue",
				"HIDE::c::", "CAPTION::title::THANK_YOU"), page.received(), "in the order asked for");

		page.clear();
		page.send("SYNC::");
		// The replay ends with the last CSS value, so waiting for it means the whole replay has
		// arrived.
		page.await("CSS::msg::width::10px");
		// The replay keeps only the last state of each element. Shows and hides come without
		// effects or the trailing "::", then captions, posts and CSS. The caption WELCOME and the
		// color red were replaced and do not come back.
		assertEquals(Arrays.asList("SHOW::a", "SHOW::d", "HIDE::c", "CAPTION::title::THANK_YOU", "POST::msg::again",
				"CSS::msg::color::blue", "CSS::msg::width::10px"), page.received());

		// a frame without a known action reaches no listener; CTRL does, with the rest as parameter
		page.send("JUMP::x");
		page.send("CTRL::next::1");
		WebScreenEvent ctrl = events.poll(5, TimeUnit.SECONDS);
		assertEquals(WebScreenClientAction.CTRL, ctrl.getAction());
		assertEquals(Arrays.asList("next", "1"), Arrays.asList(ctrl.getParameters()));
		// JUMP is not a known action, so no event came from it. The only event taken was CTRL,
		// with "next" and "1" split out as its parameters.
		assertTrue(events.isEmpty());
	}

	@Test
	void warnListKeepsOneItemPerMessageAndHidesWhenEmpty() throws Exception {
		connect();
		WebScreenWarnList warnings = new WebScreenWarnList(ws);
		warnings.addWarnItem("Printer", "Paper low");
		warnings.addWarnItem("Printer", "Paper low");
		// The same item with the same message is kept only once.
		assertEquals(1, WebScreenWarnList.warnItems.size());
		warnings.addWarnItem("Printer", "Cover open");
		warnings.addWarnItem("Reader", "No answer");
		// A new message for an item already listed counts as a new entry: Printer twice plus
		// Reader makes 3.
		assertEquals(3, WebScreenWarnList.warnItems.size());
		assertTrue(ws.isShowing("WarnDetail"));
		String table = "";
		// Table posts go out off the test thread, so the test waits for a table that holds the
		// newest message.
		for (int i = 0; i < 50 && !table.contains("No answer"); i++) {
			Thread.sleep(100);
			for (String f : page.received())
				if (f.startsWith("POST::WarnContent::") && f.contains("No answer")) table = f;
		}
		// newest first
		assertTrue(table.indexOf("No answer") < table.indexOf("Cover open") && table.indexOf("Cover open") < table.indexOf("Paper low"), table);

		// Removing by item name drops both Printer messages, which leaves one entry.
		warnings.removeWarnItem("Printer");
		assertEquals(1, WebScreenWarnList.warnItems.size());
		assertTrue(ws.isShowing("WarnDetail"));
		warnings.removeWarnItem("Reader");
		assertTrue(WebScreenWarnList.warnItems.isEmpty());
		// When the last item goes, both warning panels hide and an empty table is posted to
		// WarnContent.
		assertFalse(ws.isShowing("WarnDetail"));
		assertFalse(ws.isShowing("WarnScreen"));
		page.await("HIDE::WarnScreen::fade::");
		assertTrue(ws.isPosting("WarnContent", "<table border=0 id=\"WarnContentTable\"></table><br>"));
	}

	@Test
	void httpRequestsFilesMissingPagesAndBadRequests() throws Exception {
		String css = http("GET /css/ws-800x600.css HTTP/1.1", "Host: 127.0.0.1");
		// The stylesheet comes with the text/css type and holds the 800 px width of the config.
		assertTrue(css.startsWith("HTTP/1.1 200 OK") && css.contains("Content-Type: text/css") && css.contains("width: 800px"), css);
		// a missing page and a path out of the root both redirect to the default page, with the referer in front
		String missing = http("GET /nothing.html HTTP/1.1", "Referer: http://127.0.0.1:" + httpPort + "/");
		// The redirect is a normal 200 page with a window.location script, not an HTTP redirect
		// status. The referer stands in front of the default page name.
		assertTrue(missing.startsWith("HTTP/1.1 200 OK") && missing.contains("window.location = \"http://127.0.0.1:" + httpPort + "/index.html\""), missing);
		String outside = http("GET /../config/i8000_webscreen.xml HTTP/1.1");
		// With no Referer, only the bare default page name is used, and the config file outside
		// the root is never sent.
		assertTrue(outside.contains("window.location = \"index.html\"") && !outside.contains("<WebScreen>"), outside);
		// a target with %20 is decoded
		assertTrue(http("GET /caption/default%20.txt HTTP/1.1").contains("window.location"));
		// a request without GET or POST gets nothing and the connection is closed
		assertEquals("", http("BREW /coffee HTTP/1.1", "Host: 127.0.0.1"));
		// the server still answers afterwards
		assertTrue(http("GET /index.html HTTP/1.1").contains("<title>WebScreen</title>"));
	}
}
