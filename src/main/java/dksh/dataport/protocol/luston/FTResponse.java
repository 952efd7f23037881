/*
 * Decodes a status byte into flags. Each constant is a mask plus the value the masked bits must
 * equal, and every mask is a single bit, so each mask yields exactly one of its pair.
 */
package dksh.dataport.protocol.luston;

import java.util.ArrayList;

public enum FTResponse {

    STATUS_VACANT((byte) 0x01, (byte) 0x00),

    STATUS_OCCUPIED((byte) 0x01, (byte) 0x01),

    EEPROM_VALID((byte) 0x02, (byte) 0x00),

    EEPROM_ERROR((byte) 0x02, (byte) 0x02),

    ULTRASONIC_DETECTED((byte) 0x04, (byte) 0x00),

    ULTRASONIC_NOT_DETECTED((byte) 0x04, (byte) 0x04),

    RESERVED_NOT_SET((byte) 0x10, (byte) 0x00),

    RESERVED_SET((byte) 0x10, (byte) 0x10),;

    private final byte mask;
    private final byte value;

    FTResponse(int mask, int value) {
        this.mask = (byte) mask;
        this.value = (byte) value;
    }

    public byte getMask() {
        return mask;
    }

    public byte getValue() {
        return value;
    }

    public static ArrayList<FTResponse> getEnum(byte value) {
        ArrayList<FTResponse> responses = new ArrayList<FTResponse>();

        for (FTResponse response : FTResponse.values()) {
            // Results follow declaration order; e.g. 0x05 yields STATUS_OCCUPIED, EEPROM_VALID,
            // ULTRASONIC_NOT_DETECTED and RESERVED_NOT_SET.
            if ((value & response.mask) == response.value)
                responses.add(response);
        }
        return responses;
    }
}
