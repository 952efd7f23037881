/*
 * Drives a serial or TCP-connected I/O control board that reads loop, sensor, button and barrier
 * inputs and drives LEDs, sounds, a ticket motor and a barrier arm, falling back to a local
 * virtual board when the configured port cannot be opened. Callers queue commands with sendCmd or
 * sendAndWait, CommandTxThread drains the bufferedCmd queue onto the port, and notifyDataAvailable
 * splits incoming bytes into framed replies and single-byte alerts for processReceivedResponse,
 * which updates state and records echoes in receivedCmd. Status replies go through
 * checkStatusChanges, which debounces inputs into prevStatus and fires IOBoardEvents to listeners
 * through edgeTriggeredAction, while checkControl runs the loop-debounce, arm-up-too-long,
 * arm-up-retry, long-press and LED timers. The configuration version (1, 2 or 3) read in
 * loadConfig selects the command set, timing and barrier logic throughout, and init must be called
 * after construction to start the threads.
 */
package dksh.io;

import dksh.DeviceType;
import dksh.ServicesPortRegister;
import dksh.card.CardEvent;
import dksh.card.CardReader;
import dksh.card.CardReaderListener;
import dksh.card.CardType;
import dksh.card.TaskType;
import dksh.card.TicketDrivingDevice;
import dksh.card.TicketReadingDevice;
import dksh.dataport.DataPort;
import dksh.dataport.DataPortException;
import dksh.dataport.DataPortListener;
import dksh.dataport.PortSetting;
import dksh.debug.Debug;
import dksh.debug.DebugItem;
import dksh.devmon.CountLogger;
import dksh.devmon.DeviceMonitor;
import dksh.devmon.DeviceMonitorListener;
import dksh.devmon.MonitorLogger;
import dksh.devmon.Monitorable;
import dksh.devmon.RateLogger;
import dksh.fieldnet.FieldNetCommand;
import dksh.fieldnet.FieldNetListener;
import dksh.fieldnet.FieldNetMember;
import dksh.fieldnet.FieldNetMessage;
import dksh.guitool.LookAndFeel;
import dksh.sound.SystemSound;
import dksh.util.StringTool;
import dksh.util.SysTray;
import dksh.util.ThreadTracer;
import dksh.util.VM;
import dksh.util.Watchable;
import dksh.util.Watches;
import dksh.util.XmlConfig;

import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import javax.swing.JOptionPane;

/**
 * One instance owns the port and all board state below; it receives port callbacks for data,
 * errors and link changes, acts as the ticket-driving device for a card reader, answers field
 * network barrier and status commands, and exposes watch and monitor hooks.
 */
public class IOBoard implements DataPortListener, TicketDrivingDevice, CardReaderListener, FieldNetListener, Watchable, Monitorable, DeviceMonitorListener {
	/*
	 * Files
	 */
	public static final File ENCODED_CONFIG = new File("config", "device_ioboard.cfg");
	/**
	 * Plain XML configuration, read by loadConfig only when the encoded file fails to load;
	 * whenever the encoded file loads, this plain file is deleted if present.
	 */
	public static final File CONFIG = new File("config", "device_ioboard.xml");
	/**
	 * Key handed to XmlConfig when reading the encoded configuration file.
	 */
	private static final byte decodeKey = (byte) 27;

	/*
	 * Port
	 */
	private DataPort port;

	/*
	 * Logging
	 */
	protected final Debug debug = new Debug(DebugItem.IOBOARD);

	/*
	 * Listener Thread objects
	 */
	protected HashMap<IOBoardListener, IOBoardListenerThread> listeners = new HashMap<IOBoardListener, IOBoardListenerThread>();

	/*
	 * Task tracking objects
	 */
	// commands that wait sent, but not yet sent
	private final ArrayList<IOControlCommand> bufferedCmd = new ArrayList<IOControlCommand>();
	// commands that received by the IO board through port but not yet fully
	// process
	private final ArrayList<IOControlCommand> receivedCmd = new ArrayList<IOControlCommand>();

	/*
	 * IO board tracking objects
	 */
	// data receive buffer for port, for processing later
	private StringBuffer receBuffer = new StringBuffer("");
	// data receive buffer for the 6-char command string processing
	private StringBuffer receCmdBuffer = new StringBuffer("");
	// last data send to IO board, for repeatedly sending prevention
	private String lastdataB = "";

	// flag to send out an initial state to device using init function, so
	// device can know the status even if that's not changed yet after power up
	private boolean initEventSent = false;
	// new status read from IO board, just for temporarily holding data before
	// writing to debounceStatus array
	private boolean[] newStatus = { false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false };
	// debounced status read from IO board
	private boolean[] debounceStatus = { false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false };
	// status read from IO board, previously read
	private boolean[] prevStatus = { false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false };
	// LED state, true = ON , false = OFF
	private boolean[] ledState = { true, true, true };
	// time that the LED changed from ON to OFF, flash off period scrolling use
	private long[] lastTriggerTime = { -1, -1, -1 };
	// simulation state for motor rotating
	private boolean motorWorking = true;
	/**
	 * Set by the version 1 transmit path once MOTOR_OFF has gone out and cleared when the board
	 * echoes MOTOR_OFF; when a version 1 status poll finds it set while motorWorking is still
	 * true, another MOTOR_OFF is queued.
	 */
	private boolean motorOffSent = false;
	// sending prevention flag (virtual or real lock)
	private boolean locked = false;
	// vehicle count
	private int vehicleCount = 0;
	// timers for timeout checking
	private long lastDataReceived = VM.upMillis();
	/**
	 * Next point after which checkNoResponse counts another receive timeout; each count moves it
	 * to now plus receTimeout plus echoTimeout, so with 500 and 200 ms a dead link is counted
	 * about every 1400 ms.
	 */
	private long lastDataReceiveTimeoutLog = VM.upMillis();
	/**
	 * Time of the last DSR toggle acknowledgement in version 3; checkNoResponse marks the whole
	 * link failed on the monitor only when both this and lastAlertReceived are more than 30 s old.
	 */
	private long lastAckReceived = VM.upMillis();
	/**
	 * Time of the last single-byte alert message from the board.
	 */
	private long lastAlertReceived = VM.upMillis();
	/**
	 * Time the last READ_STATUS left the port, or -1 before the first; checkNoResponse compares it
	 * with lastStatusRead to detect a missing status reply in version 2 and later.
	 */
	private long lastStatusSent = -1;
	/**
	 * Time of the last READ_STATUS reply long enough to carry both status bytes, or -1 before the
	 * first.
	 */
	private long lastStatusRead = -1;

	// tag for button releasing time setting, for checking the push down time
	private long buttonTime = -1;
	// tag for ARM UP time setting, for checking ARM UP too long alert
	private long armUpTime = -1;
	// tag for ARM Down time setting, for checking ARM UP retry
	private long armDownTime = -1;
	// sync object to prevent starting multiple arm up checking
	private final Object armUpRetryChecking = new Object();
	// Arm up retry needed count holder
	private long armUpRetryCount = 0;
	// ACK pulse timer
	private long lastAckPulse = 0;
	// DTR Toggle logging
	private long lastDtrToggle = -1;
	// storage for current data structure of each LEDs
	private IOBoardLedMode[] ledBuffer = { IOBoardLedMode.NULL, IOBoardLedMode.NULL, IOBoardLedMode.NULL };
	/**
	 * Barrier LED mode packed by setLedMode into the low part of the second LED_MODE data byte;
	 * loadConfig copies barrierLedEffect into it for version 3.
	 */
	private IOBoardBarrierLedMode barrierLedBuffer = IOBoardBarrierLedMode.NULL;
	// Loop debouncing counts
	private long[] loopBouncingCount = { 0, 0, 0 };
	/**
	 * Per-loop counts indexed 0 PL, 1 AS, 2 AUX: loopTriggeredCount counts accepted edges and
	 * remote AS edges, loopBouncingCount counts debounce starts and some falls; both feed the
	 * version 3 monitor loop analysis.
	 */
	private long[] loopTriggeredCount = { 0, 0, 0 };
	// vehicle count for double deck
	private int remoteVehicleCount = 0;
	// a sequence for barrier up command sending
	private int barrierControlSequence = 0;
	// passing vehicle data informaiton object
	private PassingVehicleData pvData = null;

	// ensure that the vehicle results reset to 0 before another loop detector
	// tigger
	private boolean passingVehicleDataSaved = false;
	/**
	 * Time of the last RESET_PASSING_VEHICLE_COUNT queued by checkNoResponse; while
	 * passingVehicleDataSaved is true the reset is re-requested at most once every 10 s.
	 */
	private long passingVehicleResetRetry = VM.upMillis();

	// IO board task threads
	private Thread txThread;
	/**
	 * Unstarted placeholder threads: interrupting one does nothing and joining it returns at once
	 * because it is not alive, so close and cancelMotorStop can treat it like a finished thread.
	 */
	private Thread motorStopThread = new Thread("Dummy");
	/**
	 * barrierSignalStop interrupts and nulls this field, and barrierUp(int, boolean) and
	 * barrierDown(int) start a new delayed signal thread only when it is null.
	 */
	private Thread barrierSignalThread = new Thread("Dummy");
	/**
	 * Holds the version 1 release thread after an arm command; barrierSignalStop joins it without
	 * a time limit, so a pending release finishes before the next arm command is sent.
	 */
	private Thread barrierSignalReleaseThread = new Thread("Dummy");

	// Arm Up Checking
	private Thread sensorCheckingThread = null;

	// Echo Waiting
	private Thread echoWaitingThread = null;

	/*
	 * Internal function status tracking
	 */
	// IO board class status flag , true = stop processing, false = normal
	private boolean kill = true;
	// error(from port) occurence flag
	private boolean txErrorBefore = false;
	/**
	 * True while the receive side is considered failed; the status-query reply reports the
	 * connection as 0 while it is set, and it is cleared with a READ_NORMAL event once data flows
	 * again.
	 */
	private boolean rxErrorBefore = false;
	// data receive timeout retry flag
	private boolean receTimeoutRetry = false;

	// flag to activate ticket button
	private boolean enableTicketButton = false;
	// state of DSR signal down, for ACK pulse missing signal prevention
	private boolean ackPulseMissed = true;
	// DSR as vehicle presence last read
	private boolean lastDsrPresenceOverride = false;
	// Override of final DSR presence status 
	private boolean dsrPresenceOverride = false;
	// state after DSR rising, if DSR is off but have data, trigger DSR on event
	// on the first received data
	private boolean dsrWaitRemoteFalling = false;

	// Processing priority control lock
	private boolean processingInterrupt = false;
	/**
	 * Guards txAaCheck and txEchoCheck, which the transmit thread, the receive callback and the
	 * DSR toggle handler all change from different threads.
	 */
	private final Object txCheckLock = new Object();
	/**
	 * Version 3 arrival counter: raised by one for each successful send and lowered by 10 on each
	 * DSR toggle, which the board gives after it has received 10 commands.
	 */
	private int txAaCheck = 0;
	/**
	 * Version 3 echo counter: raised by one for each successful send and lowered by one for each
	 * command reply received; checkNoResponse compares the two counters in steps of 20 to tell
	 * which channel loses data.
	 */
	private int txEchoCheck = 0;

	// error flag for next sending attempt
	private boolean errTx = false;
	/**
	 * Time of the last ARRIVAL_ACK_TIMEOUT alert, or -1 when none is outstanding; checkNoResponse
	 * reports the DTR channel restored and resets it to -1 once 3 s pass without another such
	 * alert.
	 */
	private long errAck = -1;
	/**
	 * Time of the last Board Tx to PC Rx fault report; reports are spaced at least 1000 ms apart,
	 * and the start value of -1000 lets the first one through at once.
	 */
	private long errRx = -1000;
	/**
	 * Time of the last Board AA to PC DSR fault report, spaced and initialised the same way as
	 * errRx.
	 */
	private long errDsr = -1000;

	/*
	 * Configuration
	 */
	// barrier type settings
	private BarrierType barrierType = BarrierType.VIRTUAL;
	/**
	 * Barrier-specific driver chosen in loadConfig: the version 3 driver, the driver named by
	 * Barrier/Type for versions 1-2 on real hardware, or a virtual barrier; it stays null when a
	 * version 1-2 real-board file names an unknown type.
	 */
	private BarrierDriver barrierDriver = null;
	/**
	 * Set from the driver's absentLoopTriggered result on an AS or BBS rising edge; while set, the
	 * next AS fall does not decrement the vehicle count and a BBS fall lowers the arm in a new
	 * thread. Arm and lock calls clear it.
	 */
	private boolean protectionActivated = false;
	// Arm up too long timer value
	private int armUpTooLongTimer = 30;
	// long press timer
	private int longPressTimer = 3;
	// arm up retry DSR end down falling delay
	private long armUpRetryEndDownFallingDelay = 2;
	// Barrier up retry time
	private int armUpRetry = 2;
	// Barrier arm up/down signal ON time
	private int upDownPulseWidth = 1000;
	// interval between command transmissions
	private int sendInterval = 30;
	// Delay time after axle dropped, waiting for stop motor
	private int delayStop = 15;
	// timeout value for received echo
	private int echoTimeout = 200;
	// timeout value for received data
	private int receTimeout = 500;
	// Scrolling mode scrolling timeout
	private int scrollingTimeout = 15000;
	// input signal to trigger activation for each status bit
	private IOBoardTriggerSource[] mapping = IOBoardTriggerSource.getFilteredEnum();
	// flags to invert the recevied signal
	private boolean[] invert = new boolean[mapping.length];
	// vehicle type identifiers
	private int[] vehicleTypes = { 0, 1, 1 }; // height sensor and aux loop have
												// default type of 1
	// triggering debouncing time setting for ticket button, height sensor and
	// aux loop
	private long[] debouncingValue = { 500, 0, 300 };

	// configuration version number
	private int version = 1;

	/*
	 * New settings for version 2
	 */
	// HPB DTR Silent time configuration setting
	private int dtrSilent = 15;
	/**
	 * Version 3 effect written into ledBuffer[0] by checkControl when the ticket button LED should
	 * light.
	 */
	private IOBoardLedMode ticketButtonEffect = IOBoardLedMode.FLASH_1000_80_20;
	/**
	 * Version 3 effect loaded into ledBuffer[2] for the reader LED when the configuration is read.
	 */
	private IOBoardLedMode readerLedEffect = IOBoardLedMode.NULL;
	/**
	 * Version 3 effect written into ledBuffer[1] by checkControl while the IR input is active and
	 * presence is detected.
	 */
	private IOBoardLedMode receiptSensorEffect = IOBoardLedMode.BREATHING;

	/*
	 * New settings for version 3
	 */
	private IOBoardBarrierLedMode barrierLedEffect = IOBoardBarrierLedMode.AUTO;
	/**
	 * Enables the double-deck handshake read from the DoubleDeck section: a presence signal from
	 * the remote side (DSR and its pulse for versions 1-2, CD pulses for version 3) can suppress
	 * this side's presence loop, and this side signals the remote through DTR or an RTS pulse.
	 */
	private boolean dsrCutPresence = false;
	/**
	 * When set together with dsrCutPresence, an ED rising edge after startup clears the vehicle
	 * count and releases the cut on the remote side.
	 */
	private boolean EndDownReset = false;
	/**
	 * Lets barrierUp in versions 1-2 send ArmUp while the remote override is active, after cutting
	 * the remote and waiting for its DSR to drop.
	 */
	private boolean forceArmUpIgnoringDSR = false;
	// ACK Pulse width
	private long ackPulseWidth = 1000;
	// Delay before sending ACK pulse
	private long ackPulseTimeout = 3000;
	// Generate a RTS Pulse instead of DTR
	private boolean genRtsPulse = false;

	/*
	 * Card reader
	 */
	protected CardReader readingDevice = null;

	/*
	 * flag
	 */
	// true : beam function enabled, triggered by AUX on
	// false: beam function diabled, triggered by AUX off
	private boolean beamEnable = false;

	/*
	 * HP-B ticket dispenser scrolling thread
	 */
	private TicketDrivingThread ticketDrivingThread = null;
	/**
	 * Outcome of the last capture or eject, written by the driving thread and returned by
	 * capture() and eject() once the reader has left that task.
	 */
	private boolean captureEject = false;

	/*
	 * HP-B ticket dispenser results holding
	 */
	TaskType motorTask = TaskType.ALIVE_DETECT;
	/**
	 * Count of scroll retries reported by the board; the version 2+ idle handling resets it to -1,
	 * so the first retry alert after idle brings it to 0.
	 */
	int ticketScrollRetry = 0;
	/**
	 * Ticket action results: -1 while pending, 1 after a success alert and 0 after a failure
	 * alert; processReceivedResponse sets the one that matches the current motorTask.
	 */
	int ticketHoldResult = -1;
	int ticketEjectResult = -1;
	int ticketCaptureResult = -1;
	/**
	 * Fields of the last TICKET_QUERY reply (mode, step and, in version 3, a speed reference);
	 * motorModeQuery sets them to -1 before asking, and motorModeText turns the mode into a name.
	 */
	int motorQueryMode = -1;
	int motorQueryStep = -1;
	int motorSpeedRef = -1;
	
	/*
	 * Ticket Post Processing
	 */
	private long ticketModeSwitchTime = -1;
	/**
	 * When true, cardActionPerformed plays the valid or invalid tone for paid, added and error
	 * events of one card type.
	 */
	private boolean autoGenOctopusSound = true;

	/*
	 * Virtual device object if real hardware not found
	 */
	private boolean usingVirtual = false;

	/*
	 * Device Monitor
	 */
	private IOControlMonitor monitor = null;

	/*
	 * Port Virtualizer
	 */
	private VirtualIOBoard viob = null;
	
	/**
	 * Rate logger for data communication
	 */
	private RateLogger commRateLogger;
	
	/**
	 * Count logger for data communication error
	 */
	private CountLogger commErrorLogger;
	
	/**
	 * Count logger for communication channel error
	 */
	private CountLogger commChannelErrorLogger;
	
	/**
	 * Count logger for vehicle counting
	 */
	private CountLogger vehicleCountLogger;

	/**
	 * Serialises barrierUp and barrierDown so their flag changes and command pairs do not
	 * interleave; delayed retries run in new signal threads that take the lock again when they
	 * call back.
	 */
	private final Object updownLock = new Object();

	/**
	 * Constructor of IOBoard class
	 * 
	 * @throws Exception
	 *             general exceptions during init
	 */
	public IOBoard() throws Exception {
		// Stays false unless the port setting lists the board, its port opens and the
		// configuration loads; any failure on the way leads to the virtual board below.
		boolean result = false;
		// IO Board port init
		try {
			// create port from port setting
			PortSetting portSetting = new PortSetting();
			portSetting.loadOnce();
			if (portSetting.containsDevice(DeviceType.IO_BOARD)) {
				port = portSetting.getDeviceDataPort(DeviceType.IO_BOARD);
				// DTR starts low; cutOtherSidePresent raises it in versions 1-2 to signal the
				// remote side, and restoreOtherSidePresent lowers it again.
				port.setDTR(false);
				loadConfig();
				result = true;
			}
		} catch (Exception e) {
			debug.log(8, "Comm", "Init", e);
			result = false;
		}

		// if init failed, use virtual io board
		if (!result) {
			debug.log(4, "Comm", "Init", "Failed to init" + ", use virtual");

			// The warning goes to the system tray when one is supported, followed by a one-second
			// pause, and otherwise to a blocking dialog on the main window.
			if (SysTray.isSupported()) {
				SysTray.showTrayMessage("IO Board", "Failed to init " + DeviceType.IO_BOARD.getTag() + ".\nUsing Virtual IO Board.", "warning");
				SysTray.setNormal(false);
				try {
					Thread.sleep(1000);
				} catch (Exception e1) {
				}
			} else {
				JOptionPane.showMessageDialog(LookAndFeel.MAINUI, "Failed to init " + DeviceType.IO_BOARD.getTag() + ".\nUsing Virtual IO Board.", "IO Board", JOptionPane.WARNING_MESSAGE);
			}

			// An in-process virtual board is created only when the virtual board TCP port is
			// reported usable; the port below connects to that TCP port on localhost as a client
			// in either case.
			if (DataPort.isNetworkPortUseable(ServicesPortRegister.VIRTUAL_IO_BOARD.getPort())) {
				viob = new VirtualIOBoard();
			}
			
			// After connecting, loadConfig runs with usingVirtual set, which forces version 1 and
			// a virtual barrier wired to the in-process virtual board (null if none was created).
			port = new DataPort(DeviceType.VIRTUAL_IO_BOARD.getTag());
			port.openPort("tcpclient-localhost:" + ServicesPortRegister.VIRTUAL_IO_BOARD.getPort());
			usingVirtual = true;
			loadConfig();
		}

		// add data receiver, so received data can be catch
		port.addDataPortListener(this);

		// display the system tray if supported
		if (SysTray.isSupported()) {
			// Tray menu offering the I/O monitor and manual barrier up and down; the monitor item
			// is disabled for the virtual board because startMonitor returns at once in that case.
			Menu iobMenu = new Menu("IO Board");

			MenuItem showMonitor = new MenuItem("Show I/O Monitor");
			showMonitor.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent ae) {
					startMonitor();
				}
			});

			MenuItem barrierUp = new MenuItem("Barrier Up");
			barrierUp.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent ae) {
					// Same rule as the field network BARRIER_UP: with vehicles already counted the
					// arm is raised without counting another, otherwise a vehicle is added with
					// the raise.
					if (getVehicleCount() > 0) {
						barrierUp(false);
					} else {
						barrierUp(true);
					}
				}
			});

			MenuItem barrierDown = new MenuItem("Barrier Down");
			barrierDown.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent ae) {
					// The count is cleared first because barrierDown in versions 1-2 refuses to
					// lower the arm while any vehicle is counted.
					setVehicleCount(0);
					barrierDown();
				}
			});

			iobMenu.add(showMonitor);
			iobMenu.addSeparator();
			iobMenu.add(barrierUp);
			iobMenu.add(barrierDown);
			showMonitor.setEnabled(usingVirtual ? false : true);

			SysTray.add(iobMenu);
		}
	}

	/**
	 * Reset the internal state and reopen the port
	 */
	private void resetVariables() {
		// Called by init on a restart and on a RE_INIT echo: queued and echoed commands are
		// dropped, the input arrays are reset and initEventSent cleared so the next status reply
		// is reported as a fresh start, and finally the port is reopened.
		bufferedCmd.clear();
		receivedCmd.clear();

		initEventSent = false;
		newStatus = new boolean[] { false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false };
		debounceStatus = new boolean[] { false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false };
		prevStatus = new boolean[] { false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false };
		ledState = new boolean[] { true, true, true };
		lastTriggerTime = new long[] { -1, -1, -1 };

		motorWorking = true;
		locked = false;
		vehicleCount = 0;

		// clear all tags for proper process
		lastDataReceived = VM.upMillis();
		armUpTime = -1;
		armDownTime = -1;
		sensorCheckingThread = null;
		echoWaitingThread = null;

		armUpRetryCount = 0;

		dsrPresenceOverride = false;
		lastDsrPresenceOverride = false;
		txErrorBefore = false;
		rxErrorBefore = false;
		enableTicketButton = false;

		beamEnable = false;
		// longPressTimer returns to its default of 3 here, so a value set through setLongPress
		// does not survive a reset.
		longPressTimer = 3;
		receTimeoutRetry = false;

		ticketHoldResult = -1;
		ticketEjectResult = -1;
		ticketCaptureResult = -1;

		// A reopen failure is only logged here; the transmit thread reopens the port again when a
		// later send fails.
		try {
			port.reOpenPort();
		} catch (Exception e) {
			debug.log(8, "Comm", "Init", e);
		}
	}

	/**
	 * Load the configuration from file and apply the config
	 * 
	 * @throws Exception
	 */
	private void loadConfig() throws Exception {
		// The encoded file is tried first; if it loads, the plain file is deleted, and the plain
		// file is read only when the encoded one fails. If both fail, the encoded file's exception
		// is rethrown, which the constructor turns into virtual mode for a real board.
		XmlConfig xmlConfig = null;
		try { // try to load encoded file
			xmlConfig = new XmlConfig(ENCODED_CONFIG, "IOBoard", decodeKey);
			if (CONFIG.exists()) {
				CONFIG.delete();
			}
		} catch (Exception e) { // encoded file not found , check config
								// file
			try {
				xmlConfig = new XmlConfig(CONFIG, "IOBoard"); // try
																// to
																// load
																// unencoded
			} catch (Exception ee) {
				throw e; // config file not found too, throw an
							// exception
			}
		}

		if (null == xmlConfig) { // load configuration failed, that's
			// impossible,
			return; // it should throws exception if not found
		}

		/*
		 * Get configuration version number
		 */
		try {
			// A missing or unreadable Version element means version 1.
			version = xmlConfig.getInt("Version");
		} catch (Exception e) {
			version = 1;
		}
		
		// The virtual board always speaks the version 1 protocol, whatever the file says.
		if (usingVirtual) {
			version = 1;
		}

		debug.log(0, "Version : " + version);

		/*
		 * Timer configuration
		 */

		// arm up retry time configuration
		armUpRetry = xmlConfig.getInt("TimeControl", "ArmUpRetryTime");
		// arm up retry delay after Arm Down interupts
		armUpRetryEndDownFallingDelay = xmlConfig.getInt("TimeControl", "ArmUpRetryDelay");
		// arm up too long timer configuration
		armUpTooLongTimer = xmlConfig.getInt("TimeControl", "ArmUpTooLongTimer");
		// transmit interval configuration
		sendInterval = xmlConfig.getInt("TimeControl", "CommandTxInterval");
		// echo timeout configuration
		echoTimeout = xmlConfig.getInt("TimeControl", "CommandEchoTimeout");
		// data receive timeout configuration
		receTimeout = xmlConfig.getInt("TimeControl", "CommandRxTimeout");

		// version specific timer configurations
		switch (version) {
		// Version 1 keeps the pulse width and stop delay only in fields: the release threads sleep
		// upDownPulseWidth ms and the version 1 fast-stop path sleeps delayStop ms; no command
		// data is set.
		case 1:
			// arm up and down pulse width
			upDownPulseWidth = xmlConfig.getInt("TimeControl", "ArmControlPulseWidth");
			// delay stop absent detect motor configuration
			delayStop = xmlConfig.getInt("TimeControl", "AbsentDetectMotorStopDelay");
			// delay stop is capped at 255
			if (delayStop >= 255) {
				// The cap keeps the delay within one data byte (0 to 255), the form in which
				// versions 2 and 3 send it with the eject-detect command.
				delayStop = 255;
			}
			break;
		case 2:
			// arm up and down pulse width
			upDownPulseWidth = xmlConfig.getInt("TimeControl", "ArmControlPulseWidth");
			// The pulse width is sent in units of 100 ms, so a configured 1000 ms becomes the data
			// value 10; integer division drops the remainder, so 1050 ms also gives 10.
			IOControlCommand.ARM_UP_PULSE.setValue(1, upDownPulseWidth / 100);
			IOControlCommand.ARM_DOWN_PULSE.setValue(1, upDownPulseWidth / 100);

			// delay stop absent detect motor configuration
			delayStop = xmlConfig.getInt("TimeControl", "AbsentDetectMotorStopDelay");
			// delay stop is capped at 255
			if (delayStop >= 255) {
				delayStop = 255;
			}
			IOControlCommand.TICKET_EJECT_DETECT.setValue(1, delayStop);
			break;
		case 3:
			// arm up and down pulse width
			upDownPulseWidth = xmlConfig.getInt("TimeControl", "ArmControlPulseWidth");
			IOControlCommand.ARM_UP_PULSE.setValue(1, upDownPulseWidth / 100);
			IOControlCommand.ARM_DOWN_PULSE.setValue(1, upDownPulseWidth / 100);
				//	Special command for double deck 2
			IOControlCommand.BARRIER_UP_INC_VEHICLE_COUNT.setValue(2, upDownPulseWidth / 100);
			// In version 3 both barrier-up commands carry the barrier control sequence in data
			// byte 1 and the pulse width in byte 2; byte 1 is filled from
			// getBarrierControlSequence just before each send.
			IOControlCommand.BARRIER_UP_ONLY.setValue(2, upDownPulseWidth / 100);
			
			// delay stop absent detect motor configuration
			delayStop = xmlConfig.getInt("TimeControl", "AbsentDetectMotorStopDelay");
			// delay stop is capped at 255
			if (delayStop >= 255) {
				delayStop = 255;
			}
			// As in version 2 the stop delay goes out as the eject-detect data byte; version 3
			// also turns DSR debouncing off on the next line, so every DSR edge is reported to the
			// port callbacks that version 3 counts as acknowledgements.
			IOControlCommand.TICKET_EJECT_DETECT.setValue(1, delayStop);
			
			//	Set no debouncing for DSR detection
			port.setDsrDebouncing(0);
			
			//	Set LED Effect mode buffer
			ledBuffer[0] = ticketButtonEffect;
			// Version 3 LEDs start in their configured effects, so the first LED_MODE command sent
			// carries them.
			ledBuffer[1] = receiptSensorEffect;
			ledBuffer[2] = readerLedEffect;
			barrierLedBuffer = barrierLedEffect;
			
			// Passing-vehicle tracking exists only in version 3; versions 1-2 leave pvData null,
			// and the count replies are then ignored.
			pvData = new PassingVehicleData();
			break;

		default:
			break;
		}

		/*
		 * Double deck
		 */
		try {
			// Either the DSRCutPresent or the DSRCutPresence element turns double-deck mode on;
			// any read failure in the block after it turns the mode off entirely.
			dsrCutPresence = xmlConfig.getBoolean("DoubleDeck", "DSRCutPresent");
		} catch (Exception e) {
			dsrCutPresence = false;
		}
		try {
			if (!dsrCutPresence) {
				//	alternative tag name
				dsrCutPresence = xmlConfig.getBoolean("DoubleDeck", "DSRCutPresence");
			}
			if (dsrCutPresence) {	//	check again, if confirmed
				// Version 3 watches the remote pulse on CD: CD debouncing drops to 20 ms, RTS
				// toggles every 50 ms while pulsing, and both CD edges must fall within a 500 ms
				// window for the remote to count as present.
				if (version == 3) {	//	use CD as second deck presence
					debug.log(0, "CD", "", "CD Cut Presence = " + dsrCutPresence);
					//	short CD debouncing for quick detection
					port.setCdDebouncing(20);
					ackPulseWidth = 50;
					ackPulseTimeout = 500;
				} else {
					debug.log(0, "DSR", "", "DSR Cut Presence = " + dsrCutPresence);
					// Versions 1-2 also read the force-arm-up, end-down-reset and ACK pulse
					// settings; a missing element throws and switches double-deck mode off through
					// the catch below.
					forceArmUpIgnoringDSR = xmlConfig.getBoolean("DoubleDeck", "ForceArmUp");
					debug.log(0, "DSR", "", "DSR Force ArmUp = " + forceArmUpIgnoringDSR);
					EndDownReset = xmlConfig.getBoolean("DoubleDeck", "EndDownReset");
					debug.log(0, "DSR", "", "End Down Reset DSR and Count = " + EndDownReset);
					//	ACK pulse configuration
					ackPulseWidth = xmlConfig.getInt("DoubleDeck", "ACKPulseWidth");
					ackPulseTimeout = xmlConfig.getInt("DoubleDeck", "ACKPulseTimeout");
				}
			}
		} catch (Exception e) {
			dsrCutPresence = false;
		}

		// scrolling timeout configuration
		try {
			// A missing ScrollingTimeout keeps the 15000 ms default.
			scrollingTimeout = xmlConfig.getInt("TimeControl", "ScrollingTimeout");
		} catch (Exception e) {
		}

		/*
		 * Scan Configuration
		 */
		for (int i = 0; i < mapping.length; i++) {
			// Every status bit must map to a known trigger source or loading fails with an
			// IOException; Invert flags are optional and default to false.
			mapping[i] = IOBoardTriggerSource.getEnum(xmlConfig.getString("Scan", "Mapping", "Bit" + i));
			if (null == mapping[i]) {
				throw new IOException("Mapping Bit" + i + " type not found : " + xmlConfig.getString("Scan", "Mapping", "Bit" + i));
			}
		}
		for (int i = 0; i < invert.length; i++) {
			try {
				invert[i] = xmlConfig.getBoolean("Scan", "Invert", "Bit" + i);
			} catch (Exception e) {
				invert[i] = false;
			}
		}

		/*
		 * Debouncing configuration
		 */
		debouncingValue[0] = xmlConfig.getInt("Debouncing", "PL");
		// Version 3 reads no AS debounce time, so debouncingValue[1] keeps its default of 0 and AS
		// changes are reported without a debounce window.
		if (version < 3) {
			debouncingValue[1] = xmlConfig.getInt("Debouncing", "AS");
		}
		debouncingValue[2] = xmlConfig.getInt("Debouncing", "AUX");

		/*
		 * Vehicle Type Configuration
		 */
		try {
			// Each vehicle type element is optional; a missing one keeps its default (0 default, 1
			// height sensor, 1 aux loop), and a missing VehicleType section is only logged.
			if (null != xmlConfig.getString("VehicleType")) {
				try {
					vehicleTypes[1] = xmlConfig.getInt("VehicleType", "HeightSensor");
					debug.log(0, "VehicleType", "", "Height Sensor Vehicle Type = " + vehicleTypes[1]);
				} catch (Exception e) {
				}
				try {
					vehicleTypes[2] = xmlConfig.getInt("VehicleType", "AuxLoop");
					debug.log(0, "VehicleType", "", "Aux Loop Vehicle Type = " + vehicleTypes[2]);
				} catch (Exception e) {
				}
				try {
					vehicleTypes[0] = xmlConfig.getInt("VehicleType", "Default");
					debug.log(0, "VehicleType", "", "Default Vehicle Type = " + vehicleTypes[0]);
				} catch (Exception e) {
				}
			} else {
				debug.log(0, "VehicleType", "", "Vehicle Type not available");
			}
		} catch (Exception e) {
		}

		/*
		 * Barrier Configuration
		 */
		if (version == 3) { // version 3 uses its own barrier type
			// Version 3 uses its own driver; for versions 1-2 on real hardware an unknown
			// Barrier/Type leaves barrierType VIRTUAL and barrierDriver unset.
			barrierType = BarrierType.VERSION_3;
			barrierDriver = new Version3Barrier(this);
		} else {
			if (!usingVirtual) {
				BarrierType configBarrierType = BarrierType.getEnum(xmlConfig.getString("Barrier", "Type"));
				if (null != configBarrierType) {
					barrierType = configBarrierType;
					switch (barrierType) {
					case WEJOIN:
						barrierDriver = new WeJoinBarrier(this);
						break;
					case SNB_AS32:
						barrierDriver = new ScheidtBachmannAS32Barrier(this);
						break;
					case MAGNETIC:
						barrierDriver = new MagneticBarrier(this);
						break;
					case ELKA:
						barrierDriver = new ElkaBarrier(this);
						break;
					default: // including virtual
						barrierDriver = new VirtualBarrier(null);
						break;
					}
				}
			} else {
				barrierType = BarrierType.VIRTUAL;
				barrierDriver = new VirtualBarrier(viob);
			}
		}

		debug.log(0, "Barrier", "Type", "Barrier Type = " + barrierType.getTag());
	}

	/**
	 * get current version 
	 * @return current version
	 */
	public int getVersion() {
		return version;
	}
	
	/**
	 * Initialize and start the thread
	 */
	public void init() {
		// init does nothing while the board is running; on a restart after close (initEventSent
		// already set by an earlier status) it resets the state and reopens the port first.
		if (kill) {
			if (initEventSent) { // this flag only set when inited
				resetVariables();
			}

			if (usingVirtual) {
				version = 1;
			}

			// change the class status
			kill = false;

			// threads init;
			motorStopThread = new Thread("Dummy");
			// New placeholders on each start let close interrupt and join unstarted threads
			// instead of ones left from the previous run.
			barrierSignalThread = new Thread("Dummy");
			barrierSignalReleaseThread = new Thread("Dummy");

			// start scrolling thread first, if enabled
			if (null != ticketDrivingThread) {
				// The driving thread exists only after setTicketReader has supplied a ticket
				// reader; setTicketReader starts it itself when the board is already running.
				ticketDrivingThread.start();
			}

			// start the TX thread
			txThread = new CommandTxThread();
			// The transmit thread starts before any command is queued because sendCmd interrupts
			// it for urgent commands; the status read queued next fills the input arrays and, with
			// initEventSent false, reports every input's current level as an edge.
			txThread.start();

			// send read status command to setup status array
			sendCmd(IOControlCommand.READ_STATUS);
			
			// send out motor off commands for IO board to remove any trigger 
			// instruction left from previous program executions
			sendCmd(IOControlCommand.MOTOR_OFF);

			// send version specific startup command
			switch (version) {
			case 2:
				sendCmd(IOControlCommand.TICKET_RESET);
				break;
			case 3:
				sendCmd(IOControlCommand.TICKET_RESET);
				break;
			default:
				break;
			}

			// start the driver listener 
			for (IOBoardListenerThread thread : listeners.values()) {
				// Starts the delivery thread of each listener registered before init.
				thread.start();
			}
		}
	}

	/**
	 * Stop all internal threads
	 */
	public void close() {
		// Setting kill ends the loops of the transmit, driving and scrolling threads; the
		// scrolling thread is joined without a time limit, the other helper threads for at most
		// one send interval, and then the port is closed.
		kill = true;
		
		hideMonitor();

		// scrolling thread stop, need interrupt scroling sleep thread first
		if (null != ticketDrivingThread) {
			if (null != ticketDrivingThread.ticketScrolling) {
				if (!ticketDrivingThread.ticketScrolling.ended) {
					ticketDrivingThread.ticketScrolling.interrupt();
					try {
						ticketDrivingThread.ticketScrolling.join();
					} catch (Exception e) {
					}
				}
			}

			ticketDrivingThread.interrupt();
			try {
				ticketDrivingThread.join(sendInterval);
			} catch (Exception e) {
			}
		}

		// motor stop thread stop
		if (null != motorStopThread) {
			motorStopThread.interrupt();
			try {
				motorStopThread.join(sendInterval);
			} catch (Exception e) {
			}
		}

		// barrier signal stop
		if (null != barrierSignalThread) {
			barrierSignalThread.interrupt();
			try {
				barrierSignalThread.join(sendInterval);
			} catch (Exception e) {
			}
		}

		// barrier signal releasing stop
		if (null != barrierSignalReleaseThread) {
			barrierSignalReleaseThread.interrupt();
			try {
				barrierSignalReleaseThread.join(sendInterval);
			} catch (Exception isre) {
			}
		}

		// tx thread stop
		if (null != txThread) {
			txThread.interrupt();
			try {
				txThread.join(sendInterval);
			} catch (Exception e) {
			}
		}
		
		port.closePort();
	}

	//=========================================================
	// Watchable
	//=========================================================

	@Override
	public boolean isWatchEnded() {
		// Reports the watch ended while the board is closed.
		return kill;
	}

	//=========================================================
	// MonitorLogger, DeviceMonitorListener
	//=========================================================

	@Override
	public int replyRefreshRate() { return 100; }

	@Override
	public MonitorLogger[] getLoggers() {
		// Version 1 has no loggers; version 2 builds the rate and error loggers on first call, and
		// version 3 adds the channel-error and vehicle-count loggers, so repeated calls return the
		// same logger objects.
		if (version == 1) return new MonitorLogger[0];
		// else v2 or above
		if ((null == commRateLogger) && (version >= 2)) {
			// Rate channels by index: 0 command echoes counted in sendAndWait, 1 receive link
			// counted in checkNoResponse, 2 remote presence pulse counted in the double-deck
			// check.
			commRateLogger = new RateLogger(
					"IOBoard Comm Rate"
					, new String[] {
						"Control Command"
						, "Connect Rate"
						, "Remote DSR"
					}
			    	, null
			    );
		}
		if ((null == commErrorLogger) && (version >= 2)) {
			// Error counter indexes used throughout the class: 0 port error, 1 receive timeout, 2
			// missing echo, 3 parity error, 4 trash data, 5 status timeout.
			commErrorLogger = new CountLogger(
					"IOBoard Error Count"
					, new String[] {
						"Port Error"
						, "Receive Timeout"
						, "Missing Echo"
						, "Parity Error"
						, "Trash Data"
						, "Status Timeout"
					}
			    	, null, 1, null
			    );
		}
		if (version == 2) return new MonitorLogger[] { commRateLogger, commErrorLogger };

		// else v3 or above
		if ((null == commChannelErrorLogger) && (version == 3)) {
			// Channel error indexes match the monitor failure codes: 0 COMMUNICATION_TIMEOUT
			// alert, 1 echoes above arrivals, 2 ARRIVAL_ACK_TIMEOUT alert, 3 arrivals above
			// echoes.
			commChannelErrorLogger = new CountLogger(
					"IOBoard Channel Error"
					, new String[] {
						"PC Tx > Board Rx"
						, "Board Tx > PC Rx"
						, "PC DTR > Board PCT"
						, "Board AA > PC DSR"
					}
					, null, 1, null
				);
		}
		if ((null == vehicleCountLogger) && (version == 3)) {
			vehicleCountLogger = new CountLogger(
					"IOBoard Vehicle Count"
					, new String[] {
						"Passing Vehicle"
					}
					, null, 0, null
				) {
					// Taking a count asks the board for its passing-vehicle counter; the reply
					// handler adds the increment since the last reading to this logger.
					@Override
					public void takeCount() {
						sendAndWait(IOControlCommand.QUERY_PASSING_VEHICLE_COUNT);
					}
				};
			// Registering as monitor listener lets logDataSaved learn when this logger has saved
			// its counts.
			vehicleCountLogger.addMonitorListener(this);
		}
		return new MonitorLogger[] {
				commRateLogger, commErrorLogger,
				commChannelErrorLogger, vehicleCountLogger
			};
	}

	@Override
	public void logDataSaved(MonitorLogger logger, boolean onClose) {
		// Only the vehicle-count logger matters: once its data is saved, checkNoResponse asks the
		// board every 10 s to reset its counter until the reset reply clears this flag.
		if (logger == vehicleCountLogger)
			passingVehicleDataSaved = true;
	}

	//=========================================================
	// Ticket Driving Support
	//=========================================================

	public void setLongPress(int second) {
		// set the long press trigger of ticket button  in unit 0.1 second
		// default = 3 (or 0.3 second)
		this.longPressTimer = second;
	}

	/**
	 * The flag gates the TB rising edge in edgeTriggeredAction and the button LED logic in
	 * checkControl; card events switch it off.
	 */
	public void setTicketButton(boolean enable) {
		this.enableTicketButton = enable;
		debug.log("Set ticket button to : " + enableTicketButton);
	}

	public boolean getTicketButton() {
		return this.enableTicketButton;
	}

	//=========================================================
	// Card Reader Litsening Stuff
	//=========================================================

	public void setAutoGenOctopusSound(boolean enable) {
		this.autoGenOctopusSound = enable;
	}

	//=========================================================
	// Vehicle Type Determination
	//=========================================================

	/**
	 * <p>This method deals with the mapping of vehicle type and input signals of ioboard.
	 * Also, the priority of the vehicle type judgement, i.e. heavy > light > default is defined here.
	 * Modify this method if there is more than one type or the type priority need to be rearranged.</p>
	 *
	 * @return return the vehicle type depends on the loop status.
	 */
	public int getVehicleType() {
			// Height sensor takes priority over the aux loop, and the default applies when neither
			// is active; e.g. with types {0,1,1} and only AUX active the result is 1.
			if (getIOState(IOBoardTriggerSource.HS)) {
				return vehicleTypes[1];
			}

			if (getIOState(IOBoardTriggerSource.AUX)) {
				return vehicleTypes[2];
			}

		return vehicleTypes[0];
	}

	/**
	 * Set the vehicle types and their corresponding loops
	 *
	 * @param types - reference to integer array with { default, heavy, light } type
	 */
	public void setVehicleType(final int[] types) {
		// The array is kept by reference, so later changes by the caller take effect here; it
		// needs at least three entries because getVehicleType reads indexes 0 to 2.
		this.vehicleTypes = types;
	}

	public int[] getVehicleTypeMapping() {
		return this.vehicleTypes;
	}

	//=========================================================
	// FieldNetMember Stuff
	//=========================================================

	@Override
	public boolean acceptCommand(FieldNetMember fromMember, FieldNetCommand cmd) {
		// Only the four barrier commands and the status query are taken from the field network;
		// all other commands are refused.
		switch (cmd) {
		case BARRIER_UP :
		case BARRIER_DOWN :
		case BARRIER_LOCK :
		case BARRIER_UNLOCK :
		case IO_BOARD_STATUS_QUERY :
			return true;
		}
		return false;
	}

	@Override
	public void commandArrived(FieldNetMember fromMember, FieldNetMessage message, FieldNetCommand cmd, String[] cmdPara) {
		switch (cmd) {
		case BARRIER_UP :
		{
			// raise up boom, note that any vehicle will raise up the boom
			// unless the boo is locked
			boolean opResult = false;
			if (getVehicleCount() > 0)
				opResult = barrierUp(false); // if there is vehicle, then it is a reopen no car action
			else
				opResult = barrierUp(true); // otherwise it is a reopen action with car trigger
			if (opResult)
				fromMember.replyResult(message, "1");
			else
				fromMember.replyResult(message, "0");
			break;
		}
		case BARRIER_DOWN :
		{
			// Replies 2 when the arm is locked, otherwise 1 or 0 for the barrierDown result; the
			// count is cleared first because barrierDown refuses to lower with vehicles counted.
			if (isBarrierLocked()) {
				fromMember.replyResult(message, "2");
				break;
			}
			// lower down the barrier, note that the passing number of vehicle becomes zero
			setVehicleCount(0);
			boolean opResult = barrierDown();
			if (opResult)
				fromMember.replyResult(message, "1");
			else
				fromMember.replyResult(message, "0");
			break;
		}
		case BARRIER_LOCK :
		{
			// lock up both the gate and the boom
			boolean opResult = barrierLock(true);
			if (opResult)
				fromMember.replyResult(message, "1");
			else
				fromMember.replyResult(message, "0");
			break;
		}
		case BARRIER_UNLOCK :
		{
			// unlock up both the gate and the boom
			boolean opResult = barrierLock(false);
			if (opResult)
				fromMember.replyResult(message, "1");
			else
				fromMember.replyResult(message, "0");
			break;
		}
		case IO_BOARD_STATUS_QUERY :
		{
			// A reply goes out only when the command's result length equals the input count plus
			// one connection entry. Each entry is a source ordinal and a 0 or 1 joined by the
			// field separator: the connection reads 1 while no receive error is flagged, the
			// inputs give their debounced level by bit position.
			if (mapping.length + 1 == FieldNetCommand.IO_BOARD_STATUS_QUERY.getResultParaLength()) {
				final String[] reply = new String[mapping.length + 1];
				reply[0] = IOBoardTriggerSource.CONNECTION.ordinal() + FieldNetMessage.FIELD_SEPARATOR
					+ (rxErrorBefore ? "0" : "1");
				for (int i = 0; i < mapping.length; i++)
					reply[i + 1] = mapping[i].ordinal() + FieldNetMessage.FIELD_SEPARATOR
						+ (prevStatus[i] ? "1" : "0");
				fromMember.replyResult(message, reply);
			}
		}
		}
	}

	@Override
	public void resultArrived(FieldNetMember fromMember, FieldNetMessage message, FieldNetCommand cmd, String[] cmdPara) {
		// we do nothing at the moment when result is arrived
	}

	//=========================================================
	// Script Support GUI
	//=========================================================

	/**
	 * Start the monitor window
	 */
	public void startMonitor() {
		// The monitor is not offered for the virtual board; an existing window is simply shown
		// again, and a new one is seeded with the current counts, override flags and lock state,
		// or in version 3 with loop analysis and motor details.
		if (usingVirtual) return;
		if (null == monitor) {
			monitor = new IOControlMonitor(this);
			if (version == 3) {
				monitor.showLoopAnalysis(loopBouncingCount, loopTriggeredCount);
				monitor.showMotorDetails(motorModeText(), motorQueryMode, motorQueryStep, motorSpeedRef);
				monitor.vehicleCount(vehicleCount, remoteVehicleCount);
			} else {
				monitor.vehicleCount(vehicleCount);
				monitor.remoteDsrOverrided(dsrPresenceOverride);
				monitor.dsrOverrided(port.isDTR());
				monitor.skipPLToUpperLevel(lastDsrPresenceOverride);
				monitor.barrierLock(locked);
			}
		} else
			monitor.setVisible(true);
	}

	/**
	 * Stop the monitor window
	 */
	public void hideMonitor() {
		// Dropping the reference makes every monitor update in the class skip until startMonitor
		// creates a new window.
		if (null != monitor) {
			monitor.setVisible(false);
			monitor = null;
		}
	}

	public boolean isUsingVirtual() {
		return usingVirtual;
	}

	//=========================================================
	// Send and wait
	//=========================================================

	/**
	 * <p>Send the passed in command to the ioboard.<br>
	 * Note: This method does not guarantee the command's successful transmission & reception,
	 * use {@link #sendAndWait(IOControlCommand)} instead if the echo is needed.</p>
	 *
	 * @param cmd - the command to be sent
	 */
	private void sendCmd(IOControlCommand cmd) {
		// A command already waiting in the queue is not added again, so repeated requests merge;
		// the switch chooses the queue position and removes any stale echo from receivedCmd so
		// waitEcho only sees a fresh one.
		synchronized (bufferedCmd) {
			if (bufferedCmd.contains(cmd)) return; // if it is already buffered, we simply wait
			switch (cmd) {
			// Direction changes go to the head of the queue and interrupt the transmit thread's
			// sleep, so they are sent before anything queued earlier.
			case MOTOR_DIR :
				receivedCmd.remove(cmd);
				if (bufferedCmd.size() == 0)
					bufferedCmd.add(cmd);
				else
					bufferedCmd.add(0, cmd); // we put the emergency commands at the top
				txThread.interrupt();
				return;
			case MOTOR_DIR_CLR :
				receivedCmd.remove(cmd);
				if (bufferedCmd.size() == 0)
					bufferedCmd.add(cmd);
				else
					bufferedCmd.add(0, cmd);
				txThread.interrupt();
				return;
			case MOTOR_ON :
				// motorWorking follows the last MOTOR_ON or MOTOR_OFF echo and starts true, so a
				// start or stop that matches it is not sent and sendAndWait finds the stored echo
				// at once.
				if (motorWorking) {
					// completely ignore the command if the motor is already running
					receivedCmd.add(cmd); // but fake a reply
					return;
				}
				receivedCmd.remove(cmd);
				if (bufferedCmd.size() == 0)
					bufferedCmd.add(cmd);
				else
					bufferedCmd.add(0, cmd);
				return;
			case MOTOR_FAST_STOP :
				// A fast stop clears both motor echoes and goes to the head of the queue; in
				// version 1 the transmit thread follows it with MOTOR_OFF.
				receivedCmd.remove(IOControlCommand.MOTOR_ON);
				receivedCmd.remove(IOControlCommand.MOTOR_OFF);
				if (bufferedCmd.size() == 0)
					bufferedCmd.add(cmd);
				else
					bufferedCmd.add(0, cmd);
				return;
			case MOTOR_OFF :
				if (! motorWorking) {
					// completely ignore the command if the motor is already stopped
					receivedCmd.add(cmd); // but fake a reply
					return;
				}
				receivedCmd.remove(cmd);
				if (bufferedCmd.size() == 0)
					bufferedCmd.add(cmd);
				else
					bufferedCmd.add(0, cmd);
				return;
			case SOUND_OFF :
			case RE_INIT :
				receivedCmd.remove(cmd);
				if (bufferedCmd.size() == 0)
					bufferedCmd.add(cmd);
				else
					bufferedCmd.add(0, cmd);
				return;
			case READ_STATUS :
				// From version 2 a status read goes to the head of the queue; in version 1 it goes
				// second, e.g. a queue [A, B] becomes [A, READ_STATUS, B].
				if (version >= 2) {
					if (bufferedCmd.size() == 0)
						bufferedCmd.add(cmd);
					else
						bufferedCmd.add(0, cmd);
				} else {
					if (bufferedCmd.size() <= 1)
						bufferedCmd.add(cmd);
					else
						bufferedCmd.add(1, cmd);
				}
				return;
			case BUTTON_LED_ON :
				// The three version 1 LEDs are exclusive: turning one on drops pending ON commands
				// for the other two and queues their OFF commands before this ON, so the board
				// receives them in that order.
				bufferedCmd.remove(IOControlCommand.RECEIPT_LED_ON);
				bufferedCmd.remove(IOControlCommand.READER_LED_ON);
				receivedCmd.remove(IOControlCommand.RECEIPT_LED_OFF);
				receivedCmd.remove(IOControlCommand.READER_LED_OFF);
				receivedCmd.remove(IOControlCommand.BUTTON_LED_ON);
				bufferedCmd.add(IOControlCommand.RECEIPT_LED_OFF);
				bufferedCmd.add(IOControlCommand.READER_LED_OFF);
				bufferedCmd.add(IOControlCommand.BUTTON_LED_ON);
				return;
			case RECEIPT_LED_ON :
				bufferedCmd.remove(IOControlCommand.BUTTON_LED_ON);
				bufferedCmd.remove(IOControlCommand.READER_LED_ON);
				receivedCmd.remove(IOControlCommand.BUTTON_LED_OFF);
				receivedCmd.remove(IOControlCommand.READER_LED_OFF);
				receivedCmd.remove(IOControlCommand.RECEIPT_LED_ON);
				bufferedCmd.add(IOControlCommand.BUTTON_LED_OFF);
				bufferedCmd.add(IOControlCommand.READER_LED_OFF);
				bufferedCmd.add(IOControlCommand.RECEIPT_LED_ON);
				return;
			case READER_LED_ON :
				bufferedCmd.remove(IOControlCommand.BUTTON_LED_ON);
				bufferedCmd.remove(IOControlCommand.RECEIPT_LED_ON);
				receivedCmd.remove(IOControlCommand.BUTTON_LED_OFF);
				receivedCmd.remove(IOControlCommand.RECEIPT_LED_OFF);
				receivedCmd.remove(IOControlCommand.READER_LED_ON);
				bufferedCmd.add(IOControlCommand.BUTTON_LED_OFF);
				bufferedCmd.add(IOControlCommand.RECEIPT_LED_OFF);
				bufferedCmd.add(IOControlCommand.READER_LED_ON);
				return;
			case ARM_UP_PULSE :
				receivedCmd.remove(cmd); // pulse does have echo? no! so we must clear ourself
				if (bufferedCmd.size() == 0)
					bufferedCmd.add(cmd);
				else
					bufferedCmd.add(0, cmd);
				txThread.interrupt();
				return;
			// LED_MODE recomputes its two data bytes from ledBuffer when it is queued and then
			// continues into the default branch, which appends it.
			case LED_MODE :
				setLedMode();
			default :
				// All other commands are appended and sent in the order requested.
				receivedCmd.remove(cmd);
				bufferedCmd.add(cmd);
				return;
			} // switch
		} // synchronize
	}

	private boolean isImportantCommand() {
		// Reports whether the head of the queue may be sent after a shortened sleep; the transmit
		// thread asks only in version 1, where the motor, sound and re-init commands qualify.
		synchronized (bufferedCmd) {
			if (bufferedCmd.size() == 0) return false;
			switch (bufferedCmd.get(0)) {
			case MOTOR_DIR :
			case MOTOR_DIR_CLR :
			case MOTOR_ON :
			case MOTOR_OFF :
			case SOUND_OFF :
			case RE_INIT :
				return (version == 1);
			case READ_STATUS :
				return (version > 1);
			}
			return false;
		}
	}

	/**
	 * Polls receivedCmd every send interval until the echo appears or echoTimeout is used up;
	 * publishing echoWaitingThread lets processReceivedResponse interrupt the sleep, and an
	 * interrupted sleep does not count toward the timeout. With interval 30 and timeout 200 there
	 * are at most 7 sleeps (210 ms).
	 */
	private boolean waitEcho(IOControlCommand cmd) {
		// wait echo
		boolean result = false;
		int timer = 0;
		while (timer < echoTimeout) {
			if (receivedCmd.contains(cmd)) {
				receivedCmd.remove(cmd); // we want to discard the stored result
				result = true;
				break;
			} else {
				echoWaitingThread = Thread.currentThread();
				try {
					Thread.sleep(sendInterval);
					timer += sendInterval;
				} catch (Exception ioe) {}
				finally {
					echoWaitingThread = null;
				}
			}
		}
		return result;
	}

	/**
	 * Send the passed in command to the ioboard, and wait for the echo from the ioboard (synchronous)
	 * <b>If the command is not echoed, the command will be automatically re-sent!!</b>
	 *
	 * @param cmd - the command to be sent
	 * @return {@code true} if PC receives the echo command without error, {@code false} otherwise
	 * @see #sendCmd(IOControlCommand)
	 */
	private boolean sendAndWait(IOControlCommand cmd) {
		// Up to three sends, each followed by an echo wait; each miss counts one missing-echo
		// error and one base-rate tick, and a success counts one success, all dated at the end of
		// the first wait.
		sendCmd(cmd);

		boolean result = waitEcho(cmd);
		Date sendDate = new Date();
		if (result) {
			if (null != commRateLogger) commRateLogger.incSuccessCount(sendDate, 0, 1.0);
			return result;
		}

		// if no result, we retry once
		sendCmd(cmd);
		if (null != commRateLogger) commRateLogger.incBaseValue(sendDate, 0, 1);
		if (null != commErrorLogger) commErrorLogger.incCount(2, 1.0);

		result = waitEcho(cmd);
		if (result) {
			if (null != commRateLogger) commRateLogger.incSuccessCount(sendDate, 0, 1.0);
			return result;
		}

		// if no result, we retry again
		sendCmd(cmd);
		if (null != commRateLogger) commRateLogger.incBaseValue(sendDate, 0, 1);
		if (null != commErrorLogger) commErrorLogger.incCount(2, 1.0);

		result = waitEcho(cmd);
		if (result) {
			if (null != commRateLogger) commRateLogger.incSuccessCount(sendDate, 0, 1.0);
			return result;
		}

		if (null != commRateLogger) commRateLogger.incBaseValue(sendDate, 0, 1);
		if (null != commErrorLogger) commErrorLogger.incCount(2, 1.0);

		return result;
	}

	// FIFO design
	private IOControlCommand getBuffer() {
		// Removes the head of the queue under the same lock sendCmd uses, so insertions and
		// removals do not interleave; null means nothing is waiting.
		synchronized (bufferedCmd) {
			if (bufferedCmd.size() == 0) return null;

			IOControlCommand cmd = bufferedCmd.remove(0);
			bufferedCmd. trimToSize();
			return cmd;
		}
	}

	//=========================================================
	// Control Board Communication
	//=========================================================

	@Override
	public void notifyCommunicationError() {
		// Parity errors reported by the port are counted at error index 3.
		debug.log(8, "Comm", "Err", "Parity Error");
		if (null != commErrorLogger) commErrorLogger.incCount(3, 1.0);
	}

	@Override
	public void notifyDataAvailable(InetSocketAddress addr) {
		try {
			// All waiting bytes are first moved into receBuffer, then messages are taken out one
			// at a time: framed replies while a header appears before a tail with at least three
			// bytes buffered, and from version 2 also single bytes at the front that are not a
			// header; anything incomplete stays buffered for the next callback.
			while(port.length() > 0) {
				// receive all data as much as you can before you go to process it
				receBuffer.append(port.rxChar());
			}

			// then try to process it, until something we need has shown up

			// process the received command by one at a time
			while ((  (receBuffer.length() >= 3)
					&& (receBuffer.indexOf(IOControlCommand.HEADER.getTag()) != -1)
					&& (receBuffer.indexOf(IOControlCommand.TAIL.getTag()) != -1)
					&& (receBuffer.indexOf(IOControlCommand.HEADER.getTag()) < receBuffer.indexOf(IOControlCommand.TAIL.getTag())
					)
				  )
				  || ((version >= 2) && (receBuffer.length() >= 1) && (! IOControlCommand.HEADER.getTag().equals("" + receBuffer.charAt(0)))) ) {
				// empty command buffer
				receCmdBuffer.delete(0, receCmdBuffer.length());

				// receBuffer.charAt(0) may be IOControlCommand.HEADER here, because we may pass through the abnormal conditions
				if ( (receBuffer.length() >= 3) && IOControlCommand.HEADER.getTag().equals("" + receBuffer.charAt(0)) ) {
					// copy out a complete command
					int tailIndex = receBuffer.indexOf(IOControlCommand.TAIL.getTag()) + 1;
					// The frame runs from the header through the first tail, which it keeps; e.g.
					// a buffer of header, code, two data bytes, tail and one more byte yields a
					// five-byte frame and leaves one byte behind.
					receCmdBuffer.append(receBuffer.substring(0, tailIndex));

					// remove from blanket buffer
					receBuffer.delete(0, tailIndex);

					// process the copy out command
					IOControlCommand cmd = IOControlCommand.getEnum("" + receCmdBuffer.charAt(1));
					// getEnum returns null for an unknown code, which is only logged; a known code
					// is processed only when the configured version supports it.
					if (null == cmd)
						debug.log(9, "Comm", "Err", "Command not definded , Rece Data : " + receCmdBuffer.toString());
					else if ((version >= cmd.getVersion()))
						processReceivedResponse(cmd, receCmdBuffer.toString());
					else
						debug.log(8, "Comm", "Err", "Echo not supported : " + receCmdBuffer.toString());

				} else if ( (receBuffer.length() >= 1)
							&& (null != IOControlCommand.getEnum("" + receBuffer.charAt(0)))
							&& (IOControlCommand.getEnum("" + receBuffer.charAt(0)).getType() == IOControlType.ALERT_TYPE)) {
					// Alerts are single bytes outside any frame, so one byte is taken as a whole
					// message.
					receCmdBuffer.append(receBuffer.charAt(0));

					// process the copy out command
					IOControlCommand cmd = IOControlCommand.getEnum(receCmdBuffer.toString());

					receBuffer.deleteCharAt(0);

					// An alert the configured version does not support ends this callback at once,
					// leaving later bytes for the next data event.
					if (version < cmd.getVersion()) {
						debug.log(8, "Comm", "Err", "Alert not supported : " + receCmdBuffer.toString());
						return;
					} else {
						processReceivedResponse(cmd, receCmdBuffer.toString());

						// The DTR toggle is limited by dtrSilent: with 15 ms, alerts arriving 10
						// ms apart cause only one toggle, while the first alert toggles at once
						// because lastDtrToggle starts at -1.
						if (version == 3) {
							// if this device was just queuing the command items, we should toggle the dtr to clean it
							if ((lastDtrToggle == -1) || ((lastDtrToggle + dtrSilent) <= VM.upMillis())) {
								debug.log(9, "Comm", "DTR-PCT", "Alert arrived , toggle DTR to clear alert queue");
								port.setDTR(! port.isDTR());
								lastDtrToggle = VM.upMillis();
								if (null != monitor) monitor.setDTR(port.isDTR());
							}
						}
					}
				} else if ( (receBuffer.length() >= 3) && (! IOControlCommand.HEADER.getTag().equals("" + receBuffer.charAt(0))) ) {
					// discard leading characters that start neither a command nor an alert
					while (   (receBuffer.length() > 0)
						   && (! IOControlCommand.HEADER.getTag().equals("" + receBuffer.charAt(0)))
						   && ! ((receBuffer.length() > 0) && (null != IOControlCommand.getEnum("" + receBuffer.charAt(0)))
								   && (IOControlCommand.getEnum("" + receBuffer.charAt(0)).getType() == IOControlType.ALERT_TYPE))
						  ) {
						// Each dropped byte is counted as trash data (index 4) until a header or
						// an alert byte reaches the front.
						debug.log(8, "Comm", "Err", "Trash Data Received : " + receBuffer.charAt(0) + " , full buffer = " + receBuffer);
						if (null != commErrorLogger) commErrorLogger.incCount(4, 1.0);
						receBuffer.deleteCharAt(0);
					}
				} else {
					// some data received but we need to wait more
					if ((receBuffer.length() >= 1) && IOControlCommand.HEADER.getTag().equals("" + receBuffer.charAt(0)))
						debug.log(8, "Comm", "Wait", "Waiting Data , full buffer = " + receBuffer);
					// Fewer than three bytes that are neither a complete frame nor an alert stay
					// in place until more data arrives.
					return;
				}
				Thread.yield();
			} // inside while
		} catch (Exception ioe) {
			debug.log(8, "Comm", "Err", ioe);
		}
	}

	private void processReceivedResponse(IOControlCommand cmd, String cmdStr) {
	// Applies one parsed message: link timestamps and counters are updated by message type, then
	// each command case changes state and usually records the echo in receivedCmd for a waiting
	// sender; the monitor Rx light stays on for the duration.
	try {
		if (null == cmd)
			return;

		if (null != monitor) {
			monitor.setRx(true);
			monitor.setCommNormal(1);
		}
		boolean notifyEcho = false;
		switch (cmd.getType()) {
		case COMMAND_TYPE : {
			// A command reply lowers the version 3 echo counter, marks data as received and clears
			// the board-reported transmit error.
			synchronized(txCheckLock) {
				if (txEchoCheck > Integer.MIN_VALUE)
					txEchoCheck--;
			}
			lastDataReceived = VM.upMillis();
			errTx = false;

			// Only command replies can wake a waiting sender; cases below that are not answers to
			// a queued command switch this back off.
			notifyEcho = true;
			if (null != monitor)
				monitor.setCommNormal(0);

			break;
		}
		case ALERT_TYPE : {
			lastAlertReceived = VM.upMillis();
			break;
		}
		default :
			break;
		}

		// Default level for the closing receive log; cases set -1 when they log the message
		// themselves or want no log.
		int debugLevel = 8;

		// Format the data bytes as hex for logging
		String cmdDataStr = cmdStr;
		// Data bytes between the first two characters and the last are shown as hex, e.g. a
		// five-character frame prints header, code, <hex>, <hex>, tail.
		if (cmdStr.length() > 3) {
			cmdDataStr = "" + cmdStr.charAt(0) + cmdStr.charAt(1);
			for (int i=2; i<cmdStr.length()-1; i++)
				cmdDataStr = cmdDataStr + "<" + StringTool.getHexString(cmdStr.charAt(i)) + ">";
			cmdDataStr = cmdDataStr + "" + cmdStr.charAt(cmdStr.length()-1);
		}

	switch (cmd) {
	case READ_STATUS : {

		// A status frame needs header, code, two data bytes and tail; anything shorter is logged
		// and dropped.
		if (cmdStr.length() < 5) { // invalid data
			debug.log(9, "Comm", "Rx", "Rece Data : " + cmdDataStr);
			return; // return immediately without error message
		}

		lastStatusRead = VM.upMillis();

		// The status mapping is as byte 2 and 3
		int dataH = (int)cmdStr.charAt(2);
		int dataL = (int)cmdStr.charAt(3);
		// Each status byte is read from bit 128 down to bit 1: dataH gives inputs 0-7 and dataL
		// inputs 8-15. An input reads true when its bit is clear, or when set if inverted; e.g.
		// dataH 0x7F with no inversion makes input 0 true and inputs 1-7 false.
		int j = 0;
		for (int i=128; i>0; i/=2) {
			// newStatus[0-7] from dataH, newStatus[8-15] from dataL, with inverted inputs
			newStatus[j] = (dataH & i) == (invert[j]?i:0);
			newStatus[8+j] = (dataL & i) == (invert[8+j]?i:0);
			j++;
		}

		// The text form lists input 15 first and input 0 last, with a space between the two bytes
		// and a prime after inverted bits; it is built only when level 8 logging is enabled.
		if (DebugItem.IOBOARD.accept(8)) {
			// format the status array as text, inverted inputs marked with '
			String dataB = "";
			for (int i=0; i<newStatus.length; i++) {
				if (newStatus[i])
					dataB = invert[i]?("1'"+dataB):("1"+dataB);
				else
					dataB = invert[i]?("0'"+dataB):("0"+dataB);
				if (i==7)
					dataB = " "+dataB;
			}

			// show status
			debug.log(9, "Comm", "Rx", "Rece Command : "+cmd+" ("+dataB+") ("+StringTool.getHexString(dataH)+" "+StringTool.getHexString(dataL)+")");
			// Each distinct pattern is logged once as a change; the first change is shown against
			// all zeros.
			if (!lastdataB.equals(dataB)) {
				if ("".equals(lastdataB))
					lastdataB="00000000 00000000";
				debug.log(8, "Input", "Check", "Status : "+lastdataB+" -> "+dataB);
				lastdataB = dataB;
			}
		}

		debugLevel = -1;
		notifyEcho = false;

		// Status replies feed the debouncer instead of the echo list and do not wake a waiting
		// sender.
		checkStatusChanges();

		break;
		}
	// A re-init reply resets all tracked state and reopens the port through resetVariables.
	case RE_INIT : {
		if (! receivedCmd.contains(cmd))
			receivedCmd.add(cmd);
		// clear all variables
		resetVariables();
		debugLevel = 6;
		break;
		}
	// LED replies update ledState, which checkControl compares with the wanted LED state to decide
	// whether to send again.
	case BUTTON_LED_ON : {
		ledState[0] = true;
		if (! receivedCmd.contains(cmd))
			receivedCmd.add(cmd);
		break;
		}
	case RECEIPT_LED_ON : {
		ledState[1] = true;
		if (! receivedCmd.contains(cmd))
			receivedCmd.add(cmd);
		break;
		}
	case READER_LED_ON : {
		ledState[2] = true;
		if (! receivedCmd.contains(cmd))
			receivedCmd.add(cmd);
		break;
		}
	case BUTTON_LED_OFF : {
		ledState[0] = false;
		if (! receivedCmd.contains(cmd))
			receivedCmd.add(cmd);
		break;
		}
	case RECEIPT_LED_OFF : {
		ledState[1] = false;
		if (! receivedCmd.contains(cmd))
			receivedCmd.add(cmd);
		break;
		}
	case READER_LED_OFF : {
		ledState[2] = false;
		if (! receivedCmd.contains(cmd))
			receivedCmd.add(cmd);
		break;
		}
	case LED_ALL_OFF : {
		ledState[0] = false;
		ledState[1] = false;
		ledState[2] = false;
		if (! receivedCmd.contains(cmd))
			receivedCmd.add(cmd);
		break;
		}
	case LED_MODE : {
		// After an LED_MODE reply each LED counts as lit unless its buffered mode is OFF or NULL.
		ledState[0] = ledBuffer[0]==IOBoardLedMode.OFF?false:ledBuffer[0]!=IOBoardLedMode.NULL;
		ledState[1] = ledBuffer[1]==IOBoardLedMode.OFF?false:ledBuffer[1]!=IOBoardLedMode.NULL;
		ledState[2] = ledBuffer[2]==IOBoardLedMode.OFF?false:ledBuffer[2]!=IOBoardLedMode.NULL;
		if (! receivedCmd.contains(cmd))
			receivedCmd.add(cmd);
		break;
		}
	case LED_RING_FLASH:
	// Flash patterns mark all three LEDs as lit, so the LED checks later treat them as on.
	case LED_ALT_FLASH : {
		ledState[0] = true;
		ledState[1] = true;
		ledState[2] = true;
		if (! receivedCmd.contains(cmd))
			receivedCmd.add(cmd);
		break;
	}
	case MOTOR_DIR :
	case MOTOR_DIR_CLR : {
		break;
	}
	// Mode replies record the task the board entered and when it switched; the driving thread
	// compares the task with the reader's task and times the switch against scrollingTimeout.
	case TICKET_IDLE : {
		motorTask = TaskType.ALIVE_DETECT;
		ticketModeSwitchTime = VM.upMillis();
		if (! receivedCmd.contains(cmd))
			receivedCmd.add(cmd);
		break;
	}
	case TICKET_POLL : {
		motorTask = TaskType.POLL;
		ticketModeSwitchTime = VM.upMillis();
		if (! receivedCmd.contains(cmd))
			receivedCmd.add(cmd);
		break;
	}
	case TICKET_RESET : {
		motorTask = TaskType.ALIVE_DETECT;
		ticketModeSwitchTime = VM.upMillis();
		if (! receivedCmd.contains(cmd))
			receivedCmd.add(cmd);
		break;
	}
	case TICKET_EJECT_DETECT : {
		motorTask = TaskType.EJECT;
		ticketModeSwitchTime = VM.upMillis();
		if (! receivedCmd.contains(cmd))
			receivedCmd.add(cmd);
		break;
	}
	case TICKET_HOLD : {
		motorTask = TaskType.NULL;
		ticketModeSwitchTime = VM.upMillis();
		if (! receivedCmd.contains(cmd))
			receivedCmd.add(cmd);
		break;
	}
	case TICKET_EJECT : {
		motorTask = TaskType.EJECT;
		ticketModeSwitchTime = VM.upMillis();
		if (! receivedCmd.contains(cmd))
			receivedCmd.add(cmd);
		break;
	}
	case TICKET_CAPTURE : {
		motorTask = TaskType.CAPTURE;
		ticketModeSwitchTime = VM.upMillis();
		if (! receivedCmd.contains(cmd))
			receivedCmd.add(cmd);
		break;
	}
	// A success alert is matched to the current motorTask: the hold, eject or capture result
	// becomes 1, and any other task is only logged.
	case TICKET_ACTION_SUCCESS : {
		debug.log(8, "Comm", "Rx", "Rece Command : "+cmd+" ("+cmdDataStr+")");
		switch (motorTask) {
			case NULL : {
				debug.log("Motor", "Alert", "Ticket hold action success");
				ticketHoldResult = 1;
				break;
			}
			case EJECT : {
				debug.log("Motor", "Alert", "Ticket eject action success");
				ticketEjectResult = 1;
				break;
			}
			case CAPTURE : {
				debug.log("Motor", "Alert", "Ticket capture action success");
				ticketCaptureResult = 1;
				break;
			}
			default : {
				debug.log("Motor", "Alert", "Ticket scroll action success");
			}
		}
		debugLevel = -1;
		break;
	}
	// A failure alert sets the matching result to 0 and queues a TICKET_QUERY so the board's mode
	// and step are logged.
	case TICKET_ACTION_FAILED : {
		debug.log(8, "Comm", "Rx", "Rece Command : "+cmd+" ("+cmdDataStr+")");
		switch (motorTask) {
			case NULL : {
				debug.log(2, "Motor", "Alert", "Ticket hold action failed");
				ticketHoldResult = 0;
				break;
			}
			case EJECT : {
				debug.log(2, "Motor", "Alert", "Ticket eject action failed");
				ticketEjectResult = 0;
				break;
			}
			case CAPTURE : {
				debug.log(2, "Motor", "Alert", "Ticket capture action failed");
				ticketCaptureResult = 0;
				break;
			}
			default : {
				debug.log(2, "Motor", "Alert", "Ticket scroll action failed");
			}
		}
		// update status
		sendCmd(IOControlCommand.TICKET_QUERY);

		debugLevel = -1;
		break;
	}
	case TICKET_INSERTED : {
		debug.log(8, "Comm", "Rx", "Rece Command : "+cmd+" ("+cmdDataStr+")");
		debug.log(3, "Motor", "Alert", "Ticket inserted, enable laser beam");
		// A board-detected insertion starts reader polling and enables the beam only when a ticket
		// reader is attached.
		if (null != readingDevice) {
			((TicketReadingDevice) readingDevice.getDevice()).firePolling();
			beamEnable = true;
		}
		debugLevel = -1; // no more output
		break;
	}
	case TICKET_TAKEN : {
		debug.log(8, "Comm", "Rx", "Rece Command : "+cmd+" ("+cmdDataStr+")");
		debug.log(3, "Motor", "Alert", "Ticket taken");
		// The taken event is skipped when the reader already records the ticket as taken, so it is
		// raised once per ticket.
		if (null != readingDevice && ! ((TicketReadingDevice) readingDevice.getDevice()).isTicketTaken())
			((TicketReadingDevice) readingDevice.getDevice()).fireTaken();
		debugLevel = -1;
		break;
	}
	case TICKET_SCROLL_RETRY : {
		debug.log(8, "Comm", "Rx", "Rece Command : "+cmd+" ("+cmdDataStr+")");
		if (null != readingDevice) {
			// Counting starts from the -1 set while idle, so the first alert gives 0 and is only
			// logged as track clearance; later alerts pass 1, 2 and so on to the reader.
			ticketScrollRetry++;
			if (ticketScrollRetry > 0)
				((TicketReadingDevice) readingDevice.getDevice()).fireRetried(ticketScrollRetry);
			else {
				debug.log("Motor", "Alert", "Ticket track clearance ok");
			}
		}
		debugLevel = -1;
		break;
	}
	case TICKET_QUERY : {
		if (version == 3) {
			debug.log(9, "Comm", "Rx", "Rece Command : "+cmd+" ("+cmdDataStr+")");
			// Version 3 packs mode and step into one byte as high and low nibbles, e.g. 0x52 gives
			// mode 5 (Eject) and step 2, with the next byte as speed reference; earlier versions
			// send mode and step as two separate bytes.
			motorQueryMode = ((int) cmdStr.charAt(2)) / 16;
			motorQueryStep = ((int) cmdStr.charAt(2)) % 16;
			motorSpeedRef = (int) cmdStr.charAt(3);
			debug.log("Motor", "Reply","Ticket auto scroll at mode "+motorQueryMode+" step "+motorQueryStep+" , speed ref : "+motorSpeedRef);
			// For IOControlMonitor
			if (null != monitor)
				monitor.showMotorDetails(motorModeText(), motorQueryMode, motorQueryStep, motorSpeedRef);
		} else {
			debug.log(8, "Comm", "Rx", "Rece Command : "+cmd+" ("+cmdDataStr+")");
			motorQueryMode = (int) cmdStr.charAt(2);
			motorQueryStep = (int) cmdStr.charAt(3);
			debug.log("Motor", "Reply","Ticket auto scroll at mode "+motorQueryMode+" step "+motorQueryStep);
		}
		if (! receivedCmd.contains(cmd))
			receivedCmd.add(cmd);
		debugLevel = -1;
		break;
	}
	// Arm pulse replies beep only while the monitor window is visible.
	case ARM_UP_PULSE : {
		if (null != monitor && monitor.isVisible())
			SystemSound.upBeep();
		if (! receivedCmd.contains(cmd))
			receivedCmd.add(cmd);
	 break;
	}
	case ARM_DOWN_PULSE : {
		if (null != monitor && monitor.isVisible())
			SystemSound.downBeep();
		if (! receivedCmd.contains(cmd))
			receivedCmd.add(cmd);
	 break;
	}
	case ARM_UP : {
		// ARM_UP and ARM_DOWN beep only when the echo is new, not for a duplicate still waiting in
		// receivedCmd.
		if (! receivedCmd.contains(cmd)) {
			receivedCmd.add(cmd);
			if (null != monitor && monitor.isVisible())
				SystemSound.upBeep();
		}
		break;
	}
	case ARM_DOWN : {
		if (! receivedCmd.contains(cmd)) {
			receivedCmd.add(cmd);
			if (null != monitor && monitor.isVisible())
				SystemSound.downBeep();
		}
		break;
	}
	// A bare header or tail code is not a reply to anything and wakes no sender.
	case HEADER :
	case TAIL : {
		notifyEcho = false;
		break;
	}
	case MOTOR_ON : {
		// motorWorking follows the board's replies, and sendCmd uses it to skip redundant motor
		// commands.
		motorWorking = true;
		if (! receivedCmd.contains(cmd))
			receivedCmd.add(cmd);
		break;
	}
	case MOTOR_OFF : {
		motorWorking = false;
		motorOffSent = false;
		if (! receivedCmd.contains(cmd))
			receivedCmd.add(cmd);
		break;
	}
	case INPUT_CHANGED : {
		debug.log(8, "Comm", "Rx", "Rece Command : "+cmd+" ("+cmdDataStr+")");
		// check the status
		debug.log(3, "Input", "Alert", "Input changed, reading status");
		// The board only reports that some input changed; the levels themselves come from the
		// queued status read.
		sendCmd(IOControlCommand.READ_STATUS);
		debugLevel = -1;
		break;
	}
	case RESET_PASSING_VEHICLE_COUNT : {
		// The board confirmed the reset, so the stored baseline restarts at 0 with no sequence,
		// and clearing the saved flag stops the periodic reset requests.
		if (null != pvData) {
			pvData.lastCount = 0;
			pvData.lastSeq = Integer.MIN_VALUE;
			pvData.saveData();
			passingVehicleDataSaved = false;
		}
		break;
	}
	case QUERY_PASSING_VEHICLE_COUNT : {
		debug.log(8, "Comm", "Rx", "Rece Command : "+cmd+" ("+cmdDataStr+")");
		if (cmdStr.length() >= 6 && null != pvData) {
			if (! receivedCmd.contains(cmd))
				receivedCmd.add(cmd);
			// The count is two bytes, high byte first, after a sequence byte; e.g. sequence 7 with
			// bytes 0x01 0x2C gives 300, and against a stored 290 at sequence 6 the logger gains
			// 10.
			int newPassingVehicleCount = ((int) cmdStr.charAt(3)) * 256 + (int) cmdStr.charAt(4);
			// Only a higher sequence, or no stored sequence, adds to the logger; a repeated or
			// older sequence or a drop in count only moves the stored baseline.
			if (((int) cmdStr.charAt(2)) > pvData.lastSeq || pvData.lastSeq == Integer.MIN_VALUE) { // new sequence, or no previous reading
				int incPassingVehicleCount = newPassingVehicleCount - pvData.lastCount;
				if (incPassingVehicleCount > 0) { // ignore non-positive increment
					// count up the counter
					debug.log(3, "Comm", "VehicleCount", "Passing vehicle increment : "+incPassingVehicleCount);
					if (null != vehicleCountLogger)
						vehicleCountLogger.incCount(0, incPassingVehicleCount);
				}
			}
			pvData.lastCount = newPassingVehicleCount;
			pvData.lastSeq = (int) cmdStr.charAt(2);
			// At 255 the stored sequence becomes none, so the first reading after the board's
			// sequence wraps is treated as new.
			if (pvData.lastSeq >= 255) // wrap the sequence
				pvData.lastSeq = Integer.MIN_VALUE;
			pvData.saveData();
		}
		debugLevel = -1;
		break;
	}
	case QUERY_VARIABLES : {
		debug.log(9, "Comm", "Rx", "Rece Command : "+cmd+" ("+cmdDataStr+")");
		// The high nibble is the remote vehicle count and the low nibble the local one, e.g. 0x21
		// means remote 2 and local 1.
		remoteVehicleCount = ((int) cmdStr.charAt(2)) / 16;
		vehicleCount = ((int) cmdStr.charAt(2)) % 16;
		// A differing board sequence is adopted unless a barrier-up command is still queued, since
		// that command already carries a number taken from the current sequence.
		if (((int) cmdStr.charAt(3)) != barrierControlSequence) {
			// synchronize the sequence once detected difference
			synchronized(bufferedCmd) {
				// don't change sequence if new barrier command pending
				if (! (bufferedCmd.contains(IOControlCommand.BARRIER_UP_INC_VEHICLE_COUNT) || bufferedCmd.contains(IOControlCommand.BARRIER_UP_ONLY))) {
					int oldBarrierControlSequence = barrierControlSequence;
					barrierControlSequence = (int) cmdStr.charAt(3);
					debug.log(3, "Comm", "BCS", "Re-sync barrier control sequence : "+oldBarrierControlSequence+" -> "+barrierControlSequence);
				}
			}
		}
		debugLevel = -1;
		notifyEcho = false;
		if (null != monitor)
			monitor.vehicleCount(vehicleCount, remoteVehicleCount);
		break;
	}
	case AS_IN : {
		debug.log(8, "Comm", "Rx", "Rece Command : "+cmd+" ("+cmdDataStr+")");
		debug.log(3, "Loop", "Alert", "Entering AS");
		// AS alerts set the first AS-mapped bit directly in newStatus and rerun the status check
		// without a full status read.
		for (int i=0; i<mapping.length; i++) {
			if (mapping[i] == IOBoardTriggerSource.AS) {
				newStatus[i] = true;
				break;
			}
		}
		checkStatusChanges();
		debugLevel = -1;
		break;
	}
	case AS_OUT : {
		debug.log(8, "Comm", "Rx", "Rece Command : "+cmd+" ("+cmdDataStr+")");
		debug.log(3, "Loop", "Alert", "Leaving AS");
		for (int i=0; i<mapping.length; i++) {
			if (mapping[i] == IOBoardTriggerSource.AS) {
				newStatus[i] = false;
				break;
			}
		}
		checkStatusChanges();
		debugLevel = -1;
		break;
	}
	case AS_ENTER_DEBOUNCE : {
		debug.log(8, "Comm", "Rx", "Rece Command : "+cmd+" ("+cmdDataStr+")");
		debug.log(3, "Loop", "Alert", "Debouncing AS");
		// Counts a debounce event for loop index 1 (AS) in the loop analysis.
		loopBouncingCount[1]++;
		debugLevel = -1;
		break;
	}
	case COMMUNICATION_TIMEOUT : {
		debug.log(8, "Comm", "Rx", "Rece Command : "+cmd+" ("+cmdDataStr+")");
		// Only the first report logs the PC-to-board fault; errTx stays set until a command reply
		// or a DSR toggle clears it.
		if (! errTx) {
			errTx = true;
			debug.log(4, "Comm", "Conn", "I/O Board reported that no data received for a period , check [PC Tx > Board Rx]");
		}
		if (null != monitor)
			monitor.setCommFailure(0);
		if (null != commChannelErrorLogger)
			commChannelErrorLogger.incCount(0, 1.0);
		debugLevel = -1;
		break;
	}
	case ARRIVAL_ACK_TIMEOUT : {
		debug.log(8, "Comm", "Rx", "Rece Command : "+cmd+" ("+cmdDataStr+")");
		// The log and monitor mark appear only when 3 s have passed since the previous such alert;
		// every alert queues CLEAR_ALERT and refreshes errAck, which checkNoResponse uses to
		// report recovery.
		if (errAck + 3000 < VM.upMillis()) {
			debug.log(4, "Comm", "Conn", "I/O Board reported that no toggle signal for alert ack , check [PC DTR > Board PCT]");
			if (null != monitor)
				monitor.setCommFailure(2);
		}
		// clear the alert on the board
		sendCmd(IOControlCommand.CLEAR_ALERT);
		errAck = VM.upMillis();
		if (null != commChannelErrorLogger)
			commChannelErrorLogger.incCount(2, 1.0);
		debugLevel = -1;
		break;
	}
	// Remote AS edges only feed the loop statistics; they do not change this side's inputs.
	case REMOTE_AS_IN : {
		debug.log(8, "Comm", "Rx", "Rece Command : "+cmd+" ("+cmdDataStr+")");
		debug.log(3, "Loop", "Alert", "Entering AS for Remote Side");
		loopTriggeredCount[1]++;
		debugLevel = -1;
		break;
	}
	case REMOTE_AS_OUT : {
		debug.log(8, "Comm", "Rx", "Rece Command : "+cmd+" ("+cmdDataStr+")");
		debug.log(3, "Loop", "Alert", "Leaving AS for Remote Side");
		loopTriggeredCount[1]++;
		loopBouncingCount[1]++;
		debugLevel = -1; // no more output
		break;
	}
	case BARRIER_DOWN_SENT : {
		debug.log(8, "Comm", "Rx", "Rece Command : "+cmd+" ("+cmdDataStr+")");
		debug.log(3, "Barrier", "Auto", "Barrier Down Sent");
		// In version 3 the board sends arm commands itself; these alerts let the driver, the
		// remote cut and the arm-up-too-long timer follow what it sent.
		barrierDriver.armDownSignalCalling();
		barrierDriver.armDownSignalSuccess();
		restoreOtherSidePresent("ArmDown sent");
		// stop the arm up too long count when the barrier has no end up / end down trigger
		if (! (barrierDriver.hasEndUpTrigger() || barrierDriver.hasEndDownTrigger()))
			stopCountArmUpTooLong("ArmDown sent for Barrier without EP and ED trigger");
		if (null != monitor && monitor.isVisible())
			SystemSound.downBeep();
		debugLevel = -1;
		break;
	}
	case BARRIER_UP_SENT : {
		debug.log(8, "Comm", "Rx", "Rece Command : "+cmd+" ("+cmdDataStr+")");
		debug.log(3, "Barrier", "Auto", "Barrier Up Sent");
		// An up alert starts or restarts the arm-up-too-long timer.
		barrierDriver.armUpSignalCalling();
		barrierDriver.armUpSignalSuccess();
		startCountArmUpTooLong("ArmUp sent");
		if (null != monitor && monitor.isVisible())
			SystemSound.upBeep();
		debugLevel = -1;
		break;
	}
	case BARRIER_UP_INC_VEHICLE_COUNT:
	case BARRIER_UP_ONLY : {
		// The reply carries the counts (remote high nibble, local low nibble) and the sequence,
		// and the echo is recorded only when the sequence matches. Otherwise the local sequence
		// adopts the board's and the command's byte 1 becomes the next number, so the resend in
		// sendAndWait carries a new sequence.
		if (cmdStr.length() >= 5) { // don't process when insufficient data length
			debug.log(8, "Comm", "Rx", "Rece Command : "+cmd+" ("+cmdDataStr+")");
			remoteVehicleCount = cmdStr.charAt(2) / 16;
			vehicleCount = cmdStr.charAt(2) % 16;
			if (((int) cmdStr.charAt(3)) == barrierControlSequence) { // sequence match
				if (! receivedCmd.contains(cmd))
					receivedCmd.add(cmd);
			} else {
				int oldBarrierControlSequence = barrierControlSequence;
				barrierControlSequence = (int) cmdStr.charAt(3);
				debug.log(3, "Comm", "BCS", "Re-sync barrier control sequence : "+oldBarrierControlSequence+" -> "+barrierControlSequence);
				// update the command with the new sequence
				cmd.setValue(1, getBarrierControlSequence());
			}
			debugLevel = -1;
			if (null != monitor)
				monitor.vehicleCount(vehicleCount, remoteVehicleCount);
		}
		break;
	}
	default : {
		// Every other command is recorded as echoed for a waiting sender.
		if (! receivedCmd.contains(cmd))
			receivedCmd.add(cmd);
	}
	}

	// The debug information
	if (debugLevel > -1)
		debug.log(debugLevel, "Comm", "Rx", "Rece Command : "+cmd+" ("+cmdDataStr+")");

	// The notification
	if (null != echoWaitingThread && notifyEcho) {
		try {
			// Interrupting the waiter's sleep makes waitEcho check receivedCmd at once instead of
			// after a full send interval.
			echoWaitingThread.interrupt();
		} catch (Exception e) {
		}
	}

	} finally {
		if (null != monitor)
			monitor.setRx(false);
	}
	}

	/**
	 * Command Tx Thread, which waits for command buffer and transmit to board.
	 */
	private class CommandTxThread extends Thread {
		/**
		 * Constructor
		 */
		public CommandTxThread() {
			super("CommandTxThread");

			setPriority(Thread.NORM_PRIORITY + 3);
		}

		/**
		 * Keep sending command to board
		 */
		@Override
		public void run() {
			// Tells whether the common send below may run: version 1 first sends header and code
			// for most commands with a 5 ms pause and reuses that result, while later versions go
			// straight to the common send.
			boolean preSend = false;

			// Each pass takes one queued command, sends it, runs the link checks and sleeps out
			// the rest of the send interval; a pass with nothing queued still runs the checks.
			while (!kill) {
				try {
					// nextstart marks when the next pass may begin; e.g. with a 30 ms interval and
					// 12 ms spent, the thread sleeps 18 ms, while a remainder outside 1 to 30 ms
					// gives a full interval, and version 1 also sleeps a full interval unless the
					// next command is important.
					long nextstart = VM.upMillis() + sendInterval;
					IOControlCommand cmd = getBuffer();

					if (null != cmd) {
						if (!txErrorBefore) {
							if (version == 1) {
								switch (cmd) {
								// Version 1 fast stop: the stop code goes out on its own, the
								// thread waits delayStop ms, and the common send then transmits
								// MOTOR_OFF in its place.
								case MOTOR_FAST_STOP:
									debug.log(8, "Comm", "Tx", "Send " + cmd);

									if (null != monitor)
										monitor.setTx(true);

									if (port.txString(IOControlCommand.HEADER.getTag()) && port.txString(cmd.getTag()) && port.flush()) {
										debug.log(7, "Motor", "Control", "Motor Fast Stop after : " + delayStop + "ms");
										sleep(delayStop);
									}

									if (null != monitor)
										monitor.setTx(false);

									preSend = true;

									// final command is MOTOR_OFF
									cmd = IOControlCommand.MOTOR_OFF;

									break;
								// Version 1 status reads skip the pre-send; if MOTOR_OFF was sent
								// but the board still reports the motor running, another MOTOR_OFF
								// is queued.
								case READ_STATUS:
									preSend = true;

									// motor off was sent but the motor still
									// works, so send motor off again
									if (motorOffSent && motorWorking)
										sendCmd(IOControlCommand.MOTOR_OFF);

									break;
								// Arm commands skip the pre-send and go out only through the
								// common send below.
								case ARM_UP:
								case ARM_DOWN:
									debug.log(8, "Comm", "Tx", "Send " + cmd);
									preSend = true;
									break;
								default:
									debug.log(8, "Comm", "Tx", "Send " + cmd);

									if (null != monitor)
										monitor.setTx(true);

									preSend = port.txString(IOControlCommand.HEADER.getTag()) && port.txString(cmd.getTag()) && port.flush();

									if (preSend) {
										preSend = true;
										sleep(5);
									}
									else
										preSend = false;

									if (null != monitor)
										monitor.setTx(false);
									break;
								}
							}
							else
								preSend = true;

							// write command check for each command & followed
							// by data (byte value)
							boolean sentResult = false;

							if (preSend) {
								// Routine polls (status, ticket query, variables) are logged at
								// level 9 so they do not fill level 8 logs.
								boolean logCmd = (cmd != IOControlCommand.READ_STATUS) && (cmd != IOControlCommand.TICKET_QUERY)
										&& (cmd != IOControlCommand.QUERY_VARIABLES);

								// The frame is the header, the command code and as many data bytes
								// as the command holds, then a flush; each step runs only when the
								// previous one succeeded.
								switch (cmd.getNosOfValue()) {
								case 1:
									String cmdStr = IOControlCommand.HEADER.getTag() + cmd.getTag() + "<" + cmd.getHexString(1) + ">";

									if (null != monitor)
										monitor.setTx(true);

									sentResult = port.txString(IOControlCommand.HEADER.getTag());
									if (sentResult)
										sentResult = port.txString(cmd.getTag());
									if (sentResult)
										sentResult = port.txData(cmd.getByteValue(1));
									if (sentResult)
										sentResult = port.flush();

									if (null != monitor)
										monitor.setTx(false);

									debug.log(logCmd ? 8 : 9, "Comm", "Tx", "Send " + cmd + " (" + cmdStr + ") " + sentResult);
									break;
								case 2:
									cmdStr = IOControlCommand.HEADER.getTag() + cmd.getTag() + "<" + cmd.getHexString(1) + "><"
											+ cmd.getHexString(2) + ">";

									if (null != monitor)
										monitor.setTx(true);

									sentResult = port.txString(IOControlCommand.HEADER.getTag());
									if (sentResult)
										sentResult = port.txString(cmd.getTag());
									if (sentResult)
										sentResult = port.txData(cmd.getByteValue(1));
									if (sentResult)
										sentResult = port.txData(cmd.getByteValue(2));
									if (sentResult)
										sentResult = port.flush();

									if (null != monitor)
										monitor.setTx(false);

									debug.log(logCmd ? 8 : 9, "Comm", "Tx", "Send " + cmd + " (" + cmdStr + ") " + sentResult);
									break;
								case 3:
									cmdStr = IOControlCommand.HEADER.getTag() + cmd.getTag() + "<" + cmd.getHexString(1) + "><"
											+ cmd.getHexString(2) + "><" + cmd.getHexString(3) + ">";

									if (null != monitor)
										monitor.setTx(true);

									sentResult = port.txString(IOControlCommand.HEADER.getTag());
									if (sentResult)
										sentResult = port.txString(cmd.getTag());
									if (sentResult)
										sentResult = port.txData(cmd.getByteValue(1));
									if (sentResult)
										sentResult = port.txData(cmd.getByteValue(2));
									if (sentResult)
										sentResult = port.txData(cmd.getByteValue(3));
									if (sentResult)
										sentResult = port.flush();

									if (null != monitor)
										monitor.setTx(false);

									debug.log(logCmd ? 8 : 9, "Comm", "Tx", "Send " + cmd + " (" + cmdStr + ") " + sentResult);
									break;
								default:
									cmdStr = IOControlCommand.HEADER.getTag() + cmd.getTag();

									if (null != monitor)
										monitor.setTx(true);

									sentResult = port.txString(IOControlCommand.HEADER.getTag());
									if (sentResult)
										sentResult = port.txString(cmd.getTag());
									if (sentResult)
										sentResult = port.flush();

									if (null != monitor)
										monitor.setTx(false);

									debug.log(logCmd ? 8 : 9, "Comm", "Tx", "Send " + cmd + " (" + cmdStr + ") " + sentResult);
									// set motor flag if finish
									if (sentResult && cmd == IOControlCommand.MOTOR_OFF)
										motorOffSent = true;

									break;
								}
							}

							if (preSend && sentResult) {
								if (cmd == IOControlCommand.READ_STATUS)
									lastStatusSent = VM.upMillis();

								if (version == 3)
									synchronized (txCheckLock) {
										if (txAaCheck < Integer.MAX_VALUE)
											txAaCheck++;

										if (txEchoCheck < Integer.MAX_VALUE)
											txEchoCheck++;
									}

								// Link checks run after every successful send; version 2 runs the
								// control timers before sleeping and version 3 after.
								checkNoResponse();

								if (version == 2)
									checkControl();

								nextstart -= VM.upMillis();

								if ((nextstart > 0) && (nextstart <= sendInterval)) {
									if (version >= 2)
										sleep(nextstart);
									else {
										if (isImportantCommand())
											sleep(nextstart);
										else
											sleep(sendInterval);
									}
								}
								else
									sleep(sendInterval);

								if (version == 3)
									checkControl();
							}
							else {
								// A failed send reopens the port and requeues the command; if
								// reopening fails, a port error and a receive error are each
								// raised and counted once until the port recovers.
								try {
									debug.log(4, "Comm", "Tx", "Port Tx failed , re-open port now");

									port.reOpenPort();

									sendCmd(cmd);

									// A successful reopen after a reported port error announces
									// PORT_NORMAL and clears the flag.
									if (txErrorBefore) {
										notifyException(IOBoardTriggerType.PORT_NORMAL, new Exception("Port Restored"));
										txErrorBefore = false;
									}
								}
								catch (DataPortException dpe) {
									// Update error before status and write
									// status log.
									if (!txErrorBefore) {
										notifyException(IOBoardTriggerType.PORT_ERROR, new Exception("Port I/O Error"));
										txErrorBefore = true;

										if (null != commErrorLogger)
											commErrorLogger.incCount(0, 1.0);
									}

									if (!rxErrorBefore) {
										notifyException(IOBoardTriggerType.READ_ERROR, new Exception("Receive Timeout"));
										rxErrorBefore = true;

										if (null != commErrorLogger)
											commErrorLogger.incCount(1, 1.0);
									}

									sleep(sendInterval);
								}// try... catch
							} // if (preSend) else
						}
						else {
							// While a transmit error is flagged, each command triggers a reopen
							// attempt instead of a send and is requeued when the reopen works.
							try {
								debug.log(4, "Comm", "Tx", "re-open port now");

								port.reOpenPort();

								sendCmd(cmd);

								if (txErrorBefore) {
									notifyException(IOBoardTriggerType.PORT_NORMAL, new Exception("Port Restored"));
									txErrorBefore = false;
								}
							}
							catch (DataPortException dpe) {
								txErrorBefore = true;
								rxErrorBefore = true;
								sleep(sendInterval);
							}
						}
					}
					else {
						// Idle passes still check the link and, from version 2, run the control
						// timers, so timeouts and debounce windows advance without traffic.
						checkNoResponse();

						if (version >= 2)
							checkControl();

						nextstart -= VM.upMillis();

						if ((nextstart > 0) && (nextstart <= sendInterval)) {
							if (version >= 2)
								sleep(nextstart);
							else {
								if (isImportantCommand())
									sleep(nextstart);
								else
									sleep(sendInterval);
							}
						}
						else
							sleep(sendInterval);
					}
				} // try
				catch (InterruptedException ie) {
					// An interrupt from sendCmd only cuts the sleep short; after a 1 ms pause the
					// loop takes the urgent command now at the head.
					try {
						sleep(1);
					}
					catch (Exception e) {
					}
				}
				catch (Exception e) {
				}

				// Version 1 polls the inputs by queuing a status read after every pass; sendCmd
				// merges it when one is already queued.
				if (version == 1)
					sendCmd(IOControlCommand.READ_STATUS);
			} // while (!kill) {
		}
	}

	/**
	 * Checks the link to the board for missing responses, echo/arrival count
	 * mismatches and the remote presence pulse.
	 */
	private void checkNoResponse() {
		// Check status echo (version 2 and later)
		if (version > 1 && lastStatusSent != -1l) {
			// A status read counts as lost when no reply has arrived since it was sent and
			// echoTimeout has passed; it is then queued again and counted as a status timeout.
			long timeout = VM.upMillis() - lastStatusSent;
			if ((lastStatusRead == -1l || lastStatusRead < lastStatusSent) && timeout >= echoTimeout) {
				sendCmd(IOControlCommand.READ_STATUS);
				debug.log(4, "Comm", "Conn", "Read Status echo timeout : " + timeout + "ms");
				if (null != commErrorLogger) {
					commErrorLogger.incCount(5, 1.0);
				}
			}
		}
		// Check no any response
		if (lastDataReceived != -1l && lastDataReceived + receTimeout + receTimeout + echoTimeout < VM.upMillis()) {
			// After 2 x receTimeout + echoTimeout without data (1200 ms with 500 and 200), a read
			// error is raised and counted once and the repeat counting starts from that point.
			if (!rxErrorBefore) {
				notifyException(IOBoardTriggerType.READ_ERROR, new Exception("Receive Timeout"));
				rxErrorBefore = true;
				if (null != commErrorLogger) {
					commErrorLogger.incCount(1, 1.0);
				}
				lastDataReceiveTimeoutLog = lastDataReceived + receTimeout + receTimeout + echoTimeout;
			}
			// Later versions keep counting the timeout at intervals, mark the link failed on the
			// monitor when neither an ack nor an alert arrived for 30 s, and keep queuing status
			// reads.
			if (version > 1) {
				if (lastDataReceiveTimeoutLog + receTimeout + echoTimeout < VM.upMillis()) {
					lastDataReceiveTimeoutLog = VM.upMillis() + receTimeout + echoTimeout;
					if (null != commErrorLogger) {
						commErrorLogger.incCount(1, 1.0);
					}
					if(null != commRateLogger){
						commRateLogger.incBaseValue(1, 1);
					}
					if(null != monitor && lastAckReceived + 30000 < VM.upMillis() && lastAlertReceived + 30000 < VM.upMillis()){
						monitor.setCommFailure();
					}
				}
				sendCmd(IOControlCommand.READ_STATUS);
			}
		} else {
			// Between one receTimeout and the full timeout, version 1 raises the read error at
			// once, while later versions send one round of queries (status, plus variables and a
			// ticket query with a reader in version 3) and wait.
			if (lastDataReceived != -1l && lastDataReceived + receTimeout < VM.upMillis()) {
				if (version == 1) {  // Version 1 have no other read command
					if (!rxErrorBefore) {
						notifyException(IOBoardTriggerType.READ_ERROR, new Exception("Receive Timeout"));
						rxErrorBefore = true;
					}
				} else if (version > 1) {
					if (!receTimeoutRetry) {
						sendCmd(IOControlCommand.READ_STATUS);
						if (version == 3) {
							sendCmd(IOControlCommand.QUERY_VARIABLES);
							if (null != readingDevice) {
								sendCmd(IOControlCommand.TICKET_QUERY);
							}
						}
						receTimeoutRetry = true;
					}
				}
			} else if (lastDataReceived != -1l) {
				// Data is flowing: the retry flag clears, recovery is announced once and a receive
				// success is counted.
				if (version > 1) {
					receTimeoutRetry = false;
				}
				if (rxErrorBefore) {
					notifyException(IOBoardTriggerType.READ_NORMAL, new Exception("Receive Restored"));
					rxErrorBefore = false;
				}
				if(null != commRateLogger){
					commRateLogger.incSuccessCount(1, 1.0);
				}
			}
		}
		// Check loopback (echo) count is not equals to Tx (AA) count
		if (version == 3) {
			synchronized (txCheckLock) {
				// The counters are compared in steps of 20, so drift below 20 is tolerated; e.g.
				// echo 45 against arrival 38 gives 2 against 1, blaming Board Tx to PC Rx, and
				// both counters then restart from 0.
				int echo = txEchoCheck / 20;
				int aa = txAaCheck / 20;
				if (echo != aa) {
					if (echo > aa) { // Board.Tx > PC.Rx
						if (errRx + 1000l <= VM.upMillis()) {
							debug.log(8, "Comm", "Conn", "Echo count not match with Arrival count , check [Board Tx > PC Rx]");
							if (null != monitor) {
								monitor.setCommFailure(1);
							}
							if(null != commChannelErrorLogger){
								commChannelErrorLogger.incCount(1, 1.0);
							}
							errRx = VM.upMillis();
						}
						txEchoCheck = 0;
						txAaCheck = 0;
					} else if (aa > echo) {    // Board.AA > PC.Dsr
						if (errDsr + 1000l <= VM.upMillis()) {
							debug.log(8, "Comm", "Conn", "Arrival count not match with Echo count , check [Board AA > PC DSR]");
							if (null != monitor) {
								monitor.setCommFailure(3);
							}
							if(null != commChannelErrorLogger){
								commChannelErrorLogger.incCount(3, 1.0);
							}
							errDsr = VM.upMillis();
						}
						txEchoCheck = 0;
						txAaCheck = 0;
					}
				}
			}
			// The DTR channel is reported restored once 3 s pass after the last ack-timeout alert.
			if (-1l != errAck && errAck + 3000l < VM.upMillis()) {
				debug.log(4, "Comm", "Conn", "[PC DTR > Board PCT] restored");
				errAck = -1l;
			}
			if(errAck == -1l && null != monitor){
				monitor.setCommNormal(2);
			}
			// Retry resetting the passing vehicle count while saved data is pending
			if (passingVehicleDataSaved) {
				if (passingVehicleResetRetry + 10000l < VM.upMillis()) {
					passingVehicleResetRetry = VM.upMillis();
					sendCmd(IOControlCommand.RESET_PASSING_VEHICLE_COUNT);
				}
			}
		}
		// Handle the RTS pulse and remote presence override if dsrCutPresence option is enabled
		if (dsrCutPresence) {
			switch (version) {
				case 1:
				case 2:
					// Versions 1-2 toggle RTS every ackPulseWidth ms as a heartbeat to the remote
					// side and treat a CD change older than ackPulseTimeout as the remote being
					// gone.
					if (lastAckPulse <= VM.upMillis() - ackPulseWidth) {
						port.setRTS(!port.isRTS());
						lastAckPulse = VM.upMillis();
					}
					if (port.lastCDTime() < VM.upMillis() - ackPulseTimeout) {
						// Losing the remote pulse cancels its presence override and re-evaluates
						// the local presence loop; regaining it adopts the current DSR level as
						// the override.
						if (!ackPulseMissed) {
							ackPulseMissed = true;
							debug.log(5, "DSR", "Conn", "Remote side disconnected , cancelling Present Loop override");
							dsrPresenceOverride = false;
							dsrWaitRemoteFalling = false;
							fireDsrControlledPresentLoopEvent();
							if (version == 2) {
								sendCmd(IOControlCommand.READ_STATUS);
							}
							if(null != monitor){
								monitor.remoteDsrOverrided(port.isDSR());
							}
						}
						if(null != commRateLogger){
							commRateLogger.incBaseValue(2, 1);
						}
					} else {
						if (ackPulseMissed) {
							ackPulseMissed = false;
							dsrPresenceOverride = port.isDSR();
							debug.log(5, "DSR", "Conn", "Remote side connected");
							fireDsrControlledPresentLoopEvent();
							if(null != monitor){
								monitor.remoteDsrOverrided(port.isDSR());
							}
						}
						if(null != commRateLogger){
							commRateLogger.incSuccessCount(2, 1.0);
						}
					}
					if(null != monitor){
						monitor.remoteAvailable(!ackPulseMissed);
					}
					break;
				case 3:
					// Version 3 pulses RTS only while genRtsPulse, set by cutOtherSidePresent, is
					// true, and otherwise holds RTS low.
					if (genRtsPulse) {
						if (lastAckPulse + ackPulseWidth <= VM.upMillis()) {
							port.setRTS(!port.isRTS());
							lastAckPulse = VM.upMillis();
						}
					} else {
						if (port.isRTS()) {
							port.setRTS(false);
						}
					}

					// The remote cuts this side's presence loop while both a CD rise and a CD fall
					// lie within ackPulseTimeout, that is while its pulse runs; e.g. with 500 ms
					// and edges 120 and 380 ms ago the override is on.
					if (-1 != port.lastCDUpTime() && -1 != port.lastCDDwonTime() && port.lastCDUpTime() + ackPulseTimeout >= VM.upMillis() && port.lastCDDwonTime() + ackPulseTimeout >= VM.upMillis()) {
						if (!dsrPresenceOverride) {
							debug.log(5, "CD", "Cut", "Remote side RTS pulse detected , cut local presence loop (present state=" + getIOState(IOBoardTriggerSource.PL) + ")");
							dsrPresenceOverride = true;
							fireDsrControlledPresentLoopEvent();
							if(null != monitor){
								monitor.remoteDsrOverrided(true);
							}
						}
						if(null != commRateLogger){
							commRateLogger.incSuccessCount(2, 1.0);
						}
					} else {
						// When the pulse stops the override ends and a status read refreshes the
						// local inputs.
						if (dsrPresenceOverride) {
							debug.log(5, "CD", "Restore", "Remote side stop pulse , restore local presence loop");
							dsrPresenceOverride = false;
							dsrWaitRemoteFalling = false;
							fireDsrControlledPresentLoopEvent();
							sendCmd(IOControlCommand.READ_STATUS);
							if(null != monitor){
								monitor.remoteDsrOverrided(false);
							}
						}
					}
					break;
			}
		}
	}

	private void notifyDsrToggled() {
		// Each DSR toggle means the board has received 10 more commands, so the arrival counter
		// drops by the 10 sends that raised it.
		synchronized (txCheckLock) {
			if (txAaCheck > Integer.MIN_VALUE) {
				txAaCheck -= 10;
			}
		}
		// A toggle also shows the PC-to-board line works, which clears errTx and refreshes the ack
		// time.
		errTx = false;
		lastAckReceived = VM.upMillis();
		debug.log(9, "Comm", "AA", "I/O board reported 10 commands received , data/echo : data/arrival check = " + txEchoCheck + ":" + txAaCheck);
		if(null != monitor){
			monitor.setAA();
			monitor.setCommNormal(0);
			monitor.setCommNormal(3);
		}
	}

	// <editor-fold defaultstate="expanded" desc=" private helper methods ">
	private void startCountArmUpTooLong(String message) {
		// A restart overwrites the start time, so the alert measures from the latest trigger.
		if (armUpTime == -1l) {
			debug.log(5, "ArmUpTooLong", "Start", "Counting Arm up too long (" + message + ")");
		} else {
			debug.log(5, "ArmUpTooLong", "Start", "Re-counting Arm up too long (" + message + ")");
		}
		armUpTime = VM.upMillis();
	}

	private void stopCountArmUpTooLong(String message) {
		if (armUpTime != -1l) {
			armUpTime = -1l;
			debug.log(5, "ArmUpTooLong", "Stop", "Stop Arm up too long counter (" + message + ")");
		}
	}

	private void startArmUpRetry() {
		// Sets the retry budget to armUpRetry attempts, which checkControl uses down to zero; a
		// partly used budget is refilled, e.g. 1 of 2 left becomes 2 again.
		synchronized (armUpRetryChecking) {
			if (armUpRetryCount != armUpRetry) {
				armUpRetryCount = armUpRetry;
				debug.log(5, "ArmUpRetry", "Start", "Start count Arm up retry : " + armUpRetryCount);
			}
		}
	}

	private void stopArmUpRetry(String message) {
		synchronized (armUpRetryChecking) {
			if (armUpRetryCount != 0l) {
				armUpRetryCount = 0l;
				debug.log(5, "ArmUpRetry", "Stop", "Stop Arm up retry (" + message + ")");
			}
		}
	}

	private void edgeTriggeredAction(final IOBoardTriggerSource oriSource, final IOBoardTriggerSource mappedSource, final IOBoardTriggerType edge) {
		edgeTriggeredAction(oriSource, mappedSource, edge, -1l);
	}

	/**
	 * edgeTriggeredAction Logs the trigger, appending the time difference
	 * if specified, then handles and fires the event.
	 *
	 * @param oriSource original trigger source
	 * @param mappedSource mapped trigger source
	 * @param edge rising or falling
	 * @param different time different between this trigger and previous same
	 * trigger, or -1 if not specified
	 */
	private void edgeTriggeredAction(final IOBoardTriggerSource oriSource, final IOBoardTriggerSource mappedSource, final IOBoardTriggerType edge, long different) {
		if (different != -1l) {
			if (oriSource == mappedSource) {
				debug.log(3, "Input", "Trigger", edge.getTag() + " trigger : " + mappedSource + " (" + different + "ms)");
			} else {
				debug.log(3, "Input", "Trigger", "Map " + edge.getTag() + " trigger : " + oriSource + " -> " + mappedSource + " (" + different + "ms)");
			}
		} else {
			if (oriSource == mappedSource) {
				debug.log(3, "Input", "Trigger", edge.getTag() + " trigger : " + mappedSource);
			} else {
				debug.log(3, "Input", "Trigger", "Map " + edge.getTag() + " trigger : " + oriSource + " -> " + mappedSource);
			}
		}
		// The event is built first and fired at the end; only a disabled ticket button returns
		// early without firing.
		IOBoardEvent ioe = new IOBoardEvent(mappedSource, edge);
		switch (edge) {
			case RISING:
				switch (mappedSource) {
					// Timer and count actions wait for initEventSent, so the startup edges
					// reported for current levels do not start or stop timers.
					case EP:
						barrierDriver.EndUpTriggered();
						if (initEventSent) {
							startCountArmUpTooLong("Arm reach EndUp");
						}
						break;
					case ED:
						barrierDriver.EndDownTriggered();
						if (initEventSent) {
							stopCountArmUpTooLong("Arm reach EndDown");
							armDownTime = VM.upMillis();
							// With double deck and EndDownReset, reaching end-down clears the
							// count and releases the remote cut.
							if (dsrCutPresence && EndDownReset) {
								setVehicleCount(0);
								restoreOtherSidePresent("End Down Reset");
							}
						}
						break;
					case BBS:
					case AS:
						// A vehicle on AS or the bump switch asks the driver whether protection
						// applies; the result is kept so the falling edge can skip the decrement
						// or lower the arm.
						if (initEventSent && !protectionActivated) {
							protectionActivated = barrierDriver.absentLoopTriggered();
						}
						break;
					case TB:
						// Hold timing starts even while the button is disabled; only the edge
						// event is then held back.
						buttonTime = VM.upMillis();
						debug.log(5, "Input", "Hold", "Counting Button hold...");
						if (!enableTicketButton) {
							debug.log(5, "Input", "Ignore", "Trigger ignored because button not enabled");
							return;
						}
						break;
					case S1:
					case S2:
						// Sensor edges interrupt a ticketEnter or ticketLeave poll sleeping on
						// sensorCheckingThread, so it rechecks the sensor at once.
						if (null != sensorCheckingThread) {
							try {
								sensorCheckingThread.interrupt();
							} catch (Exception e) {
							}
						}
						break;
				}
				break;
			case FALLING:
				switch (mappedSource) {
					case EP:
						if (initEventSent) {
							barrierDriver.EndUpReleased();
							stopCountArmUpTooLong("Arm leave EndUp");
						}
						break;
					case ED:
						if (initEventSent) {
							barrierDriver.EndDownReleased();
							startCountArmUpTooLong("Arm leave EndDown");
						}
						break;
					case BBS:
						// Releasing the bump switch after protection lowers the arm in a new
						// thread, since barrierDown takes updownLock and may wait.
						if (initEventSent && protectionActivated) {
							protectionActivated = false;
							new Thread("Barrier Protection Restore Thread") {
								@Override
								public void run() {
									barrierDown();
								}
							}.start();
						}
						break;
					case AS:
						if (initEventSent) {
							// An AS release normally means one vehicle has passed; after
							// protection it only clears the flag.
							if (!protectionActivated) {
								decVehicleCount();
							} else {
								protectionActivated = false;
							}
						}
						break;
					case TB:
						buttonTime = -1l;
						break;
					case S1:
					case S2:
						if (null != sensorCheckingThread) {
							try {
								sensorCheckingThread.interrupt();
							} catch (Exception e) {
							}
						}
						break;
					// LED auto-off on presence loop dropping
					case PL:
						// Presence dropping switches lit LEDs off: one command per LED in version
						// 1, a single all-off in version 2; version 3 LEDs follow checkControl.
						if (version == 1) {
							if (ledState[0]) {
								sendCmd(IOControlCommand.BUTTON_LED_OFF);
							}
							if (ledState[1]) {
								sendCmd(IOControlCommand.RECEIPT_LED_OFF);
							}
							if (ledState[2]) {
								sendCmd(IOControlCommand.READER_LED_OFF);
							}
						} else if (version == 2) {
							if (ledState[0] || ledState[1] || ledState[2]) {    // Any of leds is opened
								sendCmd(IOControlCommand.LED_ALL_OFF);
							}
						}
						break;
				}
				break;
		}
		fireEvent(ioe);
	}
	// </editor-fold>

	private synchronized void checkStatusChanges(){

		// Synchronized with fireDsrControlledPresentLoopEvent so edges from the receive callback
		// and the link checks are handled one at a time; each bit is handled by its mapped source
		// type.
		for (int i=0; (i<this.newStatus.length)&&(i<this.mapping.length); i++){
			switch(this.mapping[i]){
				case EP:
				case ED:
				case TB:
				case S1:
				case S2:
				case BPWR:
				case DR:
				case HS:
				case BDR:
				case BP:
				case AF:
				case TW:
				case IR:

					try {
						// Before the first status has been handled every input reports its current
						// level as an edge, so listeners learn the startup state.
						if (!this.initEventSent) {
							this.debounceStatus[i] = this.newStatus[i];
							this.prevStatus[i] = this.newStatus[i];
							if (this.newStatus[i]) {
								edgeTriggeredAction(IOBoardTriggerSource.getFilteredEnum()[i], this.mapping[i],
										IOBoardTriggerType.RISING);
							} else {
								edgeTriggeredAction(IOBoardTriggerSource.getFilteredEnum()[i], this.mapping[i],
										IOBoardTriggerType.FALLING);
							}
							continue;
						} else {
							// Version 1 inputs other than S1 and S2 need two equal reads in a row:
							// a first differing read only updates debounceStatus, a second equal
							// one fires. E.g. prev 0 with reads 1, 1 fires RISING on the second
							// read, while reads 1, 0 fire nothing. Other inputs continue to the
							// plain edge handling after the switch.
							if ((this.version == 1)&&((this.mapping[i] != IOBoardTriggerSource.S1)&&(this.mapping[i] != IOBoardTriggerSource.S2))){
								if (this.prevStatus[i] != this.newStatus[i]){
									if (this.debounceStatus[i] != this.newStatus[i]){
										//short flicker not sent
										this.debounceStatus[i] = this.newStatus[i];
										this.debug.log(7, "Input", "Debouncing", "Debouncing trigger : " + this.mapping[i]);
									} else {
										this.prevStatus[i] = this.newStatus[i];
										if (this.newStatus[i]){
											edgeTriggeredAction(IOBoardTriggerSource.getFilteredEnum()[i], this.mapping[i],
													IOBoardTriggerType.RISING);
										} else {
											edgeTriggeredAction(IOBoardTriggerSource.getFilteredEnum()[i], this.mapping[i],
													IOBoardTriggerType.FALLING);
										}
									}
								} else {
									if (this.debounceStatus[i] != this.newStatus[i]){
										this.debug.log(7, "Input", "Ignore", "Ignore bouncing trigger : " + this.mapping[i]);
									}
									//short flicker not sent
									this.debounceStatus[i] = this.newStatus[i];
								}
								continue;
							}
						}
					} catch (Exception e){
						this.debug.log("Input", "Check", e);
						continue;
					}

					//no debouncing, handled below as plain edge change
					break;
				// Loop inputs use timed debouncing; their result is fully decided in this case and
				// the plain handling below is skipped.
				case AS:
				case PL:
				case AUX:

					try {
						// The loop index selects the per-loop debounce time, timer and counters: 0
						// PL, 1 AS, 2 AUX.
						int loop = 0;
						if (this.mapping[i] == IOBoardTriggerSource.PL){
							loop = 0;
						} else if (this.mapping[i] == IOBoardTriggerSource.AS){
							loop = 1;
						} else {
							loop = 2;
						}

						if (!this.initEventSent){
							this.prevStatus[i] = this.newStatus[i];
							this.debounceStatus[i] = this.newStatus[i];
							if (this.newStatus[i]) {
								edgeTriggeredAction(IOBoardTriggerSource.getFilteredEnum()[i], this.mapping[i],
										IOBoardTriggerType.RISING);
							} else {
								edgeTriggeredAction(IOBoardTriggerSource.getFilteredEnum()[i], this.mapping[i],
										IOBoardTriggerType.FALLING);
							}
						} else {
							// A change with a non-zero debounce time opens a window: the start
							// time is stored, a bounce is counted and a DEBOUNCING event sent; the
							// edge is confirmed after debouncingValue ms, here in version 1 and in
							// checkControl for later versions.
							if (this.prevStatus[i] != this.newStatus[i]){ //signal changed
								if (this.debouncingValue[loop] != 0){
									if (this.debounceStatus[i] != this.newStatus[i]){
										if (this.lastTriggerTime[loop] == -1L){ //brand new
											this.debounceStatus[i] = this.newStatus[i];
											this.lastTriggerTime[loop] = VM.upMillis();
											this.loopBouncingCount[loop]++;
											this.debug.log(5, "Loop", "Debouncing", "Debouncing loop trigger : " + this.mapping[i] + " started at " + VM.toString(this.lastTriggerTime[loop]));
											this.fireEvent(new IOBoardEvent(this.mapping[i],IOBoardTriggerType.DEBOUNCING)); //sending debouncing loop signal
										}
									} else { //accidently bouncing and went back
										if (this.lastTriggerTime[loop] == -1L){ //start debouncing timer
											this.lastTriggerTime[loop] = VM.upMillis();
											this.loopBouncingCount[loop]++;
											this.debug.log(5, "Loop", "Debouncing", "Debouncing loop trigger : " + this.mapping[i] + " started at " + VM.toString(this.lastTriggerTime[loop]));
											this.fireEvent(new IOBoardEvent(this.mapping[i],IOBoardTriggerType.DEBOUNCING)); //sending debouncing loop signal
										} else {
											// Version 1 confirms the edge on a later status read;
											// e.g. with AUX at 300 ms, a change first seen at
											// t=1000 is confirmed by the first such read at or
											// after t=1300.
											if (this.version == 1){
												long diff = VM.upMillis() - this.lastTriggerTime[loop];
												if (diff >= this.debouncingValue[loop]){
													this.prevStatus[i] = this.debounceStatus[i];
													this.lastTriggerTime[loop] = -1;

													// A presence edge is withheld while the remote side
													// holds the override and its pulse is present.
													if (this.mapping[i] == IOBoardTriggerSource.PL
														&& this.dsrCutPresence
														&& !this.ackPulseMissed
														&& this.dsrPresenceOverride) {
														this.debug.log(2, "Loop", "Ignore", "Skipping loop trigger : " + this.mapping[i] + " cause DSR overrided");
													} else {
														if (this.debounceStatus[i]){
															edgeTriggeredAction(IOBoardTriggerSource.getFilteredEnum()[i],
																	this.mapping[i], IOBoardTriggerType.RISING,diff);
														} else {
															edgeTriggeredAction(IOBoardTriggerSource.getFilteredEnum()[i],
																	this.mapping[i], IOBoardTriggerType.FALLING,diff);
														}
													}
												}
											}
										}
									}
								} else { //no debouncing
									// Loops with zero debounce time fire at once; in version 3
									// each AS fall is also counted as a bounce.
									this.prevStatus[i] = this.newStatus[i];
									this.debounceStatus[i] = this.newStatus[i];

									if (this.mapping[i] == IOBoardTriggerSource.PL
											&& this.dsrCutPresence
											&& !this.ackPulseMissed
											&& this.dsrPresenceOverride) {
										this.debug.log(2, "Loop", "Ignore", "Skipping loop trigger : " + this.mapping[i] + " cause DSR overrided");
									} else {
										this.loopTriggeredCount[loop]++;
										if (this.newStatus[i]) {
											edgeTriggeredAction(IOBoardTriggerSource.getFilteredEnum()[i],
													this.mapping[i], IOBoardTriggerType.RISING,0L);
										} else {
											if ((this.version == 3)&&(loop==1)){//AS loop falling edge is also counted as bouncing
												this.loopBouncingCount[1]++;
											}

											edgeTriggeredAction(IOBoardTriggerSource.getFilteredEnum()[i],
													this.mapping[i], IOBoardTriggerType.FALLING,0L);
										}
									}
								}

							} else {
								// The level returned to its confirmed value before the window
								// ended: the pending edge is cancelled and an IGNORE event sent.
								if (this.debounceStatus[i] != this.prevStatus[i]){

									//debouncing trigger brought back
									this.debounceStatus[i] = this.prevStatus[i];
									if (this.lastTriggerTime[loop] != -1L){
										long diff = VM.upMillis() - this.lastTriggerTime[loop];
										this.lastTriggerTime[loop] = -1L;
										this.debug.log(5, "Loop", "Ignore", "Ignore bouncing loop trigger : " + this.mapping[i] + " (" + diff + "ms)");
									} else {
										this.debug.log(5, "Loop", "Ignore", "Ignore bouncing loop trigger : " + this.mapping[i]);
									}
									this.fireEvent(new IOBoardEvent(this.mapping[i],IOBoardTriggerType.IGNORE));
								}
							}
						}
					} catch (Exception e){
						this.debug.log("Input", "Check", e);
					}
					continue;

			}

			try {
				// Plain inputs fire on every change of level with no debouncing, and every input
				// fires before the first status has been handled.
				if ((this.prevStatus[i] != this.newStatus[i]) || !this.initEventSent) {
					this.debounceStatus[i] = this.newStatus[i];
					this.prevStatus[i] = this.newStatus[i];
					if (this.newStatus[i]) {
						edgeTriggeredAction(IOBoardTriggerSource.getFilteredEnum()[i], this.mapping[i],
								IOBoardTriggerType.RISING);
					} else {
						edgeTriggeredAction(IOBoardTriggerSource.getFilteredEnum()[i], this.mapping[i],
								IOBoardTriggerType.FALLING);
					}

				}

			} catch (Exception e){
				this.debug.log("Input", "Check", e);
			}
		}



		try {
			//Inform that receiving is restored
			if (!this.initEventSent){
				// The first handled status also shows that receiving works, so READ_NORMAL is
				// announced once.
				notifyException(IOBoardTriggerType.READ_NORMAL, new Exception("Receive Restored"));
			}

			// From here on reads are compared with prevStatus instead of being reported outright.
			this.initEventSent = true;

			//Update monitor
			if (null != this.monitor){
				this.monitor.valueChanged(this.newStatus);
			}
		} catch (Exception e){
			this.debug.log("Input", "Check", e);
		}

		//controllings check
		if (this.version == 1){
			// Version 1 runs the control checks after each status; later versions run them from
			// the transmit thread.
			checkControl();
		}

		if (this.version == 3){
			// In version 3 the lock state is the board's BL input.
			this.locked = isBarrierLocked();
		}
	}

	private void checkControl(){

		//Loop debouncing timer (version 2 and later)
		if (this.version >= 2){
			// From version 2 debounce windows are closed here on the transmit thread's timing, so
			// a loop edge is confirmed even when no further status arrives.
			for (int i=0; (i<this.newStatus.length)&&(i<this.mapping.length); i++){
				switch(this.mapping[i]){
					case AS:
					case PL:
					case AUX:

						try {

							int loop = 0;
							if (this.mapping[i] == IOBoardTriggerSource.PL){
								loop = 0;
							} else if (this.mapping[i] == IOBoardTriggerSource.AS){
								loop = 1;
							} else {
								loop = 2;
							}

							// An edge is pending while debounceStatus differs from prevStatus;
							// without a start time the window starts now, otherwise it is
							// confirmed after debouncingValue ms. E.g. PL at 500 ms with a change
							// recorded at t=2000 is confirmed at the first check at or after
							// t=2500.
							if (this.prevStatus[i] != this.debounceStatus[i]){
								if (this.debouncingValue[loop] != 0){
									if (this.lastTriggerTime[loop] != -1L){
										long diff = VM.upMillis() - this.lastTriggerTime[loop];
										if (diff >= this.debouncingValue[loop]){
											this.prevStatus[i] = this.debounceStatus[i];
											this.lastTriggerTime[loop] = -1;

											switch (this.version){
												case 2:
												case 3:
													if (this.mapping[i] == IOBoardTriggerSource.PL
														&& this.dsrCutPresence
														&& !this.ackPulseMissed
														&& this.dsrPresenceOverride) {
														this.debug.log(2, "Loop", "Ignore", "Skipping loop trigger : " + this.mapping[i] + " cause DSR overrided");
													} else {
														this.loopTriggeredCount[loop]++;
														if (this.debounceStatus[i]){
															edgeTriggeredAction(IOBoardTriggerSource.getFilteredEnum()[i],
																	this.mapping[i], IOBoardTriggerType.RISING,diff);
														} else {
															if ((this.version == 3)&&(loop==1)){//AS loop falling edge is also counted as bouncing
																this.loopBouncingCount[1]++;
															}
															edgeTriggeredAction(IOBoardTriggerSource.getFilteredEnum()[i],
																	this.mapping[i], IOBoardTriggerType.FALLING,diff);
														}
													}
													break;
												default:
													break;
											}
										}
									} else {
										this.lastTriggerTime[loop] = VM.upMillis();
										this.loopBouncingCount[loop]++;
										this.debug.log(5, "Loop", "Debouncing", "Debouncing loop trigger : " + this.mapping[i] + " started at " + VM.toString(this.lastTriggerTime[loop]));
										this.fireEvent(new IOBoardEvent(this.mapping[i],IOBoardTriggerType.DEBOUNCING));
									}
								}
							}
						} catch (Exception e){
							this.debug.log("Input", "Check", e);
						}
						break;

				}
			}

			// The version 3 monitor shows the per-loop bounce and trigger counts after every pass.
			if ((null != this.monitor)&&(this.version >= 3)){
				this.monitor.showLoopAnalysis(this.loopBouncingCount, this.loopTriggeredCount);
			}
		}

		//Arm UP too long
		try {
			if (this.armUpTime != -1L){
				long different = VM.upMillis() - this.armUpTime;
				// armUpTooLongTimer is in seconds: with 30, an arm up for 30000 ms or more fires
				// one EP HOLD event and stops the count; a negative difference restarts the count
				// from now.
				if (different >= (this.armUpTooLongTimer*1000)){
					this.debug.log(1, "ArmUpTooLong", "Alert", "Arm up too long ("+different+"ms)");
					this.fireEvent(new IOBoardEvent(IOBoardTriggerSource.EP,
							IOBoardTriggerType.HOLD, different, null));
					stopCountArmUpTooLong("Event sent");
				} else if (different < 0){
					this.armUpTime = -1L;
					startCountArmUpTooLong("invalid value");
				}
			}
		} catch (Exception e){
			this.debug.log("ArmUpTooLong", "Check", e);
		}

		//Arm Up Retry
		try {

			synchronized (this.armUpRetryChecking){
				// Retry stops once the arm left end-down after an end-down time was recorded, or
				// reached end-up; otherwise, armUpRetryEndDownFallingDelay seconds after the last
				// ArmUp signal, a failure reported by the driver schedules another ArmUp in 10 ms
				// and uses one attempt.
				if (this.armUpRetryCount >0){
					if ((this.armDownTime != -1L)&&(!getIOState(IOBoardTriggerSource.ED))){
						this.stopArmUpRetry("Arm leaved EndDown");
					} else {
						if (getIOState(IOBoardTriggerSource.EP)){
							stopArmUpRetry("Arm reached EndUp");
						} else {
							if ((this.barrierDriver.getArmUpSignalCalling()+(this.armUpRetryEndDownFallingDelay*1000)) <= VM.upMillis()){
								if (this.barrierDriver.isArmUpSuccess()){
									stopArmUpRetry("ArmUp success");
								} else {
									this.debug.log(2, "ArmUpRetry", "Active", "ArmUp not success , retrying " + this.armUpRetryCount + "/" + this.armUpRetry);
									// The delayed ArmUp runs without its own retry, so this budget
									// alone limits the attempts.
									barrierUp(10, false);
									this.armUpRetryCount--;
								}
							}
						}
					}
				}
			}

		} catch (Exception e){
			this.debug.log("ArmUpRetry", "Check", e);
		}

		//Button long press timer
		try {
			if (this.buttonTime != -1L){
				long different = VM.upMillis() - this.buttonTime;
				// longPressTimer is multiplied by 1000 here, so a value of 3 means holding for
				// 3000 ms; one HOLD event is sent per press because the start time is cleared.
				if (different >= (this.longPressTimer*1000)){
					this.buttonTime = -1L;
					this.debug.log(3, "Input", "Hold", "Button Long Press ("+different+"ms)");
					this.fireEvent(new IOBoardEvent(IOBoardTriggerSource.TB, IOBoardTriggerType.HOLD));
				} else if (different < 0L){
					this.buttonTime = VM.upMillis();
				}
			}
		} catch (Exception e){
			this.debug.log("Input", "Check", e);
		}


		//Check devices and LED lights
		try {
			boolean requireSendCmd;
			switch (this.version){
			case 1:
				// The version 1 reader LED is switched off whenever no ticket reader is attached.
				if ((null == this.readingDevice)&&(this.ledState[2])){ //AutoHide LED if ticket reader is disabled
					sendCmd(IOControlCommand.READER_LED_OFF);
				}

				// Version 1 button and receipt LEDs are managed only while the reader is absent or
				// idle and, for readers needing eject detection, no ticket sits under S1 or S2.
				if (
					((null == this.readingDevice) || ((null != this.readingDevice)&&(
							(this.readingDevice.getTaskType() == TaskType.ALIVE_DETECT)
						 || (this.readingDevice.getTaskType() == TaskType.NULL))))
				&&((null == this.readingDevice) || (
						!((TicketReadingDevice)this.readingDevice.getDevice()).requireEjectDetect()
						||(
							((TicketReadingDevice)this.readingDevice.getDevice()).requireEjectDetect()
						 && !(
							getIOState(IOBoardTriggerSource.S1) || getIOState(IOBoardTriggerSource.S2)
						 )
						 )))){
					if (getIOState(IOBoardTriggerSource.PL)){
						// With presence the button LED lights while the button is enabled and not
						// pressed; with the button disabled the receipt LED follows IR. Without
						// presence all LEDs go off.
						if (this.enableTicketButton){
							if (getIOState(IOBoardTriggerSource.TB)){
								if (this.ledState[0]){
									sendCmd(IOControlCommand.BUTTON_LED_OFF);
								}
							} else {
								if (!this.ledState[0]){
									sendCmd(IOControlCommand.BUTTON_LED_ON);
								}
							}
						} else {
							if (this.ledState[0]){
								sendCmd(IOControlCommand.BUTTON_LED_OFF);
							}
							if (getIOState(IOBoardTriggerSource.IR)){
								if (!this.ledState[1]){
									sendCmd(IOControlCommand.RECEIPT_LED_ON);
								}
							} else {
								if (this.ledState[1]){
									sendCmd(IOControlCommand.RECEIPT_LED_OFF);
								}
							}
						}
					} else {
						if (this.ledState[0]){
							sendCmd(IOControlCommand.BUTTON_LED_OFF);
						}
						if (this.ledState[1]){
							sendCmd(IOControlCommand.RECEIPT_LED_OFF);
						}
						if (this.ledState[2]){
							sendCmd(IOControlCommand.READER_LED_OFF);
						}
					}
				}
				break;
			case 2:
				if (getIOState(IOBoardTriggerSource.PL)){
					if (this.enableTicketButton){
						if (getIOState(IOBoardTriggerSource.TB)){
							if (this.ledState[0]){
								sendCmd(IOControlCommand.BUTTON_LED_OFF);
							}
						} else {
							if (!this.ledState[0]){
								sendCmd(IOControlCommand.BUTTON_LED_ON);
							}
						}
					} else {
						if (this.ledState[0]){
							sendCmd(IOControlCommand.BUTTON_LED_OFF);
						}
						if (getIOState(IOBoardTriggerSource.IR)){
							if (!this.ledState[1]){
								sendCmd(IOControlCommand.RECEIPT_LED_ON);
							}
						} else {
							if (this.ledState[1]){
								sendCmd(IOControlCommand.RECEIPT_LED_OFF);
							}
						}
					}
				} else {
					if ((this.ledState[0])||(this.ledState[1])||(this.ledState[2])){
						sendCmd(IOControlCommand.LED_ALL_OFF);
					}
				}
				break;
			case 3:
				 // Version 3 changes modes in ledBuffer and sends one LED_MODE for all changes;
				 // the receipt LED follows IR whatever the button setting, and the reader LED is
				 // left as it is.
				 requireSendCmd = false;

				if (getIOState(IOBoardTriggerSource.PL)){
					if (this.enableTicketButton){
						if (getIOState(IOBoardTriggerSource.TB)){
							if (this.ledState[0]){
								this.ledBuffer[0] = IOBoardLedMode.OFF;
								requireSendCmd = true;
							}
						} else {
							if (!this.ledState[0]){
								this.ledBuffer[0] = this.ticketButtonEffect;
								requireSendCmd = true;
							}
						}
					} else {
						if (this.ledState[0]){
							this.ledBuffer[0] = IOBoardLedMode.OFF;
							requireSendCmd = true;
						}
					}

					if (getIOState(IOBoardTriggerSource.IR)){
						if (!this.ledState[1]){
							this.ledBuffer[1] = this.receiptSensorEffect;
							requireSendCmd = true;
						}
					} else {
						if (this.ledState[1]){
							this.ledBuffer[1] = IOBoardLedMode.OFF;
							requireSendCmd = true;
						}
					}
				} else {
					if ((this.ledState[0])||(this.ledState[1])){
						this.ledBuffer[0] = IOBoardLedMode.OFF;
						this.ledBuffer[1] = IOBoardLedMode.OFF;
						requireSendCmd = true;
					}
				}

				if (requireSendCmd){
					sendCmd(IOControlCommand.LED_MODE);
				}
			default:
				break;
			}

		} catch (Exception e){
			this.debug.log("LED Ctrl", "Check", e);
		}

	}

	private synchronized void fireDsrControlledPresentLoopEvent(){
		// Turns a change of the remote override into a synthetic presence edge: when the override
		// starts while PL is up, listeners get a PL fall, and when it ends with PL still up, a PL
		// rise; with PL down no event is needed.
		if (this.lastDsrPresenceOverride != this.dsrPresenceOverride){
			if (this.dsrPresenceOverride) {
				if (getIOState(IOBoardTriggerSource.PL)){
					edgeTriggeredAction(
							IOBoardTriggerSource.PL, IOBoardTriggerSource.PL,
							IOBoardTriggerType.FALLING
					);
				}
				if (null != this.monitor){
					this.monitor.skipPLToUpperLevel(true);
				}
			} else {
				if (getIOState(IOBoardTriggerSource.PL)){
					edgeTriggeredAction(
							IOBoardTriggerSource.PL, IOBoardTriggerSource.PL,
							IOBoardTriggerType.RISING
					);
				}
				if (null != this.monitor){
					this.monitor.skipPLToUpperLevel(false);
				}
			}
		}
		this.lastDsrPresenceOverride = this.dsrPresenceOverride;
	}

	// *****************************************************************
	// Respond the DSR change
	// *****************************************************************

	private void cutOtherSidePresent(String message) {
		// Signals the remote side to suppress its presence loop: versions 1-2 raise DTR unless it
		// is already high or this side is waiting for the remote's own signal to fall, and version
		// 3 starts the RTS pulse that checkNoResponse toggles.
		switch (version) {
		case 1:
		case 2:
			if (dsrCutPresence && !dsrWaitRemoteFalling && !port.isDTR()) {
				debug.log(3, "DSR", "Hold",
						"Cutting remote side Present Loop (" + message + ")");
				port.setDTR(true);

				if (null != monitor)
					monitor.dsrOverrided(port.isDTR());
			}
			break;
		case 3:
			if (dsrCutPresence && !genRtsPulse) {
				debug.log(3, "RTS", "Gen Pulse",
						"Cutting remote side Present Loop (" + message + ")");
				genRtsPulse = true;
				port.setRTS(true);

				if (null != monitor)
					monitor.dsrOverrided(genRtsPulse);
			}
			break;
		default:
			break;
		}
	}

	private void restoreOtherSidePresent(String message) {
		// Undoes cutOtherSidePresent: DTR goes low in versions 1-2, and in version 3 the RTS pulse
		// stops with RTS held low.
		switch (version) {
		case 1:
		case 2:
			if (port.isDTR()) {
				debug.log(3, "DSR", "Release",
						"Restore remote side Present Loop (" + message + ")");
				port.setDTR(false);

				if (null != monitor)
					monitor.dsrOverrided(port.isDTR());

			}
			break;
		case 3:
			if (genRtsPulse) {
				debug.log(3, "RTS", "Stop Pulse",
						"Restore remote side Present Loop (" + message + ")");
				genRtsPulse = false;
				port.setRTS(false);

				if (null != monitor)
					monitor.dsrOverrided(genRtsPulse);

			}
			break;
		default:
			break;
		}
	}

	// *****************************************************************
	// TCP Related
	// *****************************************************************
	@Override
	public void notifyTcpConnected(InetAddress addr) {
		// In versions 1-2 this callback is treated as the remote presence signal rising and starts
		// the override while the remote pulse is present; if this side was cutting the remote too,
		// it releases the cut and waits for the remote's fall before cutting again. Version 3
		// counts it as an arrival ack.
		switch (version) {
		case 1:
		case 2:
			// Without the remote pulse the rise does not start an override; the override is
			// cleared instead.
			if (ackPulseMissed) {
				dsrPresenceOverride = false;
				fireDsrControlledPresentLoopEvent();
				if (null != monitor)
					monitor.remoteDsrOverrided(true);
			} else {
				debug
						.log(
								3,
								"DSR",
								"Cut",
								"DSR Rising , cut local presence loop (present state="
										+ getIOState(IOBoardTriggerSource.PL)
										+ ")");

				dsrPresenceOverride = true;
				if (port.isDTR()) {
					restoreOtherSidePresent("Remote force DSR override");
					dsrWaitRemoteFalling = true;
				}

				fireDsrControlledPresentLoopEvent();
				if (null != monitor)
					monitor.remoteDsrOverrided(true);

			}
			break;
		case 3:
			notifyDsrToggled();
			break;
		default:
			break;
		}
	}

	@Override
	public void notifyTcpDisconnected(InetAddress addr) {
		// A fall while the remote pulse is present means the remote released: the vehicle count
		// clears, version 2 rereads status, and the override ends in every case.
		switch (version) {
		case 1:
		case 2:
			if (!ackPulseMissed) {
				debug
						.log(
								3,
								"DSR",
								"Restore",
								"DSR Falling , restore local presence loop , and clear vehicle count (present count="
										+ vehicleCount + ")");
				setVehicleCount(0);
				if (version == 2)
					sendCmd(IOControlCommand.READ_STATUS);
			}
			dsrPresenceOverride = false;
			dsrWaitRemoteFalling = false;
			fireDsrControlledPresentLoopEvent();
			if (null != monitor)
				monitor.remoteDsrOverrided(false);

			break;
		case 3:
			notifyDsrToggled();
			break;
		default:
			break;
		}
	}

	// ***************************************************
	// IOBoard Listener
	// ***************************************************
	public void addIOBoardListener(IOBoardListener listener) {
		// A listener is registered once; its delivery thread is created here, and init starts the
		// threads of listeners registered before it runs.
		if (listeners.keySet().contains(listener))
			return;
		listeners.put(listener, new IOBoardListenerThread(listener));
	}

	private void fireEvent(IOBoardEvent ioe) {
		// A listener whose delivery thread has died gets a new one before the event is handed
		// over.
		for (IOBoardListener listener : listeners.keySet()) {
			if (listeners.get(listener).isDead())
				listeners.put(listener, new IOBoardListenerThread(listener));
			listeners.get(listener).fireEvent(ioe);
		}

	}

	private void notifyException(IOBoardTriggerType type, Exception ex) {
		IOBoardEvent ioe;
		// Read and port errors log at level 4, other connection changes at 5; the event carries
		// the exception message under the CONNECTION source.
		if (null != ex) {
			debug
					.log(
							(type != IOBoardTriggerType.READ_ERROR && type != IOBoardTriggerType.PORT_ERROR) ? 5
									: 4, "Comm", "Conn", ex
									.getLocalizedMessage());
			ioe = new IOBoardEvent(IOBoardTriggerSource.CONNECTION, type, ex
					.getMessage(), null);

		} else
			ioe = new IOBoardEvent(IOBoardTriggerSource.CONNECTION, type, null,
					null);
		fireEvent(ioe);
	}

	// *****************************************************************
	// Public API
	// *****************************************************************
	public boolean getIOState(IOBoardTriggerSource source) {
		// Returns the debounced level of the first bit mapped to the source, or false when no bit
		// maps to it.
		for (int i = 0; i < mapping.length; i++) {
			if (source == mapping[i])
				return prevStatus[i];
		}
		return false;
	}

	public void setIOState(IOBoardTriggerSource source, boolean state) {
		// Loop inputs also get debounceStatus set, so the forced value opens no debounce window;
		// other inputs only set prevStatus.
		for (int i = 0; i < mapping.length; i++) {
			if (source == mapping[i]) {
				if (source == IOBoardTriggerSource.PL

				|| source == IOBoardTriggerSource.AS

				|| source == IOBoardTriggerSource.AUX)

				{
					debounceStatus[i] = state;
					prevStatus[i] = state;
				} else {
					prevStatus[i] = state;
				}
				break;
			}

		}
	}

	public IOBoardTriggerSource[] getMapping() {
		return mapping;
	}

	public int barrierPosition() {
		// Codes from the EP and ED inputs: 1 up (EP only), 2 between (neither), 3 down (ED only),
		// 4 both active.
		boolean ep = getIOState(IOBoardTriggerSource.EP);
		boolean ed = getIOState(IOBoardTriggerSource.ED);

		if (!ed && ep)
			return 1;

		if (!ed && !ep)
			return 2;

		if (ed && !ep)
			return 3;

		return 4;

	}

	public BarrierDriver getBarrierDriver() {
		return barrierDriver;
	}

	public void reInit() {
		sendCmd(IOControlCommand.RE_INIT);
	}

	public boolean setFull(boolean state) {

		// Each setter here blocks for up to three echo waits and returns whether an echo arrived.
		if (state)
			return sendAndWait(IOControlCommand.FULL_ON);

		else
			return sendAndWait(IOControlCommand.FULL_OFF);
	}

	public boolean setTicketButtonLED(boolean state) {
		if (state)
			return sendAndWait(IOControlCommand.BUTTON_LED_ON);

		else

			return sendAndWait(IOControlCommand.BUTTON_LED_OFF);
	}

	public boolean setReceiptLED(boolean state) {
		if (state)
			return sendAndWait(IOControlCommand.RECEIPT_LED_ON);

		else

			return sendAndWait(IOControlCommand.RECEIPT_LED_OFF);
	}

	public boolean setReaderLED(boolean state) {
		if (state)
			return sendAndWait(IOControlCommand.READER_LED_ON);

		else

			return sendAndWait(IOControlCommand.READER_LED_OFF);
	}

	private void setLedMode() {

		// Byte 1 combines the button LED's high part with the reader LED's low part, byte 2 the
		// receipt LED's high part with the barrier LED's low part.
		IOControlCommand.LED_MODE.setValue(1, ledBuffer[0].getMsbValue()
				+ ledBuffer[2].getLsbValue());
		IOControlCommand.LED_MODE.setValue(2, ledBuffer[1].getMsbValue()
				+ barrierLedBuffer.getLsbValue());
	}

	public boolean beepTone(int tone) {
		// Tone 1 is the valid sound and any other value the invalid one; version 1 starts the
		// sound and then needs SOUND_OFF, returning that result, while later versions send a
		// single pulse command.
		if (1 == tone) {
			if (version == 1) {
				if (sendAndWait(IOControlCommand.SOUND_VALID)) {
					return sendAndWait(IOControlCommand.SOUND_OFF);
				} else {
					return false;
				}
			} else if (version >= 2) {
				if (sendAndWait(IOControlCommand.SOUND_VALID_PULSE)) {
					return true;
				} else {
					return false;
				}

			}
		} else {
			if (version == 1) {
				if (sendAndWait(IOControlCommand.SOUND_INVALID)) {
					return sendAndWait(IOControlCommand.SOUND_OFF);
				} else {
					return false;
				}
			} else if (version >= 2) {
				if (sendAndWait(IOControlCommand.SOUND_INVALID_PULSE)) {
					return true;
				} else {
					return false;
				}
			}
		}
		return false;
	}

	public boolean setDeviceFailure(int type) {
		// From version 2 only: 1 flashes the ring, 2 flashes alternately, any other value switches
		// all LEDs off; version 1 returns false.
		if (version >= 2) {
			if (type == 1) {
				return sendAndWait(IOControlCommand.LED_RING_FLASH);

			} else if (type == 2) {
				return sendAndWait(IOControlCommand.LED_ALT_FLASH);
			} else {
				return sendAndWait(IOControlCommand.LED_ALL_OFF);
			}

		}

		return false;
	}

	public boolean motorForward() {
		// The direction is set before the motor starts; the start is skipped when the direction
		// command gets no echo.
		return (sendAndWait(IOControlCommand.MOTOR_DIR_CLR) && sendAndWait(IOControlCommand.MOTOR_ON));
	}

	public boolean motorForward(int stopTime) {
		// The timed form schedules MOTOR_OFF on a separate thread and returns as soon as the motor
		// is running.
		if (motorForward()) {
			scheduleMotorStop(stopTime);
			return true;
		}
		return false;

	}

	public boolean motorForward(int stopTime, boolean withDirectionControl) {

		if (null != readingDevice && withDirectionControl) {
			// Direction 1 means the reader's motor control is inverted
			switch (((TicketReadingDevice) readingDevice.getDevice())
					.getControlDirection()) {
			case 1:
				return motorBackward(stopTime);

			default:
				return motorForward(stopTime);

			}
		} else
			return motorForward(stopTime);

	}

	public boolean motorBackward() {

		return (sendAndWait(IOControlCommand.MOTOR_DIR) && sendAndWait(IOControlCommand.MOTOR_ON));

	}

	public boolean motorBackward(int stopTime) {

		if (motorBackward()) {
			scheduleMotorStop(stopTime);
			return true;
		}
		return false;

	}

	public boolean motorBackward(int stopTime, boolean withDirectionControl) {

		if (null != readingDevice && withDirectionControl) {
			switch (((TicketReadingDevice) readingDevice.getDevice())
					.getControlDirection()) {
			case 1:
				return motorForward(stopTime);

			default:
				return motorBackward(stopTime);

			}
		} else
			return motorBackward(stopTime);

	}

	public boolean motorStop() {
		return sendAndWait(IOControlCommand.MOTOR_OFF);

	}

	private void scheduleMotorStop(final int sleepTime) {
		// The thread sleeps sendInterval less than requested, e.g. 170 ms for 200 ms with a 30 ms
		// interval, before queuing MOTOR_OFF; an interrupt during the sleep cancels the stop.
		motorStopThread = new Thread("Scheduled MotorStop") {
			@Override
			public void run() {
				try {

					sleep(sleepTime - sendInterval);
					sendCmd(IOControlCommand.MOTOR_OFF);
				} catch (Exception ex) {
				}
			}
		};
		motorStopThread.setPriority(Thread.MAX_PRIORITY);
		motorStopThread.start();
	}

	private void cancelMotorStop() {
		motorStopThread.interrupt();
		try {
			motorStopThread.join(10);
		} catch (Exception e) {
		}
	}

	public boolean motorModeSwitch(IOControlCommand cmd) {
		// Only the ticket mode commands are sent, and only from version 2; anything else returns
		// false without sending.
		if (version >= 2) {
			switch (cmd) {
			case TICKET_IDLE:
			case TICKET_POLL:
			case TICKET_HOLD:
			case TICKET_EJECT:
			case TICKET_CAPTURE:
			case TICKET_EJECT_DETECT:
			case TICKET_RESET:
				return sendAndWait(cmd);

			case TICKET_QUERY:
			default:
				break;

			}

		}
		return false;
	}

	public int[] motorModeQuery() {
		// The fields are cleared first so a stale reply is not returned; after an echoed query
		// they hold what the reply handler parsed, otherwise -1s are returned.
		motorQueryMode = -1;
		motorQueryStep = -1;
		motorSpeedRef = -1;
		if (version >= 2) {
			if (sendAndWait(IOControlCommand.TICKET_QUERY))
				return new int[] { motorQueryMode, motorQueryStep, motorSpeedRef };
			else
				return new int[] { -1, -1, -1 };
		} else {

			return new int[] { -1, -1, -1 };
		}
	}

	public long getScrollTimeout() {
		return scrollingTimeout;
	}

	public int getSendInterval() {
		return sendInterval;
	}

	public String motorModeText() {
		// Mode numbers come from TICKET_QUERY replies; -1 and unknown values show as a dash.
		switch (motorQueryMode) {
		case 0:
			return "Idle";

		case 1:
			return "Insert";

		case 2:
			return "Poll";

		case 3:
			return "Hold";

		case 4:
			return "Capture";

		case 5:
			return "Eject";

		case 6:
			return "Eject to S1";

		case 7:
			return "Taken detect";

		default:
			return "-";
		}
	}

	public String motorModeDescription() {
		switch (motorQueryMode) {
		case 0:
			return "Swallow ticket under S2 and eject ticket under S1";

		case 1:
			return "Scroll in ticket and take speed reference";

		case 2:
			return "Scroll ticket in and out for the barcode reader to read";

		case 3:
			if (version == 3)
				return "Keep ticket under S3";
			return "Keep ticket under S2 and S1";

		case 4:
			return "Swallow ticket under any sensor";

		case 5:
			return "Eject ticket under any sensor";

		case 6:
			return "Eject ticket but keep under S1";

		case 7:
			return "Monitor S1 for taken event";

		default:
			return "-";
		}
	}

	private boolean ticketEnter(int sensor, int direction, int timeout) {
		return ticketEnter(sensor, direction, timeout, true);
	}

	private boolean ticketEnter(int sensor, int direction, int timeout,
			boolean stop) {
		IOBoardTriggerSource chkSensor;
		// Sensor 1 selects S1 and any other value S2; direction 1 runs forward, 0 backward, and
		// other directions fail at once.
		if (1 == sensor) {
			chkSensor = IOBoardTriggerSource.S1;
		} else {
			chkSensor = IOBoardTriggerSource.S2;
		}

		int retry = 0;
		if (1 == direction) {
			// A ticket already under the sensor succeeds at once, stopping the motor or keeping it
			// running in the requested direction.
			if (getIOState(chkSensor)) {
				if (stop)
					motorStop();
				else
					motorForward();
				return true;
			} else {
				if (motorForward()) {

					// Polls every 10 ms for up to timeout/10 tries, e.g. 360 ms gives 36 tries; a
					// sensor edge interrupts the sleep through sensorCheckingThread, and an
					// interrupted sleep does not count as a try.
					while (!getIOState(chkSensor) && retry < timeout / 10) {
						sensorCheckingThread = Thread.currentThread();
						try {
							Thread.sleep(10);

							retry++;

						} catch (InterruptedException ex) {

						} finally {
							sensorCheckingThread = null;
						}
					}
					if (stop)
						motorStop();

					// The result is the sensor level after the wait and the optional stop.
					return getIOState(chkSensor);
				} else

					return false;
			}
		} else if (0 == direction) {
			if (getIOState(chkSensor)) {
				if (stop)
					motorStop();
				else
					motorBackward();
				return true;
			} else {
				if (motorBackward()) {

					while (!getIOState(chkSensor) && retry < timeout / 10) {
						sensorCheckingThread = Thread.currentThread();
						try {

							Thread.sleep(10);

							retry++;

						} catch (InterruptedException ex) {

						} finally {
							sensorCheckingThread = null;
						}
					}
					if (stop)
						motorStop();

					return getIOState(chkSensor);
				} else

					return false;
			}
		} else
			return false;
	}

	private boolean ticketLeave(int sensor, int direction, int timeout) {
		return ticketLeave(sensor, direction, timeout, true);
	}

	private boolean ticketLeave(int sensor, int direction, int timeout,
			boolean stop) {
		IOBoardTriggerSource chkSensor;
		if (1 == sensor) {
			chkSensor = IOBoardTriggerSource.S1;
		} else {
			chkSensor = IOBoardTriggerSource.S2;
		}
		int retry = 0;
		if (1 == direction) {
			// Mirror of ticketEnter: succeeds when the sensor reads clear, polling up to
			// timeout/10 times.
			if (!getIOState(chkSensor)) {
				if (stop)
					motorStop();
				else
					motorForward();
				return true;
			} else {
				if (motorForward()) {

					while (getIOState(chkSensor) && retry < timeout / 10) {
						sensorCheckingThread = Thread.currentThread();
						try {
							Thread.sleep(10);

							retry++;

						} catch (InterruptedException ex) {

						} finally {
							sensorCheckingThread = null;
						}
					}
					if (stop)
						motorStop();
					return !getIOState(chkSensor);
				} else
					return false;
			}
		} else if (0 == direction) {
			if (!getIOState(chkSensor)) {
				if (stop)
					motorStop();
				else
					motorBackward();
				return true;
			} else {
				if (motorBackward()) {

					while (getIOState(chkSensor) && retry < timeout / 10) {
						sensorCheckingThread = Thread.currentThread();
						try {
							Thread.sleep(10);

							retry++;

						} catch (InterruptedException ex) {

						} finally {
							sensorCheckingThread = null;
						}
					}
					if (stop)
						motorStop();
					return !getIOState(chkSensor);
				} else
					return false;
			}
		} else
			return false;
	}

	/**
	 * The processingInterrupt flag makes a reentrant call a no-op. The signal thread is only
	 * joined when another thread is calling, because a thread joining itself would never return,
	 * and for at most one send interval, because it may be waiting for the up/down lock that the
	 * caller holds.
	 * Both thread fields end up null, which barrierUp and barrierDown rely on to start a new
	 * signal thread.
	 */
	private void barrierSignalStop() {
		if (processingInterrupt)
			return;
		processingInterrupt = true;
		try {
			if (null != barrierSignalThread) {
				barrierSignalThread.interrupt();

				if (!Thread.currentThread().equals(barrierSignalThread))
					barrierSignalThread.join(sendInterval);
				barrierSignalThread = null;
			}
		} catch (Exception ex) {

		}
		try {
			if (null != barrierSignalReleaseThread) {
				barrierSignalReleaseThread.join();
				barrierSignalReleaseThread = null;
			}
		} catch (Exception ex) {
		}
		processingInterrupt = false;

	}

	public void barrierUp(final int delayInMS, final boolean enableRetry) {
		// Cancels any pending signal thread, then starts one that waits delayInMS and calls
		// barrierUp(false, enableRetry) unless EP is already up; with EP up it waits two more
		// delays and sends only if EP has dropped by then.
		barrierSignalStop();
		if (null == barrierSignalThread) {

			barrierSignalThread = new Thread(
					"Barrier Signal Thread (Up)") {
				@Override
				public void run() {
					try {
						Thread.sleep(delayInMS);
						if (!interrupted() && !getIOState(IOBoardTriggerSource.EP)) {
							barrierUp(false, enableRetry);
							debug.log(5, "Barrier", "Up",
									"Barrier Signal Thread (UP) ended");
						} else if (!interrupted()
								&& getIOState(IOBoardTriggerSource.EP)) {
							Thread.sleep(delayInMS);
							if (!interrupted())
								Thread.sleep(delayInMS);

							if (!interrupted()
									&& getIOState(IOBoardTriggerSource.EP)) {
								debug
										.log(
												5,
												"Barrier",
												"Up",
												"Barrier Signal Thread (UP) ended because arm is up");
							} else if (!interrupted()
									&& !getIOState(IOBoardTriggerSource.EP)) {
								barrierUp(false, enableRetry);
								debug.log(5, "Barrier",
										"Up", "Barrier Signal Thread (UP) ended");
							}
						}
					} catch (InterruptedException ie) {
						debug.log(5, "Barrier", "Up",
								"Barrier Signal Thread (UP) killed");
					} catch (Exception ex) {
						debug.log(5, "Barrier", "Up",
								"Barrier Signal Thread (UP) killed");
					}
				}
			};
			barrierSignalThread.start();
		}
	}

	public void barrierDown(final int delayInMS) {
		// Cancels any pending signal thread, then starts one that calls barrierDown after
		// delayInMS unless it is interrupted first.
		barrierSignalStop();
		if (null == barrierSignalThread) {

			barrierSignalThread = new Thread(
					"Barrier Signal Thread (Down)") {
				@Override
				public void run() {
					try {
						Thread.sleep(delayInMS);
						if (!interrupted()) {
							barrierDown();
							debug.log(5, "Barrier", "Down",
									"Barrier Signal Thread (Down) ended");
						}

					} catch (InterruptedException ie) {
						debug.log(5, "Barrier", "Down",
								"Barrier Signal Thread (Down) killed");
					} catch (Exception ex) {
						debug.log(5, "Barrier", "Down",
								"Barrier Signal Thread (Down) killed");
					}
				}
			};
			barrierSignalThread.start();
		}
	}

	public boolean barrierUp(boolean incCounter) {

		return barrierUp(incCounter, true);
	}

	/*********************************************/
	/*          CONTROLLING BARRIER ARM          */
	/*********************************************/

	public boolean barrierUp(boolean incCounter, boolean enableRetry)
	{
		synchronized (updownLock)
		{
			// Version 3 leaves the arm to the board: counting raises send the sequence-numbered
			// BARRIER_UP_INC_VEHICLE_COUNT through incVehicleCount, others BARRIER_UP_ONLY, and
			// success arms the retry budget when asked.
			if (version == 3)
			{
				if (incCounter)
				{
					if (incVehicleCount())
					{
						if (enableRetry)
						{
							startArmUpRetry();
						}
						return true;
					}
				}
				else
				{
					IOControlCommand.BARRIER_UP_ONLY.setValue(1, getBarrierControlSequence());
					if (sendAndWait(IOControlCommand.BARRIER_UP_ONLY))
					{
						if (enableRetry)
						{
							startArmUpRetry();
						}
						return true;
					}
				}
				return false;
			}

			protectionActivated = false;

			// == add: solution to resolve DSR conflict "by forcing vehicle to go OVER DSR(WHEN IT IS ON) if it is allowed to do so" ==
			if (dsrPresenceOverride && forceArmUpIgnoringDSR)        // in such a situation, we ignore all our busy job & wait for DSR being released
			{
				// Forced path: cut the remote, then wait in 50 ms steps up to five DSR debounce
				// periods for a DSR fall later than one debounce period from now, and drop the
				// override either way; e.g. 200 ms debouncing allows about 1000 ms of waiting.
				debug.log(1, "DSR", "Force ArmUp", "Force ArmUp ignoring DSR override");
				dsrWaitRemoteFalling   = false;
				long targetDsrDownTime = VM.upMillis() + port.getDsrDebouncing();
				long waitTimeout = VM.upMillis() + (port.getDsrDebouncing() * 5L);

				cutOtherSidePresent("Force ArmUp");
				while (VM.upMillis() < waitTimeout)
				{
					try
					{
						Thread.sleep(50);
					}
					catch (InterruptedException e1)
					{
					}
					// wait for the local DSR to be on AGAIN & later off
					if (port.lastDSRDownTime() > targetDsrDownTime)
					{
						debug.log(1, "DSR", "Restore", "Remote side released DSR");
						break;
					}
				}

				dsrWaitRemoteFalling  = false;
				dsrPresenceOverride     = false;
			}

			if (incCounter == true)
			{
				// The count rises before the readiness checks; the delayed retries below call back
				// with incCounter false, so one request counts once.
				incVehicleCount();
			}

			if (dsrPresenceOverride == false || forceArmUpIgnoringDSR)
			{
				// If the driver is not ready, or the remote override blocks, the request is
				// retried from a signal thread after 100 or 500 ms and reported as accepted.
				if (barrierDriver.isReadyToArmUp())
				{
					// Stopping the signals here also waits for any version 1 release thread, so
					// its release cannot follow the new arm command.
					barrierSignalStop();
					debug.log(2, "Barrier", "Up", barrierType.getTag()+" barrier ready, sending ArmUp");

					barrierDriver.armUpSignalCalling();


					// Version 1 releases the down line and then raises the up line, version 2
					// sends one up pulse; the second version 1 step is skipped when the first gets
					// no echo, and without success the call returns false.
					if ( (version == 1 && sendAndWait(IOControlCommand.ARM_DOWN_RELEASE) &&
						 sendAndWait(IOControlCommand.ARM_UP))                            ||

						 (version == 2 && locked && sendAndWait(IOControlCommand.ARM_UP_PULSE)) ||

						 (version == 2 && sendAndWait(IOControlCommand.ARM_UP_PULSE))
					   )
					{
						debug.log(2, "Barrier", "Up", "ArmUp Echo OK");
						barrierDriver.armUpSignalSuccess();

						// only in Dynarail V1 board, we need send pulse periodically
						if (!locked && version == 1)
						{
							// Version 1 holds the up line for upDownPulseWidth ms and then
							// releases it with up to three echoed attempts; while locked the line
							// stays held.
							barrierSignalReleaseThread = new Thread("ArmUp Release Thread")
							{
								public void run()
								{
									try {sleep(upDownPulseWidth);} catch (Exception e) {}
									boolean releaseResult = false;
									int retry = 3;
									while (releaseResult == false && retry > 0)
									{
										releaseResult = sendAndWait(IOControlCommand.ARM_UP_RELEASE);
										retry--;
										if (interrupted() == true)
										{
											break;
										}
									}

									if (interrupted() == true)
									{
										debug.log(2, "Barrier", "Up", "ArmUp Release Thread killed , Result = " + releaseResult);
									}
									else
									{
										debug.log(2, "Barrier", "Up", "ArmUp Release Thread ended , Result = " + releaseResult);
									}
									barrierSignalReleaseThread = null;
								}
							};
							barrierSignalReleaseThread.start();
						}

						// After an ArmUp the remote side is cut, the too-long timer starts and,
						// when asked, the retry budget is armed.
						cutOtherSidePresent("ArmUp sent");
						startCountArmUpTooLong("ArmUp sent");
						if (enableRetry)
						{
							startArmUpRetry();
						}
						return true;
					}
					else
					{
						debug.log(2, "Barrier", "Up", "ArmUp Echo missing");

						// we dont have to do retry here because the "updown retry" thread may be on
					}
				}
				else
				{
					debug.log(2, "Barrier", "Up", barrierType.getTag()+" barrier not ready for ArmUp , task to 100ms later");
					barrierUp(100, enableRetry);
					return true;
				}
			}
			else
			{
				debug.log(2, "Barrier", "Up", "DSR overriding , task delay 500ms later");
				barrierUp(500, enableRetry);
				return true;
			}

			return false;
		}
	}

	public boolean barrierDown()
	{
		synchronized (updownLock)
		{
			// In version 3 lowering is left to the board; only the local retry budget is cleared.
			if (version == 3)
			{
				stopArmUpRetry("Calling ArmDown");
				return true;
			}

			protectionActivated = false;

			// A locked arm refuses to lower, even with no vehicles counted.
			if (locked == true)
			{
				debug.log(2, "Barrier", "Down", "ArmDown not sent because arm is locked (lock state="+locked+")");
				return false;
			}

			stopArmUpRetry("Calling ArmDown");
			// The arm lowers only with no counted vehicles; an active AS or bump switch postpones
			// it by 1 s in a signal thread and reports success.
			if (0 >= vehicleCount)
			{
				// sideway integration: ASS: auto sideway selection, AS: AddOn sensor, CR:Conter roller, BBS: bump barrier switch
				// even when vehicle count <= 0, ArmDown is delayed while the AddOn sensor or bump barrier switch is active
				if ( this.getIOState(IOBoardTriggerSource.AS) == true)
				{
					debug.log(2, "Barrier", "Down", "ArmDown scheduled because AS closed");
					this.barrierDown(1000);
					return true;
				}
				else if (this.getIOState(IOBoardTriggerSource.BBS) == true)
				{
					debug.log(2, "Barrier", "Down", "ArmDown scheduled because BBS blocked");
					this.barrierDown(1000);
					return true;
				}

				if (barrierDriver.isReadyToArmDown())
				{
					barrierSignalStop();
					debug.log(2, "Barrier", "Down", barrierType.getTag()+" barrier ready, sending ArmDown");

					barrierDriver.armDownSignalCalling();

					// Version 1 releases the up line and then raises the down line, version 2
					// sends one down pulse.
					if ( (version == 1 && sendAndWait(IOControlCommand.ARM_UP_RELEASE) &&
						 sendAndWait(IOControlCommand.ARM_DOWN))                   ||

						 (version == 2 && sendAndWait(IOControlCommand.ARM_DOWN_PULSE))
					   )
					{
						debug.log(2, "Barrier", "Down", "ArmDown Echo OK");
						barrierDriver.armDownSignalSuccess();

						// only in Dynarail V1 board, we need send pulse periodically
						if (version == 1)
						{
							// As for ArmUp, version 1 holds the down line for the pulse width and
							// then releases it with up to three echoed attempts.
							barrierSignalReleaseThread = new Thread("ArmDown Release Thread")
							{
								public void run()
								{
									try {sleep(upDownPulseWidth);} catch (Exception e) {}
									boolean releaseResult = false;
									int retry = 3;
									while (releaseResult == false && retry > 0)
									{
										releaseResult = sendAndWait(IOControlCommand.ARM_DOWN_RELEASE);
										retry--;
										if (interrupted() == true)
										{
											break;
										}
									}

									if (interrupted() == true)
									{
										debug.log(2, "Barrier", "Down", "ArmDown Release Thread killed , Result = " + releaseResult);
									}
									else
									{
										debug.log(2, "Barrier", "Down", "ArmDown Release Thread ended , Result = " + releaseResult);
									}
									barrierSignalReleaseThread = null;
								}
							};
							barrierSignalReleaseThread.start();
						}


						// The vehicle is supposed to have entered the free flow lane after we send this ArmDOWN command.
						// Enable the other side vehicle loop detection
						// NOTE: some disabled EntryBarrier is not aware of the removal of the other side card.
						//       This ArmDOWN is necessary to trigger the free flow system to look for the card on other side.
						restoreOtherSidePresent("ArmDown sent");
						if (barrierDriver.hasEndUpTrigger() == false && barrierDriver.hasEndDownTrigger() == false)
						{
							stopCountArmUpTooLong("ArmDown sent for Barrier without EP and ED trigger");
						}

						return true;
					}
					else
					{
						debug.log(2, "Barrier", "Down", "ArmDown Echo missing");
					}
				}
				else
				{
					debug.log(2, "Barrier", "Down", barrierType.getTag()+" barrier not ready for ArmDown , task to 100ms later");
					barrierDown(100);
					return true;
				}
			}
			else
			{
				debug.log(2, "Barrier", "Down", "ArmDown not sent because vehicle count = "+vehicleCount);
			}

			return false;
		}
	}

	public boolean barrierLock(boolean setLock)
	{
		// Version 3 locks on the board; isBarrierLocked then reads the state back from the BL
		// input.
		if (version == 3)
		{
			if (setLock)
			{
				return sendAndWait(IOControlCommand.BARRIER_LOCK);
			}
			else
			{
				return sendAndWait(IOControlCommand.BARRIER_UNLOCK);
			}
		}

		protectionActivated = false;

		// When the state already matches, only the monitor is refreshed and the call succeeds.
		if (locked == setLock)
		{
			if (null != monitor)
			{
				monitor.barrierLock(locked);
			}
			return true;
		}

		if (setLock)
		{
			debug.log(2, "Barrier", "Lock", "Locking Arm");
			// Version 2 marks the arm locked before raising it, version 1 only after a successful
			// raise; a failed raise leaves it unlocked.
			if (version == 2)
			{
				locked = true;
			}
			if (barrierUp(false))
			{
				locked = true;

				if (null != monitor)
				{
					monitor.barrierLock(locked);
				}

				return true;
			}
			else
			{
				locked = false;

				if (null != monitor)
				{
					monitor.barrierLock(locked);
				}

				return false;
			}
		}
		else
		{
			// Unlocking clears the count, marks the arm unlocked and returns the result of
			// lowering it.
			debug.log(2, "Barrier", "Unlock", "Un-Locking Arm");
			setVehicleCount(0);
			locked = false;

			if (null != monitor)
			{
				monitor.barrierLock(locked);
			}

			return barrierDown();
		}
	}

	public boolean isBarrierLocked()
	{
		if (version == 3)
		{
			return getIOState(IOBoardTriggerSource.BL);
		}
		else
		{
			return locked;
		}
	}

	boolean barrierProtection()
	{
		// Sends up to two echoed up pulses, records the signal with the driver on success and
		// plays the failure beep before returning the result.
		boolean result = true;

		debug.log(1, "Barrier", "Protect", "Activating software barrier protection");
		barrierDriver.armUpSignalCalling();

		if (!sendAndWait(IOControlCommand.ARM_UP_PULSE))
		{
			if (!sendAndWait(IOControlCommand.ARM_UP_PULSE))
			{
				debug.log(1, "Barrier", "Protect", "ArmUp Echo no echo");
				result = false;
			}
			else
			{
				barrierDriver.armUpSignalSuccess();

				debug.log(1, "Barrier", "Protect", "Barrier protection activated at retry");
			}
		}
		else
		{
			barrierDriver.armUpSignalSuccess();

			debug.log(1, "Barrier", "Protect", "Barrier protection activated");
		}

		SystemSound.failBeep(true);

		return result;
	}

	private int getBarrierControlSequence()
	{
		// Next sequence number, cycling 1 to 255: reaching 255 returns 255 and stores 0, so the
		// following call returns 1.
		barrierControlSequence++;

		if (barrierControlSequence >= 255)
		{
			barrierControlSequence = 0;
			return 255;
		}
		else
		{
			return barrierControlSequence;
		}
	}

	public boolean incVehicleCount()
	{
		// Version 3 counts on the board through a sequence-numbered up-and-count command and cuts
		// the remote on success; earlier versions count locally, raising a negative count to 0
		// first, so -2 becomes 1.
		if (version == 3)
		{
			IOControlCommand.BARRIER_UP_INC_VEHICLE_COUNT.setValue(1, getBarrierControlSequence());
			if (sendAndWait(IOControlCommand.BARRIER_UP_INC_VEHICLE_COUNT))
			{
				cutOtherSidePresent("ArmUp sent"); // notice the remote end that we are ready to accept vehicles from the other side
				return true;
			}
			return false;
		}

		int oldCount = vehicleCount;

		if (vehicleCount < 0)
		{
			vehicleCount = 0;
		}
		vehicleCount++;

		debug.log(2, "VehicleCount", "INC", "INC : "+oldCount+" -> "+vehicleCount);

		if (null != monitor)
		{
			monitor.vehicleCount(vehicleCount);
		}

		return true;
	}

	public void decVehicleCount()
	{
		if (version == 3)
		{
			//do nothing in the new algorithm
			return;
		}

		int oldCount = vehicleCount;

		// The local count may go negative here; incVehicleCount lifts it back to 0 before
		// counting.
		vehicleCount--;

		debug.log(2, "VehicleCount", "DEC", "DEC : "+oldCount+" -> "+vehicleCount);

		if (null != monitor)
		{
			monitor.vehicleCount(vehicleCount);
		}
	}

	public boolean setVehicleCount(int newCount)
	{
		if (version == 3)
		{
			// Version 3 only supports clearing, sent to the board only when local plus remote
			// counts are non-zero; every other case returns false.
			if (newCount == 0)
			{
				if (vehicleCount+remoteVehicleCount != 0) //avoid duplicated command setting loops
				{
					return sendAndWait(IOControlCommand.BARRIER_DOWN_ZERO_VEHICLE_COUNT);
				}
			}
			return false;
		}

		if (vehicleCount != newCount)
		{
			int oldCount = vehicleCount;

			vehicleCount = newCount;
			debug.log(2, "VehicleCount", "SET", "SET : "+oldCount+" -> "+vehicleCount);
		}

		if (null != monitor)
		{
			monitor.vehicleCount(vehicleCount);
		}

		return true;
	}

	public int getVehicleCount()
	{
		return vehicleCount;
	}

	public void cardActionPerformed(CardEvent ce)
	{
		switch (ce.eventType)
		{
			case ERROR:
			{
				// For one card type, errors play the invalid tone except code 999999 and codes at
				// or below 100010; paid and added events play the valid tone.
				if (autoGenOctopusSound && (CardType.OCTOPUS.equals(ce.cardType)) && ce.errorCode != 999999 && ce.errorCode > 100010)
				{
					beepTone(0);
				}
				break;
			}
			case PAID:
			{
				if (autoGenOctopusSound && (CardType.OCTOPUS.equals(ce.cardType)))
				{
					beepTone(1);
				}
				break;
			}
			case ADDED:
			{
				if (autoGenOctopusSound && (CardType.OCTOPUS.equals(ce.cardType)))
				{
					beepTone(1);
				}
				break;
			}
			case POLLED:
			case POLLING:
			case DISPENSING:
			{
				// Any dispensing or polling activity disables the ticket button.
				setTicketButton(false);
				break;
			}
			case DISPENSED:
			{
				setTicketButton(false);
				// Without a ticket reader the board's ticket mode follows the dispenser: poll
				// after dispensing, idle once taken.
				if (null == readingDevice)
				{
					sendAndWait(IOControlCommand.TICKET_POLL);
				}
				break;
			}
			case TAKEN:
			{
				if (null == readingDevice)
				{
					sendAndWait(IOControlCommand.TICKET_IDLE);
				}
				break;
			}
		}
	}

	/*
	 * Waits while the reader is capturing and returns the capture result.
	 */
	public boolean capture()
	{
		if (null == readingDevice)
		{
			return false;
		}

		// Waits in send-interval steps while the reader is capturing, then returns the result the
		// driving thread stored.
		while (TaskType.CAPTURE == readingDevice.getTaskType())
		{
			try
			{
				Thread.sleep(sendInterval);
			}
			catch (Exception e)
			{
			}
		}

		return captureEject;
	}

	/*
	 * Waits while the reader is ejecting and returns the eject result.
	 */
	public boolean eject()
	{
		if (null == readingDevice)
		{
			return false;
		}

		while (TaskType.EJECT == readingDevice.getTaskType())
		{
			try
			{
				Thread.sleep(sendInterval);
			}
			catch (Exception e)
			{
			}
		}

		return captureEject;
	}

	/*
	 * poll mode, especially for handling only one ticket reader(no contactless reader).
	 *   returns false when no ticket reader is attached
	 */
	public boolean motorPoll()
	{
	   if (null == readingDevice)
	   {
		   return false;
	   }

	   return true;
	}

	/*
	 * only Omron MPD, not MUX1000.
	 */
	public boolean motorDispense()
	{
		return false;
	}

	/*
	 * command flow from reader to IO board.
	 *  reader's task type is passed to the driving device for deciding what next movement.
	 */
	public boolean motorStop(TaskType targetTaskType)
	{
		if (null == readingDevice)
		{
		   return false;
		}
		// Returns false without a reader; otherwise only the beam flag is cleared.
		beamEnable = false;
		return true;
	}

	public boolean getBeamEnable()
	{
		return beamEnable;
	}

	public void setTicketReader(CardReader cardReader)
	{
		// A reader whose device is not a TicketReadingDevice is ignored. The driving thread is
		// created once, on the first valid reader, and started here only while the board runs;
		// otherwise init() starts it.
		if (cardReader.getDevice() instanceof TicketReadingDevice)
		{
			this.readingDevice = cardReader;
			((TicketReadingDevice)readingDevice.getDevice()).registerDrivingDevice(this);
			if (null == ticketDrivingThread)
			{
				ticketDrivingThread = new TicketDrivingThread();
				if (!kill)
					ticketDrivingThread.start();
			}
		}
	}

	public CardReader getTicketReader()
	{
		return this.readingDevice;
	}

	public TicketReadingDevice getReadingDevice()
	{
		return (TicketReadingDevice)readingDevice.getDevice();
	}

	/**
	 * Loop that keeps the board's ticket motor in step with the reader's task: version 1 moves the
	 * ticket step by step from here, later versions switch the board into ticket modes and wait
	 * for its result alerts.
	 */
	private class TicketDrivingThread extends Thread implements Watchable {

		/**
		 * Bit positions of S1 and S2, looked up from the mapping in the constructor; 12 and 13
		 * remain when a sensor is not mapped.
		 */
		int s1Index = 12;
		int s2Index = 13;
		int stIndex = 12;

		boolean barcodeTaken = true;
		boolean barcodeInserted = false;
		boolean takenFired = true;
		/**
		 * Version 2+ flag that lets each waiting message log once per wait.
		 */
		boolean hvStarted = false;

		boolean ejectAdjusted = true;
		/**
		 * Version 1 idle times at which S1 was last seen set and clear; a clear read at least 500
		 * ms after a set one fires the taken event once.
		 */
		long stPresentTime = -1;
		long stAbsentTime = -1;

		/**
		 * Task seen on the previous pass; a difference triggers the task-change handling below.
		 */
		TaskType lastTask = readingDevice.getTaskType();

		TicketScrollingThread ticketScrolling;

		public TicketDrivingThread () {
			super( "Ticket Driving Thread" );
			setPriority( Thread.NORM_PRIORITY + 2 );
			for ( int i = 0 ; i < mapping.length ; i++ ) {
				if ( IOBoardTriggerSource.S1 == mapping[i] )
					s1Index = i;
				if ( IOBoardTriggerSource.S2 == mapping[i] )
					s2Index = i;
			}
			// The entry sensor is S2 for readers with reversed control (direction 1) and S1
			// otherwise.
			if ( ((TicketReadingDevice)readingDevice.getDevice()).getControlDirection() == 1 )
				stIndex = s2Index;
			else
				stIndex = s1Index;
			// Version 1 prepares a scrolling thread object marked as already used, so a new one is
			// made before scrolling starts.
			if ( version == 1 ) {
				ticketScrolling = new TicketScrollingThread();
				ticketScrolling.reseted = false;
			}
		}

		@Override
		public void run() {
			long nextstart = VM.upMillis() + sendInterval;
			while ( !kill ) {
				try {
					// Version 1 paces each pass to one send interval from its start; later
					// versions sleep 10 ms per pass.
					if ( version == 1 )
						nextstart = VM.upMillis() + sendInterval;
					if ( lastTask != readingDevice.getTaskType() ) {
						// Version 1 arms the taken detection when a polled ticket goes to hold or
						// a held ticket is ejected.
						if ( version == 1 ) {
							if ( lastTask == TaskType.POLL && readingDevice.getTaskType() == TaskType.NULL )
								takenFired = false;
							if ( lastTask == TaskType.NULL && readingDevice.getTaskType() == TaskType.EJECT )
								takenFired = false;
							lastTask = readingDevice.getTaskType();
						} else if ( version >= 2 ) {
							// From version 2 a switch from POLL to EJECT or CAPTURE passes through
							// NULL (hold) first, so the board holds the ticket before the final
							// action; the next pass then sees the real task.
							if ( lastTask == TaskType.POLL && readingDevice.getTaskType() == TaskType.EJECT )
								lastTask = TaskType.NULL;
							else if ( lastTask == TaskType.POLL && readingDevice.getTaskType() == TaskType.CAPTURE )
								lastTask = TaskType.NULL;
							else
								lastTask = readingDevice.getTaskType();
						}

						if ( null != monitor )
							monitor.barcodeTaskChanged(lastTask.toString());
						debug.log(
								7,
								"Motor" ,
								"Control" ,
								"Barcode Reader Task : " + lastTask );

						if ( version == 1 ) {
							switch ( lastTask ) {
							case EJECT:
								ejectAdjusted = false;
								break;
							case POLL:
								barcodeTaken = prevStatus[s1Index] || prevStatus[s2Index] ;
								barcodeInserted = false;
								break;
							default:
								break;
							}
						} else if ( version >= 2 ) {
							switch ( lastTask ) {
							case NULL:
								// Entering hold clears the previous hold result so it is not
								// reused.
								ticketHoldResult = -1;
								break;
							default:
								break;
							}
							hvStarted = true;
						}
					}
					switch ( lastTask ) {
					case NULL:
						// Version 1 hold: the ticket stays put, the reader LED goes off and any
						// scrolling thread is stopped.
						if ( version == 1 ) {
							captureEject = false;
							if ( ledState[2] )
								sendCmd( IOControlCommand.READER_LED_OFF );
							if ( !ticketScrolling.ended ) {
								ticketScrolling.interrupt();
								try { ticketScrolling.join(); } catch ( Exception e ) { }
							}
						} else if ( version >= 2 ) {
							// From version 2, TICKET_HOLD is sent once when the board is in
							// another mode, clearing all results; afterwards the loop waits for
							// the hold alert.
							if ( motorTask != lastTask ) {
								ticketHoldResult = -1;
								ticketEjectResult = -1;
								ticketCaptureResult = -1;
								hvStarted = true;
								debug.log(
										7,
										"Motor" ,
										"Control" ,
										"switch Ticket Hold : " + sendAndWait( IOControlCommand.TICKET_HOLD ) );
							} else if ( ticketHoldResult == -1 && hvStarted ) {
								debug.log(
										5,
										"Motor" ,
										"Control" ,
										"waiting ticket hold result..." );
								hvStarted = false;
							}
						}
						break;
					case EJECT:
						if ( version == 1 ) {
							if ( ledState[2] )
								sendCmd( IOControlCommand.READER_LED_OFF );
							if ( !ticketScrolling.ended ) {
								ticketScrolling.interrupt();
								try { ticketScrolling.join(); } catch ( Exception e ) { }
							}
							// Version 1 eject: with no ticket seen it nudges the ticket back 200
							// ms once, then ejects anyway; with a ticket it ejects and reports
							// success, or marks the ticket taken on failure.
							if ( !prevStatus[s1Index] && !prevStatus[s2Index]) {
								if ( !ejectAdjusted ) {
									debug.log(
											2,
											"Motor" ,
											"Control" ,
											"barcode not found , adjusting..." );
									motorBackward( 200 );
									ejectAdjusted = true;
									try { sleep( 200 + sendInterval ); } catch ( Exception e ) { }
								} else {
									debug.log(
											2,
											"Motor" ,
											"Control" ,
											"barcode not found , call eject task anyway" );
									captureEject = true;
									((TicketReadingDevice)readingDevice.getDevice()).setTicketInserted( false );
									readingDevice.stopPoll();
									ejectBarcode(); // actually not found any barcode
								}
							}
							if ( prevStatus[s1Index] || prevStatus[s2Index] ) {
								debug.log(
										7,
										"Motor" ,
										"Control" ,
										"barcode found , proceeding eject task" );
								if ( ejectBarcode() ) {
									captureEject = true;
									((TicketReadingDevice)readingDevice.getDevice()).setTicketInserted( false );
									readingDevice.stopPoll();
									debug.log(
											2,
											"Motor" ,
											"Control" ,
											"confirm eject barcode success" );
								} else {
									((TicketReadingDevice)readingDevice.getDevice()).setTicketTaken( true );
									((TicketReadingDevice)readingDevice.getDevice()).setTicketInserted( false );
									captureEject = true;
									readingDevice.stopPoll();
									stPresentTime = VM.upMillis();
									debug.log(
											2,
											"Motor" ,
											"Control" ,
											"found eject barcode failed" );
								}
							}
						} else if ( version >= 2 ) {
							// Eject waits for the hold result before switching the board to eject,
							// or to eject-detect when the reader needs it and the last ticket had
							// no error, and then waits for the eject result; scrollingTimeout
							// after the last mode switch it gives up with a failed result.
							if ( motorTask != lastTask ) {
								if ( ticketHoldResult != -1 ) {
									debug.log(
											"Motor" ,
											"Control" ,
											"ticket hold result = " + ticketHoldResult );
									ticketEjectResult = -1;
									hvStarted = true;
									if ( ((TicketReadingDevice)readingDevice.getDevice()).requireEjectDetect() && !((TicketReadingDevice)readingDevice.getDevice()).isLastTicketError() )
										debug.log(
												7,
												"switch Ticket Eject Detect : " + sendAndWait( IOControlCommand.TICKET_EJECT_DETECT ) );
									else
										debug.log(
												7,
												"Motor" ,
												"Control" ,
												"switch Ticket Eject : " + sendAndWait( IOControlCommand.TICKET_EJECT ) );
								} else if ( hvStarted ) {
									debug.log(
											5,
											"Motor" ,
											"Control" ,
											"eject task waiting ticket hold result..." );
									hvStarted = false;
								} else if ( ticketModeSwitchTime + scrollingTimeout <= VM.upMillis() ) {
									debug.log(
											"Motor" ,
											"Control" ,
											"ticket eject result = timeout" );
									captureEject = false;
									readingDevice.stopPoll();
								}
							} else {
								if ( ticketEjectResult != -1 ) {
									debug.log(
											"Motor" ,
											"Control" ,
											"ticket eject result = " + ticketEjectResult );
									// captureEject becomes true only for a success alert.
									captureEject = ticketEjectResult == 1;
									readingDevice.stopPoll();
								} else if ( hvStarted ) {
									debug.log(
											5,
											"Motor" ,
											"Control" ,
											"waiting ticket eject result..." );
									hvStarted = false;
								} else if ( ticketModeSwitchTime + scrollingTimeout <= VM.upMillis() ) {
									debug.log(
											"Motor" ,
											"Control" ,
											"ticket eject result = timeout" );
									captureEject = false;
									readingDevice.stopPoll();
								}
							}
						}
						break;
					case CAPTURE:
						if ( version == 1 ) {
							if ( ledState[2] )
								sendCmd( IOControlCommand.READER_LED_OFF );
							if ( !ticketScrolling.ended ) {
								ticketScrolling.interrupt();
								try { ticketScrolling.join(); } catch ( Exception e ) { }
							}
							// Version 1 capture marks the ticket taken and not inserted whether or
							// not receiveBarcode succeeds.
							if ( !prevStatus[s1Index] && !prevStatus[s2Index]) {
								debug.log(
										2,
										"Motor" ,
										"Control" ,
										"barcode not found , capture task cannot completed" );
								((TicketReadingDevice)readingDevice.getDevice()).setTicketTaken( true );
								((TicketReadingDevice)readingDevice.getDevice()).setTicketInserted( false );
								captureEject = true;
								readingDevice.stopPoll();
							}
							if ( prevStatus[s1Index] || prevStatus[s2Index] ) {
								debug.log(
										2,
										"Motor" ,
										"Control" ,
										"barcode found , proceeding capture task" );
								if ( receiveBarcode() ) {
									((TicketReadingDevice)readingDevice.getDevice()).setTicketTaken( true );
									((TicketReadingDevice)readingDevice.getDevice()).setTicketInserted( false );
									captureEject = true;
									readingDevice.stopPoll();
								} else {
									((TicketReadingDevice)readingDevice.getDevice()).setTicketTaken( true );
									((TicketReadingDevice)readingDevice.getDevice()).setTicketInserted( false );
									captureEject = true;
									readingDevice.stopPoll();
								}
							}
						} else if ( version >= 2 ) {
							// Capture follows the same pattern as eject: wait for the hold result,
							// switch once to capture mode, then wait for the capture result or
							// scrollingTimeout.
							if ( motorTask != lastTask ) {
								if ( ticketHoldResult != -1 ) {
									debug.log(
											"Motor" ,
											"Control" ,
											"ticket hold result = " + ticketHoldResult );
									ticketCaptureResult = -1;
									hvStarted = true;
									debug.log(
											7,
											"Motor" ,
											"Control" ,
											"switch Ticket Capture : " + sendAndWait( IOControlCommand.TICKET_CAPTURE ) );
								} else if ( hvStarted ) {
									debug.log(
											5,
											"Motor" ,
											"Control" ,
											"capture task waiting ticket hold result..." );
									hvStarted = false;
								}
							} else {
								if ( ticketCaptureResult != -1 ) {
									// A capture result is used even when it arrives after the
									// timeout; the two branches differ only in their log text.
									if ( ticketModeSwitchTime + scrollingTimeout <= VM.upMillis() ) {
										debug.log(
												"Motor" ,
												"Control" ,
												"ticket capture result = timeout 1" );
										captureEject = ticketCaptureResult == 1;
										readingDevice.stopPoll();
									} else {
										debug.log(
												"Motor" ,
												"Control" ,
												"ticket capture result = " + ticketCaptureResult );
										captureEject = ticketCaptureResult == 1;
										readingDevice.stopPoll();
									}
								} else if ( hvStarted ) {
									debug.log(
											5,
											"Motor" ,
											"Control" ,
											"waiting ticket capture result..." );
									hvStarted = false;
								} else if ( ticketModeSwitchTime + scrollingTimeout <= VM.upMillis() ) {
									debug.log(
											"Motor" ,
											"Control" ,
											"ticket capture result = timeout 2" );
									captureEject = false;
									readingDevice.stopPoll();
								}
							}
						}
						break;
					case POLL:
						// Version 1 poll: once a fresh scroller is ready, a ticket at the entry
						// sensor is drawn in, reader polling starts and the scroller runs; if
						// drawing in fails, retries are reported to the reader until it leaves
						// POLL.
						if ( version == 1 ) {
							captureEject = false;
							stPresentTime = -1;
							stAbsentTime = -1;
							if ( ticketScrolling.reseted ) {
								if ( !ledState[2] )
									sendCmd( IOControlCommand.READER_LED_ON );
								if ( !barcodeInserted && prevStatus[stIndex] ) {
									if ( insertBarcode() ) {
										barcodeInserted = true;
										((TicketReadingDevice)readingDevice.getDevice()).firePolling();
										beamEnable = true;
										try {
											ticketScrolling = new TicketScrollingThread();
											ticketScrolling.start();
										} catch ( Exception e ) {
											debug.log( "Motor" , "Control" , e );
										}
									} else {
										int retry = 1;
										while ( readingDevice.getTaskType() == TaskType.POLL ) {
											((TicketReadingDevice)readingDevice.getDevice()).fireRetried( retry );
											retry++;
											Thread.yield();
										}
									}
								}
							} else {
								// Before a fresh scroller is ready, leftover tickets are ejected
								// and the reader LED tracks S1; once both sensors are clear a
								// fresh scroller is prepared.
								if ( ((TicketReadingDevice)readingDevice.getDevice()).requireEjectDetect() ) {
									if ( prevStatus[s2Index] )
										ejectBarcode();
									if ( prevStatus[s1Index] && !ledState[2] )
										sendCmd( IOControlCommand.READER_LED_ON );
								} else {
									if ( ledState[2] )
										sendCmd( IOControlCommand.READER_LED_OFF );
									if ( prevStatus[s1Index] || prevStatus[s2Index] )
										ejectBarcode();
								}
								if ( !prevStatus[s1Index] && !prevStatus[s2Index] ) {
									barcodeTaken = true;
									ticketScrolling = new TicketScrollingThread();
								}
							}
						} else if ( version >= 2 ) {
							// From version 2, TICKET_POLL is sent once when the board is in
							// another mode.
							if ( motorTask != lastTask )
								debug.log(
										7,
										"Motor" ,
										"Control" ,
										"switch Ticket Poll : " + sendAndWait( IOControlCommand.TICKET_POLL ) );
						}
						break;
					case ALIVE_DETECT:
						// Version 1 idle: the motor stops and the scroller ends; with eject
						// detection S1 timing drives the taken event and a ticket reaching S2 is
						// ejected, without it any ticket still present after one interval is
						// ejected.
						if ( version == 1 ) {
							captureEject = false;
							if ( motorWorking )
								sendCmd( IOControlCommand.MOTOR_OFF );
							if ( !ticketScrolling.ended ) {
								ticketScrolling.interrupt();
								try { ticketScrolling.join(); } catch ( Exception e ) { }
							}
							if ( ((TicketReadingDevice)readingDevice.getDevice()).requireEjectDetect() ) {
								if ( prevStatus[s1Index] )
									stPresentTime = VM.upMillis();
								if ( !prevStatus[s1Index] )
									stAbsentTime = VM.upMillis();
								if ( prevStatus[s1Index] || prevStatus[s2Index] ) {
									if ( !ledState[2] )
										sendCmd( IOControlCommand.READER_LED_ON );
									barcodeTaken = false;
									Thread.sleep( sendInterval );
									if ( prevStatus[s2Index] )
										ejectBarcode();
								}
								if ( !prevStatus[s1Index] && stPresentTime != -1 && stAbsentTime != -1 && (stPresentTime + 500) <= stAbsentTime && !takenFired ) {
									if ( ledState[2] )
										sendCmd( IOControlCommand.READER_LED_OFF );
									if ( !((TicketReadingDevice)readingDevice.getDevice()).isTicketTaken() )
										((TicketReadingDevice)readingDevice.getDevice()).fireTaken();
									takenFired = true;
								}
							} else {
								if ( ledState[2] )
									sendCmd( IOControlCommand.READER_LED_OFF );
								if ( prevStatus[s1Index] || prevStatus[s2Index] ) {
									Thread.sleep( sendInterval );
									if ( prevStatus[s1Index] || prevStatus[s2Index] )
										ejectBarcode();
								}
								if ( !prevStatus[s1Index] && !prevStatus[s2Index] && motorWorking )
									sendCmd( IOControlCommand.MOTOR_OFF );
							}
							beamEnable = false;
						} else if ( version >= 2 ) {
							// From version 2, idle resets the retry and hold results and switches
							// the board to idle, unless an eject-detect eject is still waiting for
							// the ticket to be taken.
							beamEnable = false;
							ticketScrollRetry = -1;
							ticketHoldResult = -1;
							if ( motorTask != lastTask ) {
								if ( motorTask == TaskType.EJECT && ((TicketReadingDevice)readingDevice.getDevice()).requireEjectDetect() && !((TicketReadingDevice)readingDevice.getDevice()).isTicketTaken() ) {
									if ( hvStarted ) {
										debug.log(
												5,
												"Motor" ,
												"Control" ,
												"alive task waiting ticket taken result..." );
										hvStarted = false;
									}
								} else
									debug.log(
											7,
											"Motor" ,
											"Control" ,
											"switch Ticket Idle : " + sendAndWait( IOControlCommand.TICKET_IDLE ) );
							}
						}
						break;
					default:
						break;
					}
					if ( version == 1 ) {
						nextstart -= VM.upMillis();
						if ( nextstart <= 0 || nextstart > sendInterval )
							sleep( sendInterval );
						else
							sleep( nextstart );
					} else if ( version >= 2 )
						sleep( 10 );
				} catch (InterruptedException e) {
				} catch ( Throwable e ) {
				}
			}
			// Clearing the field lets setTicketReader create a new driving thread later.
			ticketDrivingThread = null;
		}

		@Override
		public String getGroup() {
			return "IO Control";
		}

		@Override
		public boolean isWatchEnded() {
			return kill;
		}

		@Override
		public int replyRefreshRate() {
			return 100;
		}
	}

	/**
	 * Version 1 helper that rocks a polled ticket between S1 and S2 under the reader until a read
	 * succeeds, the task leaves POLL or the board closes.
	 */
	private class TicketScrollingThread extends Thread implements Watchable
	{
		/**
		 * Set on a new thread and cleared when one finishes; the driving thread starts drawing in
		 * a ticket only with a fresh scroller.
		 */
		boolean reseted = true;
		boolean started = false;
		/**
		 * Checked by the driving thread and close before interrupting and joining the scroller.
		 */
		boolean ended = false;

		public TicketScrollingThread()
		{
			super( "Ticket Scrolling Thread");
			setPriority( Thread.MAX_PRIORITY);
		}

		/*
		 * (no JavaDoc) @see dksh.util.Watchable#getGroup()
		 */
		public String getGroup()
		{
			return "IO Control";
		}

		/*
		 * (no JavaDoc) @see dksh.util.Watchable#isWatchEnded()
		 */
		public boolean isWatchEnded()
		{
			return kill;
		}

		/*
		 * (no JavaDoc) @see dksh.util.Watchable#replyRefreshRate()
		 */
		public int replyRefreshRate()
		{
			return 100;
		}

		public void run()
		{
			started = true;
			int retry = 1;
			while ( !kill && !((TicketReadingDevice)readingDevice.getDevice()).readFound()
					  && readingDevice.getTaskType() == TaskType.POLL)
			{
				switch ( ((TicketReadingDevice)readingDevice.getDevice()).getControlDirection())
				{
					default :
						try
						{
							sleep( 100);
						}
						catch ( Exception ex)
						{
						}
						// With both sensors covered the ticket moves forward until S2 clears and
						// the beam turns on; the reader gets 800 ms on the first pass and 200 ms
						// later, plus 100 ms if it read something, then the ticket moves back to
						// S1 and a retry is reported if still unread.
						if ( getIOState( IOBoardTriggerSource.S1)
							  && getIOState( IOBoardTriggerSource.S2))
						{
							if ( ticketLeave( 2, 1, 360))
							{
								beamEnable = true;
								if ( motorWorking)
								{
									motorStop();
								}

								try
								{
									if ( retry == 1)
									{
										sleep( 800);
									}
									else
									{
										sleep( 200);
									}
									if ( ((TicketReadingDevice)readingDevice.getDevice()).readSomething()
										  && !((TicketReadingDevice)readingDevice.getDevice()).readFound()
										  && readingDevice.getTaskType() == TaskType.POLL)
									{
										sleep( 100);
									}
								}
								catch ( Exception ex)
								{
								}

								ticketEnter( 1, 0, 380);
								if ( motorWorking)
								{
									motorStop();
								}
								if ( !kill && !((TicketReadingDevice)readingDevice.getDevice()).readFound()
									  && readingDevice.getTaskType() == TaskType.POLL)
								{
									((TicketReadingDevice)readingDevice.getDevice()).fireRetried( retry);
								}
							}
							else
							{
								ticketEnter( 1, 0, 360);
								if ( motorWorking)
								{
									motorStop();
								}
							}
						}
						else if ( getIOState( IOBoardTriggerSource.S1))
						{
							// With only one sensor covered the ticket is moved to cover the other
							// within 100 ms, and the motor stops.
							ticketEnter( 2, 1, 100);
							if ( motorWorking)
							{
								motorStop();
							}
						}
						else if ( getIOState( IOBoardTriggerSource.S2))
						{
							ticketEnter( 1, 0, 100);
							if ( motorWorking)
							{
								motorStop();
							}
						}
						else if ( !kill && !((TicketReadingDevice)readingDevice.getDevice()).readFound()
								   && readingDevice.getTaskType() == TaskType.POLL)
						{
							((TicketReadingDevice)readingDevice.getDevice()).fireRetried( retry);
						}
						break;
				}
				retry++;
			}
			// On exit the beam goes off and the thread is marked used and ended.
			beamEnable = false;
			reseted = false;
			ended = true;

			debug.log( "Motor", "Scrolling", "Ticket Scrolling Thread ended");
		}
	}

	/**
	 * Host-driven version 1 eject that follows the reader's control direction; most failures run
	 * the motor backward for 2 s before reporting failure.
	 */
	private boolean ejectBarcode()
	{
		if ( null == readingDevice)
		{
			return false;
		}

		debug.log( 7, "Motor", "Scrolling", "Ejecting barcode (absent detect="
					+ ((TicketReadingDevice)readingDevice.getDevice()).requireEjectDetect() + ")...");
		switch ( (((TicketReadingDevice)readingDevice.getDevice()).getControlDirection()))
		{
			// Direction 1 drives forward until S1 clears, then until S2 is covered, then until S2
			// clears.
			case 1 :
				if ( !ticketLeave( 1, 1, 1000, false))
				{
					motorStop();
					debug.log( 7, "Motor", "Scrolling", "Barcode eject failed");
					return false;
				}
				if ( !ticketEnter( 2, 1, 2000, false))
				{
					motorStop();
					debug.log( 7, "Motor", "Scrolling", "Barcode eject failed");
					return false;
				}
				if ( !ticketLeave( 2, 1, 3000))
				{
					motorStop();
					debug.log( 7, "Motor", "Scrolling", "Barcode eject failed");
					return false;
				}
				debug.log( 7, "Motor", "Scrolling", "Barcode ejected");
				return true;

			default :
				// Without eject detection the ticket runs backward over S2, then S1 and out past
				// S1, after a 50 ms nudge when neither sensor sees it.
				if ( !((TicketReadingDevice)readingDevice.getDevice()).requireEjectDetect())
				{
					if ( !getIOState( IOBoardTriggerSource.S2) && !getIOState( IOBoardTriggerSource.S1))
					{
						motorBackward( 50);
						try
						{
							Thread.sleep( 100);
						}
						catch ( Exception ex)
						{
						}
					}
					if ( !ticketEnter( 2, 0, 1000, false))
					{
						motorBackward( 2000);
						try
						{
							Thread.sleep( 2000);
						}
						catch ( Exception ex)
						{
						}
						debug.log( "Motor", "Scrolling", "Barcode eject failed");
						return false;
					}
					if ( !ticketEnter( 1, 0, 2000, false))
					{
						motorBackward( 2000);
						try
						{
							Thread.sleep( 2000);
						}
						catch ( Exception ex)
						{
						}
						debug.log( "Motor", "Scrolling", "Barcode eject failed");
						return false;
					}
					if ( !ticketLeave( 1, 0, 1000))
					{
						motorBackward( 2000);
						try
						{
							Thread.sleep( 2000);
						}
						catch ( Exception ex)
						{
						}
						debug.log( "Motor", "Scrolling", "Barcode eject failed");
						return false;
					}

					debug.log( 7, "Motor", "Scrolling", "Barcode ejected");
					return true;
				}
				else
				{
					// With eject detection the ticket is parked under S1: moved back until S2
					// clears, then halted with a fast stop and a wait of delayStop ms.
					if ( !getIOState( IOBoardTriggerSource.S2) && !getIOState( IOBoardTriggerSource.S1))
					{
						motorBackward( 200);
						try
						{
							Thread.sleep( 200 + sendInterval + sendInterval);
						}
						catch ( Exception ex)
						{
						}
					}

					if ( !getIOState( IOBoardTriggerSource.S2))
					{
						debug.log( 7, "Motor", "Scrolling",
								   "barcode not stand at the specific location, try to restore");
						if ( getIOState( IOBoardTriggerSource.S1))
						{
							if ( !ticketEnter( 2, 1, 300))
							{
								motorBackward( 2000);
								try
								{
									Thread.sleep( 2000);
								}
								catch ( Exception ex)
								{
								}
								debug.log( 2, "Motor", "Scrolling", "Barcode eject failed");
								return false;
							}
							if ( !ticketLeave( 2, 0, 1000))
							{
								motorBackward( 2000);
								try
								{
									Thread.sleep( 2000);
								}
								catch ( Exception ex)
								{
								}
								debug.log( 2, "Motor", "Scrolling", "Barcode eject failed");
								return false;
							}
							debug.log( 7, "Motor", "Scrolling", "restore ok");
							try
							{
								Thread.sleep( 100);
							}
							catch ( Exception ex)
							{
							}
							if ( getIOState( IOBoardTriggerSource.S1))
							{
								debug.log( 7, "Motor", "Scrolling", "Barcode ejected - barcode under S1");
							}
							else
							{
								debug.log( "Motor", "Scrolling", "Barcode ejected - cant keep barcode under S1");
							}
							sendCmd( IOControlCommand.MOTOR_FAST_STOP);
							try
							{
								Thread.sleep( delayStop);
							}
							catch ( Exception ex)
							{
							}
							return true;
						}
						else
						{
							motorBackward( 2000);
							try
							{
								Thread.sleep( 2000);
							}
							catch ( Exception ex)
							{
							}
							debug.log( "Motor", "Scrolling", "Barcode eject failed");
							return true;
						}
					}

					if ( ticketLeave( 2, 0, 500))
					{
						if ( motorWorking)
						{
							motorStop();
						}
						if ( getIOState( IOBoardTriggerSource.S1))
						{
							debug.log( 7, "Motor", "Scrolling", "Barcode ejected - barcode under S1");
						}
						else
						{
							debug.log( "Motor", "Scrolling", "Barcode ejected - cant keep barcode under S1");
						}
						sendCmd( IOControlCommand.MOTOR_FAST_STOP);
						try
						{
							Thread.sleep( delayStop);
						}
						catch ( Exception ex)
						{
						}
						return true;
					}
					else
					{
						motorBackward( 2000);
						try
						{
							Thread.sleep( 2000);
						}
						catch ( Exception ex)
						{
						}
						debug.log( "Motor", "Scrolling", "Barcode eject failed");
						return false;
					}
				}
		}
	}

	/**
	 * Pulls the ticket inward past both sensors and then keeps the motor running, 1 s backward for
	 * direction 1 or 500 ms forward otherwise, to swallow it; failures run the motor 2 s in the
	 * same inward direction.
	 */
	private boolean receiveBarcode()
	{
		if ( null == readingDevice)
		{
			return false;
		}

		debug.log( 7, "Motor", "Scrolling", "Receiving barcode...");
		switch ( (((TicketReadingDevice)readingDevice.getDevice()).getControlDirection()))
		{
			case 1 :
				if ( !ticketEnter( 1, 0, 1000, false))
				{
					motorBackward( 2000);
					try
					{
						Thread.sleep( 2000);
					}
					catch ( Exception ex)
					{
					}
					debug.log( "Motor", "Scrolling", "Barcode receive failed");
					return false;
				}
				if ( !ticketLeave( 2, 0, 1000, false))
				{
					motorBackward( 2000);
					try
					{
						Thread.sleep( 2000);
					}
					catch ( Exception ex)
					{
					}
					debug.log( "Motor", "Scrolling", "Barcode receive failed");
					return false;
				}
				if ( !ticketLeave( 1, 0, 2000, false))
				{
					motorBackward( 2000);
					try
					{
						Thread.sleep( 2000);
					}
					catch ( Exception ex)
					{
					}
					debug.log( "Motor", "Scrolling", "Barcode receive failed");
					return false;
				}
				motorBackward( 1000);
				debug.log( 7, "Motor", "Scrolling", "Barcode received");
				return true;
			default :
				if ( !ticketLeave( 1, 1, 1000, false))
				{
					motorForward( 2000);
					try
					{
						Thread.sleep( 2000);
					}
					catch ( Exception ex)
					{
					}
					debug.log( "Motor", "Scrolling", "Barcode receive failed");
					return false;
				}
				if ( !ticketEnter( 2, 1, 1000, false))
				{
					motorForward( 2000);
					try
					{
						Thread.sleep( 2000);
					}
					catch ( Exception ex)
					{
					}
					debug.log( "Motor", "Scrolling", "Barcode receive failed");
					return false;
				}
				if ( !ticketLeave( 2, 1, 2000, false))
				{
					motorForward( 2000);
					try
					{
						Thread.sleep( 2000);
					}
					catch ( Exception ex)
					{
					}
					debug.log( "Motor", "Scrolling", "Barcode receive failed");
					return false;
				}
				if ( !motorForward( 500))
				{
					motorForward( 2000);
					try
					{
						Thread.sleep( 2000);
					}
					catch ( Exception ex)
					{
					}
					debug.log( "Motor", "Scrolling", "Barcode receive failed");
					return false;
				}
				debug.log( 7, "Motor", "Scrolling", "Barcode received");
				try
				{
					Thread.sleep( 500);
				}
				catch ( Exception ex)
				{
				}
				return true;
		}
	}

	/**
	 * For the default direction the ticket is inserted in four phases of up to five short bursts,
	 * each followed by a wait of burst plus two intervals: forward to S1, forward to S2, forward
	 * until S1 clears, back to S1. With a 30 ms interval a 100 ms burst waits 160 ms.
	 */
	private boolean insertBarcode()
	{
		if ( null == readingDevice)
		{
			return false;
		}

		int retry;

		debug.log( 7, "Motor", "Scrolling", "Inserting barcode...");

		switch ( (((TicketReadingDevice)readingDevice.getDevice()).getControlDirection()))
		{
			case 1 :
				// Direction 1 reaches S1 moving backward and then continues until S2 clears.
				if ( !ticketEnter( 1, 0, 1000, false))
				{
					motorStop();
					debug.log( "Motor", "Scrolling", "Barcode insert failed");
					return false;
				}
				if ( !ticketLeave( 2, 0, 500))
				{
					motorStop();
					debug.log( "Motor", "Scrolling", "Barcode insert failed");
					return false;
				}
				debug.log( 7, "Motor", "Scrolling", "Barcode inserted");
				return true;

			default :
				retry = 5;
				do
				{
					if ( retry == 0)
					{
						return false;
					}
					motorForward( 100);
					try
					{
						Thread.sleep( 100 + sendInterval + sendInterval);
					}
					catch ( Exception ex)
					{
					}
					retry--;
					debug.log( 7, "Motor", "Scrolling", "inserting step 1 : retry " + (5 - retry));
				} while ( !getIOState( IOBoardTriggerSource.S1));

				retry = 5;
				do
				{
					if ( retry == 0)
					{
						return false;
					}
					motorForward( 200);
					try
					{
						Thread.sleep( 200 + sendInterval + sendInterval);
					}
					catch ( Exception ex)
					{
					}
					retry--;
					debug.log( 7, "Motor", "Scrolling", "inserting step 2 : retry " + (5 - retry));
				} while ( !getIOState( IOBoardTriggerSource.S2));

				retry = 5;
				do
				{
					if ( retry == 0)
					{
						return false;
					}
					motorForward( 200);
					try
					{
						Thread.sleep( 200 + sendInterval + sendInterval);
					}
					catch ( Exception ex)
					{
					}
					retry--;
					debug.log( 7, "Motor", "Scrolling", "inserting step 3 : retry " + (5 - retry));
				} while ( getIOState( IOBoardTriggerSource.S1));

				retry = 5;
				do
				{
					if ( retry == 0)
					{
						return false;
					}
					motorBackward( 100);
					try
					{
						Thread.sleep( 100 + sendInterval + sendInterval);
					}
					catch ( Exception ex)
					{
					}
					retry--;
					debug.log( 7, "Motor", "Scrolling", "inserting step 4 : retry " + (5 - retry));
				} while ( !getIOState( IOBoardTriggerSource.S1));
				return true;
		}
	}

	/**
	 * Manual test entry: sets up logging and tray tools, starts the board, registers it with the
	 * device monitor and watches, opens the I/O monitor and enables the ticket button.
	 */
	public static void main( String[] args)
	{
		try
		{
			LookAndFeel.setDefault();
			Debug.enableTrayIcon();
			Debug.setFile( "iotest");
			Debug.setLogFile( "ioboard");
			ThreadTracer.enableTrayIcon();
			IOBoard iob;
			iob = new IOBoard();
			iob.init();
			DeviceMonitor.enableTrayIcon();
			DeviceMonitor.addSystemMonitors();
			DeviceMonitor.addMonitor( iob);
			Watches.commonWatches().enableTrayIcon();
			Watches.addWatch( iob);
			iob.startMonitor();
			iob.setTicketButton( true);
		} catch ( Exception ex)
		{
			Debug.setLog(DebugItem.IOBOARD, ex);
		}
	}

	@Override
	public String getGroup() {
		return "IO Control";
	}
}
