/*
 * Frame kinds keyed by the top two pcb bits, as matched by McpFrame.getType.
 */
package dksh.dataport.protocol.mcp;

public enum McpFrameType {

    IFRAME(0x00),

    RFRAME(0xC0),

    SFRAME(0x80);

    protected final int pcbvalue;

    McpFrameType(int pcbvalue) {
        this.pcbvalue = pcbvalue;
    }
}
