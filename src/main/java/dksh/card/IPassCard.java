/*
 * Checks an 11-byte frame from the reader and builds an iPass card from its eight id characters.
 */
package dksh.card;

import dksh.DeviceType;
import dksh.dataport.DataPort;
import dksh.debug.Debug;
import dksh.debug.DebugItem;

public class IPassCard extends Card {

	public IPassCard(String asciiId, DeviceType readerType) throws CardReaderException {
		
		try {

			type = CardType.IPASS;
			textid = asciiId;
			id = Long.parseLong(asciiId);
		
		} catch(Exception ex) {

			throw new CardReaderException(readerType, CardType.OCTOPUS, 300001);
			
		}
		
	}
	
	public static int getCardDataLength() {
		return 11;
	}
	
	/**
	 * Needs at least 11 bytes. Byte 0 must be 0x02, byte 9 must be 0x03, and byte 10 must equal
	 * DataPort.calcXOR over (0, 9).
	 */
	public static boolean isValidCard(byte[] byteData) {
		
		boolean result = true;
		
		result = result && byteData[0] == 0x02;
		result = result && byteData[9] == 0x03;

		result = result && DataPort.calcXOR(byteData, 0, 9) == byteData[10];		
		
		return result;		
		
	}
	
	/**
	 * Bytes 1 to 8 become the id text, which must parse as a long. On any failure the method logs
	 * the error and returns null.
	 */
	public static IPassCard getCard(byte[] byteData, DeviceType readerType) {

		try {

			String card = "";
			for (int i = 1; i < 9; i++) {
				card = card + new Character((char) byteData[i]).toString();
			}
			return new IPassCard(card, readerType);
		
		} catch (Exception ex) {
			
			Debug.setLog(DebugItem.CARD, ex);

		}

		return null;
		
	}
	
}
