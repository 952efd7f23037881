/*
 * Builds R-Frames, packing the poll flag and the next sequence bit into the PCB.
 */
package dksh.dataport.protocol.mcp;

/**
 * [Description]: Object to create R-Frames
 */
public class RFrame extends McpFrame {
    public RFrame(boolean pollIndicator, int nextSeq) {
        da = 0x01;
        sa = 0x00;
        pcb = McpFrameType.RFRAME.pcbvalue;
        if (pollIndicator)
            pcb |= 0x20;
        // Only a nextSeq of exactly 1 sets bit 0; any other value leaves it clear.
        if (nextSeq == 1)
            pcb |= 0x01;
    }
}
