/*
 * Holds one request, a sensor address and a command, and turns it into the 4-entry frame
 * UDProtocol sends.
 */
package dksh.dataport.protocol.keytop;

import dksh.dataport.DataPort;
import dksh.debug.Debug;
import dksh.debug.DebugItem;
import dksh.util.StringTool;

public class UDMessage {
  final int address;
  final UDCommand cmd;
  
  public UDMessage(int address,UDCommand cmd) {
    // Addresses are clamped to 1..60 with 127 kept as is: 0 becomes 1, 75 becomes 60.
    if (address < 1) {
      address = 1;
    } else {
      if (address > 60 && address!=127) {
        address = 60;
      }
    }
    this.address = address;
    this.cmd = cmd;
  }
  
  public int getAddress() {
    return this.address;
  }
  
  public UDCommand getCmd() {
    return this.cmd;
  }
  
  public int[] getData(Debug debug) {
    int[] data = new int[4];
    data[0] = UDCommand.HEADER.getValue();
    data[1] = this.address;
    data[2] = this.cmd.getValue();
    // Last entry is the check value from DataPort.calcXOR over the header, address and command
    // entries.
    data[3] = DataPort.calcXOR(data,0,3);
    // The hex dump is built only when level 9 logging is on.
    if (DebugItem.DATAPORT.accept(9)) {
      String frameDataStr="";
      for (int i=0; i<data.length; i++) {
        frameDataStr += StringTool.getHexString(data[i])+" ";
      }
      debug.log(9,"Tx "+this.address,frameDataStr);
    }
    return data;
  }
  
  @Override
  public String toString() {
    return this.address+":"+this.cmd.toString();
  }
}
