/*
 * Serves one accepted client connection as a small HTTP/1.1 file server. A ClientServiceThread
 * reads request lines from the socket and records the GET or POST target, the Referer, the
 * User-Agent platform and a URL-decoded POST body into the instance fields. Once a blank line or a
 * body ends the request and no more input is ready, it answers through processGet or processPost.
 * Both resolve the target under server.wwwRoot, reject paths that leave it, and write either a 200
 * header plus the file bytes or a 404 page. The thread then closes the socket and calls
 * server.removeClient.
 */
package dksh.web;

import dksh.util.StringTool;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * An instance answers at most one request per connection, because the service loop breaks after
 * its first reply; the socketless instance only acts as a factory through serve.
 */
public class HttpService implements HttpServiceProvider {

	//-------------------------------------------------------------------
	// Constants
	protected final int index;

	//-------------------------------------------------------------------
	// Parents
	protected final HttpServer server;

	//-------------------------------------------------------------------
	// Utilities
	public final Socket socket;
	/**
	 * Holds the client's IP address text, or the fixed label "Provider" on the factory instance;
	 * it prefixes every log entry.
	 */
	public final String host;
	/**
	 * Wraps the socket input with the platform default charset, so header and body characters are
	 * decoded with whatever charset the JVM uses by default.
	 */
	protected final BufferedReader br;
	/**
	 * Autoflush is on, so each println pushes its header or HTML line to the client at once.
	 */
	protected final PrintStream ps;
	/**
	 * Set only when the four-argument constructor is called with customThread false; otherwise it
	 * stays null.
	 */
	protected Thread socketServiceThread;

	//-------------------------------------------------------------------
	// Variables
	protected String getTarget = "";
	/**
	 * An empty string means that no request of this kind has been seen; the service loop tests
	 * these fields against "" to choose between GET and POST.
	 */
	protected String postTarget = "";
	protected String entity = "";
	protected String refer = "";
	protected HttpClientOS userOS = HttpClientOS.UNKNOWN;

	//-------------------------------------------------------------------
	public HttpService(HttpServer server) {
		// Leaves socket and streams null and index -1, so on this instance only serve(), which
		// needs nothing but server, can run without a NullPointerException.
		this.index = -1;
		this.server = server;
		this.host = "Provider";
		this.socket = null;
		this.br = null;
		this.ps = null;
		this.getTarget = null;
		this.refer = null;
	}

	//-------------------------------------------------------------------
	public HttpService(HttpServer server, int index, Socket socket, boolean customThread) throws IOException {
		this.server = server;
		this.index = index;
		this.socket = socket;

		// Taken once from the socket's remote address for logging and for the host field.
		host = socket.getInetAddress().getHostAddress();

		br = new BufferedReader(new InputStreamReader(socket.getInputStream()));
		ps = new PrintStream(socket.getOutputStream(), true);

		// With customThread true, no read timeout is set and no thread is started, so nothing in
		// this class reads the socket for that instance.
		if(!customThread) {
			// A blocking read gives up after 60 seconds; the service loop itself mostly polls
			// ready(), so this mainly bounds readLine on a half-sent line and a late POST body.
			this.socket.setSoTimeout(60000);
			socketServiceThread = new ClientServiceThread(this);
			socketServiceThread.start();
		}
	}

	//-------------------------------------------------------------------
	public HttpService(HttpServer server, int index, Socket socket) throws IOException {
		// Passes customThread false, so the service thread starts before the constructor returns.
		this(server, index, socket, false);
	}

	//-------------------------------------------------------------------
	@Override
	public HttpService serve(int index, Socket socket) throws IOException {
		// Builds a live service that shares this provider's server; its thread is already running
		// when the object is returned.
		return new HttpService(server, index, socket);
	}

	//-------------------------------------------------------------------
	protected void close() {
		// A failure to close is ignored; the interrupt wakes the service thread out of
		// Thread.sleep, and the thread then leaves its loop through the InterruptedException
		// branch.
		try { socket.close(); } catch(IOException ioe) { }
		socketServiceThread.interrupt();
	}

	//-------------------------------------------------------------------
	private String getContentType() {
		// Picks the type from the extension of getTarget, ignoring case. For example, "/Logo.PNG"
		// yields "Content-Type: image". Any other target, including "" on a POST-only request,
		// falls back to text/html.
		String contentType = "Content-Type: ";
		if(getTarget.toLowerCase().endsWith(".js"))
			contentType += "text/javascript";
		else if(getTarget.toLowerCase().endsWith(".css"))
			contentType += "text/css";
		else if(getTarget.toLowerCase().endsWith(".jpg"))
			contentType += "image";
		else if(getTarget.toLowerCase().endsWith(".gif"))
			contentType += "image";
		else if(getTarget.toLowerCase().endsWith(".png"))
			contentType += "image";
		else
			contentType += "text/html";
		return contentType;
	}

	//-------------------------------------------------------------------
	public String getGetTarget() { return getTarget; }
	public String getPostTarget() { return postTarget; }

	//-------------------------------------------------------------------
	protected void responseOK() throws IOException {
		ps.println("HTTP/1.1 200 OK");
		// The same timestamp fills both Date and Last-Modified; Locale.ENGLISH keeps the day and
		// month names in English whatever the JVM locale.
		String date = (new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.ENGLISH)).format(Calendar.getInstance().getTime()) + " GMT";
		ps.println("Date: " + date);
		ps.println("Access-Control-Allow-Origin: *");
		ps.println("Last-Modified: " + date);
		ps.println(getContentType() + "; charset=" + server.charset);
		// Announces the close that always follows, since the thread answers one request and then
		// closes the socket.
		ps.println("Connection: close");
		// The empty line ends the header block; whatever is written next is the body.
		ps.println("");
	}

	//-------------------------------------------------------------------
	protected void responseOK(long contentLength) throws IOException {
		ps.println("HTTP/1.1 200 OK");
		String date = (new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.ENGLISH)).format(Calendar.getInstance().getTime()) + " GMT";
		ps.println("Date: " + date);
		ps.println("Access-Control-Allow-Origin: *");
		ps.println("Last-Modified: " + date);
		ps.println(getContentType() + "; charset=" + server.charset);
		ps.println("Connection: close");
		// Unlike responseOK(), this variant lets the client know where the body ends without
		// waiting for the connection to close.
		ps.println("Content-Length: " + contentLength);
		ps.println("");
	}

	//-------------------------------------------------------------------
	protected void responseNotFound() throws IOException {
		// Sends only a status line and a content type; the HTML body starts right after the blank
		// line.
		ps.println("HTTP/1.1 404 Not Found");
		ps.println(getContentType());
		ps.println("");
		// If the image exists under wwwRoot, the page references it by a relative URL; otherwise
		// an inline styled "404 NOT FOUND" page is sent.
		if(new File(server.wwwRoot + "/images/not_found.gif").exists()) {
			ps.println("<html><body><center>");
			ps.println("<img src='images/not_found.gif'>");
			ps.println("</center></body></html>");
		} else {
			ps.println("<!DOCTYPE html>");
			ps.println("<div class=\"fnf\"><center><b><table border=\"0\"><tr><td><h1>404&nbsp;</h1></td><td>NOT<br>FOUND</td></tr></table></b><center></div>");
			ps.println("<style>");
			ps.println("div.fnf { font-size:48px; font-family:arial; color:black;");
			ps.println("-webkit-box-reflect: below -155px");
			ps.println("-webkit-gradient(linear, right top, left bottom, from(rgba(0,0,0,0)), to(rgba(255,255,255,0.2)) );");
			ps.println("}");
			ps.println("</style>");
		}
	}

	//-------------------------------------------------------------------
	protected void sendFile(File file) throws IOException {
		// Logged at level 6, the same level as the GET and POST request logs.
		server.debug.log(6, host, "Send File : " + file.getAbsolutePath() + " to " + socket.getInetAddress().getHostAddress());

		FileInputStream fis = new FileInputStream(file);
		int len;
		// Copies the file in 4096-byte chunks straight to the raw stream; the loop ends when read
		// returns -1 at end of file.
		byte[] fileData = new byte[4096];
		while((len = fis.read(fileData)) > 0)
			ps.write(fileData, 0, len);
		fis.close();
	}

	//-------------------------------------------------------------------
	protected void sendToDefaultPage() throws IOException {
		ps.println("<html><head><script type=\"text/javascript\">");
		ps.println("function redirectUser(){");
				ps.println("window.location = \"" + refer + server.defaultPage + "\"; ");
		ps.println("}");
		ps.println("</script></head>");
		ps.println("<body onload=\"redirectUser()\">");
		ps.println("</body>");
		ps.println("</html>");
	}

	//-------------------------------------------------------------------
	protected void sendBackPage() throws IOException {
		ps.println("<html><head><script type=\"text/javascript\">");
		ps.println("function redirectUser(){");
				// Sends the browser back one page in its history instead of to a fixed URL.
				ps.println("window.location = \"javascript: history.go(-1)\"; ");
		ps.println("}");
		ps.println("</script></head>");
		ps.println("<body onload=\"redirectUser()\">");
		ps.println("</body>");
		ps.println("</html>");
	}

	//-------------------------------------------------------------------
	protected String refreshOS(String text) {
		// Returns "" for null and skips the replacement when the placeholder is absent. Otherwise
		// every "%USER_OS%" becomes the text of userOS, which reflects the last User-Agent line
		// read.
		if(null == text)
			return "";
		if(!text.contains("%USER_OS%"))
			return text;
		return text.replaceAll("%USER_OS%", userOS + "");
	}

	//-------------------------------------------------------------------
	private File resolveTarget(String target) {
		try {
			// The absolute, normalised wwwRoot path is the boundary that every served file must
			// stay under.
			Path base = new File(server.wwwRoot + "/").getAbsoluteFile().toPath().normalize();
			// Normalising resolves ".." segments before the check. For example, with wwwRoot
			// "www", the target "/../secret.txt" becomes "<cwd>/secret.txt", which is not under
			// "<cwd>/www", so null is returned.
			Path path = new File(server.wwwRoot + "/" + target).getAbsoluteFile().toPath().normalize();
			// Path.startsWith compares whole name elements, so "www2/x" is not treated as lying
			// under "www".
			if(!path.startsWith(base))
				return null;
			return path.toFile();
		} catch(InvalidPathException ipe) {
			return null;
		}
	}

	//-------------------------------------------------------------------
	protected void processGet(String target) throws IOException {
		File file = resolveTarget(target);
		// A null result, from a path outside the root or an invalid one, is answered the same way
		// as a missing file: with a 404.
		if(null != file && file.exists()) {
			// The length is read before the header is written, so Content-Length matches the bytes
			// that sendFile then copies.
			long contentLength = file.length();
			responseOK(contentLength);
			sendFile(file);
		} else
			responseNotFound();
	}

	//-------------------------------------------------------------------
	protected void processPost(String target, String parameter) throws IOException {
		// Same resolution as GET, but the 200 header carries no Content-Length, so the client
		// reads until the connection closes.
		File file = resolveTarget(target);
		if(null != file && file.exists()) {
			responseOK();
			sendFile(file);
		} else
			responseNotFound();
	}

	//-------------------------------------------------------------------
	private class ClientServiceThread extends Thread {
		/**
		 * The same object as HttpService.this; it is handed to server.removeClient when the thread
		 * ends.
		 */
		private final HttpService hs;
		//-------------------------------------------------------------------
		public ClientServiceThread(HttpService hs) { super("Client Service Thread"); this.hs = hs; }
		//-------------------------------------------------------------------
		@Override
		public void run() {
			server.debug.log(5, host, "Service for " + host + " started");
			// Counts consecutive idle 20 ms polls and is reset by every received line; 1000 polls,
			// about 20 seconds of silence, end the service without a reply.
			int timeout = 0;
			// Set by the blank line after the headers or after a body is read; the reply is only
			// sent once this is true and no more input is ready.
			boolean finished = false;
			while(!HttpService.this.socket.isClosed() && timeout < 1000) {
				try {
					// ready() only says that input is buffered; readLine can still block on a
					// partial line until the 60-second socket timeout.
					if(HttpService.this.br.ready()) {
						timeout = 0;
						String data = HttpService.this.br.readLine();
						// readLine returns null at end of stream; there is then nothing to record.
						if(null == data)
							continue;

						// The reply does not go out yet: any lines still buffered are consumed
						// first, and the else-if branch answers only once input stops.
						if("".equals(data)) {
							finished = true;
							continue;
						}

						// Every non-empty request line is logged at level 9.
						server.debug.log(9, host + " Rx", data);
						if(data.toUpperCase().startsWith("GET ")) {
							// Keeps only the second space-separated token; a request line with one
							// token throws ArrayIndexOutOfBoundsException, which ends the service.
							HttpService.this.getTarget = data.split(" ")[1];

							// Only "%20" is decoded. For example, "/my%20page.html" becomes "/my
							// page.html", while other escapes stay as they are.
							HttpService.this.getTarget = StringTool.replaceAll(HttpService.this.getTarget, "%20", " ");

							// The thread name grows with the method and later the target, which
							// labels the thread for diagnostics.
							setName(getName() + " GET");
							continue;
						}

						if(data.toUpperCase().startsWith("POST ")) {
							// Unlike the GET target, the POST target is kept raw, with no "%20"
							// decoding.
							HttpService.this.postTarget = data.split(" ")[1];
							setName(getName() + " POST");
							continue;
						}

						if(data.toUpperCase().startsWith("REFERER: ")) {
							// Keeps only the text up to the next space after "Referer:";
							// sendToDefaultPage uses it as the redirect prefix.
							HttpService.this.refer = data.split(" ")[1];
							continue;
						}

						if(data.toUpperCase().startsWith("CONTENT-LENGTH: ")) {
							// A non-numeric length throws NumberFormatException, which ends the
							// service.
							int length = Integer.parseInt(data.split(" ")[1]);
							// paraOld holds the last completed body line and paraNew the line
							// being decoded; the loop below stops once a line reaches the adjusted
							// length.
							String paraOld = "";
							String paraNew = "";
							// Read the URL-encoded body: '%' escapes are decoded, '+' becomes a space
							while(HttpService.this.br.ready() || (paraNew.length() < length && paraOld.length() != length)) {
								// Blocks until a character arrives, returns -1 at end of stream,
								// or throws on the socket timeout.
								int rece = HttpService.this.br.read();
								if(rece < 0)
									break;
								// A '%' pulls the next two characters as hex and adds one
								// character. Three raw characters become one, hence length -= 2.
								// For example, the body "a%41" with Content-Length 4 decodes to
								// "aA", and length drops to 2, which then matches.
								if(rece == 37) {
									String value = new String(Character.toChars(HttpService.this.br.read()));
									value += new String(Character.toChars(HttpService.this.br.read()));
									paraNew += new String(Character.toChars(Integer.parseInt(value, 16)));
									length -= 2;
									continue;
								}

								// The code 43 ('+') stands for a space in form encoding.
								if(rece == 43) {
									paraNew += " ";
									continue;
								}

								// Printable characters from 32 upward are kept, while control
								// characters such as CR (13) are dropped.
								if(rece >= 32) {
									paraNew += new String(Character.toChars(rece));
									continue;
								}

								// A line feed closes the current line and starts a new one, so a
								// body split over lines is judged line by line.
								if(rece == 10) {
									paraOld = paraNew;
									paraNew = "";
								}
							}

							// The body is taken only if a decoded line exactly matches the
							// adjusted length; the last line wins when both match. Its decoded
							// bytes, one char each, are read as UTF-8.
							if(paraOld.length() == length)
								HttpService.this.entity = new String(paraOld.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
							if(paraNew.length() == length)
								HttpService.this.entity = new String(paraNew.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
							// The request counts as complete even when no line matched the length;
							// entity then keeps its earlier value, "" at first.
							finished = true;
							server.debug.log(9, host + " Rx", "Entity: " + HttpService.this.entity);
							continue;
						}

						// Checks run in a fixed order and the first match wins. For example, an
						// Android agent that also names Linux yields ANDROID, and an iPhone agent
						// that mentions "Mac OS X" yields IOS because IPHONE is tested before MAC
						// OS.
						if(data.toUpperCase().startsWith("USER-AGENT: ")) {
							try {
								if(data.toUpperCase().contains("WINDOWS"))
									HttpService.this.userOS = HttpClientOS.WINDOWS;
								else if(data.toUpperCase().contains("ANDROID"))
									HttpService.this.userOS = HttpClientOS.ANDROID;
								else if(data.toUpperCase().contains("LINUX"))
									HttpService.this.userOS = HttpClientOS.LINUX;
								else if(data.toUpperCase().contains("IPOD"))
									HttpService.this.userOS = HttpClientOS.IOS;
								else if(data.toUpperCase().contains("IPAD"))
									HttpService.this.userOS = HttpClientOS.IOS;
								else if(data.toUpperCase().contains("IPHONE"))
									HttpService.this.userOS = HttpClientOS.IOS;
								else if(data.toUpperCase().contains("MAC OS"))
									HttpService.this.userOS = HttpClientOS.MACOS;
								else if(data.toUpperCase().contains("MOBILESAFARI"))
									HttpService.this.userOS = HttpClientOS.IOS;
								else
									HttpService.this.userOS = HttpClientOS.UNKNOWN;
							} catch(Exception e) {
								// Any failure here is logged and the header is skipped, leaving
								// userOS unchanged.
								server.debug.log(9, host + " Rx", e);
							}
						}
					} else if(finished) {
						// If both a GET and a POST line were seen, the GET target is served.
						if(!"".equals(HttpService.this.getTarget)) {
							// A bare "/" is expanded to "/" plus server.defaultPage, for example
							// "/index.html".
							if("/".equals(HttpService.this.getTarget))
								HttpService.this.getTarget += server.defaultPage;
							server.debug.log(6, host + " GET", server.wwwRoot + HttpService.this.getTarget + " via " + HttpService.this.userOS);
							setName(getName() + " " + HttpService.this.getTarget);
							processGet(HttpService.this.getTarget);
						} else if(!"".equals(HttpService.this.postTarget)) {
							if("/".equals(HttpService.this.postTarget))
									HttpService.this.postTarget += server.defaultPage;
							server.debug.log(6, host + " POST", server.wwwRoot + HttpService.this.postTarget + " (" + HttpService.this.entity + ") via " + HttpService.this.userOS);
							processPost(HttpService.this.postTarget, HttpService.this.entity);
							setName(getName() + " " + HttpService.this.postTarget);
						}
						// Leaves the loop after one answer; if neither target was seen, the loop
						// still ends here and nothing is sent.
						break;
					} else {
						// Sleeps 20 ms when idle, which sets the scale of the idle counter.
						Thread.sleep(20);
						timeout++;
					}
				} catch (IOException ioe) { server.debug.log(9, host + " Rx", ioe); break;
				} catch (RuntimeException re) { server.debug.log(9, host + " Rx", re); break;
				} catch (InterruptedException ie) { break; }
			}

			// Runs however the loop ended, whether by reply, timeout, error or interrupt, and only
			// then is the client removed from the server.
			try { HttpService.this.socket.close(); } catch (IOException ioe) { server.debug.log(9, host + " Rx", ioe); }
			server.removeClient(hs);
			server.debug.log(5, host, "Service for " + host + " ended");
		}
	}
}
