/*
 * Takes an int array in its constructor and keeps no fields; main builds one from a fixed 18-value
 * array.
 */
package dksh.dataport.protocol.intellistripe320;

public class SmartInfo {
  public SmartInfo(int[] data) {
    
  }
  

  public static void main(String[] args) {
    new SmartInfo(new int[] { 0x3B, 0x6E, 0x00, 0x00, 0x80, 0x31, 0x80, 0x66, 0xB0, 0x84, 0x0C, 0x01, 0x6E, 0x01, 0x83, 0x00, 0x90, 0x00 });
  }
}
