/*
 * Lists the three sensor commands, each pairing the payload bytes that FTMessage frames with an
 * address and CRC, the total reply length FTProtocol waits for, and whether the reply's length
 * byte is checked.
 */
package dksh.dataport.protocol.luston;

public enum FTCommand {

    STATUS_INQUIRE(false, new byte[] { 0x03, 0x00, 0x02, 0x00, 0x02 }, 9),

    SET_BLUE(true, new byte[] { 0x06, 0x00, 0x05, 0x00, 0x01 }, 8),

    CLEAR_BLUE(true, new byte[] { 0x06, 0x00, 0x05, 0x00, 0x00 }, 8);

    /**
     * When true, FTProtocol skips checking the reply's third byte against the reply length minus
     * five.
     */
    private final boolean writeCommand;//if true, response data length will be ignored.
    private final byte[] sendData;
    private final int expectedResponseLength;

    FTCommand(boolean writeCommand, byte[] sendData, int expectedResponseLength) {
        this.writeCommand = writeCommand;
        this.sendData = sendData;
        this.expectedResponseLength = expectedResponseLength;
    }

    public boolean isWriteCommand() {
        return writeCommand;
    }

    public int getExpectedResponseLength() {
        return expectedResponseLength;
    }

    /**
     * Returns the enum's own array, not a copy; FTMessage only reads it.
     */
    public byte[] getSendDate() {
        return sendData;
    }
}
