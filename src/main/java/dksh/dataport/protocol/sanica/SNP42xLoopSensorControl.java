package dksh.dataport.protocol.sanica;

/**
 * Loop sensor part of a PARKING_CONTROL command, sent as one ASCII digit.
 */
public enum SNP42xLoopSensorControl
{
    KEEP_CURRENT('0'),
    NORMAL('1'),
    FORCE_VACANT('2'),
    FORCE_OCCUPIED('3')
    ;

    /**
     * Holds the character code, e.g. '2' is 50, which is what goes into the command.
     */
    protected final int data;

    SNP42xLoopSensorControl(int data) {
        this.data = data;
    }
}
