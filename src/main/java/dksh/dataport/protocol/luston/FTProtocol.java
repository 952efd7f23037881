/*
 * Drives a sensor over a DataPort. sendMessage resets receive state, remembers the message and
 * writes its frame; notifyDataAvailable collects incoming characters and matches them against that
 * remembered message. lastMessage is shared between the send path and the receive callback under
 * the editLastMsg lock, and the character buffer holds partial replies between notifications. A
 * matched reply is decoded into FTResponse flags and a height, then passed to every registered
 * FTListener. close stops further sends and ends the watch, and main is a console harness that
 * keeps sending one command to address 1.
 */
package dksh.dataport.protocol.luston;

import dksh.dataport.DataPort;
import dksh.dataport.DataPortDriver;
import dksh.dataport.DataPortException;
import dksh.dataport.DataPortListener;
import dksh.dataport.SerialPortDriver;
import dksh.debug.Debug;
import dksh.debug.DebugItem;
import dksh.devmon.DeviceMonitor;
import dksh.guitool.LookAndFeel;
import dksh.util.StringTool;
import dksh.util.SysTray;
import dksh.util.ThreadTracer;
import dksh.util.Watchable;
import dksh.util.Watches;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;

public class FTProtocol implements DataPortListener, Watchable {

    public final static int FT_BAUD_RATE = 9600;

    protected final Debug debug = new Debug(DebugItem.DATAPORT, "FT");

    private DataPort port;
    private DataPortDriver driver;

    /**
     * Holds received characters not yet consumed, since a reply can arrive over several
     * notifications.
     */
    private final StringBuffer buffer = new StringBuffer("");

    boolean isClosing = false;

    /**
     * Lock guarding lastMessage, which sendMessage and resetReceive write and notifyDataAvailable
     * reads.
     */
    final Object editLastMsg = new Object();
    /**
     * The message whose reply is awaited; while null, every incoming byte is discarded.
     */
    FTMessage lastMessage = null;

    private final ArrayList<FTListener> listeners = new ArrayList<FTListener>();

    public FTProtocol(int channelIndex, DataPort port) {
        debug.setMainProcess("FT-CH " + channelIndex);

        setDataPort(port);
    }

    public void setDataPort(DataPort port) {
        this.port = port;

        // With no port or no driver, the port is stored but no listener is registered and no baud
        // rate is set.
        if (null == port || null == port.getDriver())
            return;

        // Auto flush is off; sendMessage calls flush itself after txData.
        this.port.setAutoFlush(false);
        this.port.addDataPortListener(this);
        driver = port.getDriver();

        // Only serial drivers are switched to 9600 bps; other drivers keep their settings.
        if (driver instanceof SerialPortDriver) {
            if (((SerialPortDriver) driver).changeBaudRate(FT_BAUD_RATE)) {
                debug.log(9, "Switched to " + FT_BAUD_RATE + "bps");
            }
        }
    }

    public void close() {
        this.isClosing = true;
        if (null == port)
            return;

        port.removeDataPortListener(this);
        port.closePort();
    }

    public boolean isClosing() {
        return isClosing;
    }

    public void addFTListener(FTListener listener) {
        // Duplicates, judged by contains, are ignored so that a listener is not called twice per
        // reply.
        if (listeners.contains(listener))
            return;

        listeners.add(listener);
    }

    /**
     * Forgets the awaited message, empties the buffer and clears the port's receive side, so
     * leftover bytes from an earlier reply cannot match the next message.
     */
    public void resetReceive() {
        synchronized (editLastMsg) {
            this.lastMessage = null;
        }
        this.buffer.delete(0, this.buffer.length());
        this.buffer.setLength(0);
        this.port.clearRx();
    }

    public void sendMessage(FTMessage msg) {

        if (isClosing)
            return;

        // Resetting before lastMessage is set keeps late bytes of the previous exchange from being
        // parsed against the new message.
        resetReceive();

        this.debug.log(9, "Tx " + msg.getAddress(), "tx cmd = " + msg.getCmd().toString());

        synchronized (editLastMsg) {
            this.lastMessage = msg;
        }

        // If txData fails, nothing more happens; if it succeeds but flush fails, the port is
        // reopened and any error there is only logged.
        if (port.txData(msg.getData(debug))) {
            if (port.flush())
                return;

            try {
                port.reOpenPort();
            } catch (Exception e) {
                this.debug.log(9, "Tx", "port error");
            }
        }
    }

    @Override
    public void notifyDataAvailable(InetSocketAddress addr) {
        try {
            this.buffer.append(this.port.rxString());

            // Each pass either waits for more data, delivers one reply, or drops one byte to
            // resynchronise on the next possible address byte.
            while (this.buffer.length() >= 1) {
                synchronized (editLastMsg) {
                    if (null == this.lastMessage) {
                        this.buffer.delete(0, 1);
                        debug.log(9, "Err : null message");

                    } else if (this.lastMessage.address == this.buffer.charAt(0)) {
                        // Waits until the command's full reply length is buffered; e.g.
                        // STATUS_INQUIRE needs 9 characters.
                        if (this.buffer.length() < this.lastMessage.getCmd().getExpectedResponseLength()) {
                            debug.log(9, "Err : length not match, waiting for data");
                            break;
                        } else {
                            // The second reply byte must echo the command's first payload byte,
                            // which sits at index 1 of the framed message.
                            if (this.lastMessage.getData(null)[1] == this.buffer.charAt(1)) {

                                byte[] receData = new byte[this.lastMessage.getCmd().getExpectedResponseLength()];
                                for (int i = 0; i < receData.length; i++) {
                                    receData[i] = (byte) this.buffer.charAt(i);
                                }

                                this.debug.log(9, "Rx " + lastMessage.address, StringTool.getHexString(receData));

                                // Read commands also need the third byte to equal the reply length
                                // minus five, e.g. 4 for a 9-byte STATUS_INQUIRE reply.
                                if ((this.lastMessage.getCmd().isWriteCommand()) || (receData[2] == (receData.length - 5))) {
                                    ArrayList<FTResponse> responses = new ArrayList<FTResponse>();

                                    // Stays positive infinity unless a status reply reports
                                    // ULTRASONIC_DETECTED.
                                    double height = Double.POSITIVE_INFINITY;

                                    switch (this.lastMessage.getCmd()) {
                                        case STATUS_INQUIRE:
                                            // Flags come from reply byte 6; bytes 3 and 4 form an
                                            // unsigned big-endian count in tenths, e.g. 0x01 0x2C
                                            // is 300, giving 30.0.
                                            responses = FTResponse.getEnum(receData[6]);

                                            // height bytes are unsigned
                                            if (responses.contains(FTResponse.ULTRASONIC_DETECTED))
                                                height = 0.1 * (((receData[3] & 0xFF) * 256) + (receData[4] & 0xFF));
                                            break;
                                        case SET_BLUE:
                                        case CLEAR_BLUE:

                                            // Byte 5 selects the flag; any value other than 0 or 1
                                            // leaves the list empty.
                                            if (receData[5] == 1)
                                                responses.add(FTResponse.RESERVED_SET);
                                            if (receData[5] == 0)
                                                responses.add(FTResponse.RESERVED_NOT_SET);
                                            break;
                                    }

                                    String status = "";
                                    for (FTResponse res : responses)
                                        status += res + " ";

                                    this.debug.log(9, "Rx Result : " + status + " , Height = " + height);
                                    // Only the consumed reply is removed; bytes after it stay
                                    // buffered for the next notification, because the loop ends
                                    // below.
                                    this.buffer.delete(0, receData.length);

                                    for (FTListener listener : listeners) {
                                        // Each listener runs inside the lock with its own try, so
                                        // one throwing listener does not stop the rest.
                                        try {
                                            listener.responseArrived(this.lastMessage.address, this.lastMessage, height, responses.toArray(new FTResponse[responses.size()]));

                                        } catch (Exception e) {
                                            debug.log(9, "Rx " + lastMessage.address, e);
                                        }
                                    }

                                    break;
                                }

                                this.debug.log(9, "Err : address and function matched but data length error");
                                buffer.delete(0, 1);

                            } else {
                                this.debug.log(9, "Err : address matched but function not match");
                                buffer.delete(0, 1);
                            }
                        }
                    } else {
                        // Bytes that differ from the awaited address are dropped one at a time
                        // until a candidate start appears.
                        this.debug.log(9, "Err : address not matched : " + this.lastMessage.address + " , " + (int) (this.buffer.charAt(0)));
                        buffer.delete(0, 1);
                    }
                }
            }
        } catch (Exception e) {
            this.debug.log(9, "Rx", e);
        }
    }

    @Override
    public void notifyCommunicationError() {
        this.debug.log(9, "Rx", "parity error");
    }

    @Override
    public void notifyTcpDisconnected(InetAddress addr) {
    }

    @Override
    public void notifyTcpConnected(InetAddress addr) {
    }

    @Override
    public String getGroup() {
        return "UD Protocol";
    }

    @Override
    public boolean isWatchEnded() {
        // The watch ends once close has been called.
        return isClosing;
    }

    @Override
    public int replyRefreshRate() {
        return 1000;
    }

    public static void main(String[] args) {

        LookAndFeel.setDefault();

        SysTray.setTitle("Luston FT");
        Debug.setFile("Luston FT");

        DeviceMonitor.enableTrayIcon();
        DeviceMonitor.addSystemMonitors();

        SysTray.addSeparator();

        Debug.enableTrayIcon();
        Debug.scheduleDailyLogClearance();

        ThreadTracer.enableTrayIcon();

        Watches.commonWatches().enableTrayIcon();

        SysTray.addSeparator();

        SysTray.addExit();

        try {
            DataPort port = new DataPort("FT Sensor");
            // args[0] is the COM port number; the port runs at 9600 bps with 8 data bits, no
            // parity and 1 stop bit.
            port.openPort("serial-COM" + args[0] + "," + FT_BAUD_RATE + ",8,N,1");
            FTProtocol ft = new FTProtocol(0, port);

            ft.addFTListener(new FTListener() {
                @Override
                public void responseArrived(int address, FTMessage sendMessage, double heightValue, FTResponse... response) {
                    String status = "";
                    for (FTResponse res : response)
                        status += res + " ";

                    System.out.println("Result : " + status + " , Height = " + heightValue);
                }
            });

            // Loops forever, sending SET_BLUE to address 1 about every 500 ms; each reply is
            // printed by the listener.
            while (true) {
                try {
                    System.out.println("--------------------------------------------------------");
                    ft.setDataPort(port);
                    ft.sendMessage(new FTMessage(1, FTCommand.SET_BLUE));

                    Thread.sleep(500);

                } catch (Exception e) {
                    Debug.setLog(e);
                }
            }
        } catch (DataPortException e) {
            Debug.setLog(e);
        }
    }

}
