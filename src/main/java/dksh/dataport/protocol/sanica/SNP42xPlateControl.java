package dksh.dataport.protocol.sanica;

/**
 * Plate part of a PARKING_CONTROL command, sent as one ASCII digit ('1' lowers, '2' raises, as
 * the plate status reports DECLINING and INCLINING).
 */
public enum SNP42xPlateControl
{
    KEEP_CURRENT('0'),
    DOWN('1'),
    UP('2')
    ;

    /**
     * The character code of the digit, e.g. DOWN holds '1', which is 49.
     */
    protected final int data;

    SNP42xPlateControl(int data) {
        this.data = data;
    }
}
