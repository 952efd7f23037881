package dksh.io;
import dksh.card.CardReader;
import dksh.card.CardReaderListener;
import dksh.card.TicketDrivingDevice;
import dksh.card.TicketReadingDevice;
import dksh.dataport.DataPort;
import dksh.dataport.DataPortListener;
import dksh.debug.Debug;
import dksh.debug.DebugItem;
import dksh.devmon.DeviceMonitorListener;
import dksh.devmon.Monitorable;
import dksh.fieldnet.FieldNetListener;
import dksh.util.Watchable;
import java.net.InetAddress;
import java.util.HashMap;

public class IOBoard implements
		DataPortListener,
		TicketDrivingDevice,
		CardReaderListener, FieldNetListener,
		Watchable, Monitorable,
		DeviceMonitorListener {

	private DataPort port;

	protected final Debug debug = new Debug(DebugItem.IOBOARD);
	protected HashMap<IOBoardListener, IOBoardListenerThread> listeners = new HashMap<IOBoardListener, IOBoardListenerThread>();
	private boolean[] debounceStatus = { false, false, false, false, false,
			false, false, false, false, false, false, false, false, false,
			false, false };
	private boolean[] prevStatus = { false, false, false, false, false, false,
			false, false, false, false, false, false, false, false, false,
			false };
	private int vehicleCount = 0;
	private IOBoardLedMode[] ledBuffer = { IOBoardLedMode.NULL,
			IOBoardLedMode.NULL, IOBoardLedMode.NULL };
	private IOBoardBarrierLedMode barrierLedBuffer = IOBoardBarrierLedMode.NULL;

	private Thread motorStopThread = new Thread("Dummy");

	private Thread barrierSignalThread = new Thread("Dummy");

	private Thread barrierSignalReleaseThread = new Thread("Dummy");

	private Thread sensorCheckingThread = null;

	private boolean ackPulseMissed = true;

	private boolean dsrPresenceOverride = false;
	private boolean dsrWaitRemoteFalling = false;

	private boolean processingInterrupt = false;
	private BarrierDriver barrierDriver = null;
	private int sendInterval = 30;

	private int scrollingTimeout = 15000;

	private IOBoardTriggerSource[] mapping = IOBoardTriggerSource
			.getFilteredEnum();

	private int version = 1;

	private boolean dsrCutPresence = false;

	private boolean genRtsPulse = false;

	protected CardReader readingDevice = null;

	int motorQueryMode = -1;

	int motorQueryStep = -1;

	int motorSpeedRef = -1;

	private IOControlMonitor monitor = null;

	// *****************************************************************
	// Respond the DSR change
	// *****************************************************************

	private void cutOtherSidePresent(String message) {
		// Version 1 and 2 boards hold the remote presence loop through DTR; version 3 uses an RTS
		// pulse instead. A DTR cut is skipped while we wait for the remote side to drop after its
		// own override.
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
		// A connect acts as the remote DSR rising. With ackPulseMissed set, the local override is
		// cleared; otherwise the local presence loop is cut and any DTR hold of ours is released
		// first, so both sides do not hold each other.
		switch (version) {
		case 1:
		case 2:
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
					// Keeps cutOtherSidePresent from raising DTR again until notifyTcpDisconnected
					// clears this flag.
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
		switch (version) {
		case 1:
		case 2:
			// Vehicle count is reset only when the rising edge actually overrode the local loop;
			// version 2 also asks for fresh status afterwards.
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
		// Adding the same listener again is ignored, so each listener has exactly one dispatch
		// thread.
		if (listeners.keySet().contains(listener))
			return;
		listeners.put(listener, new IOBoardListenerThread(listener));
	}

	/**
	 * A listener whose dispatch thread has died gets a new thread before the event is passed on,
	 * so one failed delivery does not silence that listener. Replacing a value for an existing key
	 * does not disturb the key iteration.
	 */
	private void fireEvent(IOBoardEvent ioe) {
		for (IOBoardListener listener : listeners.keySet()) {
			if (listeners.get(listener).isDead())
				listeners.put(listener, new IOBoardListenerThread(listener));
			listeners.get(listener).fireEvent(ioe);
		}

	}

	private void notifyException(IOBoardTriggerType type, Exception ex) {
		IOBoardEvent ioe;
		if (null != ex) {
			// Read and port errors are logged at level 4, all other connection events at 5.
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
		for (int i = 0; i < mapping.length; i++) {
			if (source == mapping[i])
				return prevStatus[i];
		}
		return false;
	}

	public void setIOState(IOBoardTriggerSource source, boolean state) {
		for (int i = 0; i < mapping.length; i++) {
			if (source == mapping[i]) {
				// PL, AS and AUX also overwrite the debounce state, so a forced value is not
				// undone by the next debounced reading.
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

	/**
	 * Encodes the EP/ED pair: 1 when only EP is set, 2 when neither is, 3 when only ED is, and 4
	 * when both are.
	 */
	public int barrierPosition() {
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

		// Each LED_MODE byte packs two modes, the MSB part of one plus the LSB part of another.
		IOControlCommand.LED_MODE.setValue(1, ledBuffer[0].getMsbValue()
				+ ledBuffer[2].getLsbValue());
		IOControlCommand.LED_MODE.setValue(2, ledBuffer[1].getMsbValue()
				+ barrierLedBuffer.getLsbValue());
	}

	/**
	 * Tone 1 is the valid sound and any other value is the invalid one. Version 1 must be switched
	 * off explicitly, while version 2 and up use a self-ending pulse. A version below 1 returns
	 * false.
	 */
	public boolean beepTone(int tone) {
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
		return (sendAndWait(IOControlCommand.MOTOR_DIR_CLR) && sendAndWait(IOControlCommand.MOTOR_ON));
	}

	public boolean motorForward(int stopTime) {
		if (motorForward()) {
			scheduleMotorStop(stopTime);
			return true;
		}
		return false;

	}

	/**
	 * When the reader reports control direction 1, forward and backward are swapped.
	 */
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

	/**
	 * The stop is sent sendInterval ms early, so with the default of 30 a stopTime of 500 sleeps
	 * 470 ms. A stopTime below sendInterval gives a negative sleep, which throws and is swallowed,
	 * so no stop is sent.
	 */
	private void scheduleMotorStop(final int sleepTime) {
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

	/**
	 * Waits at most 10 ms for the scheduled stop thread to exit after the interrupt. The field
	 * starts as an unstarted dummy thread, so this works before any stop has been scheduled.
	 */
	private void cancelMotorStop() {
		motorStopThread.interrupt();
		try {
			motorStopThread.join(10);
		} catch (Exception e) {
		}
	}

	/**
	 * Only ticket mode commands are sent, and only to version 2 and up; TICKET_QUERY goes through
	 * motorModeQuery instead.
	 */
	public boolean motorModeSwitch(IOControlCommand cmd) {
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

	/**
	 * The three fields are reset to -1 before the query, so a failed or unsupported query always
	 * yields -1 for each. On success their current values are returned.
	 */
	public int[] motorModeQuery() {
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

	/**
	 * Waits for the ticket to reach the sensor: S1 when sensor is 1, any other value checks S2.
	 * Direction 1 drives forward, 0 backward, anything else returns false without moving. The
	 * sensor is polled every 10 ms for timeout/10 rounds, so a timeout of 500 gives 50 checks;
	 * timeouts under 10 give no wait at all.
	 */
	private boolean ticketEnter(int sensor, int direction, int timeout,
			boolean stop) {
		IOBoardTriggerSource chkSensor;
		if (1 == sensor) {
			chkSensor = IOBoardTriggerSource.S1;
		} else {
			chkSensor = IOBoardTriggerSource.S2;
		}

		int retry = 0;
		if (1 == direction) {
			// Already on the sensor: no polling. With stop false the motor is still driven in the
			// requested direction so a caller chaining moves keeps it running.
			if (getIOState(chkSensor)) {
				if (stop)
					motorStop();
				else
					motorForward();
				return true;
			} else {
				if (motorForward()) {

					while (!getIOState(chkSensor) && retry < timeout / 10) {
						// Published so another thread can interrupt this wait; an interrupt only
						// ends the current 10 ms sleep without counting a retry, and the loop goes
						// on.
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

					// The result is the sensor state after the wait, so a timeout returns false
					// even though the motor was started and, when stop is true, stopped again.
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

	/**
	 * Mirror of ticketEnter: succeeds when the sensor goes clear instead of set, with the same
	 * sensor choice, direction codes and 10 ms polling.
	 */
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
	 * joined when another thread is calling, because a thread joining itself would never return.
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
					barrierSignalThread.join();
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

	/**
	 * After delayInMS, raises the barrier unless EP already reports the arm up. If EP is up, it
	 * waits up to two more delays and raises again only if EP has dropped by then. With a 200 ms
	 * delay the last check comes about 600 ms after the call. Any earlier pending up or down
	 * signal is cancelled first.
	 */
	public void barrierUp(final int delayInMS, final boolean enableRetry) {
		barrierSignalStop();
		if (null == barrierSignalThread) {

			barrierSignalThread = new Thread(
					"Barrier Signal Thread (Up)") {
				@Override
				public void run() {
					try {
						Thread.sleep(delayInMS);
						// interrupted() clears the interrupt flag, so a later check in this thread
						// no longer sees an interrupt that was already consumed here.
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

	/**
	 * Cancels any pending barrier signal and lowers the barrier after delayInMS unless interrupted
	 * in the meantime.
	 */
	public void barrierDown(final int delayInMS) {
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

}
