/*
 * Central logging hub. Every static setLog call goes to a lazily created shared instance, and
 * every instance log overload decides a level, checks it against the item's show and log levels,
 * and finds the caller's stack frame. It then builds a DebugLogJob that handleJob passes to each
 * registered writer in order: a console writer first, then CSV, trace and raw writers. Any
 * exception carried by a job is also appended to a daily .stack file under the shared log folder.
 * Static helpers delete old log files on a daily schedule and build a tray menu that changes and
 * saves per-item levels at run time.
 */
package dksh.debug;

import dksh.util.SysTray;
import dksh.util.SysTrayable;
import dksh.util.TaskScheduler;
import dksh.util.TimerThread;
import dksh.util.UtilConstants;

import java.awt.GraphicsEnvironment;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Holds no per-call state except the item and the main and sub process labels. Writers, skip
 * rules, the log folder and the date formats are static and shared by every instance.
 */
public class Debug implements SysTrayable {

	public static final ThreadGroup THREAD_GROUP = new ThreadGroup("debug");

	/**
	 * Index into Thread.getStackTrace() where the search for the caller starts. On a direct call
	 * the array holds getStackTrace, getStackTraceElement, the log overload and then the caller at
	 * index 3. The name filters in getStackTraceElement also step over an extra setLog frame.
	 */
	private static final int FIX_TRACE_SKIP = 3;

	/**
	 * Entries have the form "Class.method", where Class is the source file name without its
	 * extension as produced by getStackClass. Frames that match are never reported as the caller.
	 */
	private static final ArrayList<String> skipStackTrace = new ArrayList<String>();
	
	/**
	 * Jobs are handed to writers in insertion order, and the static block registers the console
	 * writer first.
	 */
	private static final ArrayList<DebugMessageWriter> writers;
	
	/**
	 * Shared instance behind every static setLog call; getInstance creates it.
	 */
	private static Debug staticDebug;
	
	private static final Object staticLock;

	/**
	 * Folder for the .stack files and the folder the cleaners scan. It defaults to "/log" in the
	 * static block.
	 */
	protected static File logFolder;
		
	protected static String logName;
	
	/**
	 * Names the daily exception file, giving one .stack file per calendar day.
	 */
	protected static SimpleDateFormat logDate;
	
	protected static SimpleDateFormat logDateTime;

	/**
	 * Takes the class label from the frame's file name, not its class name, cutting at the first
	 * dot: "Debug.java" gives "Debug". Nested and anonymous classes therefore report their file's
	 * name. A null frame or a frame without file information yields the string "null".
	 */
	protected static String getStackClass(StackTraceElement ste) {
		if (null == ste || null == ste.getFileName()) {
			return "null";
		}
		if (ste.getFileName().contains(".")) {
			return ste.getFileName().substring(0, ste.getFileName().indexOf("."));
		} else {
			return ste.getFileName();
		}
	}
	
	/**
	 * Walks up from the given index and returns the first frame whose method is not log, setLog or
	 * print and whose "Class.method" is not in skipStackTrace. For setLog -> log on a stack of
	 * [getStackTrace, getStackTraceElement, log, setLog, caller], a start of 3 skips setLog and
	 * returns the caller. The name test applies to every class, so any method named log is also
	 * passed over.
	 */
	private static StackTraceElement getStackTraceElement(int adjustment) {
		StackTraceElement[] stes = Thread.currentThread().getStackTrace();
		// Clamps a large skip count to the last frame so the loop start stays inside the array.
		if (adjustment > stes.length - 1) {
			adjustment = stes.length - 1;
		}
		for (int i = adjustment; i < stes.length; i++) {
			if ("log".equals(stes[i].getMethodName())){
				continue;
			}
			if ("setLog".equals(stes[i].getMethodName())){
				continue;
			}
			if ("print".equals(stes[i].getMethodName())){
				continue;
			}
			if(skipStackTrace.contains(getStackClass(stes[i]) + "." + stes[i].getMethodName())){
				continue;
			}
			return stes[i];
		}
		// When every remaining frame was filtered out, this falls back to the frame at the clamped
		// start index.
		if (adjustment < stes.length) {
			return stes[adjustment];
		}
		return stes[0];
	}
	
	/**
	 * Lets a wrapper around Debug hide its own frame, so its caller is reported instead. The
	 * argument must match the "File.method" form built by getStackClass, and repeated names are
	 * ignored.
	 */
	public static void addStackSkip(String functionName){
		if(skipStackTrace.contains(functionName)){
			return;
		}
		synchronized (skipStackTrace) {
			skipStackTrace.add(functionName);
		}
	}

	/**
	 * Writers are compared with equals, so adding the same writer twice has no effect. A writer
	 * added later receives each job after those already present.
	 */
	public static void addDebugWriter(DebugMessageWriter writer){
		if(writers.contains(writer)){
			return;
		}
		writers.add(writer);
	}
	
	/**
	 * Removing a writer that is not registered does nothing. trimToSize shrinks the backing array
	 * after a removal.
	 */
	public static void removeDebugWriter(DebugMessageWriter writer){
		if(!writers.contains(writer)){
			return;
		}
		writers.remove(writer);
		writers.trimToSize();
	}
	
	/**
	 * Builds a "Debug" tray menu with one submenu per DebugItem, each holding "Set Show Level" and
	 * "Set Log Level" lists. It returns at once when the tray is unsupported. Levels are loaded
	 * first so the menu reflects the saved state. In each list the disabled entry marks the
	 * current level.
	 */
	public static void enableTrayIcon() {
		if (!SysTray.isSupported()) {
			return;
		}
		DebugItem.loadLevel();
		final Menu debugMenu = new Menu("Debug");
		for (final DebugItem item : DebugItem.values()) {
			final Menu itemMenu = new Menu(item.getTag());
			final Menu itemShow = new Menu("Set Show Level");
			for (final DebugLevel lvl : DebugLevel.getFilteredEnum()) {
				final MenuItem itemSetShow = new MenuItem(lvl.getTag());
				// The level's ordinal is stored as the action command text (ordinal 5 becomes
				// "5"), and the listener parses it back.
				itemSetShow.setActionCommand(lvl.ordinal() + "");
				itemSetShow.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent ae) {
						// Re-enables siblings by position, which relies on the submenu holding
						// exactly the filtered levels in getFilteredEnum order. The chosen entry
						// is then disabled and the new level is saved.
						for (int j = 0; j < DebugLevel.getFilteredEnum().length; j++) {
							itemShow.getItem(j).setEnabled(true);
						}
						item.setShowLevel(Integer.parseInt(itemSetShow.getActionCommand()));
						itemSetShow.setEnabled(false);
						DebugItem.saveLevel();
					}
				});
				// An entry starts disabled only when the item's stored show level equals that
				// level's ordinal.
				if(item.getShowLevel() == lvl.ordinal()){
					itemSetShow.setEnabled(false);
				}
				itemShow.add(itemSetShow);
			}
			itemMenu.add(itemShow);
			final Menu itemLog = new Menu("Set Log Level");
			for (final DebugLevel lvl : DebugLevel.getFilteredEnum()) {
				final MenuItem itemSetLog = new MenuItem(lvl.getTag());
				itemSetLog.setActionCommand(lvl.ordinal() + "");
				itemSetLog.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent ae) {
						for (int j = 0; j < DebugLevel.getFilteredEnum().length; j++) {
							itemLog.getItem(j).setEnabled(true);
						}
						item.setLogLevel(Integer.parseInt(itemSetLog.getActionCommand()));
						itemSetLog.setEnabled(false);
						DebugItem.saveLevel();
					}
				});
				if(item.getLogLevel() == lvl.ordinal()){
					itemSetLog.setEnabled(false);
				}
				itemLog.add(itemSetLog);
			}
			itemMenu.add(itemLog);
			debugMenu.add(itemMenu);
		}
		// Each click opens a new frame with its own text area and buffer. A right click in the
		// area (button 3) shows a popup with Clear, an exception-beep toggle and an always-on-top
		// toggle.
		final MenuItem itemGui = new MenuItem("Show Debug Message");
		itemGui.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				final StringBuffer sbuf = new StringBuffer();
				final JFrame frame = new JFrame();
				frame.setTitle("Debug Message");
				final JTextArea debugTextArea = new DebugTextArea(true, 100000, sbuf) {
					public void mousePressed(MouseEvent me) {
						if (3 == me.getButton()) {
							final JMenuItem popupClear = new JMenuItem("Clear");
							popupClear.addActionListener(new ActionListener() {
								public void actionPerformed(ActionEvent ae) {
									setText("");
								}
							});
							// Both check boxes take their initial state from the current setting
							// when the popup is built, and each click flips that setting.
							final JCheckBoxMenuItem setBeep = new JCheckBoxMenuItem("Exception Beep", isBeepOnException());
							setBeep.addActionListener(new ActionListener() {
								public void actionPerformed(ActionEvent ae) {
									setBeepOnException(!isBeepOnException());
								}
							});
							final JCheckBoxMenuItem setTop = new JCheckBoxMenuItem("On Top", frame.isAlwaysOnTop());
							setTop.addActionListener(new ActionListener() {
								public void actionPerformed(ActionEvent ae) {
									frame.setAlwaysOnTop(!frame.isAlwaysOnTop());
								}
							});
							final JPopupMenu textPopup = new JPopupMenu();
							textPopup.add(popupClear);
							textPopup.addSeparator();
							textPopup.add(setBeep);
							textPopup.add(setTop);
							textPopup.show(this, me.getX(), me.getY());
						}
					}
				};
				frame.add(new JScrollPane(debugTextArea));
				// The default close action is off, so closing runs only through windowClosing: it
				// disables the text area, hides the frame and then disposes it.
				frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
				frame.addWindowListener(new WindowListener() {
					public void windowActivated(WindowEvent e) {
					}

					private void showWindow(WindowEvent e) {
					}

					public void windowClosed(WindowEvent e) {
					}

					public void windowClosing(WindowEvent e) {
						debugTextArea.setEnabled(false);
						frame.setVisible(false);
						frame.dispose();
					}

					public void windowDeactivated(WindowEvent e) {
					}

					public void windowDeiconified(WindowEvent e) {
					}

					public void windowIconified(WindowEvent e) {
					}

					public void windowOpened(WindowEvent e) {
					}
				});
				// Places the window as a full-width strip 210 pixels high along the bottom of the
				// usable screen area. With usable bounds 1920x1040 the frame goes to y = 830.
				Rectangle rect = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
				frame.setBounds(0, rect.height - 210, rect.width, 210);
				frame.setResizable(true);
				frame.setAlwaysOnTop(true);
				frame.setVisible(true);
			}
		});
		final MenuItem flush = new MenuItem("Flush Buffer");
		flush.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				Debug.flush();
			}
		});
		debugMenu.addSeparator();
		debugMenu.add(flush);
		debugMenu.add(itemGui);
		SysTray.add(debugMenu);
	}
	
	/**
	 * Double-checked creation under staticLock. The shared instance uses the private constructor,
	 * so it logs as DebugItem.GENERAL with null process labels.
	 */
	public static Debug getInstance(){
		if(null == staticDebug){
			synchronized (staticLock) {
				if(null == staticDebug){
					staticDebug = new Debug();
				}
			}
		}
		return staticDebug;
	}
	
	/**
	 * Gives the job to each writer. A writer that throws has its exception appended to the .stack
	 * file, and the loop continues with the next writer. The outer catch silently ends delivery if
	 * the iteration itself throws. After that, any exception carried by the job is written to the
	 * .stack file whatever the writers did with it. The same job object is returned to the caller.
	 */
	private static final DebugLogJob handleJob(DebugLogJob job){ 
		try{
			for(DebugMessageWriter writer : writers){
				try{
					writer.write(job);
				}catch (Exception e) {
					writeException(new Date(), e);
				}
			}
		}catch (Exception e) { }
		if (null != job.logException) {
			writeException(new Date(), job.logException);
		}
		return job;
	}
	
	/**
	 * Synchronized on the class so concurrent exception writes do not interleave in the file. It
	 * appends to logFolder/yyyyMMdd.stack, creating the folder and file when missing. Each entry
	 * is a timestamped line with the message, the stack trace and a CRLF separator, and the trace
	 * is also printed to standard output. A failure here is only printed.
	 */
	protected static final synchronized void writeException(Date debugTime, Throwable t) {
		try {
			File expOutput = new File(logFolder, logDate.format(debugTime) + ".stack");
			if (!expOutput.exists()) {
				expOutput.getParentFile().mkdirs();
				expOutput.createNewFile();
			}
			PrintStream ps = new PrintStream(new FileOutputStream(expOutput, true), true);
			ps.println(UtilConstants.LOG_DATE_FORMAT.format(debugTime) + " " + t.getMessage());
			t.printStackTrace(ps);
			ps.print("\r\n");
			ps.close();
			t.printStackTrace(System.out);
		} catch (Exception ee) {
			ee.printStackTrace();
		}
	}
	
	/**
	 * Flushes only writers that implement DebugFlushableWriter, ignoring their exceptions and
	 * yielding after each so other threads get a chance to run.
	 */
	public static final void flush() {
		for (DebugMessageWriter writer : writers) {
			try {
				if (writer instanceof DebugFlushableWriter) {
					((DebugFlushableWriter) writer).flush();
					Thread.yield();
				}
			} catch (Exception e) {
			}
		}
		Thread.yield();
	}

	/**
	 * Flushes every writer before clearing logName. The log folder is left unchanged.
	 */
	public static void close() {
		flush();
		logName = null;
	}

	/**
	 * Changes only the program name; the folder keeps its current value. setFile(String) does the
	 * same.
	 */
	public static void setLogFile(String program) {
		logName = program;
	}
	
	public static void setFile(String program) {
		logName = program;
	}
	
	/**
	 * Sets folder and name together; setFile(File, String) is identical.
	 */
	public static void setLogFile(File folder,String program){
		logFolder = folder;
		logName = program;
	}

	public static void setFile(File folder,String program){
		logFolder = folder;
		logName = program;
	}
	
	public static File getLogFolder(){
		return logFolder;
	}

	/**
	 * Deletes .csv and .stack files in the log folder whose age in days is at least the given
	 * count.
	 */
	public static void cleanLog(final int fileModifyDateLongerThan){
		cleanFile(".csv",fileModifyDateLongerThan);
		cleanFile(".stack",fileModifyDateLongerThan);
	}
	

	public static void cleanTrace(final int fileModifyDateLongerThan){
		cleanFile(DebugLevel.TRACE.getExtension(),fileModifyDateLongerThan);
	}
	

	public static void cleanRaw(final int fileModifyDateLongerThan){
		cleanFile(DebugLevel.RAW.getExtension(),fileModifyDateLongerThan);
	}
	
	/**
	 * Does nothing without a folder or when the day count is zero or negative. Files match when
	 * their absolute path ends with the extension, ignoring case. Ages are whole days since the
	 * epoch in UTC, computed by dividing millisecond times by 86400000. With a count of 7, a file
	 * last modified seven or more UTC days ago is deleted and one modified six days ago is kept.
	 * The result of each delete is ignored.
	 */
	private static void cleanFile(final String extension, final int fileModifyDateLongerThan){
		if(null == logFolder || fileModifyDateLongerThan <= 0){
			return;
		}
		File[] logFiles = logFolder.listFiles(new FileFilter(){
			public boolean accept(File pathname) {
				if(pathname.isDirectory()){
					return false;
				}
				return pathname.getAbsolutePath().toLowerCase().endsWith(extension.toLowerCase());
			}
		});
		// listFiles returns null when the log folder does not exist
		if (null == logFiles) {
			return;
		}
		long today = System.currentTimeMillis() / 86400000l;
		for (File file : logFiles) {
			long fileDay = file.lastModified() / 86400000l;
			if (today - fileDay >= fileModifyDateLongerThan) {
				file.delete();
			}
		}
	}
	
	/**
	 * Runs cleanup daily at 23:45. It keeps general logs 31 days, trace files 7 days and raw files
	 * 3 days.
	 */
	public static void scheduleDailyLogClearance(){
		scheduleDailyLogClearance(23, 45, 31, 7, 3);
	}
	
	/**
	 * Registers one daily job with the common scheduler at the given hour and minute. Each run
	 * cleans general logs, then trace files, then raw files, each with its own retention in days.
	 */
	public static void scheduleDailyLogClearance(int schHour,int schMin,final int logKeep,final int traceKeep,final int rawKeep){
		TaskScheduler.commonScheduler().scheduleDailyJob(new TimerThread("Debug Log Clearance", 1) {
			@Override
			public void runTask() {
				cleanLog(logKeep);
				cleanTrace(traceKeep);
				cleanRaw(rawKeep);
			}
		}, schHour, schMin);
	}

	/**
	 * Each static setLog forwards to the log overload with the same parameters on the shared
	 * instance. The added setLog frame is skipped by name during the stack walk, so the caller of
	 * setLog is reported.
	 */
	public static DebugLogJob setLog(Object message){
		return getInstance().log(message);
	}
	
	public static DebugLogJob setLog(Object message,int stackTraceSkip){
		return getInstance().log(message,stackTraceSkip);
	}
	
	public static DebugLogJob setLog(String subProcess,Object message){
		return getInstance().log(subProcess,message);
	}
	
	public static DebugLogJob setLog(String subProcess,Object message,int stackTraceSkip){
		return getInstance().log(subProcess,message,stackTraceSkip);
	}
	
	public static DebugLogJob setLog(String mainProcess, String subProcess, Object message){
		return getInstance().log(mainProcess,subProcess,message);
	}
	
	public static DebugLogJob setLog(String mainProcess, String subProcess, Object message, int stackTraceSkip){
		return getInstance().log(mainProcess,subProcess,message,stackTraceSkip);
	}
	
	/**
	 * Overloads taking an int level pass it straight through as the threshold instead of deriving
	 * EXCEPTION or INFORMATION from the message type.
	 */
	public static DebugLogJob setLog(int level, Object message){
		return getInstance().log(level,message);
	}
	
	public static DebugLogJob setLog(int level, Object message,int stackTraceSkip){
		return getInstance().log(level,message,stackTraceSkip);
	}
	
	public static DebugLogJob setLog(int level, String subProcess,Object message){
		return getInstance().log(level,subProcess,message);
	}
	
	public static DebugLogJob setLog(int level, String subProcess,Object message,int stackTraceSkip){
		return getInstance().log(level,subProcess,message,stackTraceSkip);
	}
	
	public static DebugLogJob setLog(int level, String mainProcess, String subProcess, Object message){
		return getInstance().log(level,mainProcess,subProcess,message);
	}
	
	public static DebugLogJob setLog(int level, String mainProcess, String subProcess, Object message, int stackTraceSkip){
		return getInstance().log(level,mainProcess,subProcess,message,stackTraceSkip);
	}
	
	/**
	 * Overloads taking a DebugItem use that item's levels instead of the shared instance's GENERAL
	 * item.
	 */
	public static DebugLogJob setLog(DebugItem item, Object message){
		return getInstance().log(item,message);
	}
	
	public static DebugLogJob setLog(DebugItem item, Object message,int stackTraceSkip){
		return getInstance().log(item,message,stackTraceSkip);
	}
	
	public static DebugLogJob setLog(DebugItem item, String subProcess,Object message){
		return getInstance().log(item,subProcess,message);
	}
	
	public static DebugLogJob setLog(DebugItem item, String subProcess,Object message,int stackTraceSkip){
		return getInstance().log(item,subProcess,message,stackTraceSkip);
	}
	
	public static DebugLogJob setLog(DebugItem item, String mainProcess, String subProcess, Object message){
		return getInstance().log(item,mainProcess,subProcess,message);
	}
	
	public static DebugLogJob setLog(DebugItem item, String mainProcess, String subProcess, Object message, int stackTraceSkip){
		return getInstance().log(item,mainProcess,subProcess,message,stackTraceSkip);
	}
	
	public static DebugLogJob setLog(DebugItem item, int level, Object message){
		return getInstance().log(item,level,message);
	}
	
	public static DebugLogJob setLog(DebugItem item, int level, Object message,int stackTraceSkip){
		return getInstance().log(item,level,message,stackTraceSkip);
	}
	
	public static DebugLogJob setLog(DebugItem item, int level, String subProcess,Object message){
		return getInstance().log(item,level,subProcess,message);
	}
	
	public static DebugLogJob setLog(DebugItem item, int level, String subProcess,Object message,int stackTraceSkip){
		return getInstance().log(item,level,subProcess,message,stackTraceSkip);
	}
	
	public static DebugLogJob setLog(DebugItem item, int level, String mainProcess, String subProcess, Object message){
		return getInstance().log(item,level,mainProcess,subProcess,message);
	}
	
	public static DebugLogJob setLog(DebugItem item, int level, String mainProcess, String subProcess, Object message, int stackTraceSkip){
		return getInstance().log(item,level,mainProcess,subProcess,message,stackTraceSkip);
	}
	
	static {
		// Keeps the stack walk from reporting its own frame. getStackClass turns Debug.java into
		// "Debug".
		skipStackTrace.add("Debug.getStackTraceElement");
		// The list must exist before the addDebugWriter calls below, which read and append to it.
		writers = new ArrayList<DebugMessageWriter>();
		// Console writer. It prints only when the level's ordinal does not exceed the item's show
		// level, so the log level does not affect console output.
		addDebugWriter(new DebugMessageWriter() {
			@Override
			public void write(DebugLogJob job) {
				if(job.logLevel.ordinal() > job.logItem.getShowLevel()){
					return;
				}
				try{
					String message = job.logMessage;
					// Appends " \t(Class.method:line)" for every exception, and for non-empty
					// messages when the show level is DEVELOPMENT or higher.
					if (null != job.logException || (null != job.ste && job.logItem.getShowLevel() >= DebugLevel.DEVELOPMENT.ordinal() && !"".equals(message))) {
						message += " \t(" + getStackClass(job.ste) + "." + job.ste.getMethodName() + ":" + job.ste.getLineNumber() + ")";
					}
					// At show level 8 or above, the message is prefixed with the process labels:
					// main "A" and sub "B" give "[A,B] msg", and only one non-empty label gives
					// "[A] msg".
					if(job.logItem.getShowLevel() >= 8){
						if (job.mainProcess.length() > 0) {
							if (job.subProcess.length() > 0) {
								message = "[" + job.mainProcess + "," + job.subProcess + "] " + message;
							} else {
								message = "[" + job.mainProcess + "] " + message;
							}
						} else if (job.subProcess.length() > 0) {
							message = "[" + job.subProcess + "] " + message;
						}
					}
					message = UtilConstants.LOG_DATE_FORMAT.format(job.logTime) + " " + message;
					// Decodes the UTF-8 bytes as ISO-8859-1, so each byte becomes one char. A
					// console stream that encodes in ISO-8859-1 then emits the original UTF-8
					// bytes. Any failure in this writer is dropped silently.
					System.out.println(new String(message.getBytes("UTF8"), "ISO8859_1"));
				}catch (Exception e) { }
			}
		});
		// File writers follow the console writer and receive each job after it.
		addDebugWriter(new DebugCSVWriter());
		addDebugWriter(new DebugTraceWriter());
		addDebugWriter(new DebugRawWriter());
		// Assigned here, before any call to getInstance can run, because getInstance locks on it.
		staticLock = new Object();
		logFolder = new File("/log");
		logName = null;
		logDate = new SimpleDateFormat("yyyyMMdd");
		logDateTime = new SimpleDateFormat("HH:mm:ss.SSS",Locale.ENGLISH);
	}
	
	/**
	 * Default item for overloads that take no DebugItem. It is fixed at construction, while the
	 * process labels can be changed later.
	 */
	private final DebugItem item;

	private String mainProcess;
	
	private String subProcess;
	
	/**
	 * Used only by getInstance.
	 */
	private Debug() {
		this.mainProcess = null;
		this.subProcess = null;
		this.item = DebugItem.GENERAL;
	}

	public Debug(DebugItem item) {
		this.mainProcess = null;
		this.subProcess = null;
		this.item = item;
	}
	
	public Debug(DebugItem item,String mainProcess) {
		this.mainProcess = null;
		this.subProcess = null;
		this.item = item;
		this.mainProcess = mainProcess;
	}

	public Debug(DebugItem item,String mainProcess,String subProcess) {
		this.mainProcess = null;
		this.subProcess = null;
		this.item = item;
		this.mainProcess = mainProcess;
		this.subProcess = subProcess;
	}
	
	public void setMainProcess(String mainProcess){
		this.mainProcess = mainProcess;
	}
	
	public String getMainProcess(){
		return this.mainProcess;
	}
	
	public void setSubProcess(String subProcess){
		this.subProcess = subProcess;
	}
	
	public String getSubProcess(){
		return this.subProcess;
	}
	
	/**
	 * Gives the item tag followed by each non-null process label, with a space before each label.
	 */
	public String toString(){
		return this.item.getTag() + (null == this.mainProcess ? "" : " " + this.mainProcess) + (null == this.subProcess ? "" : " " + this.subProcess);
	}
	
	/**
	 * A Throwable message is logged at EXCEPTION and anything else at INFORMATION. The job is
	 * dropped, and null returned, only when both the show and log levels are below that level's
	 * ordinal. If either allows it, each writer filters again. Any exception raised here is
	 * written to the .stack file, and null is returned.
	 */
	public DebugLogJob log(Object message) {
		try {
			if (null != message && message instanceof Throwable) {
				if(this.item.getShowLevel() < DebugLevel.EXCEPTION.ordinal() && this.item.getLogLevel() < DebugLevel.EXCEPTION.ordinal()){
					return null;
				}
				return handleJob(new DebugLogJob(this.item, DebugLevel.EXCEPTION, this.mainProcess, this.subProcess, message, getStackTraceElement(FIX_TRACE_SKIP)));
			} else {
				if(this.item.getShowLevel() < DebugLevel.INFORMATION.ordinal() && this.item.getLogLevel() < DebugLevel.INFORMATION.ordinal()){
					return null;
				}
				return handleJob(new DebugLogJob(this.item, DebugLevel.INFORMATION, this.mainProcess, this.subProcess, message, getStackTraceElement(FIX_TRACE_SKIP)));
			}
		} catch (Exception e) {
			writeException(new Date(), e);
			return null;
		}
	}
	
	/**
	 * stackTraceSkip is added to the starting index, so a value of 1 also skips one wrapper frame
	 * above the direct caller.
	 */
	public DebugLogJob log(Object message,int stackTraceSkip) {
		try {
			if (null != message && message instanceof Throwable) {
				if(this.item.getShowLevel() < DebugLevel.EXCEPTION.ordinal() && this.item.getLogLevel() < DebugLevel.EXCEPTION.ordinal()){
					return null;
				}
				return handleJob(new DebugLogJob(this.item, DebugLevel.EXCEPTION, this.mainProcess, this.subProcess, message, getStackTraceElement(FIX_TRACE_SKIP+stackTraceSkip)));
			} else {
				if(this.item.getShowLevel() < DebugLevel.INFORMATION.ordinal() && this.item.getLogLevel() < DebugLevel.INFORMATION.ordinal()){
					return null;
				}
				return handleJob(new DebugLogJob(this.item, DebugLevel.INFORMATION, this.mainProcess, this.subProcess, message, getStackTraceElement(FIX_TRACE_SKIP+stackTraceSkip)));
			}
		} catch (Exception e) {
			writeException(new Date(), e);
			return null;
		}
	}
	
	/**
	 * The given subProcess applies to this call only; the instance's own field stays unchanged.
	 */
	public DebugLogJob log(String subProcess,Object message) {
		try {
			if (null != message && message instanceof Throwable) {
				if(this.item.getShowLevel() < DebugLevel.EXCEPTION.ordinal() && this.item.getLogLevel() < DebugLevel.EXCEPTION.ordinal()){
					return null;
				}
				return handleJob(new DebugLogJob(this.item, DebugLevel.EXCEPTION, this.mainProcess, subProcess, message, getStackTraceElement(FIX_TRACE_SKIP)));
			} else {
				if(this.item.getShowLevel() < DebugLevel.INFORMATION.ordinal() && this.item.getLogLevel() < DebugLevel.INFORMATION.ordinal()){
					return null;
				}
				return handleJob(new DebugLogJob(this.item, DebugLevel.INFORMATION, this.mainProcess, subProcess, message, getStackTraceElement(FIX_TRACE_SKIP)));
			}
		} catch (Exception e) {
			writeException(new Date(), e);
			return null;
		}
	}
	
	public DebugLogJob log(String subProcess,Object message,int stackTraceSkip) {
		try {
			if (null != message && message instanceof Throwable) {
				if(this.item.getShowLevel() < DebugLevel.EXCEPTION.ordinal() && this.item.getLogLevel() < DebugLevel.EXCEPTION.ordinal()){
					return null;
				}
				return handleJob(new DebugLogJob(this.item, DebugLevel.EXCEPTION, this.mainProcess, subProcess, message, getStackTraceElement(FIX_TRACE_SKIP+stackTraceSkip)));
			} else {
				if(this.item.getShowLevel() < DebugLevel.INFORMATION.ordinal() && this.item.getLogLevel() < DebugLevel.INFORMATION.ordinal()){
					return null;
				}
				return handleJob(new DebugLogJob(this.item, DebugLevel.INFORMATION, this.mainProcess, subProcess, message, getStackTraceElement(FIX_TRACE_SKIP+stackTraceSkip)));
			}
		} catch (Exception e) {
			writeException(new Date(), e);
			return null;
		}
	}

	/**
	 * Both labels come from the arguments, ignoring the instance's stored values.
	 */
	public DebugLogJob log(String mainProcess, String subProcess, Object message) {
		try {
			if (null != message && message instanceof Throwable) {
				if(this.item.getShowLevel() < DebugLevel.EXCEPTION.ordinal() && this.item.getLogLevel() < DebugLevel.EXCEPTION.ordinal()){
					return null;
				}
				return handleJob(new DebugLogJob(this.item, DebugLevel.EXCEPTION, mainProcess, subProcess, message, getStackTraceElement(FIX_TRACE_SKIP)));
			} else {
				if(this.item.getShowLevel() < DebugLevel.INFORMATION.ordinal() && this.item.getLogLevel() < DebugLevel.INFORMATION.ordinal()){
					return null;
				}
				return handleJob(new DebugLogJob(this.item, DebugLevel.INFORMATION, mainProcess, subProcess, message, getStackTraceElement(FIX_TRACE_SKIP)));
			}
		} catch (Exception e) {
			writeException(new Date(), e);
			return null;
		}
	}

	public DebugLogJob log(String mainProcess, String subProcess, Object message,int stackTraceSkip) {
		try {
			if (null != message && message instanceof Throwable) {
				if(this.item.getShowLevel() < DebugLevel.EXCEPTION.ordinal() && this.item.getLogLevel() < DebugLevel.EXCEPTION.ordinal()){
					return null;
				}
				return handleJob(new DebugLogJob(this.item, DebugLevel.EXCEPTION, mainProcess, subProcess, message, getStackTraceElement(FIX_TRACE_SKIP+stackTraceSkip)));
			} else {
				if(this.item.getShowLevel() < DebugLevel.INFORMATION.ordinal() && this.item.getLogLevel() < DebugLevel.INFORMATION.ordinal()){
					return null;
				}
				return handleJob(new DebugLogJob(this.item, DebugLevel.INFORMATION, mainProcess, subProcess, message, getStackTraceElement(FIX_TRACE_SKIP+stackTraceSkip)));
			}
		} catch (Exception e) {
			writeException(new Date(), e);
			return null;
		}
	}
	
	/**
	 * The numeric level is compared directly with the item's levels: show 3, log 5 and level 4
	 * pass because the log level allows it. This overload has no try block, so an exception from
	 * building the job reaches the caller.
	 */
	public DebugLogJob log(int level, Object message) {
		if(this.item.getShowLevel() < level && this.item.getLogLevel() < level){
			return null;
		}
		return handleJob(new DebugLogJob(this.item, level, this.mainProcess, this.subProcess, message, getStackTraceElement(FIX_TRACE_SKIP)));
	}
		
	public DebugLogJob log(int level, Object message,int stackTraceSkip) {
		if(this.item.getShowLevel() < level && this.item.getLogLevel() < level){
			return null;
		}
		return handleJob(new DebugLogJob(this.item, level, this.mainProcess, this.subProcess, message, getStackTraceElement(FIX_TRACE_SKIP+stackTraceSkip)));
	}
	
	public DebugLogJob log(int level, String subProcess,Object message) {
		if(this.item.getShowLevel() < level && this.item.getLogLevel() < level){
			return null;
		}
		return handleJob(new DebugLogJob(this.item, level, this.mainProcess, subProcess, message, getStackTraceElement(FIX_TRACE_SKIP)));
	}
	
	public DebugLogJob log(int level, String subProcess,Object message,int stackTraceSkip) {
		if(this.item.getShowLevel() < level && this.item.getLogLevel() < level){
			return null;
		}
		return handleJob(new DebugLogJob(this.item, level, this.mainProcess, subProcess, message, getStackTraceElement(FIX_TRACE_SKIP+stackTraceSkip)));
	}
	
	public DebugLogJob log(int level, String mainProcess, String subProcess, Object message) {
		if(this.item.getShowLevel() < level && this.item.getLogLevel() < level){
			return null;
		}
		return handleJob(new DebugLogJob(this.item, level, mainProcess, subProcess, message, getStackTraceElement(FIX_TRACE_SKIP)));
	}
	
	public DebugLogJob log(int level, String mainProcess, String subProcess, Object message, int stackTraceSkip) {
		if(this.item.getShowLevel() < level && this.item.getLogLevel() < level){
			return null;
		}
		return handleJob(new DebugLogJob(this.item, level, mainProcess, subProcess, message, getStackTraceElement(FIX_TRACE_SKIP+stackTraceSkip)));
	}

	/**
	 * The gate uses the passed item's levels. A null item throws inside the try, which writes that
	 * exception to the .stack file and returns null.
	 */
	public DebugLogJob log(DebugItem item, Object message) {
		try {
			if (null != message && message instanceof Throwable) {
				if(item.getShowLevel() < DebugLevel.EXCEPTION.ordinal() && item.getLogLevel() < DebugLevel.EXCEPTION.ordinal()){
					return null;
				}
				return handleJob(new DebugLogJob(item, DebugLevel.EXCEPTION, this.mainProcess, this.subProcess, message, getStackTraceElement(FIX_TRACE_SKIP)));
			} else {
				if(item.getShowLevel() < DebugLevel.INFORMATION.ordinal() && item.getLogLevel() < DebugLevel.INFORMATION.ordinal()){
					return null;
				}
				return handleJob(new DebugLogJob(item, DebugLevel.INFORMATION, this.mainProcess, this.subProcess, message, getStackTraceElement(FIX_TRACE_SKIP)));
			}
		} catch (Exception e) {
			writeException(new Date(), e);
			return null;
		}
	}
	
	public DebugLogJob log(DebugItem item, Object message,int stackTraceSkip) {
		try {
			if (null != message && message instanceof Throwable) {
				if(item.getShowLevel() < DebugLevel.EXCEPTION.ordinal() && item.getLogLevel() < DebugLevel.EXCEPTION.ordinal()){
					return null;
				}
				return handleJob(new DebugLogJob(item, DebugLevel.EXCEPTION, this.mainProcess, this.subProcess, message, getStackTraceElement(FIX_TRACE_SKIP+stackTraceSkip)));
			} else {
				if(item.getShowLevel() < DebugLevel.INFORMATION.ordinal() && item.getLogLevel() < DebugLevel.INFORMATION.ordinal()){
					return null;
				}
				return handleJob(new DebugLogJob(item, DebugLevel.INFORMATION, this.mainProcess, this.subProcess, message, getStackTraceElement(FIX_TRACE_SKIP+stackTraceSkip)));
			}
		} catch (Exception e) {
			writeException(new Date(), e);
			return null;
		}
	}
	
	public DebugLogJob log(DebugItem item, String subProcess, Object message) {
		try {
			if (null != message && message instanceof Throwable) {
				if(item.getShowLevel() < DebugLevel.EXCEPTION.ordinal() && item.getLogLevel() < DebugLevel.EXCEPTION.ordinal()){
					return null;
				}
				return handleJob(new DebugLogJob(item, DebugLevel.EXCEPTION, this.mainProcess, subProcess, message, getStackTraceElement(FIX_TRACE_SKIP)));
			} else {
				if(item.getShowLevel() < DebugLevel.INFORMATION.ordinal() && item.getLogLevel() < DebugLevel.INFORMATION.ordinal()){
					return null;
				}
				return handleJob(new DebugLogJob(item, DebugLevel.INFORMATION, this.mainProcess, subProcess, message, getStackTraceElement(FIX_TRACE_SKIP)));
			}
		} catch (Exception e) {
			writeException(new Date(), e);
			return null;
		}
	}
	
	public DebugLogJob log(DebugItem item, String subProcess, Object message,int stackTraceSkip) {
		try {
			if (null != message && message instanceof Throwable) {
				if(item.getShowLevel() < DebugLevel.EXCEPTION.ordinal() && item.getLogLevel() < DebugLevel.EXCEPTION.ordinal()){
					return null;
				}
				return handleJob(new DebugLogJob(item, DebugLevel.EXCEPTION, this.mainProcess, subProcess, message, getStackTraceElement(FIX_TRACE_SKIP+stackTraceSkip)));
			} else {
				if(item.getShowLevel() < DebugLevel.INFORMATION.ordinal() && item.getLogLevel() < DebugLevel.INFORMATION.ordinal()){
					return null;
				}
				return handleJob(new DebugLogJob(item, DebugLevel.INFORMATION, this.mainProcess, subProcess, message, getStackTraceElement(FIX_TRACE_SKIP+stackTraceSkip)));
			}
		} catch (Exception e) {
			writeException(new Date(), e);
			return null;
		}
	}
	
	public DebugLogJob log(DebugItem item, String mainProcess, String subProcess, Object message) {
		try {
			if (null != message && message instanceof Throwable) {
				if(item.getShowLevel() < DebugLevel.EXCEPTION.ordinal() && item.getLogLevel() < DebugLevel.EXCEPTION.ordinal()){
					return null;
				}
				return handleJob(new DebugLogJob(item, DebugLevel.EXCEPTION, mainProcess, subProcess, message, getStackTraceElement(FIX_TRACE_SKIP)));
			} else {
				if(item.getShowLevel() < DebugLevel.INFORMATION.ordinal() && item.getLogLevel() < DebugLevel.INFORMATION.ordinal()){
					return null;
				}
				return handleJob(new DebugLogJob(item, DebugLevel.INFORMATION, mainProcess, subProcess, message, getStackTraceElement(FIX_TRACE_SKIP)));
			}
		} catch (Exception e) {
			writeException(new Date(), e);
			return null;
		}
	}
	
	public DebugLogJob log(DebugItem item, String mainProcess, String subProcess, Object message,int stackTraceSkip) {
		try {
			if (null != message && message instanceof Throwable) {
				if(item.getShowLevel() < DebugLevel.EXCEPTION.ordinal() && item.getLogLevel() < DebugLevel.EXCEPTION.ordinal()){
					return null;
				}
				return handleJob(new DebugLogJob(item, DebugLevel.EXCEPTION, mainProcess, subProcess, message, getStackTraceElement(FIX_TRACE_SKIP+stackTraceSkip)));
			} else {
				if(item.getShowLevel() < DebugLevel.INFORMATION.ordinal() && item.getLogLevel() < DebugLevel.INFORMATION.ordinal()){
					return null;
				}
				return handleJob(new DebugLogJob(item, DebugLevel.INFORMATION, mainProcess, subProcess, message, getStackTraceElement(FIX_TRACE_SKIP+stackTraceSkip)));
			}
		} catch (Exception e) {
			writeException(new Date(), e);
			return null;
		}
	}

	/**
	 * Explicit item and numeric level. Like the other int-level overloads, it has no try block.
	 */
	public DebugLogJob log(DebugItem item, int level, Object message) {
		if(item.getShowLevel() < level && item.getLogLevel() < level){
			return null;
		}
		return handleJob(new DebugLogJob(item, level, this.mainProcess, this.subProcess, message, getStackTraceElement(FIX_TRACE_SKIP)));
	}
	
	public DebugLogJob log(DebugItem item, int level, Object message,int stackTraceSkip) {
		if(item.getShowLevel() < level && item.getLogLevel() < level){
			return null;
		}
		return handleJob(new DebugLogJob(item, level, this.mainProcess, this.subProcess, message, getStackTraceElement(FIX_TRACE_SKIP+stackTraceSkip)));
	}

	public DebugLogJob log(DebugItem item, int level, String subProcess, Object message) {
		if(item.getShowLevel() < level && item.getLogLevel() < level){
			return null;
		}
		return handleJob(new DebugLogJob(item, level, this.mainProcess, subProcess, message, getStackTraceElement(FIX_TRACE_SKIP)));
	}
	
	public DebugLogJob log(DebugItem item, int level, String subProcess, Object message,int stackTraceSkip) {
		if(item.getShowLevel() < level && item.getLogLevel() < level){
			return null;
		}
		return handleJob(new DebugLogJob(item, level, this.mainProcess, subProcess, message, getStackTraceElement(FIX_TRACE_SKIP+stackTraceSkip)));
	}
	
	public DebugLogJob log(DebugItem item, int level, String mainProcess, String subProcess, Object message) {
		if(item.getShowLevel() < level && item.getLogLevel() < level){
			return null;
		}
		return handleJob(new DebugLogJob(item, level, mainProcess, subProcess, message, getStackTraceElement(FIX_TRACE_SKIP)));
	}
	
	public DebugLogJob log(DebugItem item, int level, String mainProcess, String subProcess, Object message, int stackTraceSkip) {
		if(item.getShowLevel() < level && item.getLogLevel() < level){
			return null;
		}
		return handleJob(new DebugLogJob(item, level, mainProcess, subProcess, message, getStackTraceElement(FIX_TRACE_SKIP+stackTraceSkip)));
	}

	/**
	 * Building the menu for the tray is delegated entirely to the static enableTrayIcon.
	 */
	@Override
	public void addToTray() {
		enableTrayIcon();
	}
	
}
