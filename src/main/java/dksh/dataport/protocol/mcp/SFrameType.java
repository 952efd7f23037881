/*
 * Lists the S-Frame types with the PCB bits each one ORs in.
 */
package dksh.dataport.protocol.mcp;

/**
 * [Description]: Define the S-Frame types
 */
public enum SFrameType {
    /**
     * The values use only bits 4 and 5.
     */
    INDICATION(0x00), REQUEST(0x10), RESPONSE(0x20), RESERVED(0x30);

    protected final int pcbvalue;

    private SFrameType(int pcbvalue) {
        this.pcbvalue = pcbvalue;
    }
}
