/*
 * Builds and parses SNP42x frames for controlling and querying parking plates. A command frame is
 * SOH, two ASCII address digits, STX, a two-byte command, optional data, ETX and a CRC written as
 * four hex characters; a telegram frame is '#', the address and one acknowledgement character. The
 * send constructors set command or telegram, and getFrameData serializes whichever is set. The
 * receive constructor parses a raw frame and reuses getFrameData to recompute the CRC for
 * comparison, flagging malformed, negative or mismatched frames through nak.
 */
package dksh.dataport.protocol.sanica;

import dksh.dataport.ASCII;
import dksh.dataport.crc.CRC16IBM;
import dksh.debug.DebugItem;
import dksh.util.StringTool;

/**
 * SNP42x protocol frame. WARNING!!! Data field does not contain the framing bytes, e.g. STX, ETX and CRC
 */
public class SNP42xFrame {

    /**
     * '#' starts a telegram, SOH starts a command frame, and STX and ETX enclose command and data.
     */
    private final byte TELEGRAM_HEADER = '#';
    private final byte HEADER = (byte)ASCII.SOH.getValue();
    private final byte START = (byte)ASCII.STX.getValue();
    private final byte END = (byte)ASCII.ETX.getValue();
    
    /**
     * At most one of telegram and command is set; getFrameData picks the frame type from that, and
     * a received frame that could not be parsed has neither.
     */
    protected final SNP42xTelegram telegram;
    protected final SNP42xCommand command;
    /**
     * Address as two ASCII digits, e.g. '0','7' for address 7.
     */
    protected final byte[] address = new byte [2];
    protected byte[] data = new byte[0];
    /**
     * True for a received frame that is malformed, a negative telegram or fails the CRC check;
     * frames built for sending keep it false.
     */
    protected boolean nak = false;
    
    
    /**
     * Telegram frame for sending. The address is clamped to 0..99 and padded at the head with "0"
     * to two characters, so 150 becomes "99" and 7 becomes "07".
     */
    public SNP42xFrame(SNP42xTelegram telegram, int address) {
        this.command = null;
        this.telegram = telegram;

        if(address > 99) address = 99;
        else if(address < 0) address = 0;
        byte[] addressByte = StringTool.adjustLength(""+address, 2, "head", "0").getBytes();
        this.address[0] = addressByte[0];
        this.address[1] = addressByte[1];
        
    }
    
    /**
     * Send Frame constructor
     * @param command
     * @param address 
     * @param data
     */
    public SNP42xFrame(SNP42xCommand command, int address, int...data) {

        this.command = command;
        this.telegram = null;
        
        if(address > 99) address = 99;
        else if(address < 0) address = 0;
        byte[] addressByte = StringTool.adjustLength(""+address, 2, "head", "0").getBytes();
        this.address[0] = addressByte[0];
        this.address[1] = addressByte[1];
        
        // Each int is narrowed to its low byte; a null array leaves data empty.
        if(null != data) {
            this.data = new byte[data.length];
            for(int i=0; i < data.length; i ++) {
                this.data[i] = (byte)data[i];
            }
        }
    }
    
    /**
     * Receive Data From Response 
     * @param data complete received frame, including the trailing CRC characters
     */
    public SNP42xFrame(int[] data) {

        if(DebugItem.DATAPORT.accept(9)) {
            String frameDataStr = "";
            for(int i = 0; i < data.length; i ++) {
                frameDataStr = frameDataStr + StringTool.getHexString(data[i]) + " ";
            }
            SNP42xSimpleProtocol.debug.log(9, "Frame", frameDataStr);
        }

        // An empty frame cannot be parsed and is marked nak.
        if(data.length<1) {
            this.telegram = null;
            this.command = null;
            this.nak = true;
            return;
        }
        if(data[0] == HEADER) {//Normal Frame
            if(data.length >= 6) {
                this.address[0] = (byte)data[1];
                this.address[1] = (byte)data[2];
                // A command frame needs at least 11 elements (SOH, address, STX, command, ETX and
                // four CRC characters), with ETX five from the end; e.g. 12 elements put ETX at
                // index 7 and one data byte at index 6.
                if(data[3] == START && data.length-5>=6 && data[data.length-5]==END) {
                    telegram = null;
                    command = SNP42xCommand.getEnum(data[4], data[5]);
                    // Data lies between the command and ETX: data.length-11 bytes starting at
                    // index 6.
                    if(data.length-5 > 6) {
                        this.data = new byte[data.length-11];
                        for(int i=6; i < data.length-5; i++) {
                            this.data[i-6]=(byte)data[i];
                        }

                        if(DebugItem.DATAPORT.accept(9)) {
                            String frameDataStr = "";
                            for(int i = 0; i < this.data.length; i ++) {
                                frameDataStr = frameDataStr + StringTool.getHexString(this.data[i]) + " ";
                            }
                            SNP42xSimpleProtocol.debug.log(9, "Response "+getAddress(), "Data : " + frameDataStr);
                        }
                    }
                    
                    // The CRC is checked by serializing this frame again and comparing its last
                    // four characters with the received ones; any difference marks nak.
                    byte[] sendData = this.getFrameData();

                    String crcDataStr = "";
                    for(int i = sendData.length-4; i < sendData.length; i ++) {
                        crcDataStr = crcDataStr + StringTool.getHexString(sendData[i]) + " ";
                    }

                    if(sendData[sendData.length-1] != data[data.length-1] ||
                       sendData[sendData.length-2] != data[data.length-2] ||
                       sendData[sendData.length-3] != data[data.length-3] ||
                       sendData[sendData.length-4] != data[data.length-4]) {

                        SNP42xSimpleProtocol.debug.log(9, "Response "+getAddress(), "CRC Error " + crcDataStr);
                        this.nak = true;
                    }
                    return;
                }

            }
        }
        else if(data[0] == TELEGRAM_HEADER) {// Telegram Frame
            if(data.length >= 4) {
                this.address[0]=(byte)data[1];
                this.address[1]=(byte)data[2];
                // A positive acknowledgement clears nak and a negative one sets it; any other
                // character falls through and is treated as unparseable.
                if(data[3] == SNP42xTelegram.POSITIVE.asciiCmd.getValue()) {
                    this.telegram=SNP42xTelegram.POSITIVE;
                    this.command = null;
                    this.nak = false;
                    SNP42xSimpleProtocol.debug.log(9, "Telegram "+getAddress(), "Positive");

                    return;
                }
                else if(data[3] == SNP42xTelegram.NEGATIVE.asciiCmd.getValue()) {
                    this.telegram=SNP42xTelegram.NEGATIVE;
                    this.command = null;
                    this.nak = true;
                    SNP42xSimpleProtocol.debug.log(9, "Telegram "+getAddress(), "Negative");
                    return;
                }                
            }
        }
        // Reached by every frame that matched neither layout.
        this.telegram = null;
        this.command = null;
        this.nak = true;
    }
    
    /**
     * Parses the two address characters as a decimal number; non-digit characters give -1.
     */
    public int getAddress() {
        try {
            return Integer.parseInt(new String(this.address));
        }
        catch(Exception e) {
            return -1;
        }
    }
    public byte[] getData() {
        return this.data;
    }
    
    public boolean isNak() {
        return this.nak;
    }
    
    /**
     * A command frame takes 11 + data.length bytes and a telegram frame four; with neither set,
     * SNP42xSimpleProtocol.FORCE_END_TX is returned.
     */
    public byte[] getFrameData() {
        if(null != command) {
            int arrayLength = 11;
            if(null != data && data.length > 0) arrayLength += data.length;
            byte[] frameData = new byte[arrayLength];
            int pointer = 0;

            frameData[pointer ++] = this.HEADER;
            frameData[pointer ++] = this.address[0];
            frameData[pointer ++] = this.address[1];
            frameData[pointer ++] = this.START;
            frameData[pointer ++] = this.command.command[0];
            frameData[pointer ++] = this.command.command[1];
            if(null != data && data.length > 0) {
                System.arraycopy(data, 0, frameData, pointer, data.length);
                pointer += data.length;
            }
            frameData[pointer ++] = this.END;

            // The CRC covers the command bytes, the data and ETX (offset 4, pointer-4 bytes), not
            // SOH, address or STX. Its bytes are appended in reverse array order, each as two hex
            // characters.
            byte[] crc = CRC16IBM.getCRCBytes(frameData, 4, pointer-4);
            for(int i = crc.length-1; i >=0; i--) {
                byte[] crcChar = StringTool.getHexString(crc[i]).getBytes();
                frameData[pointer ++] = crcChar[0];
                frameData[pointer ++] = crcChar[1];
            }

            if(DebugItem.DATAPORT.accept(9)) {
                String frameDataStr = "";
                for(int i = 0; i < frameData.length; i ++) {
                    frameDataStr = frameDataStr + StringTool.getHexString(frameData[i]) + " ";
                }
                SNP42xSimpleProtocol.debug.log(9, "Tx", frameDataStr);
            }

            return frameData;
        }
        else if(null != telegram) {

            byte[] frameData = new byte[4];
            int pointer = 0;

            frameData[pointer ++] = this.TELEGRAM_HEADER;
            frameData[pointer ++] = this.address[0];
            frameData[pointer ++] = this.address[1];
            frameData[pointer ++] = (byte)this.telegram.asciiCmd.getValue();

            if(DebugItem.DATAPORT.accept(9)) {
                String frameDataStr = "";
                for(int i = 0; i < frameData.length; i ++) {
                    frameDataStr = frameDataStr + StringTool.getHexString(frameData[i]) + " ";
                }
                SNP42xSimpleProtocol.debug.log(9, "Tx", frameDataStr);
            }
            return frameData;
        }
        return SNP42xSimpleProtocol.FORCE_END_TX;
    }
}
