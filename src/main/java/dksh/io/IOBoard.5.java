package dksh.io;

import dksh.card.CardReader;
import dksh.card.CardReaderListener;
import dksh.card.TicketDrivingDevice;
import dksh.dataport.DataPort;
import dksh.dataport.DataPortListener;
import dksh.debug.Debug;
import dksh.debug.DebugItem;
import dksh.devmon.CountLogger;
import dksh.devmon.DeviceMonitorListener;
import dksh.devmon.Monitorable;
import dksh.devmon.RateLogger;
import dksh.fieldnet.FieldNetListener;
import dksh.util.VM;
import dksh.util.Watchable;

public class IOBoard implements DataPortListener, TicketDrivingDevice, CardReaderListener, FieldNetListener, Watchable, Monitorable, DeviceMonitorListener {

    private DataPort port;

    protected final Debug debug = new Debug(DebugItem.IOBOARD);

    private boolean initEventSent = false;

    private boolean[] ledState = new boolean[]{true, true, true};

    private long lastDataReceived = VM.upMillis();
    private long lastDataReceiveTimeoutLog = VM.upMillis();
    private long lastAckReceived = VM.upMillis();
    private long lastAlertReceived = VM.upMillis();
    private long lastStatusSent = -1l;
    private long lastStatusRead = -1l;
    private long buttonTime = -1l;
    private long armUpTime = -1l;
    private long armDownTime = -1l;
    private final Object armUpRetryChecking = new Object();
    private long armUpRetryCount = 0l;

    private long lastAckPulse = 0l;

    private boolean passingVehicleDataSaved = false;
    private long passingVehicleResetRetry = VM.upMillis();

    private Thread sensorCheckingThread = null;

    private boolean rxErrorBefore = false;
    private boolean receTimeoutRetry = false;

    private boolean enableTicketButton = false;

    private boolean ackPulseMissed = true;

    private boolean dsrPresenceOverride = false;
    private boolean dsrWaitRemoteFalling = false;

    private final Object txCheckLock = new Object();
    private int txAaCheck = 0;
    private int txEchoCheck = 0;

    private boolean errTx = false;
    private long errAck = -1l;
    private long errRx = -1000l;
    private long errDsr = -1000l;

    private BarrierDriver barrierDriver = null;

    private boolean protectionActivated = false;

    private int armUpRetry = 2;
    private int echoTimeout = 200;
    private int receTimeout = 500;

    private int version = 1;

    private boolean dsrCutPresence = false;

    private boolean EndDownReset = false;

    private long ackPulseWidth = 1000l;

    private long ackPulseTimeout = 3000l;

    private boolean genRtsPulse = false;

    protected CardReader readingDevice = null;

    private IOControlMonitor monitor = null;

    private RateLogger commRateLogger;

    private CountLogger commErrorLogger;

    private CountLogger commChannelErrorLogger;

    /**
     * Checks the link to the board for missing responses, echo/arrival count
     * mismatches and the remote presence pulse.
     */
    private void checkNoResponse() {
        // Check status echo (version 2 and later)
        if (version > 1 && lastStatusSent != -1l) {
            long timeout = VM.upMillis() - lastStatusSent;
            // The echo counts as missing when no status has been read since the last status was
            // sent, and the echo timeout has passed.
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
            if (!rxErrorBefore) {
                notifyException(IOBoardTriggerType.READ_ERROR, new Exception("Receive Timeout"));
                rxErrorBefore = true;
                if (null != commErrorLogger) {
                    commErrorLogger.incCount(1, 1.0);
                }
                // The log mark is set to the moment silence was declared, not to now, so the first
                // repeat count below falls one receive timeout plus one echo timeout after that
                // moment.
                lastDataReceiveTimeoutLog = lastDataReceived + receTimeout + receTimeout + echoTimeout;
            }
            if (version > 1) {
                // During a long silence this counts one more error about every 1400 ms with the
                // defaults. The mark is pushed ahead by another 700 ms, so each repeat comes 700
                // ms after the previous one.
                if (lastDataReceiveTimeoutLog + receTimeout + echoTimeout < VM.upMillis()) {
                    lastDataReceiveTimeoutLog = VM.upMillis() + receTimeout + echoTimeout;
                    if (null != commErrorLogger) {
                        commErrorLogger.incCount(1, 1.0);
                    }
                    if(null != commRateLogger){
                        commRateLogger.incBaseValue(1, 1);
                    }
                    // Communication failure is reported only when neither an AA nor an alert has
                    // come in for 30 s, so a board that still toggles DSR is not flagged by
                    // receive silence alone.
                    if(null != monitor && lastAckReceived + 30000 < VM.upMillis() && lastAlertReceived + 30000 < VM.upMillis()){
                        monitor.setCommFailure();
                    }
                }
                sendCmd(IOControlCommand.READ_STATUS);
            }
        } else {
            // Within the silence window, a single receive timeout (500 ms by default) triggers one
            // round of read requests. The receTimeoutRetry flag keeps this to one round until data
            // arrives again.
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
                // Both counters are compared in units of 20, so small drift does not count as a
                // mismatch. For example, echo 45 and aa 39 give 2 and 1, a mismatch, while 39 and
                // 21 give 1 and 1, a match.
                int echo = txEchoCheck / 20;
                int aa = txAaCheck / 20;
                if (echo != aa) {
                    if (echo > aa) { // Board.Tx > PC.Rx
                        // Logging and reporting are held to once per second for each direction.
                        // The counters are cleared on every mismatch, whether or not it was
                        // reported.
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
            // A PCT error is cleared once 3 s have passed since it was set.
            if (-1l != errAck && errAck + 3000l < VM.upMillis()) {
                debug.log(4, "Comm", "Conn", "[PC DTR > Board PCT] restored");
                errAck = -1l;
            }
            // This runs on every check while no ACK error is pending, not only when one is
            // cleared.
            if(errAck == -1l && null != monitor){
                monitor.setCommNormal(2);
            }
            // Retry resetting the passing vehicle count while saved data is pending
            if (passingVehicleDataSaved) {
                // The reset command is repeated every 10 s until the saved flag is cleared.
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
                    // Versions 1 and 2 toggle RTS every ackPulseWidth ms (1000 by default),
                    // producing a pulse the remote side can see. The remote side counts as gone
                    // when CD has not changed for ackPulseTimeout ms (3000 by default).
                    if (lastAckPulse <= VM.upMillis() - ackPulseWidth) {
                        port.setRTS(!port.isRTS());
                        lastAckPulse = VM.upMillis();
                    }
                    if (port.lastCDTime() < VM.upMillis() - ackPulseTimeout) {
                        // ackPulseMissed starts as true, so the first pulse that arrives is
                        // reported as a connection.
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
                            // On reconnect the override takes the current DSR level, so the remote
                            // side's DSR decides whether the local presence loop is cut.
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
                    // Version 3 sends the RTS pulse only when genRtsPulse is set. Otherwise RTS is
                    // held low.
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

                    // The remote pulse counts as present only when both a CD rising edge and a CD
                    // falling edge occurred within ackPulseTimeout. A CD line stuck high or stuck
                    // low therefore never sets the override.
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
                        if (dsrPresenceOverride) {
                            debug.log(5, "CD", "Restore", "Remote side stop pulse , restore local presence loop");
                            dsrPresenceOverride = false;
                            dsrWaitRemoteFalling = false;
                            fireDsrControlledPresentLoopEvent();
                            // The status is read again after the override is restored, so the real
                            // state of the local presence loop is reported once more.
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
        synchronized (txCheckLock) {
            // Each AA pulse stands for 10 commands received by the board and is subtracted from
            // the count. The guard keeps the value from wrapping past Integer.MIN_VALUE.
            if (txAaCheck > Integer.MIN_VALUE) {
                txAaCheck -= 10;
            }
        }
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
        synchronized (armUpRetryChecking) {
            // The retry count is reloaded from armUpRetry only when it differs. Calling this again
            // does not log a second time.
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

    /**
     * Uses -1 for "no time difference", so the log omits the millisecond figure.
     */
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
        IOBoardEvent ioe = new IOBoardEvent(mappedSource, edge);
        switch (edge) {
            case RISING:
                switch (mappedSource) {
                    case EP:
                        // The barrier driver is told of limit switches even before the init event
                        // is sent. The arm-up timers and vehicle-count effects wait for init.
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
                            // The vehicle count is reset at EndDown only when presence cutting and
                            // EndDownReset are both enabled.
                            if (dsrCutPresence && EndDownReset) {
                                setVehicleCount(0);
                                restoreOtherSidePresent("End Down Reset");
                            }
                        }
                        break;
                    case BBS:
                    case AS:
                        if (initEventSent && !protectionActivated) {
                            // Protection stays active from the first absent or BBS rise until it
                            // is released, so a second rise does not call the driver again.
                            protectionActivated = barrierDriver.absentLoopTriggered();
                        }
                        break;
                    case TB:
                        buttonTime = VM.upMillis();
                        debug.log(5, "Input", "Hold", "Counting Button hold...");
                        if (!enableTicketButton) {
                            debug.log(5, "Input", "Ignore", "Trigger ignored because button not enabled");
                            // A disabled button still records the press time for hold counting,
                            // but returns before any event is fired.
                            return;
                        }
                        break;
                    case S1:
                    case S2:
                        if (null != sensorCheckingThread) {
                            try {
                                // Any sensor edge interrupts the waiting checker thread.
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
                        if (initEventSent && protectionActivated) {
                            protectionActivated = false;
                            // Lowering the barrier runs on a separate thread, so this event path
                            // does not block while the barrier moves.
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
                            // A vehicle leaving the absent loop lowers the count only when
                            // protection did not handle that pass. A pass that raised protection
                            // only clears the flag.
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
                        // Version 1 has a separate off command for each LED. Version 2 uses one
                        // command for all. Version 3 sends nothing here.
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
        // Reached for every edge except a disabled ticket button.
        fireEvent(ioe);
    }
    // </editor-fold>
}
