/*
 * Lists the command bytes sent to a UD sensor, each with the number of bytes its reply is expected
 * to have. HEADER is the first byte of every frame rather than a command; its length of 0 matches
 * neither reply format UDProtocol parses. SETTING_INQUIRE is the only command with an 8-byte
 * reply.
 */
package dksh.dataport.protocol.keytop;

public enum UDCommand {
  HEADER(0xA3,0),
  RESTART(0xA2,2),
  STATUS_INQUIRE(0xA5,2),
  SETTING_INQUIRE(0xA6,8),
  VACANT_DEFAULT(0xD0,2),
  VACANT_OFF(0xD1,2),
  VACANT_GREEN_ON(0xD2,2),
  VACANT_RED_ON(0xD3,2),
  VACANT_YELLOW_ON(0xD4,2),
  VACANT_GREEN_FLASH(0xD5,2),
  VACANT_RED_FLASH(0xD6,2),
  VACANT_YELLOW_FLASH(0xD7,2),
  OCCUPIED_DEFAULT(0xD8,2),
  OCCUPIED_OFF(0xD9,2),
  OCCUPIED_GREEN_ON(0xDA,2),
  OCCUPIED_RED_ON(0xDB,2),
  OCCUPIED_YELLOW_ON(0xDC,2),
  OCCUPIED_GREEN_FLASH(0xDD,2),
  OCCUPIED_RED_FLASH(0xDE,2),
  OCCUPIED_YELLOW_FLASH(0xDF,2),
  ;
  
  private final int value;
  private final int expectedResponseLength;
  
  UDCommand(int value,int expectedResponseLength) {
    this.value = value;
    this.expectedResponseLength = expectedResponseLength;
  }
  
  public int getExpectedResponseLength() { return this.expectedResponseLength; }
  
  public int getValue() { return this.value; }
}
