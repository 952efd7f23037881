/*
 * Represents one MCP frame as int values: da, sa and pcb, a two-byte data length, a header check,
 * the data, and a trailing data check. A frame is either built empty for subclasses such as IFrame
 * or built from a received six-value header that fixes the data length, after which setData
 * supplies the body. The getters decode fields packed into pcb, and getFrameData serialises the
 * frame for sending and logs it.
 */
package dksh.dataport.protocol.mcp;

import dksh.dataport.DataPort;
import dksh.debug.DebugItem;
import dksh.util.StringTool;

public class McpFrame {

    protected int da;
    protected int sa;
    protected int pcb;
    protected int[] data;

    public McpFrame() {

    }

    /**
     * Expects six header values; index 5 is neither read nor checked, and indexes 3 and 4 give the
     * data length, e.g. 1 and 44 allocate 300 entries.
     */
    public McpFrame(int[] headerData) throws Exception {
        if (headerData.length != 6)
            throw new Exception("header length not match.");

        this.da = headerData[0];
        this.sa = headerData[1];
        this.pcb = headerData[2];

        this.data = new int[(headerData[3] * 256) + headerData[4]];
    }

    /**
     * Accepts any array while data is unset, and afterwards only one of the same length, so a
     * received header's length is enforced. Returns whether the array was taken.
     */
    public boolean setData(int[] newdata) {
        if (null == this.data) {
            this.data = newdata;
            return true;
        }

        if (this.data.length == newdata.length) {
            this.data = newdata;
            return true;
        }

        return false;
    }

    public void printReceivedData() {
        // Needs data to be set; the layout is six header values, then the data, then one check
        // value.
        int[] frameData = new int[this.data.length + 7];

        frameData[0] = this.da;
        frameData[1] = this.sa;
        frameData[2] = this.pcb;
        frameData[3] = this.data.length / 256;
        frameData[4] = this.data.length % 256;
        frameData[5] = getHEDC();

        if (this.data.length > 0)
            System.arraycopy(this.data, 0, frameData, 6, this.data.length);

        frameData[frameData.length - 1] = getEDC();

        String frameDataStr = "";

        for (int i = 0; i < frameData.length; i++)
            frameDataStr += StringTool.getHexString(frameData[i]) + " ";

        McpProtocol.debug.log(9, "Rx", frameDataStr);
    }

    public int getHEDC() {
        // The header check covers da, sa, pcb and the split length, but not the data.
        return DataPort.calcXOR(new int[] { this.da, this.sa, this.pcb, this.data.length / 256, this.data.length % 256 });
    }

    public int getEDC() {
        // Empty data gives 0 rather than a computed check.
        if (this.data.length == 0)
            return 0;

        return DataPort.calcXOR(this.data);
    }

    public McpFrameType getType() {
        for (McpFrameType type : McpFrameType.values()) {
            // Uses the top two pcb bits; 0x40 matches no McpFrameType and returns null.
            if ((this.pcb & 0xC0) == type.pcbvalue)
                return type;
        }
        return null;
    }

    public SFrameType getSFrameType() {
        // Bits 0x30 are read as the S-frame type here and as the error-check type by
        // getIFrameEDCType, so their meaning depends on getType.
        for (SFrameType type : SFrameType.values()) {
            if ((this.pcb & 0x30) == type.pcbvalue)
                return type;
        }
        return null;
    }

    public SFrameCommand getSFrameCommand() {
        for (SFrameCommand type : SFrameCommand.values()) {
            if ((this.pcb & 0x0F) == type.commandCode)
                return type;
        }
        return null;
    }

    public IFrameEDCType getIFrameEDCType() {
        for (IFrameEDCType type : IFrameEDCType.values()) {
            if ((this.pcb & 0x30) == type.pcbvalue)
                return type;
        }
        return null;
    }

    public boolean getRFramePoll() {
        return (this.pcb & 0x20) == 0x20;
    }

    public int getSendSeq() {
        // Bit 0x02 shifted down, giving 0 or 1.
        return (this.pcb & 0x02) / 2;
    }

    public int getNextSeq() {
        return this.pcb & 0x01;
    }

    public int[] getAppData() {
        return this.data;
    }

    public int[] getFrameData() {
        // A frame with no data is sent with a zero-length body.
        if (null == data)
            data = new int[0];

        int[] frameData = new int[this.data.length + 7];

        frameData[0] = this.da;
        frameData[1] = this.sa;
        frameData[2] = this.pcb;
        frameData[3] = this.data.length / 256;
        frameData[4] = this.data.length % 256;
        frameData[5] = getHEDC();

        if (this.data.length > 0)
            System.arraycopy(this.data, 0, frameData, 6, this.data.length);

        frameData[frameData.length - 1] = getEDC();

        if (DebugItem.DATAPORT.accept(9)) {
            String frameDataStr = "";

            for (int i = 0; i < frameData.length; i++)
                frameDataStr += StringTool.getHexString(frameData[i]) + " ";

            McpProtocol.debug.log(9, "Tx", frameDataStr);
        }

        return frameData;
    }
}
