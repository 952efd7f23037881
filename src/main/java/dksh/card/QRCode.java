/*
 * Turns a framed QR scan into a QR_CODE card: getCard drops the first and last byte and hands the
 * remaining text to the constructor.
 */
package dksh.card;

import dksh.DeviceType;
import dksh.debug.Debug;
import dksh.debug.DebugItem;

public class QRCode extends Card {
	
	public QRCode( String asciiId , DeviceType readerType ) throws CardReaderException {
		try {
			type = CardType.QR_CODE;
			textid = asciiId;
			
			try {
				// Non-numeric text keeps its text id but gets numeric id 0.
				id = Long.parseLong( asciiId );
			} catch ( Exception e ) {
				id = 0;
			}
		} catch ( Exception e ) {
			throw new CardReaderException( readerType , CardType.QR_CODE , 300001 );
		}
	}

	// ASCII byte 开头 , 末尾舍弃
	public static QRCode getCard( byte[] byteData , DeviceType readerType ) {
		try {
			String card = "";
			
			// Each byte is cast straight to a char, so the bytes {2,'1','2',3} yield "12".
			for ( int i = 1 ; i < byteData.length - 1 ; i++ ) {
				card += new Character( (char)byteData[i] ).toString();
			}
			
			return new QRCode( card , readerType );
		} catch ( Exception e ) {
			Debug.setLog( DebugItem.CARD , 8 , "QR" , "Check" , e );
			return null;
		}
	}
	
}
