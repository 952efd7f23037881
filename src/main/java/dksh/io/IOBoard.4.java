package dksh.io;

import dksh.card.CardReaderListener;
import dksh.card.TicketDrivingDevice;
import dksh.dataport.DataPort;
import dksh.dataport.DataPortException;
import dksh.dataport.DataPortListener;
import dksh.debug.Debug;
import dksh.debug.DebugItem;
import dksh.devmon.CountLogger;
import dksh.devmon.DeviceMonitorListener;
import dksh.devmon.Monitorable;
import dksh.fieldnet.FieldNetListener;
import dksh.util.VM;
import dksh.util.Watchable;

public class IOBoard implements DataPortListener, TicketDrivingDevice, CardReaderListener, FieldNetListener, Watchable,
        Monitorable, DeviceMonitorListener {
    private DataPort port;
    protected final Debug debug = new Debug(DebugItem.IOBOARD);
    private boolean motorWorking = true;
    private boolean motorOffSent = false;
    private long lastStatusSent = -1;
    private boolean kill = true;
    private boolean txErrorBefore = false; // mark whether TX has error before.
    // In case TX error already happen, no need to send exception everytime.
    private boolean rxErrorBefore = false;// mark whether RX has error before.

    // In case RX error already happen, no need to send exception everytime.
    private final Object txCheckLock = new Object();
    private int txAaCheck = 0;
    private int txEchoCheck = 0;
    private int sendInterval = 30; // wait time(in millisecond) after a command
    // to do next.
    private int delayStop = 15; // wait time(in millisecond) after a fast stop
    // command executed then do next.

    private int version = 1;
    private IOControlMonitor monitor = null;
    private CountLogger commErrorLogger;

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
            boolean preSend = false;

            while (!kill) {
                try {
                    long nextstart = VM.upMillis() + sendInterval;
                    IOControlCommand cmd = getBuffer();

                    if (null != cmd) {
                        if (!txErrorBefore) {
                            if (version == 1) {
                                switch (cmd) {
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
                                case READ_STATUS:
                                    preSend = true;

                                    // motor off was sent but the motor still
                                    // works, so send motor off again
                                    if (motorOffSent && motorWorking)
                                        sendCmd(IOControlCommand.MOTOR_OFF);

                                    break;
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
                                boolean logCmd = (cmd != IOControlCommand.READ_STATUS) && (cmd != IOControlCommand.TICKET_QUERY)
                                        && (cmd != IOControlCommand.QUERY_VARIABLES);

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
                                try {
                                    debug.log(4, "Comm", "Tx", "Port Tx failed , re-open port now");

                                    port.reOpenPort();

                                    sendCmd(cmd);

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
                    try {
                        sleep(1);
                    }
                    catch (Exception e) {
                    }
                }
                catch (Exception e) {
                }

                if (version == 1)
                    sendCmd(IOControlCommand.READ_STATUS);
            } // while (!kill) {
        }
    }
}
