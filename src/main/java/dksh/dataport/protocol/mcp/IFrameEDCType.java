/*
 * Error-check choices for information frames, held in pcb bits 0x30 and read back by
 * McpFrame.getIFrameEDCType.
 */
package dksh.dataport.protocol.mcp;

public enum IFrameEDCType {

    NO_EDC(0x00),

    CRC_16(0x10),

    LRC_8(0x20),

    RESERVED(0x30);

    protected final int pcbvalue;

    IFrameEDCType(int pcbvalue) {
        this.pcbvalue = pcbvalue;
    }
}
