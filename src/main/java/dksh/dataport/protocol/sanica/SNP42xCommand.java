package dksh.dataport.protocol.sanica;

/*********************************
 *                               *
 *           Parking             *
 *                               *
 *********************************/

public enum SNP42xCommand
{
    /**
     * Software command sent by a host. Used to read the current
     * parking status of a specific parking plate.
     */
PARKING_STATUS((byte)'P', (byte)'S'),
    /*
     * Software command sent by a host. Used to control the
     * parking plate. May raise up or down a specific parking plate.
     */
PARKING_CONTROL((byte)'P', (byte)'C')
;

protected final byte[] command;

SNP42xCommand(byte... command) {
    this.command = command;
}

/**
 * Matches the two command bytes in order, e.g. 'P','S' gives PARKING_STATUS; for unknown pairs it
 * returns null.
 */
public static SNP42xCommand getEnum(int data1, int data2) {
    for(int i=0; i < values().length; i++) {
        if((values()[i].command[0] == data1) && (values()[i].command[1] == data2)) {
            return values()[i];
        }
    }
    return null;
}



}
