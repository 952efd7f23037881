package dksh.dataport.protocol.mcp;

/**
 * [Description]: Define the command types for S-Frames
 */
public enum SFrameCommand {
    /**
     * The codes skip 0x04; each code is ORed into the low bits of the S-Frame PCB.
     */
    RESYNC(0x00), RESET(0x01), GET(0x02), SET(0x03), REJECT(0x05), BAUDSYNC(0x06), ECHO(0x07), RESEND(0x08);

    protected final int commandCode;

    private SFrameCommand(int req) {
        commandCode = req;
    }
}
