/*
 * Maps a parking loop's ASCII status character, '0' to '5', to its state; getEnum returns null for
 * any other character.
 */
package dksh.dataport.protocol.sanica;

public enum SNP42xLoopStatus
{
    NOT_AVAILABLE('0'),
    VACANT('1'),
    OCCUPIED('2'),
    ERROR('3'),
    FORCE_VACANT('4'),
    FORCE_OCCUPIED('5')
    ;
    
    protected final int data;
    
    SNP42xLoopStatus(int data) {
        this.data = data;
    }
    
    public static SNP42xLoopStatus getEnum(int data) {
        for(int i=0; i < values().length; i++) {
            if(values()[i].data == data) {
                return values()[i];
            }
        }
        return null;
    }
}
