/*
 * Reads sensor flags from bits 4, 8 and 16 of a byte; toString prints each set sensor as its
 * digit, sensor 3 first, and '-' otherwise.
 */
package dksh.dataport.protocol.kht2;

public class CardLocation {
    
    public final boolean sensor3;
    public final boolean sensor2;
    public final boolean sensor1;
    
    public CardLocation(int data) {
        sensor1 = (data & 4) == 4;
        sensor2 = (data & 8) == 8;
        sensor3 = (data & 16) == 16;
    }
    
    public String toString() {
        return (sensor3 ? "3" : "-") + (sensor2 ? "2" : "-") + (sensor1 ? "1" : "-");
    }
    
}
