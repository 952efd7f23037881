/*
 * Runs an HTTP server. A monitor thread started by init accepts connections and hands each socket
 * to the registered HttpServiceProvider, and the HttpService objects it returns are kept in a
 * shared client list until removeClient or close drops them. A name-to-content variable pool fills
 * %name% placeholders in text through refreshText. WebSocket frames go to registered listeners,
 * each on its own thread. The port is bound in the constructor, and no client is served until init
 * is called.
 */
package dksh.web;

import dksh.ServicesPortRegister;
import dksh.debug.Debug;
import dksh.debug.DebugItem;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;

/**
 * HttpServer 類別。
 * 提供Http服務。
 * <p>可由httpServerPort欄位得到Http服務運行的port號。
 * <p>可由getClients()方法得到已連線用戶端資料清單。
 * <p>可由close()方法強制終止Http服務。
 * 
 * <p><b>Comment:</b><br/>
 * 變數的使用：<br/>
 * 變數是網頁製作時經常使用的動態資料變動顯示方法，可以在變數池中設定。<br/>
 * 請在需要動態顯示資料的地方將顯示動態資料的變數名稱用兩個百分號(%)包起來，即完成使用變數。<br/>
 * 比如我定義了一個變數叫做 list，那我在網頁中使用列表資料時只要打 %list% 即完成使用變數。<br/>
 * 請謹慎使用變數。
 * 
 */
public class HttpServer {
	// --------------------------------------------------------------------------------------------------------
	// 變數。
	// --------------------------------------------------------------------------------------------------------
	
	public final int httpServerPort;
	/**
	 * Backslashes in the working directory become forward slashes, so the root path reads the same
	 * on every system.
	 */
	public String wwwRoot = System.getProperty("user.dir").replaceAll("\\\\", "/") + "/wwwroot";
	public String defaultPage = "index.html";
	public String charset = "Big5";
	/**
	 * Returned for a name that was never set, and for text whose substitution does not finish
	 * within 1000 replacements.
	 */
	public static final String VARERR = "<NULL>";
	
	public final Debug debug;
	
	private final ServerSocket serverSocket;
	private Thread serverPortMonitor;
	
	private HttpServiceProvider provider = new HttpService(this);
	// HttpServer保持對於Client的參考。
	private final ArrayList<HttpService> clients = new ArrayList<>();
	
	/**
	 * variables and contents are parallel lists: a name's content sits at the same index as the
	 * name.
	 */
	private final ArrayList<String> variables = new ArrayList<>();
	private final ArrayList<String> contents = new ArrayList<>();
	
	// --------------------------------------------------------------------------------------------------------
	// 建構子。
	// --------------------------------------------------------------------------------------------------------
	
	/**建構HttpServer類別。
	 * 
	 * @throws IOException
	 */
	public HttpServer() throws IOException {
		this(ServicesPortRegister.HTTP.getPort());
	}
	
	/**建構HttpServer類別。
	 * 
	 * @param port 設定Http服務運行的Port號
	 * @throws IOException
	 */
	public HttpServer(int port) throws IOException {
		httpServerPort = port;
		serverSocket = new ServerSocket(httpServerPort);
		debug = new Debug(DebugItem.WEB, "HTTP-" + port);
		debug.log("Server Socket bind at " + httpServerPort);
	}
	
	// --------------------------------------------------------------------------------------------------------
	// 公用方法。
	// --------------------------------------------------------------------------------------------------------
	
	public void setCharset(final String charset) {
		// A null or empty value is ignored, and the previous charset stays in place.
		if (null == charset || "".equals(charset))
			return;
		this.charset = charset;
	}
	
	public void init() {
		// 啟動伺服器連接埠監控。
		if (null != serverPortMonitor)
			serverPortMonitor.interrupt();
		serverPortMonitor = new Thread("Server Monitor Thread") {
			@Override
			public void run() {
				debug.log(5, "Monitor", "Port monitor start");
				// Thread.MAX_PRIORITY is 10, so this sets priority 7, above the normal 5.
				setPriority(Thread.MAX_PRIORITY / 2 + 2);
				while (!serverSocket.isClosed()) {
					try {
						Socket client = serverSocket.accept();
						// 建立HttpServer同HttpClient的連線。
						addClient(client);
					} catch (IOException ioe) {
						// close() makes the blocked accept throw; the exception is logged only
						// while the socket is still open, and after a close the loop ends.
						if (!serverSocket.isClosed())
							debug.log("Monitor", ioe);
					}
				}
				debug.log(5, "Monitor", "Port monitor end");
			}
		};
		serverPortMonitor.start();
	}
	
	/**註冊伺服服務回傳方法，根據不同的服務回傳類別產生特定的服務。如果為null，則註冊預設的{@link HttpService}物件。
	 * 
	 * @param provider 伺服器處理類別
	 */
	public void registerServiceProvider(final HttpServiceProvider provider) {
		if (null == provider)
			this.provider = new HttpService(this);
		else
			this.provider = provider;
		debug.log(2, "Register service provider " + this.provider.getClass().getSimpleName());
	}
	
	/**終止Http服務。
	 * 
	 * @throws IOException
	 */
	public void close() throws IOException {
		serverSocket.close();
		// a copy, as clients leave the list while they close
		for (HttpService hs : new ArrayList<HttpService>(clients))
			try {
				hs.close();
			} catch (Exception e) {
				// 忽略個別用戶端關閉時的例外。
			}
		debug.log(5, "Server Socket closed");
	}
	
	public boolean isClosed() {
		return serverSocket.isClosed();
	}
	
	/**建立HttpServer同HttpClient的連線。
	 * 
	 * @param client 已連線Socket的用戶端
	 * @throws IOException
	 */
	public void addClient(final Socket client) throws IOException {
		synchronized (clients) {
			// The index given to serve is the list size before the add, so the first client gets
			// 0; after removals an index can repeat.
			clients.add(provider.serve(clients.size(), client));
		}
	}
	
	public void removeClient(final HttpService hs) {
		if (clients.contains(hs))
			synchronized (clients) {
				clients.remove(hs);
				clients.trimToSize();
			}
		hs.close();
	}
	
	public ArrayList<HttpService> getClients() {
		return clients;
	}
	
	///////////////////////////////////////////////////////////////////////////////////////
	
	public void setVariableContent(final String variableName, final String variableContent) {
		// An existing name has its content replaced in place; a new name is appended to both lists
		// together, so the indexes stay aligned.
		if (variables.contains(variableName))
			contents.set(variables.indexOf(variableName), variableContent);
		else {
			variables.add(variableName);
			contents.add(variableContent);
		}
	}
	
	public String getVariableContent(final String variableName) {
		if (!variables.contains(variableName))
			return VARERR;
		return contents.get(variables.indexOf(variableName));
	}
	
	public String refreshText(String ret) {
		if (null == ret)
			return "";
		if ("".equals(ret))
			return "";
		// 將已經設定過變數的值填入文字。
		int level = 0;
		// Each pass takes the first two % signs and replaces them and the text between them with
		// that variable's content; for 'Hi %name%!' with name set to Bob, the result is 'Hi Bob!'.
		int firstDy = ret.indexOf("%");
		int secondDy = ret.indexOf("%", firstDy + 1);
		while (secondDy != -1 && level < 999) {
			// The search restarts from the start of the text, so content that itself holds % pairs
			// is expanded again; text that keeps producing placeholders stops at 1000 replacements
			// and becomes VARERR.
			while (-1 != secondDy && -1 != firstDy && level < 1000) {
				ret = ret.substring(0, firstDy) + getVariableContent(ret.substring(firstDy + 1, secondDy))
						+ ret.substring(secondDy + 1);
				firstDy = ret.indexOf("%");
				secondDy = ret.indexOf("%", firstDy + 1);
				++level;
			}
		}
		if (level >= 1000)
			return VARERR;
		return ret;
	}
	
	// --------------------------------------------------------------------------------------------------------
	// 事件處理。
	// --------------------------------------------------------------------------------------------------------
	
	protected final ArrayList<WebSocketListener> listeners = new ArrayList<>();
	
	public void addWebSocketListener(WebSocketListener listener) {
		if (listeners.contains(listener))
			return;
		listeners.add(listener);
	}
	
	public void removeWebSocketListener(WebSocketListener listener) {
		if (!listeners.contains(listener))
			return;
		listeners.remove(listener);
		listeners.trimToSize();
	}
	
	protected void notifyWebSocketListener(final WebSocketFrame frame) {
		// Each listener gets a new thread for each frame, so listeners run concurrently and in no
		// fixed order, and this method returns without waiting for them.
		for (final WebSocketListener listener : listeners)
			new Thread("WebSocket Listener Thread") {
				@Override
				public void run() {
					listener.webSocketFrameReceived(frame);
				}
			}.start();
	}
}
