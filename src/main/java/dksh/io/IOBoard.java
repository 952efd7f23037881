package dksh.io;

import dksh.DeviceType;
import dksh.ServicesPortRegister;
import dksh.card.CardReader;
import dksh.card.CardReaderListener;
import dksh.card.TaskType;
import dksh.card.TicketDrivingDevice;
import dksh.dataport.DataPort;
import dksh.dataport.DataPortListener;
import dksh.dataport.PortSetting;
import dksh.debug.Debug;
import dksh.debug.DebugItem;
import dksh.devmon.CountLogger;
import dksh.devmon.DeviceMonitorListener;
import dksh.devmon.Monitorable;
import dksh.devmon.RateLogger;
import dksh.fieldnet.FieldNetListener;
import dksh.guitool.LookAndFeel;
import dksh.util.SysTray;
import dksh.util.VM;
import dksh.util.Watchable;
import dksh.util.XmlConfig;

import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JOptionPane;

public class IOBoard implements DataPortListener, TicketDrivingDevice, CardReaderListener, FieldNetListener, Watchable, Monitorable, DeviceMonitorListener {
	/*
	 * Files
	 */
	public static final File ENCODED_CONFIG = new File("config", "device_ioboard.cfg");
	public static final File CONFIG = new File("config", "device_ioboard.xml");
	/**
	 * Key used to read the encoded config file.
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
	 * Cleared when the port was opened; holds the stop motor command state for the current run.
	 */
	private boolean motorOffSent = false;
	// sending prevention flag (virtual or real lock)
	private boolean locked = false;
	// vehicle count
	private int vehicleCount = 0;
	// timers for timeout checking
	private long lastDataReceived = VM.upMillis();
	private long lastDataReceiveTimeoutLog = VM.upMillis();
	private long lastAckReceived = VM.upMillis();
	private long lastAlertReceived = VM.upMillis();
	private long lastStatusSent = -1;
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
	private IOBoardBarrierLedMode barrierLedBuffer = IOBoardBarrierLedMode.NULL;
	// Loop debouncing counts
	private long[] loopBouncingCount = { 0, 0, 0 };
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
	private long passingVehicleResetRetry = VM.upMillis();

	// IO board task threads
	private Thread txThread;
	private Thread motorStopThread = new Thread("Dummy");
	private Thread barrierSignalThread = new Thread("Dummy");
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
	private final Object txCheckLock = new Object();
	private int txAaCheck = 0;
	private int txEchoCheck = 0;

	// error flag for next sending attempt
	private boolean errTx = false;
	private long errAck = -1;
	private long errRx = -1000;
	private long errDsr = -1000;

	/*
	 * Configuration
	 */
	// barrier type settings
	private BarrierType barrierType = BarrierType.VIRTUAL;
	private BarrierDriver barrierDriver = null;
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
	private IOBoardLedMode ticketButtonEffect = IOBoardLedMode.FLASH_1000_80_20;
	private IOBoardLedMode readerLedEffect = IOBoardLedMode.NULL;
	private IOBoardLedMode receiptSensorEffect = IOBoardLedMode.BREATHING;

	/*
	 * New settings for version 3
	 */
	private IOBoardBarrierLedMode barrierLedEffect = IOBoardBarrierLedMode.AUTO;
	private boolean dsrCutPresence = false;
	private boolean EndDownReset = false;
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
	private boolean captureEject = false;

	/*
	 * HP-B ticket dispenser results holding
	 */
	TaskType motorTask = TaskType.ALIVE_DETECT;
	int ticketScrollRetry = 0;
	int ticketHoldResult = -1;
	int ticketEjectResult = -1;
	int ticketCaptureResult = -1;
	int motorQueryMode = -1;
	int motorQueryStep = -1;
	int motorSpeedRef = -1;
	
	/*
	 * Ticket Post Processing
	 */
	private long ticketModeSwitchTime = -1;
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
	 * Lock object for barrier up and down handling.
	 */
	private final Object updownLock = new Object();

	/**
	 * Constructor of IOBoard class
	 * 
	 * @throws Exception
	 *             general exceptions during init
	 */
	public IOBoard() throws Exception {
		boolean result = false;
		// IO Board port init
		try {
			// create port from port setting
			PortSetting portSetting = new PortSetting();
			portSetting.loadOnce();
			// The real port is used only when the port settings list the IO board; otherwise
			// result stays false and the virtual board is used.
			if (portSetting.containsDevice(DeviceType.IO_BOARD)) {
				port = portSetting.getDeviceDataPort(DeviceType.IO_BOARD);
				// DTR is dropped as soon as the port is obtained, before the config is loaded.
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

			// Where the system tray is supported, the warning is a tray message followed by a
			// one-second pause, so startup does not wait on a modal dialog.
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

			// A local virtual board server is created only if its port is free. Either way this
			// end connects as a TCP client to that local port.
			if (DataPort.isNetworkPortUseable(ServicesPortRegister.VIRTUAL_IO_BOARD.getPort())) {
				viob = new VirtualIOBoard();
			}
			
			port = new DataPort(DeviceType.VIRTUAL_IO_BOARD.getTag());
			port.openPort("tcpclient-localhost:" + ServicesPortRegister.VIRTUAL_IO_BOARD.getPort());
			usingVirtual = true;
			// Config is loaded again for the virtual board; a failure here is not caught and makes
			// the constructor throw.
			loadConfig();
		}

		// add data receiver, so received data can be catch
		port.addDataPortListener(this);

		// display the system tray if supported
		if (SysTray.isSupported()) {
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
					// From the tray, the barrier is raised with true only when no vehicle is
					// counted; otherwise it is raised with false.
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
					// Manual barrier down clears the vehicle count first.
					setVehicleCount(0);
					barrierDown();
				}
			});

			iobMenu.add(showMonitor);
			iobMenu.addSeparator();
			iobMenu.add(barrierUp);
			iobMenu.add(barrierDown);
			// The I/O monitor menu item is disabled when the virtual board is used.
			showMonitor.setEnabled(usingVirtual ? false : true);

			SysTray.add(iobMenu);
		}
	}

	/**
	 * Reset the internal state and reopen the port
	 */
	private void resetVariables() {
		// Pending and received commands are dropped so nothing left from the previous run is sent
		// or handled after restart.
		bufferedCmd.clear();
		receivedCmd.clear();

		initEventSent = false;
		newStatus = new boolean[] { false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false };
		debounceStatus = new boolean[] { false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false };
		prevStatus = new boolean[] { false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false };
		// LEDs start in the ON state and all status bits start cleared, the same as the field
		// defaults.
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
		// The long press timer goes back to its 3-second default; the other timing settings loaded
		// from config are kept.
		longPressTimer = 3;
		receTimeoutRetry = false;

		ticketHoldResult = -1;
		ticketEjectResult = -1;
		ticketCaptureResult = -1;

		try {
			// The port is reopened here; a failure is only logged, so init() still goes on.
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
		XmlConfig xmlConfig = null;
		try { // try to load encoded file
			// The encoded file wins over the plain XML file; once it loads, the plain file is
			// deleted so only one copy of the config remains.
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
				// If both files fail, the error from the encoded file is rethrown, not the one
				// from the plain file.
				throw e; // config file not found too, throw an
							// exception
			}
		}

		// XmlConfig either loads or throws, so this null check is defensive and loading stops
		// quietly if it is ever reached.
		if (null == xmlConfig) { // load configuration failed, that's
			// impossible,
			return; // it should throws exception if not found
		}

		/*
		 * Get configuration version number
		 */
		try {
			version = xmlConfig.getInt("Version");
		} catch (Exception e) {
			version = 1;
		}
		
		// The virtual board is always handled as version 1, whatever version the file declares, so
		// none of the version 2 or 3 commands or settings apply.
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
		case 1:
			// arm up and down pulse width
			upDownPulseWidth = xmlConfig.getInt("TimeControl", "ArmControlPulseWidth");
			// delay stop absent detect motor configuration
			delayStop = xmlConfig.getInt("TimeControl", "AbsentDetectMotorStopDelay");
			// delay stop is capped at 255
			if (delayStop >= 255) {
				delayStop = 255;
			}
			break;
		case 2:
			// arm up and down pulse width
			upDownPulseWidth = xmlConfig.getInt("TimeControl", "ArmControlPulseWidth");
			// Pulse width is given in milliseconds but the command takes tenths of a second, so
			// 1000 ms is sent as 10.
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
			IOControlCommand.BARRIER_UP_ONLY.setValue(2, upDownPulseWidth / 100);
			
			// delay stop absent detect motor configuration
			delayStop = xmlConfig.getInt("TimeControl", "AbsentDetectMotorStopDelay");
			// delay stop is capped at 255
			if (delayStop >= 255) {
				delayStop = 255;
			}
			IOControlCommand.TICKET_EJECT_DETECT.setValue(1, delayStop);
			
			//	Set no debouncing for DSR detection
			port.setDsrDebouncing(0);
			
			//	Set LED Effect mode buffer
			ledBuffer[0] = ticketButtonEffect;
			ledBuffer[1] = receiptSensorEffect;
			ledBuffer[2] = readerLedEffect;
			barrierLedBuffer = barrierLedEffect;
			
			pvData = new PassingVehicleData();
			break;

		default:
			break;
		}

		/*
		 * Double deck
		 */
		try {
			dsrCutPresence = xmlConfig.getBoolean("DoubleDeck", "DSRCutPresent");
		} catch (Exception e) {
			dsrCutPresence = false;
		}
		// Both tag spellings are accepted; the second is read only when the first is missing or
		// false.
		try {
			if (!dsrCutPresence) {
				//	alternative tag name
				dsrCutPresence = xmlConfig.getBoolean("DoubleDeck", "DSRCutPresence");
			}
			if (dsrCutPresence) {	//	check again, if confirmed
				// With version 3, the second deck presence comes from CD with 20 ms debouncing,
				// and the ACK pulse is set to 50 ms width and 500 ms timeout instead of being read
				// from the config.
				if (version == 3) {	//	use CD as second deck presence
					debug.log(0, "CD", "", "CD Cut Presence = " + dsrCutPresence);
					//	short CD debouncing for quick detection
					port.setCdDebouncing(20);
					ackPulseWidth = 50;
					ackPulseTimeout = 500;
				} else {
					debug.log(0, "DSR", "", "DSR Cut Presence = " + dsrCutPresence);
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
			scrollingTimeout = xmlConfig.getInt("TimeControl", "ScrollingTimeout");
		} catch (Exception e) {
		}

		/*
		 * Scan Configuration
		 */
		for (int i = 0; i < mapping.length; i++) {
			// Every mapping bit must name a known trigger source; an unknown name makes loading
			// fail, and the constructor then falls back to the virtual board.
			mapping[i] = IOBoardTriggerSource.getEnum(xmlConfig.getString("Scan", "Mapping", "Bit" + i));
			if (null == mapping[i]) {
				throw new IOException("Mapping Bit" + i + " type not found : " + xmlConfig.getString("Scan", "Mapping", "Bit" + i));
			}
		}
		// A missing invert entry leaves that bit not inverted.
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
		// Debouncing for index 1 is read only before version 3; version 3 keeps the default of 0.
		if (version < 3) {
			debouncingValue[1] = xmlConfig.getInt("Debouncing", "AS");
		}
		debouncingValue[2] = xmlConfig.getInt("Debouncing", "AUX");

		/*
		 * Vehicle Type Configuration
		 */
		try {
			// When the VehicleType section is absent, the defaults apply: 0 for default and 1 for
			// height sensor and aux loop. Each entry is optional on its own.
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
			barrierType = BarrierType.VERSION_3;
			barrierDriver = new Version3Barrier(this);
		} else {
			if (!usingVirtual) {
				BarrierType configBarrierType = BarrierType.getEnum(xmlConfig.getString("Barrier", "Type"));
				// An unknown barrier type leaves barrierType at VIRTUAL and barrierDriver null,
				// since no case here runs.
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
						// This virtual driver gets no virtual board, unlike the one used when the
						// whole board is virtual.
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
		// Only a closed board (kill true) is started, so a second init() while running does
		// nothing; kill starts true, so the first call always runs.
		if (kill) {
			// initEventSent is false on the first start, so resetVariables() and its port reopen
			// run only when init() follows an earlier close().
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
			barrierSignalThread = new Thread("Dummy");
			barrierSignalReleaseThread = new Thread("Dummy");

			// start scrolling thread first, if enabled
			if (null != ticketDrivingThread) {
				ticketDrivingThread.start();
			}

			// start the TX thread
			txThread = new CommandTxThread();
			// The TX thread must be running before the startup commands below, because sendCmd()
			// only queues them for this thread to send.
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
				thread.start();
			}
		}
	}

	/**
	 * Stop all internal threads
	 */
	public void close() {
		// Setting kill first lets the worker loops see the stop request before their threads are
		// interrupted and joined below.
		kill = true;
		
		hideMonitor();

		// scrolling thread stop, need interrupt scroling sleep thread first
		if (null != ticketDrivingThread) {
			if (null != ticketDrivingThread.ticketScrolling) {
				if (!ticketDrivingThread.ticketScrolling.ended) {
					// The scrolling sleep thread is interrupted and joined without a timeout
					// before its parent thread, so close() waits here until scrolling has ended.
					ticketDrivingThread.ticketScrolling.interrupt();
					try {
						ticketDrivingThread.ticketScrolling.join();
					} catch (Exception e) {
					}
				}
			}

			ticketDrivingThread.interrupt();
			try {
				// Each join waits at most one send interval, so close() does not block on a thread
				// that ignores the interrupt.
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
		
		// The port is closed last, after the threads that write to it have been stopped.
		port.closePort();
	}

	@Override
	public String getGroup() {
		return "IO Control";
	}
}
