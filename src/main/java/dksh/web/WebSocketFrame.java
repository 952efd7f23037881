/*
 * Models one WebSocket frame, either parsed from the two header bytes a WebSocketService reads or
 * built from a string for sending. For an incoming frame, the service fills in the extended
 * length, then the mask key, then the payload. Later fragments are appended onto the first frame
 * of the message. getString unmasks the collected bytes once and caches the text, and getFrameData
 * serialises an outgoing frame into header plus payload.
 */
package dksh.web;

import dksh.debug.DebugItem;
import dksh.util.StringTool;

import java.io.IOException;

public class WebSocketFrame {

  protected final WebSocketService service;
  protected final String getTarget;
  protected final int clientIndex;
  protected final boolean isFinal;
  protected final int opCode;
  protected final boolean isMasked;
  protected long payloadLength;
  protected byte[] maskKey;
  protected byte[] data;
  protected String unmaskedData;

  /**
   * Stands for a freshly opened connection: opCode is -1 and there is no payload, so listeners can
   * receive it before any frame is read.
   */
  public WebSocketFrame(final WebSocketService service, final String getTarget, final int index) {
    this.service = service;
    this.getTarget = getTarget;
    this.clientIndex = index;
    isFinal = true;
    isMasked = false;
    opCode = -1;
  }

  public WebSocketFrame(final WebSocketService service, final String getTarget, final int index, int firstByte, int secondByte) {
    this.service = service;
    this.getTarget = getTarget;
    this.clientIndex = index;

    // Strips FIN and the three reserved bits from the first byte. For example, 0x81 (129) gives a
    // final frame with opcode 1, a text frame.
    isFinal = firstByte >= 128;
    if ( isFinal ) {
      firstByte -= 128;
    }
    if ( firstByte >= 64 ) {
      firstByte -= 64;
    }
    if ( firstByte >= 32 ) {
      firstByte -= 32;
    }
    if ( firstByte >= 16 ) {
      firstByte -= 16;
    }
    this.opCode = firstByte;

    // The top bit of the second byte flags masking and the rest is the 7-bit length. For example,
    // 0x85 (133) means masked with 5 bytes, while 126 or 127 mark an extended length that is read
    // later.
    isMasked = secondByte >= 128;
    if ( isMasked ) {
      secondByte -= 128;

      maskKey = new byte[4];
    }
    payloadLength = secondByte;
  }

  public WebSocketFrame(final WebSocketService service, final int index, boolean isFinal, int opCode, final String shortMessage) {
    this.service = service;
    this.getTarget = null;
    this.clientIndex = index;
    this.isFinal = isFinal;
    this.opCode = opCode;
    this.isMasked = false;

    try {
      data = shortMessage.getBytes( "UTF-8" );
    }
    catch (Exception e) {
      service.server.debug.log( 3 );
      data = shortMessage.getBytes();
    }
    // the payload length is the encoded byte count, not the character count
    payloadLength = data.length;
  }

  protected int getExtendedPayloadBytes() {
    // Length codes 126 and 127 mean the real length follows in 2 or 8 big-endian bytes.
    if ( payloadLength == 126 ) {
      return 2;
    }
    else if ( payloadLength == 127 ) {
      return 8;
    }
    else {
      return 0;
    }
  }

  protected void setExtendedPayload(final long newLength) {
    payloadLength = newLength;
  }

  protected long getExtendedPayload() {
    return payloadLength;
  }

  protected boolean isConnectionClose() {
    return opCode == 8;
  }

  protected boolean isMasked() {
    return isMasked;
  }

  protected boolean isFinal() {
    return isFinal;
  }

  protected void setMaskKey(final byte[] mask) {
    this.maskKey = mask;
  }

  protected void setData(final byte[] data, final boolean append) {
    // Appending copies both arrays into a new one, so the existing data must already be set.
    if ( append ) {
      byte[] newData = new byte[this.data.length + data.length];
      System.arraycopy( this.data, 0, newData, 0, this.data.length );
      System.arraycopy( data, 0, newData, this.data.length, data.length );
      this.data = newData;
    }
    else {
      this.data = data;
    }
  }

  protected byte[] getFrameData() {
    int extendLength = 2;
    // The header grows from 2 bytes to 4 for lengths of 126 and up, and to 10 from 65536. For
    // example, a 300-byte payload gives code 126 followed by 0x01 0x2C.
    if ( payloadLength >= 126 ) {
      extendLength += 2;
    }
    if ( payloadLength >= 65536 ) {
      extendLength += 6;
    }

    byte[] frameData = new byte[data.length + extendLength];
    frameData[0] = (byte) opCode;
    if ( isFinal ) {
      frameData[0] += 128;
    }
    switch (extendLength) {
    case 4:
      frameData[1] = 126;
      break;
    case 10:
      frameData[1] = 127;
      break;
    default:
      frameData[1] = (byte) payloadLength;
    }
    if ( isMasked ) {
      frameData[1] += 128;
    }

    if ( extendLength > 2 ) {
      long calcPreloadLength = payloadLength;
      // Writes the length big-endian, filling from the last header byte backwards.
      for (int i = extendLength - 1; i >= 2; i--) {
        frameData[i] = (byte) (calcPreloadLength % 256 & 0xFF);
        calcPreloadLength /= 256;
      }
    }

    System.arraycopy( data, 0, frameData, extendLength, data.length );

    if ( DebugItem.WEB.accept( 9 ) ) {
      String frameDataStr = "";
      for (int i = 0; i < frameData.length; i++) {
        frameDataStr += StringTool.getHexString( frameData[i] ) + " ";
      }
    }

    return frameData;
  }

  public WebSocketService getService() {
    return service;
  }

  public void reply(final String message) throws IOException {
    // Sends the text back with this frame's own opcode, so a text frame is answered with a text
    // frame.
    service.send( opCode, message );
  }

  public String getString() {
    return getString( false );
  }

  protected String getString(final boolean printDataByte) {
    if ( null != unmaskedData ) {
      return unmaskedData;
    }
    else {
      StringBuffer buf = new StringBuffer();
      String dataByte = "";

      for (int i = 0; i < data.length; i++) {
        // Unmasking XORs each byte in place with mask byte i mod 4. The bytes are changed by this
        // step, so the decoded text is cached and decoding runs only once.
        data[i] = (byte) (data[i] ^ maskKey[i % 4]);
        if ( printDataByte ) {
          dataByte += StringTool.getHexString( data[i] );
        }
        buf.append( (char) data[i] );
      }

      if ( printDataByte ) {
        service.server.debug.log( 9, "WebSocket Data Byte : " + dataByte );
      }
      try {
        // Decodes the bytes as UTF-8 and falls back to the platform charset if that fails.
        unmaskedData = new String( data, "UTF-8" );
      }
      catch (Exception e) {
        service.server.debug.log( e.getMessage() );

        unmaskedData = new String( data );
      }
      return unmaskedData;
    }
  }

  public String getGetTarget() {
    return getTarget;
  }

  public String getOpType() {
    // Names follow the WebSocket opcode table, with -1 added for the synthetic open event.
    switch (opCode) {
    case -1:
      return "Connection Open";

    case 0:
      return "Connection Close";
    case 1:
      return "Text Frame";
    case 2:
      return "Binary Frame";
    case 3:
    case 4:
    case 5:
    case 6:
    case 7:
      return "Reserved for further non-control";

    case 8:
      return "Connection Close";
    case 9:
      return "Ping";
    case 10:
      return "Pong";

    default:
      return "Reserved for further control";
    }
  }

}
