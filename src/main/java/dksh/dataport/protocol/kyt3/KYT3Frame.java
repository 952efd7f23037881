/*
 * Holds one reader frame, either built from a command and an optional payload for sending or
 * parsed from received words. getFrameData writes SOH, the three command characters, STX, the
 * payload, ETX and an XOR check of everything between SOH and the check. The parsing constructor
 * tests SOH and the check, finds the command and keeps only the payload. The status methods read
 * the parsed payload: its first word marks a positive or negative reply, and the words after it
 * give card presence or the error code.
 */
package dksh.dataport.protocol.kyt3;

import dksh.dataport.ASCII;
import dksh.dataport.DataPort;
import dksh.debug.DebugItem;
import dksh.util.StringTool;

public class KYT3Frame {

	protected KYT3Command command;
	protected int[] data;
	protected boolean frameError = false;
	
	public KYT3Frame( KYT3Command command ) {
		
		this.command = command;
	}
	
	public KYT3Frame( KYT3Command command, byte[] data ) {
		
		this.command = command;
		// Each signed byte is widened, so the byte 0x80 is stored as -128 and not 128.
		this.data = new int[data.length];
		
		for ( int i = 0; i < data.length; i++ )
			this.data[i] = data[i];
	}
	
	/**
	 * This needs a payload of at least one word.
	 */
	public boolean isPositive() {
		
		// 'P' marks a positive response
		return 80 == data[0];
	}
	
	public boolean cardInside() {
		
		// A positive reply's second word carries presence in bit 0x80. Any other case counts the
		// card as present unless the error is NO_CARD, so a one-word positive reply, whose
		// response is null, returns true.
		if ( isPositive() && data.length >= 2 )
			return ( data[1] & 0x80 ) == 0x80;
		else
			return KYT3Response.NO_CARD != getNegativeResponse(); 
	}
	
	public KYT3Response getNegativeResponse() {
		
		if ( isPositive() )
			return null;
		
		// The two words after the status word form the error code, so a negative reply needs three
		// words.
		if ( data.length < 3 )
			return null;
		
		return KYT3Response.getEnum( (char)data[1], (char)data[2]);
	}
	
	public KYT3Frame( int[] data ) {
		
		if ( DebugItem.DATAPORT.accept( 9 ) ) {
			
			String frameDataStr = "";
			for ( int i = 0; i < data.length; i++ ) frameDataStr += StringTool.getHexString( data[i] ) + " ";
			KYT3Protocol.debug.log( 9, "Frame", frameDataStr );
		}
		
		// Shorter input sets frameError and leaves command and data null.
		if ( data.length >= 9 ) {
				
				// Check SOH
				if ( data[0] != ASCII.SOH.getValue() ) frameError = true;
				// SOH and the check slot are zeroed in the caller's array before the XOR, so the
				// XOR matches getFrameData, which leaves SOH out.
				data[0] = 0;
				
				// Check XOR
				int bcc = data[data.length-1];
				data[data.length-1] = 0;
				if ( bcc != DataPort.calcXOR( data ) ) frameError = true;
				
				// Get command
				command = KYT3Command.getEnum( (char)data[1], (char)data[2], (char)data[3] );
				
				// Get data
				this.data = new int[ data.length - 7 ];
				System.arraycopy( data, 5, this.data, 0, this.data.length );
				
				if ( DebugItem.DATAPORT.accept( 9 ) ) {
					
					String frameDataStr = "";
					for ( int i = 0; i < this.data.length; i++ ) frameDataStr += StringTool.getHexString( this.data[i] ) + " ";
					KYT3Protocol.debug.log( 9, "Data", frameDataStr );
				}
		}
		else
			frameError = true;
	}
	
	
	public int[] getFrameData() {
		
		// There are five slots for the command characters, STX and ETX, plus the payload; a 2-word
		// payload gives a body of 7 words and a sent frame of 9.
		int arrayLength = 5;
		if ( null != this.data ) arrayLength += this.data.length;
		
		int[] frameDataNoBCC = new int[arrayLength];
		
		int pointer = 0;
		
		frameDataNoBCC[pointer++] = command.code;
		frameDataNoBCC[pointer++] = command.cm;
		frameDataNoBCC[pointer++] = command.pm;
		frameDataNoBCC[pointer++] = ASCII.STX.getValue();
		
		if ( null != this.data ) {
			
			System.arraycopy( this.data, 0, frameDataNoBCC, pointer, this.data.length );
			pointer += this.data.length;
		}
		
		// After the payload, pointer points at the body's last slot.
		frameDataNoBCC[pointer] = ASCII.ETX.getValue();
		
		int[] frameData = new int[arrayLength+2];
		
		frameData[0] = ASCII.SOH.getValue();
		System.arraycopy( frameDataNoBCC, 0, frameData, 1, frameDataNoBCC.length );
		// The check covers the body only, without SOH.
		frameData[frameData.length-1] = DataPort.calcXOR( frameDataNoBCC );
		
		if ( DebugItem.DATAPORT.accept( 9 ) ) {
			
			String frameDataStr = "";
			for ( int i = 0; i < frameData.length; i++ ) frameDataStr += StringTool.getHexString( frameData[i] ) + " ";
			KYT3Protocol.debug.log( 9, "Tx", frameDataStr );
		}
		
		return frameData;
	}
}
