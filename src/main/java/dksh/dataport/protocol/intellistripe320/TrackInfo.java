/*
 * Parses one card read reply into per-track error flags, an encode type and up to three track
 * strings. Layout is flags at index 0, encode type at 1, track lengths at 2 to 4, then the track
 * bytes back to back from 5. For encode types 0x03 and 0x06 the strings stay null, which is why
 * isBlankCard checks the type first.
 */
package dksh.dataport.protocol.intellistripe320;

import dksh.util.StringTool;

public class TrackInfo {
  public final String[] trackData = new String[3];
  public final boolean[] decodeState = new boolean[3];
  public final int encodeType;
  
  public TrackInfo(int[] data) {
    IntelliStripe320Protocol.debug.log(8,"Track","Data Length : "+data.length);
    // Bits 0x01, 0x02 and 0x04 of the first entry flag tracks 1, 2 and 3; a value of 0x05 flags
    // tracks 1 and 3.
    decodeState[0] = (data[0] & 0x01) == 0x01;
    IntelliStripe320Protocol.debug.log(8,"Track","Track 1 Error : "+decodeState[0]);
    decodeState[1] = (data[0] & 0x02) == 0x02;
    IntelliStripe320Protocol.debug.log(8,"Track","Track 2 Error : "+decodeState[1]);
    decodeState[2] = (data[0] & 0x04) == 0x04;
    IntelliStripe320Protocol.debug.log(8,"Track","Track 3 Error : "+decodeState[2]);
    encodeType = data[1];
    IntelliStripe320Protocol.debug.log(8,"Track","Encode Type : "+encodeType);
    IntelliStripe320Protocol.debug.log(8,"Track","Track 1 Length : "+data[2]);
    IntelliStripe320Protocol.debug.log(8,"Track","Track 2 Length : "+data[3]);
    IntelliStripe320Protocol.debug.log(8,"Track","Track 3 Length : "+data[4]);
    if (encodeType != 0x06 && encodeType != 0x03) {
      // start walks past each track in turn: lengths 3, 0, 2 take indexes 5-7 for track 1, an
      // empty string for track 2 and 8-9 for track 3. An array shorter than 5 plus the lengths
      // makes arraycopy throw.
      for (int i = 0, start = 5; i < trackData.length; i++) {
        int[] trackDataInt = new int[data[i+2]];
        System.arraycopy(data, start, trackDataInt, 0, trackDataInt.length);
        start += data[i+2];
        trackData[i] = StringTool.newString(trackDataInt);
        if (trackData[i].startsWith(";")) { trackData[i] = trackData[i].substring(1); }
        if (trackData[i].startsWith("%")) { trackData[i] = trackData[i].substring(1); }
        IntelliStripe320Protocol.debug.log(7,"Track","Track "+(i+1)+" Data : "+StringTool.getMaskedString(trackData[i]));
      }
    }
  }
  
  public boolean isTrackError() {
    // True only when all three tracks are flagged, not when just one is.
    return decodeState[0] && decodeState[1] && decodeState[2];
  }
  
  public boolean isBlankCard() {
    if (0x03 == encodeType) { return true; }
    // Encode type 0x06 never fills the tracks, so it is not a blank card.
    if (0x06 == encodeType) { return false; }
    if ((trackData[0].length() == 0) && (trackData[1].length() == 0) && (trackData[2].length() == 0)) { return true; }
    return false;
  }
  
  public boolean isNoCard() {
    return 0x06 == encodeType;
  }
  
}
