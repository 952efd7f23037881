/*
 * Builds S-Frames whose PCB ORs together the frame type, the S-Frame type and the command code;
 * baud sync frames also carry a two-byte payload.
 */
package dksh.dataport.protocol.mcp;

/**
 * [Description]: Object to create S-Frames
 */
public class SFrame extends McpFrame {
    public SFrame(SFrameType sType, SFrameCommand command) {
        da = 0x01;
        sa = 0x00;
        pcb = McpFrameType.SFRAME.pcbvalue;
        pcb |= sType.pcbvalue;
        pcb |= command.commandCode;
        switch (command) {
        case BAUDSYNC:
            setData(new int[] { 0x4D, 0x54 });  // MT
            break;
        default:
            break;
        }
    }

    /**
     * Replaces the frame data with paramId masked to one byte; nothing is returned.
     */
    public void getParam(int paramId) {
        setData(new int[] { paramId & 0xFF });
    }

    public void setParam(int paramId, int value) {
        setData(new int[] { paramId & 0xFF, value & 0xFF });
    }
}
