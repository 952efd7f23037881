package dksh.io;
import dksh.card.CardReaderListener;
import dksh.card.TicketDrivingDevice;
import dksh.dataport.DataPort;
import dksh.dataport.DataPortListener;
import dksh.debug.Debug;
import dksh.debug.DebugItem;
import dksh.devmon.CountLogger;
import dksh.devmon.DeviceMonitorListener;
import dksh.devmon.MonitorLogger;
import dksh.devmon.Monitorable;
import dksh.devmon.RateLogger;
import dksh.fieldnet.FieldNetCommand;
import dksh.fieldnet.FieldNetListener;
import dksh.fieldnet.FieldNetMember;
import dksh.fieldnet.FieldNetMessage;
import dksh.util.VM;
import dksh.util.Watchable;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Date;

/**
 * Represents a physical IO board
 * 
 *  
 * @see dksh.dataport.DataPort
 */
public class IOBoard implements DataPortListener
                              , TicketDrivingDevice
                              , CardReaderListener
                              , FieldNetListener
                              , Watchable
                              , Monitorable
                              , DeviceMonitorListener {
	/*
	 *  Fundamental Items
	 */

	private DataPort port;

	protected final Debug debug = new Debug(DebugItem.IOBOARD);

	private final ArrayList<IOControlCommand> bufferedCmd = new ArrayList<IOControlCommand>(); // command waiting for sending

	private final ArrayList<IOControlCommand> receivedCmd = new ArrayList<IOControlCommand>(); // received reply
	
	private StringBuffer receBuffer = new StringBuffer(""); // received data buffer (up to complete command)
	
	private StringBuffer receCmdBuffer = new StringBuffer(""); // received data buffer (one complete command)
	
	private boolean []prevStatus = new boolean[] {
		false, false, false, false, false, false, false, false
		, false, false, false, false, false, false, false, false }; // DI port status

	private boolean motorWorking = true;

	private boolean locked = false; // is barrier locked ?

	private int vehicleCount = 0; // no vehicle passing by

	private long lastDtrToggle = -1;
	
	private long[] loopBouncingCount = new long[] {0, 0, 0};
	
	private long[] loopTriggeredCount = new long[] {0, 0, 0};
	
	private int remoteVehicleCount = 0;
	
	private boolean passingVehicleDataSaved = false;

	private Thread txThread; // transmit thread

	private Thread echoWaitingThread = null; // echo waiting thread

	private boolean kill = true;
	
	private boolean rxErrorBefore = false; // some receive error before?
	
	private boolean enableTicketButton = false; // do enable ticket button ?

	private boolean lastDsrPresenceOverride = false; // whether auto cancel remote dsr override

	private boolean dsrPresenceOverride = false; // whether remote set DSR: Open Gantry, No Vehicle (Controlled by PLC)

	/*
	 *  Configurable Items
	 */

	private int longPressTimer = 3; // x0.1 seconds

	private int sendInterval = 30; // unit: miliseconds

	private int echoTimeout = 200; // unit: miliseconds

	private IOBoardTriggerSource []mapping = IOBoardTriggerSource.getFilteredEnum(); // vehicle sensors mapping

	private int vehicleTypes[] = { 0, 1, 1 }; // vehicle types for each sensor

	private int version = 1;
	
	private int dtrSilent = 15; // unit: miliseconds

	int motorQueryMode = -1;

	int motorQueryStep = -1;

	int motorSpeedRef = -1;
	
	/*
	 *  Transient Items
	 */

	private boolean autoGenOctopusSound = true;

	private boolean usingVirtual = false;

	private IOControlMonitor monitor = null;

	private RateLogger commRateLogger;

	private CountLogger commErrorLogger;

	private CountLogger commChannelErrorLogger;

	private CountLogger vehicleCountLogger;

	//=========================================================
	// Watchable
	//=========================================================

	@Override
	public boolean isWatchEnded() {
		return kill;
	}

	//=========================================================
	// MonitorLogger, DeviceMonitorListener
	//=========================================================

	@Override
	public int replyRefreshRate() { return 100; }

	@Override
	public MonitorLogger[] getLoggers() {
		// Version 1 has no loggers. Version 2 returns two, and version 3 returns four. Any other
		// version past 2 returns an array with null entries for the channel and vehicle loggers.
		if (version == 1) return new MonitorLogger[0];
		// else v2 or above
		if ((null == commRateLogger) && (version >= 2)) {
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
					@Override
					public void takeCount() {
						// Taking a count blocks this thread in sendAndWait for up to three echo
						// timeouts.
						sendAndWait(IOControlCommand.QUERY_PASSING_VEHICLE_COUNT);
					}
				};
			vehicleCountLogger.addMonitorListener(this);
		}
		return new MonitorLogger[] {
				commRateLogger, commErrorLogger,
				commChannelErrorLogger, vehicleCountLogger
			};
	}

	@Override
	public void logDataSaved(MonitorLogger logger, boolean onClose) {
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
			// HS is checked before AUX, so when both loops are active the HS type
			// (vehicleTypes[1]) wins. vehicleTypes needs at least 3 entries.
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
		// The array is kept by reference, so later changes by the caller take effect here.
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
			// A count of 0 is treated as a car-triggered open. Otherwise it is a reopen with no
			// car.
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
			// A locked barrier replies "2" and leaves the vehicle count unchanged.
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
			// A reply is sent only when the mapping size plus the connection entry matches the
			// expected result length. Otherwise nothing is replied. Each entry is the source
			// ordinal, then a separator, then 1 or 0. Connection reports 1 when no receive error
			// has been seen.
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
				// This branch dereferences port, so it needs a port to be set already.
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
		if (null != monitor) {
			monitor.setVisible(false);
			// The reference is dropped, so the next startMonitor builds a fresh window with the
			// current state.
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
		synchronized (bufferedCmd) {
			// Duplicates are not queued twice. A caller already waiting on an echo for cmd keeps
			// waiting for the single queued copy.
			if (bufferedCmd.contains(cmd)) return; // if it is already buffered, we simply wait
			switch (cmd) {
			case MOTOR_DIR :
				// The stale echo is removed first, so a later waitEcho only sees a reply to this
				// send. MOTOR_DIR, MOTOR_DIR_CLR and ARM_UP_PULSE also interrupt txThread, which
				// must already exist.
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
				// Both MOTOR_ON and MOTOR_OFF echoes are cleared so a fast stop cannot be mistaken
				// for an old start or stop reply.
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
				if (version >= 2) {
					if (bufferedCmd.size() == 0)
						bufferedCmd.add(cmd);
					else
						bufferedCmd.add(0, cmd);
				} else {
					// Before version 2, READ_STATUS goes second, behind the command at the head,
					// and is not pushed ahead of it.
					if (bufferedCmd.size() <= 1)
						bufferedCmd.add(cmd);
					else
						bufferedCmd.add(1, cmd);
				}
				return;
			case BUTTON_LED_ON :
				// Only one of the button, receipt and reader LEDs stays on. The other two ON
				// commands are dropped, and the two OFFs go before this ON, all at the tail of the
				// queue.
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
			case LED_MODE :
				// Falls through to default, so LED_MODE is also queued at the tail after
				// setLedMode runs.
				setLedMode();
			default :
				receivedCmd.remove(cmd);
				bufferedCmd.add(cmd);
				return;
			} // switch
		} // synchronize
	}

	private boolean isImportantCommand() {
		synchronized (bufferedCmd) {
			if (bufferedCmd.size() == 0) return false;
			switch (bufferedCmd.get(0)) {
			case MOTOR_DIR :
			case MOTOR_DIR_CLR :
			case MOTOR_ON :
			case MOTOR_OFF :
			case SOUND_OFF :
			case RE_INIT :
				// On version 1 the motor, sound and re-init commands count as important at the
				// head of the queue. On version 2 and later only READ_STATUS does.
				return (version == 1);
			case READ_STATUS :
				return (version > 1);
			}
			return false;
		}
	}

	/**
	 * This polls every sendInterval ms until echoTimeout. With the defaults of 30 and 200 that is
	 * 7 sleeps, about 210 ms. An interrupt skips adding to the timer, so it only ends that sleep
	 * early. On success the echo is removed so it cannot satisfy a later wait. receivedCmd is read
	 * here without a lock.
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
				// This is published so another thread can interrupt the wait early, and it is
				// cleared after each sleep.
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
		sendCmd(cmd);

		// There are up to three sends in total. Each failed wait adds 1 to the rate base and to
		// error index 2, "Missing Echo". So three failures log 3 misses and return false.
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
		synchronized (bufferedCmd) {
			// An empty queue returns null, and the caller has to handle that.
			if (bufferedCmd.size() == 0) return null;

			// The head is taken first, so commands inserted at index 0 go out before older ones.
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
		debug.log(8, "Comm", "Err", "Parity Error");
		if (null != commErrorLogger) commErrorLogger.incCount(3, 1.0);
	}

	@Override
	public void notifyDataAvailable(InetSocketAddress addr) {
		try {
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
					// tailIndex points one past the first tail char, so the copied frame runs from
					// the header through the tail. The command code is always at index 1, right
					// after the header.
					receCmdBuffer.append(receBuffer.substring(0, tailIndex));

					// remove from blanket buffer
					receBuffer.delete(0, tailIndex);

					// process the copy out command
					IOControlCommand cmd = IOControlCommand.getEnum("" + receCmdBuffer.charAt(1));
					// An unknown code is only logged. The frame is already removed from
					// receBuffer, so it is not parsed again.
					if (null == cmd)
						debug.log(9, "Comm", "Err", "Command not definded , Rece Data : " + receCmdBuffer.toString());
					else if ((version >= cmd.getVersion()))
						processReceivedResponse(cmd, receCmdBuffer.toString());
					else
						debug.log(8, "Comm", "Err", "Echo not supported : " + receCmdBuffer.toString());

				} else if ( (receBuffer.length() >= 1)
							&& (null != IOControlCommand.getEnum("" + receBuffer.charAt(0)))
							&& (IOControlCommand.getEnum("" + receBuffer.charAt(0)).getType() == IOControlType.ALERT_TYPE)) {
					// An alert is a single bare char with no header or tail. It is consumed alone,
					// so the rest of the buffer stays for the next loop.
					receCmdBuffer.append(receBuffer.charAt(0));

					// process the copy out command
					IOControlCommand cmd = IOControlCommand.getEnum(receCmdBuffer.toString());

					receBuffer.deleteCharAt(0);

					// Returning here leaves any remaining buffered data unparsed until the next
					// notifyDataAvailable call.
					if (version < cmd.getVersion()) {
						debug.log(8, "Comm", "Err", "Alert not supported : " + receCmdBuffer.toString());
						return;
					} else {
						processReceivedResponse(cmd, receCmdBuffer.toString());
					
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
						// Leading chars are dropped until a header or an alert char is at the
						// front, and each dropped char counts as error index 4, "Trash Data".
						debug.log(8, "Comm", "Err", "Trash Data Received : " + receBuffer.charAt(0) + " , full buffer = " + receBuffer);
						if (null != commErrorLogger) commErrorLogger.incCount(4, 1.0);
						receBuffer.deleteCharAt(0);
					}
				} else {
					// some data received but we need to wait more
					if ((receBuffer.length() >= 1) && IOControlCommand.HEADER.getTag().equals("" + receBuffer.charAt(0)))
						debug.log(8, "Comm", "Wait", "Waiting Data , full buffer = " + receBuffer);
					// This is reached when a header is present without its tail, or with fewer
					// than 3 chars. The partial frame stays in receBuffer to be completed by later
					// data.
					return;
				}
				// Any exception while reading or parsing ends this call and is only logged.
				// Unparsed data stays buffered.
				Thread.yield();
			} // inside while
		} catch (Exception ioe) {
			debug.log(8, "Comm", "Err", ioe);
		}
	}

}
