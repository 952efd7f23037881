package dksh.dataport.protocol.mcp;

import dksh.dataport.DataPort;
import dksh.dataport.DataPortException;
import dksh.dataport.DataPortListener;
import dksh.debug.Debug;
import dksh.debug.DebugItem;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;

/**
 * The MCP Protocol running on a {@link DataPort}, implements the {@link DataPortListener}
 */
public class McpProtocol implements DataPortListener {

    /**
     * Number of times an S-Frame request or I-Frame is sent before giving up; baudSync ignores it
     * and always allows 25 tries.
     */
    public static int MAX_RETRY = 3;
    /**
     * Milliseconds waited after each send for a reply to set frameResult; sleep() polls every 10
     * ms, so 150 means up to 15 polls.
     */
    public static int RETRY_WAIT = 150;
    // Logging
    protected static final Debug debug = new Debug(DebugItem.DATAPORT, "MCP");
    // other
    private final DataPort port;
    /**
     * Sequence numbers alternate between 0 and 1; a received RESYNC request or response resets
     * both to 0.
     */
    private int sendSeq = 0;
    private int nextSeq = 0;
    // Flags
    private boolean processingRx = false;
    private boolean processingTx = false;
    private boolean isClosing = false;
    private boolean inBaudSync = false;
    // Rx Frame
    private McpFrame receFrame = null;
    /**
     * -1 means no answer yet, 0 success, any other value failure; the wait loops stop as soon as
     * it leaves -1.
     */
    private int frameResult = -1;
    // Data
    private int[] txAppData;
    private int[] rxAppData;
    private ArrayList<McpListener> listeners = new ArrayList<McpListener>();

    /**
     * Create a new MCP instance
     * 
     * @param port
     *            the {@link DataPort} for MCP to communicate with remote machine
     */
    public McpProtocol(DataPort port) {
        this.port = port;
        // Sends are flushed by hand so a whole frame leaves at once.
        this.port.setAutoFlush(false);
        this.port.addDataPortListener(this);
    }

    /**
     * Close Mcp
     */
    public void close() {
        // Set before detaching so the wait loops in sleep() and baudSync() stop early.
        this.isClosing = true;
        this.port.removeDataPortListener(this);
        listeners.clear();
        listeners.trimToSize();
    }

    /**
     * Add a {@link McpListener}
     * 
     * @param listener
     *            New listener to be added as the target. If this {@link McpListener} instance has already been added
     *            then it will not be added again.
     */
    public void addMcpListener(McpListener listener) {
        if (this.listeners.contains(listener))
            return;
        this.listeners.add(listener);
    }

    /**
     * Remove {@link McpListener} from notifying
     * 
     * @param listener
     *            existing {@link McpListener} target which will be removed from the list of listeners. If not exist,
     *            nothing will happen.
     */
    public void removeMcpListener(McpListener listener) {
        if (!this.listeners.contains(listener))
            return;
        this.listeners.remove(listener);
        this.listeners.trimToSize();
    }

    /**
     * Get the last received data bytes.
     * 
     * @return last received data bytes, or <code>{ -1 }</code> if none
     */
    public int[] getReceivedData() {
        if (null != rxAppData)
            return rxAppData;
        // A fresh one-element array is returned each time, so a caller cannot tell it apart from a
        // real payload of a single -1.
        int[] rxData = { -1 };
        return rxData;
    }

    // sleep function with timeout
    private void sleep(int ms) throws InterruptedException {
        int retry = 0;
        // Anything under 10 ms would give zero poll rounds, so at least one 10 ms wait is taken.
        if (ms < 10)
            ms = 10;
        // Ends at the first answer, at timeout or on close; e.g. 150 ms gives at most 15 rounds of
        // 10 ms.
        while ((frameResult == -1) && (retry < (ms / 10)) && !isClosing) {
            Thread.sleep(10);
            retry++;
        }
        // Waits for a frame still being parsed, so frameResult is read only after
        // processReceivedFrame has finished.
        while (processingRx && !isClosing) {
            Thread.sleep(10);
        }
    }

    /**
     * Do Baud Sync
     * 
     * @return <code>true</code> if baudsync result is success, <code>false</code> otherwise
     * @throws InterruptedException
     *             if the current thread is interrupted
     * @throws DataPortException
     *             if the underlying DataPort threw an Exception
     */
    public synchronized boolean baudSync() throws InterruptedException, DataPortException {
        try {
            // While set, notifyCommunicationError does not answer errors with a RESYNC request.
            inBaudSync = true;
            processingTx = true;
            frameResult = -1;
            int retry = 0;
            // Stale bytes and a half-parsed header are dropped so the next frame is read from its
            // start.
            port.clearRx();
            receFrame = null;
            // Unlike reSync and reset, this loop allows 25 tries regardless of MAX_RETRY.
            while ((frameResult == -1) && (retry < 25) && !isClosing) {
                if (port.txData(new SFrame(SFrameType.REQUEST, SFrameCommand.BAUDSYNC).getFrameData()) && port.flush()) {
                    sleep(RETRY_WAIT);
                    retry++;
                } else if (!isClosing) { // tx failed, re-open the port now
                    debug.log(4, "Port Tx failed , re-open port now");
                    retry++;
                    port.reOpenPort();
                }
                while (processingRx)
                    Thread.sleep(10);
            }
            processingTx = false;
            inBaudSync = false;
        } catch (InterruptedException ie) {
            // Flags are cleared on each failure path so later frames are not taken as answers to
            // this request.
            processingTx = inBaudSync = false;
            throw ie;
        } catch (DataPortException dpe) {
            processingTx = inBaudSync = false;
            throw dpe;
        }
        return (frameResult == 0);
    }

    /**
     * Do Resync
     * 
     * @return <code>true</code> if resync result is success, <code>false</code> otherwise
     * @throws InterruptedException
     *             if the current thread is interrupted
     * @throws DataPortException
     *             if the underlying DataPort threw an Exception
     */
    public synchronized boolean reSync() throws InterruptedException, DataPortException {
        try {
            processingTx = true;
            frameResult = -1;
            int retry = 0;
            port.clearRx();
            receFrame = null;
            while ((frameResult == -1) && (retry < MAX_RETRY) && !isClosing) {
                if (port.txData(new SFrame(SFrameType.REQUEST, SFrameCommand.RESYNC).getFrameData()) && port.flush()) {
                    sleep(RETRY_WAIT);
                    retry++;
                } else if (!isClosing) { // tx failed, re-open the port now
                    debug.log(4, "Port Tx failed , re-open port now");
                    retry++;
                    port.reOpenPort();
                }
                while (processingRx)
                    Thread.sleep(10);
            }
            processingTx = false;
        } catch (InterruptedException ie) {
            processingTx = false;
            throw ie;
        } catch (DataPortException dpe) {
            processingTx = false;
            throw dpe;
        }
        return (frameResult == 0);
    }

    /**
     * Reset Remote
     * 
     * @return <code>true</code> if reset result is success, <code>false</code> otherwise
     * @throws InterruptedException
     *             if the current thread is interrupted
     * @throws DataPortException
     *             if the underlying DataPort threw an Exception
     */
    public synchronized boolean reset() throws InterruptedException, DataPortException {
        try {
            processingTx = true;
            frameResult = -1;
            int retry = 0;
            port.clearRx();
            receFrame = null;
            while ((frameResult == -1) && (retry < MAX_RETRY) && !isClosing) {
                if (port.txData(new SFrame(SFrameType.REQUEST, SFrameCommand.RESET).getFrameData()) && port.flush()) {
                    sleep(RETRY_WAIT);
                    retry++;
                } else if (!isClosing) { // tx failed, re-open the port now
                    debug.log(4, "Port Tx failed , re-open port now");
                    retry++;
                    port.reOpenPort();
                }
                while (processingRx)
                    Thread.sleep(10);
            }
            processingTx = false;
        } catch (InterruptedException ie) {
            processingTx = false;
            throw ie;
        } catch (DataPortException dpe) {
            processingTx = false;
            throw dpe;
        }
        return (frameResult == 0);
    }

    /**
     * Send data to remote as an I-Frame. After complete data transfer, an R-Frame will be sent to tell the receiver
     * the last I-Frame has been received.
     * 
     * @param appData
     *            Data to be sent
     * @return <code>true</code> if sendInfo success, <code>false</code> otherwise
     * @throws InterruptedException
     *             if the current thread is interrupted
     * @throws DataPortException
     *             if the underlying DataPort threw an Exception
     */
    public synchronized boolean sendInfo(int[] appData) throws InterruptedException, DataPortException {
        try {
            processingTx = true;
            frameResult = -1;
            // rxAppData is cleared so getReceivedData gives { -1 } until the reply I-Frame
            // arrives.
            txAppData = appData;
            rxAppData = null;
            int retry = 0;
            while ((frameResult == -1) && (retry < MAX_RETRY) && !isClosing) {
                // Each retry sends the same sequence numbers; only the reply I-Frame moves them
                // on.
                if (port.txData(new IFrame(sendSeq, nextSeq, appData).getFrameData()) && port.flush()) {
                    sleep(RETRY_WAIT);
                    retry++;
                } else if (!isClosing) { // tx failed, re-open the port now
                    debug.log(4, "Port Tx failed , re-open port now");
                    retry++;
                    port.reOpenPort();
                }
                while (processingRx)
                    Thread.sleep(10);
            }
            if (0 == frameResult) { // sent OK, send R frame
                port.txData(new RFrame(false, nextSeq).getFrameData());
                port.flush();
            }
            processingTx = false;
        } catch (InterruptedException ie) {
            processingTx = false;
            throw ie;
        } catch (DataPortException dpe) {
            processingTx = false;
            throw dpe;
        }
        return (frameResult == 0);
    }

    private void processReceivedFrame() throws Exception {
        try {
            // Dumping the frame is skipped unless debug level 9 is on for DATAPORT.
            if (DebugItem.DATAPORT.accept(9))
                receFrame.printReceivedData();
            debug.log(9, "Frame", "Type = " + receFrame.getType());
            switch (receFrame.getType()) {
            case SFRAME:
                debug.log(9, "S-Frame", "S-Type : " + receFrame.getSFrameType());
                switch (receFrame.getSFrameType()) {
                case REQUEST:
                    debug.log(9, "S-Frame", "Request : " + receFrame.getSFrameCommand());
                    switch (receFrame.getSFrameCommand()) {
                    case RESYNC:
                        McpFrame replyFrame = new SFrame(SFrameType.RESPONSE, SFrameCommand.RESYNC);
                        replyFrame.setData(new int[] { 0 });
                        port.txData(replyFrame.getFrameData());
                        port.flush();
                        // Answering a peer's RESYNC resets both numbers to 0, matching the peer.
                        sendSeq = 0;
                        nextSeq = 0;
                        break;
                    }
                    break;
                case RESPONSE:
                    debug.log(9, "S-Frame", "Response : " + receFrame.getSFrameCommand());
                    switch (receFrame.getSFrameCommand()) {
                    case RESYNC:
                        // A response with no data leaves frameResult at -1, so the sender keeps
                        // waiting or retrying.
                        if (null != receFrame.getAppData() && receFrame.getAppData().length > 0) {
                            // The first data byte is the status: 0 means success.
                            frameResult = receFrame.getAppData()[0];
                            sendSeq = 0;
                            nextSeq = 0;
                        }
                        break;
                    case BAUDSYNC:
                    case RESET:
                        if (null != receFrame.getAppData() && receFrame.getAppData().length > 0)
                            frameResult = receFrame.getAppData()[0];
                        break;
                    }
                    break;
                }
                break;
            case IFRAME:
                debug.log(9, "I-Frame", "EDC Type: " + receFrame.getIFrameEDCType());
                debug.log(9, "I-Frame", "Send Seq: " + receFrame.getSendSeq() + " (" + sendSeq + ")");
                debug.log(9, "I-Frame", "Next Seq: " + receFrame.getNextSeq() + " (" + nextSeq + ")");

                // if received frame has the expected seq number
                if (nextSeq == receFrame.getSendSeq()) {
                    // Is this I-Frame the response for the one sent before? yes
                    if (processingTx) {
                        // A reply arriving while a send is pending is stored for getReceivedData
                        // and is not passed to listeners.
                        rxAppData = receFrame.getAppData();
                        // send next seq number to remote
                        sendSeq = receFrame.getNextSeq();
                        nextSeq = receFrame.getNextSeq();
                        debug.log(9, "I-Frame", "New Send Seq : " + sendSeq + " , Next Seq : " + nextSeq);
                        // change frame result state
                        frameResult = 0;
                    } else { // this is new frame received
                        debug.log(9, "I-Frame", "Data Received");
                        // send next seq number to remote
                        sendSeq = receFrame.getSendSeq();
                        // Sequence numbers toggle: 0 gives 1, 1 gives 0.
                        nextSeq = (sendSeq + 1) % 2;
                        debug.log(9, "I-Frame", "New Send Seq : " + sendSeq + " , Next Seq : " + nextSeq);
                        // The R-Frame names the sequence number expected next, acknowledging this
                        // frame.
                        port.txData(new RFrame(false, nextSeq).getFrameData());
                        port.flush();
                        final int[] recedata = receFrame.getAppData();
                        for (final McpListener listener : listeners) {
                            // Each listener runs on its own thread so a slow one cannot stall
                            // reception; the order of delivery is not fixed.
                            new Thread("MCP Listener Thread") {
                                public void run() {
                                    listener.mcpDataArrived(recedata);
                                }
                            }.start();
                        }
                    }
                } else {
                    // seq number mismatch fails the pending transmission
                    if (processingTx)
                        frameResult = 1;
                    debug.log(9, "I-Frame", "Seq number not match");
                }
                break;
            case RFRAME:
                debug.log(9, "R-Frame", "POLL : " + receFrame.getRFramePoll());
                debug.log(9, "R-Frame", "Next Seq: " + receFrame.getNextSeq() + " (" + nextSeq + ")");
                // An R-Frame sets both counters to the peer's next sequence number.
                sendSeq = receFrame.getNextSeq();
                nextSeq = receFrame.getNextSeq();
                // send next seq number to remote if POLL is TRUE
                if (receFrame.getRFramePoll()) {
                    port.txData(new RFrame(false, nextSeq).getFrameData());
                    port.flush();
                }
                break;
            }
        } catch (Exception e) {
            // only throw exception when port is still open
            if (!port.isClosed()) {
                // Errors raised while the port is closed are dropped, since they come from the
                // shutdown.
                throw e;
            }
        }
    }

    // handle received frames: first the 6-byte header, then the data and its EDC
    @Override
    public void notifyDataAvailable(InetSocketAddress addr) {
        // Guards against re-entry while a frame is being parsed; data arriving meanwhile is read
        // by the recursive call.
        if (processingRx) {
            return;
        }
        processingRx = true;

        try {
            if (null == receFrame) {
                // do not process if length not ok
                if (port.length() >= 6) {
                    // The header is only previewed, so on a bad check byte a single byte is
                    // dropped and parsing moves on by one byte.
                    String headerHexStr = port.previewHex(6, true);
                    String[] headerHexDataStr = headerHexStr.split(" ");
                    int[] headerHexData = new int[headerHexDataStr.length];
                    for (int i = 0; i < headerHexDataStr.length; i++) {
                        headerHexData[i] = Integer.parseInt(headerHexDataStr[i], 16);
                        // Keeps each value in the 0 to 255 byte range.
                        headerHexData[i] &= 0xff;
                    }
                    receFrame = new McpFrame(headerHexData);
                    // check if HEDC value match
                    if (headerHexData[headerHexData.length - 1] == receFrame.getHEDC()) {
                        // remove header data from buffer
                        port.clearRx(6);
                        // Cleared first, or the recursive call would return at once and the body
                        // would not be read.
                        processingRx = false;
                        notifyDataAvailable(null); // call recursively
                    } else {
                        // Drops one byte so a frame start can be found one position later.
                        port.rxData();
                        receFrame = null;
                    }
                }
            } else { // receFrame != null
                // Waits until the body and its one check byte are all buffered; McpFrame sizes the
                // app data array from the header.
                if (port.length() >= receFrame.getAppData().length + 1) {
                    int[] data = new int[receFrame.getAppData().length];
                    for (int i = 0; i < data.length; i++)
                        data[i] = port.rxData();
                    if (receFrame.setData(data)) { // length ok
                        // A check byte not yet buffered counts as a mismatch, and the frame is
                        // dropped.
                        if (port.ready() && (port.rxData() == receFrame.getEDC())) { // EDC ok
                            processReceivedFrame();
                            receFrame = null;
                            processingRx = false;
                            // More frames may already be buffered, so parsing goes on before
                            // returning.
                            notifyDataAvailable(null); // call recursively
                        } else { // drop the frame, as EDC value differs
                            debug.log(9, "Rx Err", "Data EDC not match");
                            receFrame = null;
                        }
                    } else {
                        debug.log(9, "Rx Err", "Data length not match");
                        receFrame = null;
                    }
                }
            }
        } catch (Exception e) {
            if (!isClosing)
                debug.log(9, "Rx Err", e);
            // Any parse error drops the half-read frame so the next call starts again at a header.
            receFrame = null;
        }

        processingRx = false;
        return;
    }

    @Override
    public void notifyCommunicationError() {
        // During baud sync, errors are expected and do not start a RESYNC.
        if (inBaudSync)
            return;
        // trigger a Resync
        frameResult = 1;
        if (port.txData(new SFrame(SFrameType.REQUEST, SFrameCommand.RESYNC).getFrameData()))
            port.flush();
    }

    @Override
    public void notifyTcpDisconnected(InetAddress addr) {
    }

    @Override
    public void notifyTcpConnected(InetAddress addr) {
    }
}
