/*
 * Runs two HTTP servers, one serving the HTML pages with injected variables (LOCALIP, RESOLUTION,
 * CAPTION, WEBSOCKETPORT) and one accepting WebSocket clients. Java calls such as show, hide,
 * post, caption, css and click become "ACTION::element[::parameters]" text frames pushed to every
 * connected client. Show/hide, post, caption and css calls are also recorded in parallel lists, so
 * a client that sends SYNC gets the current state replayed. Incoming frames are parsed into a
 * client action and its remaining text; ECHO and SYNC are answered directly, and the other actions
 * become WebScreenEvents handed to listeners. Construct the object, call init() to start the
 * servers and optionally open a browser window, and call close() to stop them.
 */
package dksh.webscreen;

import dksh.ServicesPortRegister;
import dksh.dataport.DataPort;
import dksh.debug.Debug;
import dksh.debug.DebugItem;
import dksh.debug.DebugLogJob;
import dksh.debug.DebugMessageWriter;
import dksh.guitool.ChangeCursor;
import dksh.guitool.ScreenSizeTool;
import dksh.util.FileOperation;
import dksh.util.OS;
import dksh.util.UtilConstants;
import dksh.util.Watchable;
import dksh.util.Xml;
import dksh.util.XmlConfig;
import dksh.util.win.User32Native;
import dksh.web.HttpServer;
import dksh.web.HttpService;
import dksh.web.WebSocketFrame;
import dksh.web.WebSocketListener;
import dksh.web.WebSocketService;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * <h2>WEBSCREEN</h2>
 * WebScreen class calls a Chrome browser frame to work as a HTML based dialog
 * on the screen. The default or first page to load upon initializing can be
 * specified before initializing by setPath( path ) and setPage( page ). The
 * path should be relative to the working folder/directory.
 * It refreshes the page by dynamically modifying the DOM model of HTML on the
 * fly. This class can only send action to the WebScreen and receive from the
 * certain elements on the WebScreen like, <br>
 * <ul>
 * <li>click on controls,</li>
 * <li>values of input controls and,</li>
 * <li>checkboxes checked.</li>
 * </ul>
 * 
 * HTML elements can be target with its
 * name=""/id="" attributes, name attribute targets the first appeared element
 * with the provided name, id attribute targets specific element on the HTML DOM
 * with provided id.
 */
public class WebScreen implements WebSocketListener, DebugMessageWriter, Watchable {
	/**
	 * webSocketServer carries the command frames on serverPort, and htmlServer serves the pages
	 * that connect back to it.
	 */
	private final HttpServer webSocketServer, htmlServer;
	/**
	 * Port of the WebSocket server, also embedded in the LOCALIP URL given to the pages.
	 */
	private final int serverPort;
	/**
	 * Size of the WebScreen, defaults to the full size of the screen, changed
	 * by the XML config or by setResolution
	 */
	private int height = ScreenSizeTool.getScreenSize().height, width = ScreenSizeTool.getScreenSize().width;
	/**
	 * WebScreen hide the cursor automatically after a click if this set to true
	 */
	private boolean autoHide = true;
	/**
	 * Null with the port constructors; the config constructor builds it under the configured
	 * root's caption folder.
	 */
	private final File captionFile;
	/**
	 * Title read from the default page; init and isStarted use it to find the browser window. When
	 * it is null, the batch-file launch branch is skipped.
	 */
	private final String windowTitle;
	/**
	 * Process started by the last exec call; close destroys it.
	 */
	private Process p;
	private final Debug debug;
	/** Sends actions to clients that are not sent to inline, one after another in the order asked. */
	private final ExecutorService actionSender = Executors.newSingleThreadExecutor(r -> {
		// Daemon, so sends still queued do not keep the JVM running at exit.
		Thread t = new Thread(r, "Send Action Thread");
		t.setDaemon(true);
		return t;
	});
	/**
	 * Separates action, element and parameters in both directions. It also joins element and CSS
	 * tag into the cssUpdated keys, and WebScreenEvent splits parameters on it.
	 */
	public static final String COMMAND_SEPARATOR = "::";

	/**
	 * Current state of shown/hidden elements, captions, posts and css values,
	 * replayed to a client when it asks for a SYNC.
	 */
	private final ArrayList<String> elementShown = new ArrayList<String>();
	/**
	 * Kept disjoint from elementShown: show and hide each move an element out of the other list.
	 */
	private final ArrayList<String> elementHidden = new ArrayList<String>();
	/**
	 * captionUpdated/captionContent, postUpdated/postContent and cssUpdated/cssValue are parallel
	 * pairs. Index i of a key list matches index i of its value list, so each pair must be added
	 * to and removed from together.
	 */
	private final ArrayList<String> captionUpdated = new ArrayList<String>();
	private final ArrayList<String> captionContent = new ArrayList<String>();
	private final ArrayList<String> postUpdated = new ArrayList<String>();
	private final ArrayList<String> postContent = new ArrayList<String>();
	/**
	 * Keys have the form "element::cssTag", so each property of an element is tracked separately.
	 */
	private final ArrayList<String> cssUpdated = new ArrayList<String>();
	private final ArrayList<String> cssValue = new ArrayList<String>();

	/**
	 * and the listeners to the WebScreen
	 */
	private final ArrayList<WebScreenListener> listeners = new ArrayList<WebScreenListener>();

	/**
	 * No config is read: size stays at the full screen and windowTitle stays null, so init can
	 * only launch through the shortcut branch.
	 */
	public WebScreen() throws IOException {
		this( ServicesPortRegister.WEB_SCREEN.getPort() );
	}

	/**
	 * Only the WebSocket port is given; the HTML server uses HttpServer's no-argument constructor.
	 */
	public WebScreen(final int serverPort) throws IOException {
		this.serverPort = serverPort;

		debug = new Debug( DebugItem.SCREEN );

		webSocketServer = new HttpServer( serverPort );
		webSocketServer.charset = "utf-8";
		webSocketServer.registerServiceProvider( new WebSocketService( webSocketServer ) );
		webSocketServer.addWebSocketListener( this );

		htmlServer = new HttpServer( );
		htmlServer.registerServiceProvider( new WebScreenHttpService(htmlServer) );
		htmlServer.charset = "utf-8";

		/* AUTO LOAD IF NOT PASS THROUGH CONSTRUCTOR */
		htmlServer.setVariableContent( "LOCALIP", "\"ws://" + DataPort.getLocalIP() + ":" + serverPort + "/\"" );

		captionFile = null;
		windowTitle = null;
	}

	/**
	 * The name is resolved inside the "config" folder of the working directory.
	 */
	public WebScreen(final String configFile) throws Exception {
		this( new File( "config", configFile ) );
	}

	/**
	 * Reads the settings under the WebScreen element; createConfig writes the same keys.
	 */
	public WebScreen(final File configFile) throws Exception {
		
		debug = new Debug( DebugItem.SCREEN );

		final XmlConfig xmlConfig = new XmlConfig( configFile, "WebScreen" );

		serverPort = xmlConfig.getInt( "WebSocketServerPort" );
		final int httpPort = xmlConfig.getInt( "HttpServerPort" );

		width = xmlConfig.getInt( "WebScreenWidth" );

		height = xmlConfig.getInt( "WebScreenHeight" );

		debug.log( 0, "Screen Size : " + width + " x " + height );

		// The same CharacterSet value is applied to both servers.
		webSocketServer = new HttpServer( serverPort );

		webSocketServer.registerServiceProvider( new WebSocketService( webSocketServer ) );

		final String charset = xmlConfig.getString( "CharacterSet" );

		webSocketServer.setCharset( charset );

		debug.log( 0, "CharacterSet : " + charset );

		webSocketServer.addWebSocketListener( this );

		htmlServer = new HttpServer(httpPort);

		htmlServer.registerServiceProvider( new WebScreenHttpService(htmlServer) );

		htmlServer.setCharset( charset );

		// setPath and setPage ignore null or empty values, leaving the server defaults.
		// setResolution publishes RESOLUTION as width x height, for example "1280x1024".
		setPath( xmlConfig.getString( "HttpRootPath" ) );
		setPage( xmlConfig.getString( "HttpDefaultPage" ) );
		setResolution( width, height );

		/* FINDING THE WINDOW TITLE */
		String titleTag = null;

		// Reads the default page and narrows it html, then head, then title, ignoring tag case. A
		// read or parse failure, or an empty title, leaves windowTitle null.
		try {
			titleTag = Xml.read( new File( xmlConfig.getString( "HttpRootPath" ), xmlConfig.getString( "HttpDefaultPage" ) ) );

			titleTag = Xml.getIgnoreTagCase( titleTag, "html" );
			titleTag = Xml.getIgnoreTagCase( titleTag, "head" );
			titleTag = Xml.getIgnoreTagCase( titleTag, "title" );

			if (null == titleTag || "".equals( titleTag ))
				titleTag = null;

		} catch (final Exception e) {
			titleTag = null;
		}

		windowTitle = titleTag;

		if (null != windowTitle)
			debug.log( 0, "Window Title : " + windowTitle );

		// Uses htmlServer.wwwRoot after setPath has run, so the file sits under the configured
		// root.
		captionFile = new File( htmlServer.wwwRoot + "/caption", xmlConfig.getString( "CaptionFile" ) );
		setCaptionFile( xmlConfig.getString( "CaptionFile" ) );

		autoHide = xmlConfig.getBoolean( "AutoHideCursor" );

		// Repeated here because the config constructor does not chain to the port constructor.
		// WEBSOCKETPORT gives the bare port number.
		htmlServer.setVariableContent( "LOCALIP", "\"ws://" + DataPort.getLocalIP() + ":" + serverPort + "/\"" );
		htmlServer.setVariableContent( "WEBSOCKETPORT", "" + serverPort );
	}

	/**
	 * width and height also name the launcher shortcut and the window title "WebScreen W_H" that
	 * init and isStarted look for. hideCursor uses height.
	 */
	public void setResolution(final int width, final int height) {
		this.width = width;
		this.height = height;
		htmlServer.setVariableContent( "RESOLUTION", width + "x" + height );
	}

	public int getHeight() {
		return height;
	}

	public int getWidth() {
		return width;
	}

	/**
	 * The value is published to the pages as a quoted string. It does not change the captionFile
	 * field.
	 */
	public void setCaptionFile(final String captionFile) {

		if (null == captionFile)
			return;

		debug.log( 0, "Caption File : " + captionFile );

		htmlServer.setVariableContent( "CAPTION", "\"" + captionFile + "\"" );
	}

	public File getCaptionFile() {
		return captionFile;
	}

	public String getWindowTitle() {
		return windowTitle;
	}

	public void init() {
		init( false );
	}

	/**
	 * Both servers start before any launch, so the page can connect. If batch/"WebScreen W_H.lnk"
	 * exists and "Webscreen Develop.bat" does not, the shortcut is opened. Otherwise, with a known
	 * title and no matching window, the first existing launcher batch file is run. Each successful
	 * launch writes WebScreenKill.bat with a TASKKILL filter on that window title, for close() to
	 * run. For example, 1280x1024 looks for "WebScreen 1280_1024.lnk".
	 */
	public void init(final boolean autoStartChrome) {

		webSocketServer.init();
		htmlServer.init();

		// The outer if has no braces; the else-if below belongs to the shortcut test on the next
		// line.
		if (autoStartChrome)
			if (new File( "batch", "WebScreen " + width + "_" + height + ".lnk" ).exists() && new File( "batch", "Webscreen Develop.bat" ).exists() == false) {

				// Launching is skipped on other platforms or when the window already exists.
				if (OS.isWindows() && User32Native.isWindowPresent( "WebScreen " + width + "_" + height ) == false) {

					try {
						// Opened through the desktop, so p is not set; only the kill batch closes
						// this window.
						Desktop.getDesktop().open( new File( "batch", "WebScreen " + width + "_" + height + ".lnk" ) );
						FileOperation.writeFile( new File( "batch", "WebScreenKill.bat" ), "TASKKILL /FI \"WINDOWTITLE eq WebScreen " + width + "_" + height + "\"" );
						new File( "batch", "WebScreenKill.bat" ).deleteOnExit();
					} catch (final Exception e) {
						e.printStackTrace();
					}
				}

			} else if (null != windowTitle && OS.isWindows() && User32Native.isWindowPresent( windowTitle + " - Google Chrome" ) == false) {

				if (new File( "batch", "Webscreen.bat" ).exists()) {

					try {
						// The path is quoted so folders with spaces still run.
						p = Runtime.getRuntime().exec( "\"" + new File( "batch", "Webscreen.bat" ).getAbsolutePath() + "\"" );
						FileOperation.writeFile( new File( "batch", "WebScreenKill.bat" ), "TASKKILL /FI \"WINDOWTITLE eq " + windowTitle + " - Google Chrome\"" );
						new File( "batch", "WebScreenKill.bat" ).deleteOnExit();
					} catch (final Exception e) {
						e.printStackTrace();
					}
				} else if (new File( "batch", "Webscreen Develop.bat" ).exists()) {

					try {
						p = Runtime.getRuntime().exec( "\"" + new File( "batch", "Webscreen Develop.bat" ).getAbsolutePath() + "\"" );
						FileOperation.writeFile( new File( "batch", "WebScreenKill.bat" ), "TASKKILL /FI \"WINDOWTITLE eq " + windowTitle + " - Google Chrome\"" );
						new File( "batch", "WebScreenKill.bat" ).deleteOnExit();
					} catch (final Exception e) {
						e.printStackTrace();
					}
				} else if (new File( "c:/batch/Chrome Localhost 8008.bat" ).exists()) {

					try {
						p = Runtime.getRuntime().exec( "\"c:/batch/Chrome Localhost 8008.bat\"" );
						FileOperation.writeFile( new File( "batch", "WebScreenKill.bat" ), "TASKKILL /FI \"WINDOWTITLE eq " + windowTitle + " - Google Chrome\"" );
						new File( "batch", "WebScreenKill.bat" ).deleteOnExit();
					} catch (final Exception e) {
						e.printStackTrace();
					}
				}
			}
	}

	/**
	 * Mirrors init's choice of branch and reports whether the matching window is present. It
	 * returns false on platforms other than Windows.
	 */
	public boolean isStarted() {

		if (new File( "batch", "WebScreen " + width + "_" + height + ".lnk" ).exists() && new File( "batch", "Webscreen Develop.bat" ).exists() == false) {

			if (OS.isWindows() && User32Native.isWindowPresent( "WebScreen " + width + "_" + height ) == true) {
				return true;
			}

		} else if (null != windowTitle && OS.isWindows() && User32Native.isWindowPresent( windowTitle + " - Google Chrome" ) == true) {
			return true;
		}

		return false;
	}

	/**
	 * The listener is removed before closing, so no frames are handled during shutdown. Each step
	 * catches its own exception, so a failing step does not stop the rest.
	 */
	public void close() {

		/* CLOSE THE WEBSOCKET SERVER */
		try {
			webSocketServer.removeWebSocketListener( this );
			webSocketServer.close();
		} catch (final Exception e) {
			debug.log( e );
		}
		/* CLOSE THE HTML HTTP SERVER */
		try {
			htmlServer.close();
		} catch (final Exception e) {
			debug.log( e );
		}

		if (null != p)
			try {
				p.destroy();
			} catch (final Exception e) {
				e.printStackTrace();
			}

		// Runs the kill batch that init wrote, then deletes it.
		if (new File( "batch", "WebScreenKill.bat" ).exists()) {
			try {
				p = Runtime.getRuntime().exec( "\"" + new File( "batch", "WebScreenKill.bat" ).getAbsolutePath() + "\"" );
			} catch (final Exception e) {
				e.printStackTrace();
			}

			try {
				// Gives TASKKILL time to run before its process is destroyed.
				Thread.sleep( 500 );
			} catch (final Exception e) {
			}

			try {
				p.destroy();
			} catch (final Exception e) {
				e.printStackTrace();
			}

			new File( "batch", "WebScreenKill.bat" ).delete();
		}
	}

	public void setPath(final String wwwRoot) {

		if (null == wwwRoot || "".equals( wwwRoot ))
			return;

		debug.log( 2, "Root Path : " + wwwRoot );

		// Null or empty roots are ignored above, so the previous root stays in effect.
		htmlServer.wwwRoot = wwwRoot;
	}

	public void setPage(final String defaultPage) {

		if (null == defaultPage || "".equals( defaultPage ))
			return;

		debug.log( 2, "Default Page : " + defaultPage );

		htmlServer.defaultPage = defaultPage;
	}

	/**
	 * A listener equal to one already registered is not added again.
	 */
	public void addWebScreenListener(final WebScreenListener listener) {
		if (!listeners.contains( listener ))
			listeners.add( listener );
	}

	public void removeWebScreenListener(final WebScreenListener listener) {
		if (!listeners.contains( listener ))
			return;
		listeners.remove( listener );
		listeners.trimToSize();
	}

	public void setAutoHideCursor(final boolean enable) {
		autoHide = enable;
	}

	/**
	 * Moves the pointer to the left edge at y = height, the bottom of a screen that tall.
	 */
	public void hideCursor() {
		ChangeCursor.location( 0, height );
	}

	/**
	 * Forwards debug jobs to clients as DEBUG frames with empty parameters. WEB and SCREEN items
	 * are skipped, so logging done while sending is not sent back out. Levels with an ordinal
	 * above 7 are dropped. Other jobs are forwarded only when their level ordinal reaches the
	 * item's show level.
	 */
	@Override
	public void write(final DebugLogJob job) {

		if (job.logItem == DebugItem.WEB || job.logItem == DebugItem.SCREEN)
			return;

		if (job.logLevel.ordinal() > 7)
			return;

		if (job.logLevel.ordinal() >= job.logItem.getShowLevel())
			sendAction( WebScreenAction.DEBUG, job.logMessage, "" );
	}

	/**
	 * An element counts as showing unless hide was called last, so one never shown or hidden
	 * returns true.
	 */
	public boolean isShowing(final String element) {

		if (elementShown.contains( element ))
			return true;
		if (!elementHidden.contains( element ))
			return true;
		return false;
	}

	public void show(final String element) {
		show( element, null, null, -1, null );
	}

	public void show(final String element, final WebScreenShowHideEffect effect) {
		show( element, effect, null, -1, null );
	}

	public void show(final String element, final WebScreenShowHideEffect effect, final String parameters) {
		show( element, effect, parameters, -1, null );
	}

	public void show(final String element, final WebScreenShowHideEffect effect, final String parameters, final int time) {
		show( element, effect, parameters, time, null );
	}

	/**
	 * State is updated before sending, so a client that syncs later sees it. Each optional
	 * argument is included only if all earlier ones were given. For an effect named SLIDE,
	 * parameters "x" and time 500, the frame is "SHOW::panel::slide::x::500::". With no effect it
	 * is "SHOW::panel::".
	 */
	public void show(final String element, final WebScreenShowHideEffect effect, final String parameters, final int time, final String fadeoutPanel) {

		if (!elementShown.contains( element ))
			elementShown.add( element );

		if (elementHidden.contains( element ))
			elementHidden.remove( element );

		String param = "";

		if (null != effect) {

			param += effect.toString().toLowerCase() + COMMAND_SEPARATOR;

			if (null != parameters) {

				param += parameters + COMMAND_SEPARATOR;

				if (-1 != time) {

					param += time + COMMAND_SEPARATOR;

					if (null != fadeoutPanel)
						param += fadeoutPanel + COMMAND_SEPARATOR;
				}
			}
		}

		sendAction( WebScreenAction.SHOW, element, param );
	}

	public void hide(final String element) {
		hide( element, null, null, -1 );
	}

	public void hide(final String element, final WebScreenShowHideEffect effect) {
		hide( element, effect, null, -1 );
	}

	public void hide(final String element, final WebScreenShowHideEffect effect, final String parameters) {
		hide( element, effect, parameters, -1 );
	}

	/**
	 * Builds parameters like show, without a fadeout panel. A SYNC replays only "HIDE::element",
	 * without the effect.
	 */
	public void hide(final String element, final WebScreenShowHideEffect effect, final String parameters, final int time) {

		if (!elementHidden.contains( element ))
			elementHidden.add( element );

		if (elementShown.contains( element ))
			elementShown.remove( element );

		String param = "";

		if (null != effect) {
			param += effect.toString().toLowerCase() + COMMAND_SEPARATOR;

			if (null != parameters) {
				param += parameters + COMMAND_SEPARATOR;

				if (-1 != time)
					param += time + COMMAND_SEPARATOR;
			}
		}

		sendAction( WebScreenAction.HIDE, element, param );
	}

	/**
	 * After the post is recorded, any caption record for the element is dropped, so a SYNC replays
	 * only the post.
	 */
	public void post(final String element, final String content) {

		sendAction( WebScreenAction.POST, element, content );

		if (postUpdated.contains( element )) {
			postContent.set( postUpdated.indexOf( element ), content );
		} else {
			postUpdated.add( element );
			postContent.add( content );
		}

		if (captionUpdated.contains( element )) {
			// The content is removed before the key, because removing the key first would make the
			// second indexOf return -1.
			captionContent.remove( captionUpdated.indexOf( element ) );
			captionUpdated.remove( captionUpdated.indexOf( element ) );
		}
	}

	/**
	 * If the element is recorded, content must be non-null, because equals is called on it.
	 */
	public boolean isPosting(final String element, final String content) {
		return postUpdated.contains( element ) && content.equals( postContent.get( postUpdated.indexOf( element ) ) );
	}

	/**
	 * Not recorded, so a SYNC does not replay clicks. The frame has no trailing separator:
	 * "CLICK::element".
	 */
	public void click(final String element) {

		sendAction( WebScreenAction.CLICK, element );
	}

	/**
	 * Mirror of post: records the caption index and drops any post record for the element.
	 */
	public void caption(final String element, final String captionIndex) {

		sendAction( WebScreenAction.CAPTION, element, captionIndex );

		if (captionUpdated.contains( element )) {
			captionContent.set( captionUpdated.indexOf( element ), captionIndex );
		} else {
			captionUpdated.add( element );
			captionContent.add( captionIndex );
		}

		if (postUpdated.contains( element )) {
			// The same value-then-key removal order as in post.
			postContent.remove( postUpdated.indexOf( element ) );
			postUpdated.remove( postUpdated.indexOf( element ) );
		}
	}

	public boolean isCaptioned(final String element, final String content) {
		return captionUpdated.contains( element ) && content.equals( captionContent.get( captionUpdated.indexOf( element ) ) );
	}

	/**
	 * css("title", "color", "red") sends "CSS::title::color::red" and stores "red" under key
	 * "title::color". A later call with the same tag overwrites that entry.
	 */
	public void css(final String element, final String cssTag, final String value) {
		sendAction( WebScreenAction.CSS, element, cssTag + COMMAND_SEPARATOR + value );

		if (cssUpdated.contains( element + COMMAND_SEPARATOR + cssTag )) {
			cssValue.set( cssUpdated.indexOf( element + COMMAND_SEPARATOR + cssTag ), value );
		} else {
			cssUpdated.add( element + COMMAND_SEPARATOR + cssTag );
			cssValue.add( value );
		}
	}

	/**
	 * value must be non-null if the key is recorded.
	 */
	public boolean isStyled(final String element, final String cssTag, final String value) {
		return cssUpdated.contains( element + COMMAND_SEPARATOR + cssTag ) && value.equals( cssValue.get( cssUpdated.indexOf( element + COMMAND_SEPARATOR + cssTag ) ) );
	}

	/**
	 * Reflect the object by looping all its declared fields and post each
	 * field value to the WebScreen HTML DOM element named after the field.
	 * 
	 * This makes it easy to draw UI on the html DOM by using the
	 * corresponding Java field name on its name or id attribute.
	 * 
	 * Every declared non-array field is posted, so use with care on classes
	 * with many fields.
	 * 
	 * @param object
	 */
	public void reflectObject(final Object object) {
		// Only fields declared by the runtime class are used, not inherited ones. Null values are
		// posted as the text "null", Dates use STANDARD_FORMAT, and a failing field is skipped
		// silently. Each post also clears that element's caption record.
		if (null == object)
			return;

		try {
			try {
				for (Field f : object.getClass().getDeclaredFields()) {
					try {

						f.setAccessible( true );

						if (f.isAccessible()) {
							final String fName = f.getName();
							Object obj = f.get( object );

							if (null == obj)
								obj = "null";

							if (!f.getType().isArray()) {
								if (obj instanceof Date)
									post( fName, UtilConstants.STANDARD_FORMAT.format( (Date)obj ) );
								else
									post( fName, obj.toString() );
							}
						}

					} catch (final Exception e) {
					}
				}
			} catch (final Exception ignore) {
				Debug.setLog( DebugItem.PRINTER, ignore );
			}

		} catch (final Exception e) {
			Debug.setLog( DebugItem.PRINTER, e );
		}
	}

	/**
	 * With null parameters the frame ends after the element, with no trailing separator.
	 */
	private synchronized void sendAction(final WebScreenAction action, final String element) {
		sendAction( action, element, null );
	}

	/**
	 * The wire format is ACTION::element[::parameters]. Clients whose address is the wildcard
	 * address are sent to inline. All others are sent on the action sender's thread, in order, so
	 * the caller does not block. A client whose send throws IOException is removed.
	 */
	private synchronized void sendAction(final WebScreenAction action, final String element, final String parameters) {

		// Synchronized, so frames are built and queued in call order across threads. If the client
		// list changes while it is being looped over, the loop stops and the remaining clients
		// miss this frame. Other exceptions are also swallowed.
		try {
			final String webScreenCommand;

			if (null == parameters)
				webScreenCommand = action + COMMAND_SEPARATOR + element;
			else
				webScreenCommand = action + COMMAND_SEPARATOR + element + COMMAND_SEPARATOR + parameters;

			// Opcode 1 marks a WebSocket text frame.
			for (final HttpService client : webSocketServer.getClients()) {
				if (client instanceof WebSocketService) {

					// Clients whose address is the wildcard address are sent to on the caller's
					// thread.
					if (client.socket.getInetAddress().isAnyLocalAddress()) {

						try {
							if (null == parameters)
								((WebSocketService)client).send( 1, webScreenCommand );
							else
								((WebSocketService)client).send( 1, webScreenCommand );
						} catch (final IOException ioe) {
							webSocketServer.removeClient( client );
						}
					} else
						actionSender.execute( new Runnable() {
							@Override
							public void run() {

								try {
									if (null == parameters)
										((WebSocketService)client).send( 1, webScreenCommand );
									else
										((WebSocketService)client).send( 1, webScreenCommand );
								} catch (final IOException ioe) {
									webSocketServer.removeClient( client );
								}
							}
						} );
				}
			}
		} catch (ConcurrentModificationException c) {
      // Catch the exception to do nothing
		} catch (final Exception e) {
	  }
	}
	
	/**
	 * The action is the first WebScreenClientAction whose name plus "::" starts the frame, and the
	 * text after that prefix is the parameter. For example, "CLICK::okButton" gives CLICK and
	 * "okButton". A bare "SYNC" with no separator matches nothing and is rejected as unknown.
	 */
	@Override
	public void webSocketFrameReceived(final WebSocketFrame frame) {

		WebScreenClientAction action = null;

		String frameString = null;

		// Null frames or frames without text are logged and dropped.
		if (null == frame || null == (frameString = frame.getString())) {
			debug.log( 8, "Comm", "Err", "Trash frame received" );
			return;
		}

		for (final WebScreenClientAction clientAction : WebScreenClientAction.values()) {
			if (frameString.startsWith( clientAction + COMMAND_SEPARATOR )) {
				action = clientAction;
				// startsWith guarantees indexOf is 0 here, so this removes exactly the prefix.
				frameString = frameString.substring( frameString.indexOf( clientAction + COMMAND_SEPARATOR ) + (clientAction + COMMAND_SEPARATOR).length() );
				break;
			}
		}

		debug.log( 8, "Comm", "Rx", "Frame Action : " + action );
		debug.log( 8, "Comm", "Rx", "Frame String : " + frameString );

		if (null == action) {
			debug.log( 8, "Comm", "Err", "Unknown action : " + frame.getString() );
			return;
		}

		try {

			switch (action) {
			case ECHO:
				// Replies with the remaining text. Listeners are not notified.
				frame.reply( frameString );
				return;

			// Replays shown, hidden, captions, posts, then CSS, to the requesting client only.
			// Show and hide are replayed without effects, and listeners are not notified.
			case SYNC:
				for (final String eleShown : elementShown)
					frame.reply( WebScreenAction.SHOW + COMMAND_SEPARATOR + eleShown );

				for (final String eleHidden : elementHidden)
					frame.reply( WebScreenAction.HIDE + COMMAND_SEPARATOR + eleHidden );

				for (final String captionEle : captionUpdated)
					frame.reply( WebScreenAction.CAPTION + COMMAND_SEPARATOR + captionEle + COMMAND_SEPARATOR + captionContent.get( captionUpdated.indexOf( captionEle ) ) );

				for (final String postEle : postUpdated)
					frame.reply( WebScreenAction.POST + COMMAND_SEPARATOR + postEle + COMMAND_SEPARATOR + postContent.get( postUpdated.indexOf( postEle ) ) );

				for (final String cssEle : cssUpdated)
					frame.reply( WebScreenAction.CSS + COMMAND_SEPARATOR + cssEle + COMMAND_SEPARATOR + cssValue.get( cssUpdated.indexOf( cssEle ) ) );

				return;

			case CLICK:

				// CLICK has no break, so it falls through to event dispatch after optionally
				// hiding the cursor.
				if (autoHide)
					hideCursor();

			default:
			}

			// Each listener runs on its own new thread, so a slow listener does not block the
			// socket thread. Their relative order is not fixed.
			final WebScreenEvent event = new WebScreenEvent( action, frameString );

			debug.log( 3, "WebScreen", "Action", action + (null != frameString && !"".equals( frameString ) ? ":" + frameString : "") );

			for (final WebScreenListener listener : listeners) {
				new Thread( "WebScreen Listener Thread" ) {

					@Override
					public void run() {
						listener.webScreenActionPerformed( event );
					}
				}.start();
			}
		} catch (final IOException ioe) {
			// A failed reply closes that client's service.
			frame.getService().close();
		}
	}

	/**
	 * Encodes every char as a decimal reference, for example "A" becomes "&#65;". Surrogate pairs
	 * come out as two separate references.
	 */
	public static String getDecNCRs(final String s) {
		// The result is also printed to standard output. A null s throws.
		final StringBuilder b = new StringBuilder();
		for (final char c : s.toCharArray())
			b.append( "&#" ).append( Integer.toString( (int)c ) ).append( ";" );
		System.out.println( b.toString() );
		return b.toString();
	}

	/**
	 * Writes config/fileName with the keys the config constructor reads, so the same name can be
	 * passed to WebScreen(String). Numbers and the boolean are written as text.
	 */
	public static void createConfig(final String fileName, final int httpServerPort, final int wsServerPort, final String rootPath, final String defaultPage, final String captionFile, final String charset, final int webscreenWidth, final int webscreenHeight, final boolean autoHideCursor)
			throws IOException {
		String xmlData = "";
		xmlData += Xml.add( "" + httpServerPort, "HttpServerPort", 1 );
		xmlData += Xml.add( "" + wsServerPort, "WebSocketServerPort", 1 );
		xmlData += Xml.add( rootPath, "HttpRootPath", 1 );
		xmlData += Xml.add( defaultPage, "HttpDefaultPage", 1 );
		xmlData += Xml.add( captionFile, "CaptionFile", 1 );
		xmlData += Xml.add( charset, "CharacterSet", 1 );
		xmlData += Xml.add( "" + webscreenWidth, "WebScreenWidth", 1 );
		xmlData += Xml.add( "" + webscreenHeight, "WebScreenHeight", 1 );
		xmlData += Xml.add( "" + autoHideCursor, "AutoHideCursor", 1, true );

		// Wraps all the settings in the WebScreen root element that XmlConfig is opened on.
		xmlData = Xml.add( xmlData, "WebScreen" );
		FileOperation.writeFile( new File( "config", fileName ), xmlData );
	}

	/**
	 * Watchable: grouped under "Display", with the watch ending once the WebSocket server is
	 * closed.
	 */
	@Override
	public String getGroup() {
		return "Display";
	}

	@Override
	public boolean isWatchEnded() {
		return webSocketServer.isClosed();
	}

	@Override
	public int replyRefreshRate() {
		return 1000;
	}
}
