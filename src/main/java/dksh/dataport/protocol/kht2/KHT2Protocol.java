/*
 * Sends single-byte commands over a DataPort and reads the replies. Each public command method
 * wraps sendCommand in its own retry loop. sendCommand clears the receive buffer, writes a
 * KHT2Frame, flushes, and waits through sleep for ACK or NAK. For commands that expect data it
 * then calls waitResponse, which collects a frame up to ETX plus the check byte and validates it
 * as a KHT2Response. waitSensor repeats status requests until the CardLocation flags match, and
 * the retry counts and waits are static fields shared by every instance.
 */
package dksh.dataport.protocol.kht2;

import dksh.dataport.DataPort;
import dksh.dataport.DataPortException;
import dksh.debug.Debug;
import dksh.debug.DebugItem;
import dksh.util.StringTool;
import dksh.util.VM;

import java.io.IOException;
import java.util.HashMap;

public class KHT2Protocol {

    /**
     * Attempts per sendCommand call; each command method repeats sendCommand MAX_COMMAND_RETRY
     * times, so with 3 and 2 one call can send up to 6 frames.
     */
    public static int MAX_SEND_RETRY = 3;
    /**
     * Passed to sleep as the ACK/NAK wait, so 50 ms becomes 5 polls of 10 ms.
     */
    public static int SEND_RETRY_WAIT = 50; //ms
    public static int MAX_COMMAND_RETRY = 2;
    public static int MAX_RESPONSE_RETRY = 2;
    /**
     * ETX wait per waitResponse attempt; with MAX_RESPONSE_RETRY at 2, a reply has about 100 ms to
     * arrive before sendCommand resends.
     */
    public static int RESPONSE_RETRY_WAIT = 50; //ms
    
    protected static final Debug debug = new Debug(DebugItem.DATAPORT, "KHT2");
    private final DataPort port;
    private boolean isClosing = false;
    @SuppressWarnings("FieldMayBeFinal")
    private HashMap<KHT2Status, Boolean> prevStatus = new HashMap<>();

    public KHT2Protocol(DataPort port) {
        this.port = port;
        // Auto-flush is off, so sendCommand pushes each frame out with an explicit flush and
        // treats a failed flush like a failed write.
        port.setAutoFlush(false);
        prevStatus.put(KHT2Status.DISPENSER_JAM, false);
        prevStatus.put(KHT2Status.FEED_JAM, false);
        prevStatus.put(KHT2Status.CARD_EMPTY, false);
        prevStatus.put(KHT2Status.LOW_WARNING, false);
    }

    public void close() {
        isClosing = true;
    }
    
    /**
     * Polls the port in 10 ms steps until the awaited data arrives or the time runs out.
     */
    private boolean sleep(int ms, boolean waitETX, int etxShift, boolean waitAck) throws InterruptedException, IOException {
        
        // Returns true when the awaited input is present, and false on timeout or, in ACK mode, as
        // soon as a NAK is seen. waitETX takes precedence over waitAck; with both false it only
        // waits for port.ready().
        int retry = 0;

        // set default check time
        if (ms < 10) {
            ms = 10;
        }
        // Now a count of 10 ms polls, rounded down: 50 gives 5, 25 gives 2, and anything under 10
        // gives 1. Each poll also spends time on port checks, so the real wait is longer.
        ms = ms / 10;

        int etx = -1;
        int ack = -1;
        int nak = -1;
        int len = 0;
        while (retry < ms) {
            try {
                // An interrupt here is logged and passed on, which ends the wait.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                debug.log(9, "Rx Chk", "interrupted");
                throw e;
            }
            if (waitETX) {
                etx = port.etxPosition();
                len = port.length();
                debug.log(9, "Rx Chk", "Etx=" + etx + " Len=" + len);
                // With etxShift -1 any ETX ends the wait; otherwise etxShift more bytes must
                // follow it. waitResponse passes 1, so with ETX at index 3 the buffer needs 5
                // bytes, the check byte included.
                if (etxShift == -1 && etx != -1) {
                    return true;
                } else if (etxShift != -1 && etx != -1 && etx + 1 + etxShift <= len) {
                    return true;
                }
            } else if (waitAck) {
                // wait ack
                ack = port.ackPosition();
                len = port.length();
                debug.log(9, "Rx Chk", "Ack=" + ack + " Len=" + len);
                if (ack != -1) {
                    return true;
                } else {
                    // check nak
                    nak = port.nakPosition();
                    len = port.length();
                    debug.log(9, "Rx Chk", "Nak=" + nak + " Len=" + len);
                    if (nak != -1) {
                        return false;
                    }
                }
            } else if (!waitETX && !waitAck) {
                len = port.length();
                debug.log(9, "Rx Chk", "Len=" + len);
                if (port.ready()) {
                    return true;
                }
            }
            retry++;
        }
        debug.log(9, "Rx Chk", "timeout");
        return false;
    }

    /**
     * Synchronized so two threads never interleave frames and replies on this port. Returns the
     * reply, a one-byte ACK response for commands without data, or null after MAX_SEND_RETRY
     * failed attempts; IOException and DataPortException from the port propagate.
     */
    public synchronized KHT2Response sendCommand(KHT2Command command) throws InterruptedException, IOException, DataPortException {
        int retry = 0;
        while (retry < MAX_SEND_RETRY) {
            // Dropping leftover input first keeps a stale ACK or ETX from an earlier exchange from
            // being taken as this reply.
            port.clearRx();
            if (!port.txData(new KHT2Frame(command).getFrameData()) || !port.flush()) {
                debug.log(4, "Port Tx failed , re-open port now");
                // A failed write or flush reopens the port and still counts as one attempt.
                port.reOpenPort();
            } else if (sleep(SEND_RETRY_WAIT, false, -1, true)) {
                // wait ack
                int chkACK = port.rxData();
                // The byte read must be 6 (ACK); anything else is logged and the frame is resent.
                // A NAK or timeout in sleep goes straight to the next attempt.
                debug.log(9, "Rx", chkACK == 6 ? "ACK" : StringTool.getHexString(chkACK));
                if (chkACK == 6) {
                    try {
                        if (command.waitResponse()) {
                            KHT2Response response = waitResponse();
                            if (null != response) {
                                return response;
                            }
                        } else {
                            // Commands without data get a synthetic one-byte reply, so callers can
                            // test isACK() the same way.
                            return new KHT2Response(new int[]{6});
                        }
                    } catch (InterruptedException ie) {
                        // Interrupts pass through; any other failure, such as a reply rejected by
                        // the KHT2Response checks, is logged and the frame resent.
                        throw ie;
                    } catch (Exception e) {
                        debug.log(e);
                    }
                } else {
                    debug.log(9, "Err", "Not Ack");
                }
            }
            retry++;
        }
        return null;
    }

    /**
     * Makes up to MAX_RESPONSE_RETRY waits for ETX plus one byte, then reads the frame from STX
     * through the check byte. Returns null if nothing complete arrives or the length check fails;
     * a frame failing the KHT2Response checks throws back to sendCommand.
     */
    public KHT2Response waitResponse() throws InterruptedException, IOException, Exception {
        int retry = 0;
        while (retry < MAX_RESPONSE_RETRY) {
            if (sleep(RESPONSE_RETRY_WAIT, true, 1, false)) {
                int etxPos = port.etxPosition();
                // ETX at index 0 would leave no room for STX, so only positive positions are read.
                if (etxPos > 0) {
                    // ETX POS check /////////
                    debug.log(9, "Rx", "ETX found");
                    // A frame is taken only if the first byte previews as hex "02" (STX);
                    // otherwise one byte is read off and logged before the next wait.
                    if ("02".equals(port.previewHex(1))) {
                        debug.log(9, "Rx", "STX found");
                        // receive all DATA
                        if (port.length() < etxPos + 1) {
                            debug.log(9, "Rx Err", "No BCC");
                            return null;
                        } else {
                            // Reads through the byte after ETX: with ETX at index 3 that is 5
                            // bytes (STX, two payload bytes, ETX and the check byte), the length
                            // the KHT2Response getters require.
                            int[] data = port.rxData(etxPos + 2);
                            if (null != data) {
                                return new KHT2Response(data);
                            }
                        }
                    } else {
                        // no STX
                        debug.log(9, "Rx Err", "STX not found , received = " + StringTool.getHexString(port.rxData()));
                    }
                } else {
                    debug.log(9, "Rx Err", "incorrect ETX pos : " + etxPos);
                }
            }
            retry++;
        }
        return null;
    }
    
    /**
     * Sends ERROR_CLEAR up to MAX_COMMAND_RETRY times and returns true on the first ACK.
     * IOException is logged and turned into false, while interrupts and DataPortException reach
     * the caller. The other command methods below follow this same pattern.
     */
    public boolean errorClear() throws InterruptedException, DataPortException {
        try {
            debug.log(8, "ErrorClear");
            int retry = 0;
            while (retry < MAX_COMMAND_RETRY) {
                KHT2Response response = sendCommand(KHT2Command.ERROR_CLEAR);
                if (null != response && response.isACK()) {
                    return true;
                }
                retry++;
            }
        } catch (IOException ioe) {
            debug.log(8, ioe);
        }
        debug.log(8, "errorClear : failed");
        return false;
    }

    /**
     * Returns the first data frame received, not an ACK, so callers read it through getStatus,
     * getLocation or getVersion; null after all retries or an IOException.
     */
    public KHT2Response statusRequest() throws InterruptedException, DataPortException {
        try {
            debug.log(8, "StatusRequest");
            int retry = 0;
            while (retry < MAX_COMMAND_RETRY) {
                KHT2Response response = sendCommand(KHT2Command.STATUS_REQUEST);
                if (null != response) {
                    return response;
                }
                retry++;
            }
        } catch (IOException ioe) {
            debug.log(8, ioe);
        }
        debug.log(8, "statusRequest : failed");
        return null;
    }

    public boolean waitStandby(int timeout) throws InterruptedException {
        // Waits until all three sensors report set.
        return waitSensor(timeout, true, true, true);
    }


    public boolean waitNoCard(int timeout) throws InterruptedException {
        // Waits until all three sensors report clear.
        return waitSensor(timeout, false, false, false);
    }

    /**
     * Sleeps 10 ms before each status request and stops once the three sensor flags equal the
     * arguments exactly, with VM.upMillis setting the deadline. One status request can take
     * several retries, so the call may run past the timeout. Failed requests and replies without a
     * five-byte frame are logged and polled again.
     */
    public boolean waitSensor(int timeout, boolean sensor1, boolean sensor2, boolean sensor3) throws InterruptedException {
        long timeoutMillis = VM.upMillis() + timeout;
        while(VM.upMillis() <= timeoutMillis){
            try{
                Thread.sleep(10);
                KHT2Response response = statusRequest();
                if (null == response) {
                    continue;
                }
                CardLocation loc = response.getLocation();
                debug.log(8, loc);
                if(loc.sensor1 != sensor1 || loc.sensor2 != sensor2 || loc.sensor3 != sensor3) {
                    continue;
                }
                debug.log(8, "waitSensor : success");
                return true;
            } catch (InterruptedException ie) {
                throw ie;
            } catch (Exception e) {
                debug.log(e);
            }
        }

        debug.log(8, "waitSensor : timeout");
        return false;
    }

    public boolean issue() throws InterruptedException, DataPortException {
        try {
            debug.log(8, "Issue");
            int retry = 0;
            while (retry < MAX_COMMAND_RETRY) {
                KHT2Response response = sendCommand(KHT2Command.ISSUE);
                if (null != response && response.isACK()) {
                    return true;
                }
                retry++;
            }
        } catch (IOException ioe) {
            debug.log(8, ioe);
        }
        debug.log(8, "issue : failed");
        return false;
    }

    public boolean issueStandby() throws InterruptedException, DataPortException {
        try {
            debug.log(8, "IssueStandby");
            int retry = 0;
            while (retry < MAX_COMMAND_RETRY) {
                KHT2Response response = sendCommand(KHT2Command.ISSUE_STANDBY);
                if (null != response && response.isACK()) {
                    return true;
                }
                retry++;
            }
        } catch (IOException ioe) {
            debug.log(8, ioe);
        }
        debug.log(8, "issueStandby : failed");
        return false;
    }

    public boolean feedIn() throws InterruptedException, DataPortException {
        try {
            debug.log(8, "FeedIn");
            int retry = 0;
            while (retry < MAX_COMMAND_RETRY) {
                KHT2Response response = sendCommand(KHT2Command.FEED_IN);
                if (null != response && response.isACK()) {
                    return true;
                }
                retry++;
            }
        } catch (IOException ioe) {
            debug.log(8, ioe);
        }
        debug.log(8, "feedIn : failed");
        return false;
    }

    public boolean feedOut() throws InterruptedException, DataPortException {
        try {
            debug.log(8, "FeedOut");
            int retry = 0;
            while (retry < MAX_COMMAND_RETRY) {
                KHT2Response response = sendCommand(KHT2Command.FEED_OUT);
                if (null != response && response.isACK()) {
                    return true;
                }
                retry++;
            }
        } catch (IOException ioe) {
            debug.log(8, ioe);
        }
        debug.log(8, "feedOut : failed");
        return false;
    }

    public boolean feedStop() throws InterruptedException, DataPortException {
        try {
            debug.log(8, "FeedStop");
            int retry = 0;
            while (retry < MAX_COMMAND_RETRY) {
                KHT2Response response = sendCommand(KHT2Command.FEED_STOP);
                if (null != response && response.isACK()) {
                    return true;
                }
                retry++;
            }
        } catch (IOException ioe) {
            debug.log(8, ioe);
        }
        debug.log(8, "feedStop : failed");
        return false;
    }

    public boolean feedHold() throws InterruptedException, DataPortException {
        try {
            debug.log(8, "FeedHold");
            int retry = 0;
            while (retry < MAX_COMMAND_RETRY) {
                KHT2Response response = sendCommand(KHT2Command.FEED_HOLD);
                if (null != response && response.isACK()) {
                    return true;
                }
                retry++;
            }
        } catch (IOException ioe) {
            debug.log(8, ioe);
        }
        debug.log(8, "feedHold : failed");
        return false;
    }

    public boolean feedStandby() throws InterruptedException, DataPortException {
        try {
            debug.log(8, "FeedStandby");
            int retry = 0;
            while (retry < MAX_COMMAND_RETRY) {
                KHT2Response response = sendCommand(KHT2Command.FEED_STANDBY);
                if (null != response && response.isACK()) {
                    return true;
                }
                retry++;
            }
        } catch (IOException ioe) {
            debug.log(8, ioe);
        }
        debug.log(8, "feedStandby : failed");
        return false;
    }

    public boolean capture() throws InterruptedException, DataPortException {
        try {
            debug.log(8, "Capture");
            int retry = 0;
            while (retry < MAX_COMMAND_RETRY) {
                KHT2Response response = sendCommand(KHT2Command.CAPTURE);
                if (null != response && response.isACK()) {
                    return true;
                }
                retry++;
            }
        } catch (IOException ioe) {
            debug.log(8, ioe);
        }
        debug.log(8, "capture : failed");
        return false;
    }

    /**
     * ROM_VERSION itself is only ACKed, so the version comes from a following STATUS_REQUEST frame
     * whose two payload bytes form, for example, "1.3". A null status reply sends ROM_VERSION
     * again; any exception, interrupts included, is logged and leads to null.
     */
    public String getRomVersion() throws InterruptedException, DataPortException {
        try {
            debug.log(8, "RomVersion");
            int retry = 0;
            while (retry < MAX_COMMAND_RETRY) {
                KHT2Response response = sendCommand(KHT2Command.ROM_VERSION);
                if (null != response && response.isACK()) {
                    response = statusRequest();
                    if (null != response) {
                        return response.getVersion();
                    }
                }
                retry++;
            }
        } catch (Exception e) {
            debug.log(8, e);
        }
        debug.log(8, "romVersion : failed");
        return null;
    }
    
    /**
     * Test routine on the given serial port string. It runs five rounds of clearing errors and
     * issuing to standby, then cycles feedHold, feedStop and feedStandby five times. Each round
     * ends with a final feedHold and a wait of up to 60 s for all sensors to clear. Command
     * results are ignored.
     */
    public static void main(String[] args) {
        try {
            DebugItem.DATAPORT.setShowLevel(8);

            DataPort port = new DataPort("KHT2901 test");
            port.openPort("serial-COM1,9600,8,N,1");

            KHT2Protocol kht2 = new KHT2Protocol(port);
            
            System.out.println(kht2.getRomVersion());
            
            for (int j = 0; j < 5; j++) {

                kht2.errorClear();

                kht2.issueStandby();

                // The inner cycles run only if standby is reached within 2 s.
                if (kht2.waitStandby(2000)) {

                    try {
                        Thread.sleep(50);
                    } catch (Exception e) {
                    }

                    for (int i = 0; i < 5; i++) {
                        // Sends feedHold again until the card sits at sensors 1 and 2 with sensor3
                        // clear, at most five times.
                        int feeds = 0;
                        do {
                            kht2.feedHold();
                        } while (!kht2.waitSensor(200, true, true, false) && ++feeds < 5);
                        try {
                            Thread.sleep(5);
                        } catch (Exception e) {
                        }
                        kht2.feedStop();
                        kht2.feedStandby();
                        kht2.waitStandby(200);
                    }
                }
                
                kht2.feedHold();
                try {
                    Thread.sleep(1000);
                } catch (Exception e){}

                kht2.waitNoCard(60000);

            }

        } catch (Exception e) {
            debug.log(e);
        }
    }
    
    
}
