/*
 * Builds and caches the outgoing frame for one command sent to one address: the address byte, the
 * command payload, then a two-byte CRC. FTProtocol keeps the last sent message so it can match
 * replies against it.
 */
package dksh.dataport.protocol.luston;

import dksh.dataport.crc.CRC16IBM;
import dksh.debug.Debug;
import dksh.debug.DebugItem;
import dksh.util.StringTool;

public class FTMessage {

    final int address;
    final FTCommand cmd;
    byte[] sendData;

    public FTMessage(int address, FTCommand cmd) {
        // Addresses outside 0..31 are clamped, so -5 becomes 0 and 40 becomes 31.
        if (address < 0)
            address = 0;
        else if (address > 31)
            address = 31;

        this.address = address;
        this.cmd = cmd;
    }

    public int getAddress() {
        return address;
    }

    public FTCommand getCmd() {
        return cmd;
    }

    public byte[] getData(Debug debug) {

        // The frame is built once; later calls return the cached array and skip logging, whatever
        // debug is.
        if (null != sendData) {
            return sendData;
        }

        byte[] cmdData = cmd.getSendDate();
        byte[] data = new byte[1 + cmdData.length + 2];

        data[0] = (byte) address;
        for (int i = 0; i < cmdData.length; i++)
            data[i + 1] = cmdData[i];

        // The CRC covers every byte except the two trailing slots, e.g. six bytes of an eight-byte
        // frame.
        byte[] crcData = CRC16IBM.getCRCBytes(data, 0, data.length - 2);

        data[data.length - 2] = crcData[0];
        data[data.length - 1] = crcData[1];

        if (null != debug && DebugItem.DATAPORT.accept(9)) {
            String frameDataStr = "";

            for (int i = 0; i < data.length; i++)
                frameDataStr += StringTool.getHexString(data[i]) + " ";

            debug.log(9, "Tx " + this.address, frameDataStr);
        }

        sendData = data;

        return data;
    }

    @Override
    public String toString() {
        return this.address + ":" + this.cmd.toString();
    }
}
