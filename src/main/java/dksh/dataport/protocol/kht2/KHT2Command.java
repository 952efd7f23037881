/*
 * Lists the command bytes KHT2Frame wraps between STX and ETX, each flagged with whether
 * sendCommand must read a data frame after the ACK.
 */
package dksh.dataport.protocol.kht2;

public enum KHT2Command {
    
    ERROR_CLEAR(0x30, false),
    STATUS_REQUEST(0x31, true),
    ISSUE(0x40, false),
    ISSUE_STANDBY(0x41, false),
    FEED_IN(0x43, false),
    FEED_OUT(0x44, false),
    CAPTURE(0x45, false),
    FEED_STOP(0x46, false),
    FEED_HOLD(0x47, false),
    FEED_STANDBY(0x48, false),
    ROM_VERSION(0x60, false),
    BAUD_RATE_9600(0x50, false),
    BAUD_RATE_19200(0x51, false);

    private final int data;
    private final boolean replyResponse;
    
    private KHT2Command(int data, boolean replyResponse) {
        this.data = data;
        this.replyResponse = replyResponse;
    }
    
    public int getData() {
        return data;
    }

    /**
     * Only STATUS_REQUEST sets this flag.
     */
    public boolean waitResponse() {
        return replyResponse;
    }
    
}
