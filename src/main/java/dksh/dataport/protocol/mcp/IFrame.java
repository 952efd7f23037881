/*
 * Builds an outgoing information frame with da 1 and sa 0, encoding the error-check type and both
 * sequence bits into pcb.
 */
package dksh.dataport.protocol.mcp;

public class IFrame extends McpFrame {

    public IFrame(int sSeq, int nSeq, int[] appData) {
        this(sSeq, nSeq, appData, IFrameEDCType.LRC_8);
    }

    public IFrame(int sSeq, int nSeq, int[] appData, IFrameEDCType edcType) {
        super();

        this.da = 1;
        this.sa = 0;

        this.pcb = McpFrameType.IFRAME.pcbvalue;
        this.pcb |= edcType.pcbvalue;

        // Only a value of exactly 1 sets a sequence bit; e.g. sSeq 1 and nSeq 0 with LRC_8 give
        // pcb 0x22.
        if (sSeq == 1)
            this.pcb |= 0x02;

        if (nSeq == 1)
            this.pcb |= 0x01;

        setData(appData);
    }

}
