/*
 * Maps a parking plate's ASCII status character, '0' to '6' or '=', to its state; getEnum returns
 * null for any other character.
 */
package dksh.dataport.protocol.sanica;

public enum SNP42xPlateStatus
{
    STANDBY('0'),
    DECLINING('1'),
    INCLINING('2'),
    ERROR_DECLINE('3'),
    ERROR_INCLINE('4'),
    FORCE_DECLINE('5'),
    FORCE_INCLINE('6'),
    IRREGAL_LOCKING('='),
    ;
    
    protected final int data;
    
    SNP42xPlateStatus(int data) {
        this.data = data;
    }
    
    public static SNP42xPlateStatus getEnum(int data) {
        for(int i=0; i < values().length; i++) {
            if(values()[i].data == data) {
                return values()[i];
            }
        }
        return null;
    }
}
