/*
 * Mat status sent as one ASCII digit; getEnum maps a received char code back to its constant.
 */
package dksh.dataport.protocol.sanica;

public enum SNP42xMatStatus
{
    NOT_AVAILABLE('0'),
    NOT_STEPPED('1'),
    STEPPED('2'),
    ERROR('3')
    ;

    protected final int data;

    SNP42xMatStatus(int data) {
        this.data = data;
    }

    /**
     * Matched against ASCII digit chars; unknown chars give null.
     */
    public static SNP42xMatStatus getEnum(int data) {
        // Scans in declaration order, e.g. '2' (50) gives STEPPED.
        for(int i=0; i < values().length; i++) {
            if(values()[i].data == data) {
                return values()[i];
            }
        }
        return null;
    }
}
