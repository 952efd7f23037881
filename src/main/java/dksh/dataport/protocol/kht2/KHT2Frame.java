/*
 * Builds the four bytes sent for one command: STX, the command byte, ETX and a check byte that
 * DataPort.calcXOR derives from the first three, logging them as hex at debug level 9.
 */
package dksh.dataport.protocol.kht2;

import dksh.dataport.ASCII;
import dksh.dataport.DataPort;
import dksh.debug.DebugItem;
import dksh.util.StringTool;

public class KHT2Frame {
    
    final KHT2Command command;

    public KHT2Frame(KHT2Command command) {
        this.command = command;
    }

    public int[] getFrameData() {
        int[] frameDataNoBCC = new int[3];
        int pointer = 0;
        frameDataNoBCC[pointer++] = ASCII.STX.getValue();
        frameDataNoBCC[pointer++] = command.getData();
        frameDataNoBCC[pointer++] = ASCII.ETX.getValue();

        // The check byte goes in a fourth slot, so it is computed over the three bytes alone.
        int[] frameData = new int[frameDataNoBCC.length + 1];
        System.arraycopy(frameDataNoBCC, 0, frameData, 0, frameDataNoBCC.length);

        frameData[frameData.length - 1] = DataPort.calcXOR(frameDataNoBCC);

        if (DebugItem.DATAPORT.accept(9)) {
            String frameDataStr = "";
            for (int i=0;i<frameData.length;i++) {
                frameDataStr += StringTool.getHexString(frameData[i]) + " ";
            }
            KHT2Protocol.debug.log(9, "Tx", frameDataStr);
        }

        return frameData;
    }
    
}
