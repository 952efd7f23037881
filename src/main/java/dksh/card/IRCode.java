/*
 * Parses ten-byte infrared frames into INFRARED cards: isValidCard checks the frame markers and
 * checksum, then getCard turns the six bytes between them into a numeric ID.
 */
package dksh.card;

import dksh.DeviceType;
import dksh.debug.Debug;
import dksh.debug.DebugItem;

public class IRCode extends Card{
	public IRCode( String asciiId , DeviceType readerType )  throws CardReaderException{
		super();
		try{
			type   = CardType.INFRARED;
			textid = asciiId;
			id     = Long.parseLong( asciiId );
		}catch( Exception e ){
			throw new CardReaderException( readerType , CardType.INFRARED , 300001 );
		}
	}
	
	/*
	 * Class field
	 */
	public static int getCardDataLength(){return 10; }
	
	public static boolean isValidCard( byte[] byteData ){
		try{
			// frame is '<' ... '>' with a two-digit ASCII checksum at positions 7 and 8
			boolean result = ( byteData[0] == 60 && byteData[9] == 62 );
			if( !result ) return false;
			
			// Digit values at positions 1, 3, 5 and 6 are summed, doubled and increased by 7;
			// digits 1, 2, 3, 4 give 10 * 2 + 7 = 27, which matches a received "27".
			int chksum = byteData[1] - 48;
			chksum += byteData[3] - 48;
			chksum += byteData[5] - 48;
			chksum += byteData[6] - 48;
			chksum *= 2;
			chksum += 7;
			Debug.setLog( DebugItem.CARD , 8 , "IR" , "Check" , "calc chksum : " + chksum );
			
			String receChksum = "";
			for( int i = 7 ; i <= 8 ; i++ )
				receChksum += new Character( (char)byteData[i] ).toString();
			Debug.setLog( DebugItem.CARD , 8 , "IR" , "Check" , "rece chksum : " + Integer.parseInt( receChksum ) );			
			
			result = ( ( Integer.parseInt( receChksum ) & 0xff ) == chksum ) ;
			return result;
			
		}catch( Exception e ){
			Debug.setLog( DebugItem.CARD , 8 , "IR" , "Check" , e );
			return false;
		}
	}
	
	public static IRCode getCard( byte[] byteData , DeviceType readerType ){
		try{
			// Any failure, including bytes the constructor's parseLong rejects, is logged and
			// yields null instead of throwing.
			String card = "";
			for( int i=1 ; i<7 ; i++ )
				card += new Character( (char)byteData[i] ).toString();
			
			return new IRCode( card , readerType );
			
		}catch( Exception e ){
			Debug.setLog( DebugItem.CARD , 8 , "IR" , "Check" , e );
			return null;
		}
	}
}
