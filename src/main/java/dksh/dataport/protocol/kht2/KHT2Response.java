/*
 * Holds a received reply: either a single byte, as sendCommand builds for ACK, or a full frame.
 * The constructor checks a frame for STX first, ETX second to last and a matching calcXOR check
 * byte, and throws on any mismatch. The getters read fixed offsets and accept only five-byte
 * frames.
 */
package dksh.dataport.protocol.kht2;

import dksh.dataport.DataPort;

import java.util.HashMap;

public class KHT2Response {
    
    final int[] data;
    
    public KHT2Response(int[] data) throws Exception {
        this.data = data;
        // a single byte (ACK) carries no frame to check
        if (data.length != 1) {
            if (2 != data[0]) {
                throw new Exception("not STX");
            } else if (3 != data[data.length - 2]) {
                throw new Exception("not ETX");
            } else if (DataPort.calcXOR(data, 0, data.length - 2) != data[data.length - 1]) {
                throw new Exception("BCC not match");
            }
        }
    }

    public boolean isACK() {
        // A checked frame always starts with STX (2), so this is true only for a one-byte reply
        // holding 6.
        return data[0] == 6;
    }
    
    public HashMap<KHT2Status, Boolean> getStatus() throws Exception {
        HashMap<KHT2Status, Boolean> status;
        if (data.length == 5) {
            status = new HashMap<KHT2Status, Boolean>();
            status.put(KHT2Status.DISPENSER_JAM, (data[1] & 1) == 1);
            status.put(KHT2Status.FEED_JAM, (data[1] & 2) == 2);
            status.put(KHT2Status.CARD_EMPTY, (data[2] & 1) == 1);
            status.put(KHT2Status.LOW_WARNING, (data[2] & 2) == 2);
        } else {
            throw new Exception("response length not match");
        }
        return status;
    }
    
    public String getVersion() throws Exception {
        if (data.length == 5) {
            // Prints the two payload bytes as decimals; for example, bytes 1 and 3 give "1.3".
            return data[1] + "." + data[2];
        } else {
            throw new Exception("response length not match");
        }
    }
    
    public CardLocation getLocation() throws Exception {
        if (data.length == 5) {
            // Only the second payload byte carries the sensor bits.
            return new CardLocation(data[2]);
        } else {
            throw new Exception("response length not match");
        }
    }
    
}
