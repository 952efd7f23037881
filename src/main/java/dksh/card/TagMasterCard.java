/*
 * Recognises and builds TagMaster cards from a 14-byte reader frame. isValidCard checks the fixed
 * frame bytes and the checksum. getCard then takes the eight ID characters from the frame, and the
 * constructor parses them as a number, so callers validate a frame before building a card from it.
 */
package dksh.card;

import dksh.DeviceType;
import dksh.dataport.DataPort;
import dksh.debug.Debug;
import dksh.debug.DebugItem;

public class TagMasterCard extends Card {

  public TagMasterCard(String asciiId, DeviceType readerType) 
      throws CardReaderException {
    try {
      type = CardType.TAGMASTER;
      // textid keeps the text as read, so "00001234" stays as it is while id becomes 1234.
      textid = asciiId;
      id = Long.parseLong(asciiId);
    } catch(Exception e) {
      throw new CardReaderException(readerType, CardType.OCTOPUS, 300001);
    }
  }
  
  public static int getCardDataLength() {
    return 14;
  }
  
  /**
   * Byte 0 must be 2, byte 11 must be 3, and bytes 12 and 13 must be 13 and 10. Bytes 9 and 10
   * hold the checksum as two ASCII hex digits; for example, '3','F' parse to 63, which must equal
   * the XOR that DataPort.calcXOR computes over the front of the frame. A short frame or a non-hex
   * digit throws, is logged, and gives false.
   */
  public static boolean isValidCard(byte[] byteData) {
    try {
      boolean result = (
        byteData[0] == 2 && byteData[11] == 3 && 
        byteData[12] == 13 && byteData[13] == 10 
      );
      if(!result)
        return false;
      
      int chksum = DataPort.calcXOR(byteData, 0, 8);
      Debug.setLog(DebugItem.CARD, 8, "calc chksum : " + chksum);
      
      String receChksum = "";
      for(int i=9; i<=10; i++)
        receChksum += new Character((char)byteData[i]).toString();
      
      Debug.setLog(DebugItem.CARD, 8, "rece chksum : " + 
                   Integer.parseInt(receChksum, 16));
      
      result = (Integer.parseInt(receChksum, 16)&0xFF) == chksum;
      return result;
    } catch(Exception e) {
      Debug.setLog(DebugItem.CARD, e);
    }
    return false;
  }
  
  public static TagMasterCard getCard(byte[] byteData, DeviceType readerType) {
    try {
      String card = "";
      // Bytes 1 to 8 become the text ID. A non-numeric ID makes the constructor throw, which is
      // logged and turned into null.
      for(int i=1; i < 1 + 8; i++) card += new Character((char)byteData[i]).toString();
        return new TagMasterCard(card, readerType);
    } catch(Exception e) {
      Debug.setLog(DebugItem.CARD, e);
      return null;
    }
  }
  
}
