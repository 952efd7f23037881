/*
 * Maps the microswitch's ASCII status character, '0' to '3', to its position; getEnum returns null
 * for unknown characters.
 */
package dksh.dataport.protocol.sanica;

public enum SNP42xMicroSwStatus
{
    MIDDLE('0'),
    BOTTOM_END('1'),
    TOP_END('2'),
    ERROR('3')
    ;
    
    protected final int data;
    
    SNP42xMicroSwStatus(int data) {
        this.data = data;
    }
    
    public static SNP42xMicroSwStatus getEnum(int data) {
        for(int i=0; i < values().length; i++) {
            if(values()[i].data == data) {
                return values()[i];
            }
        }
        return null;
    }
}
