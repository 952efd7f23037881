/*
 * Holds a stored-value card. The first constructor parses a comma-separated poll reply into a
 * UNION_QUICKPASS card; the second builds a MACAUPASS card from the remaining value and the last
 * transaction amount. Values are kept as integer tenths: the getters divide by 10, and the String
 * forms always show a decimal point. setRV sets both the present and the original value, updateRV
 * moves present into original, and the difference getters report original minus present.
 */
package dksh.card;

import dksh.DeviceType;
import dksh.debug.Debug;
import dksh.debug.DebugItem;
import dksh.util.FileOperation;
import dksh.util.StringTool;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

public class QuickPass extends Card {
	private int presentRV , originalRV;
	private String currency = "";
	private final DeviceType readFromDevice;
	byte[] pollData;
	
	public QuickPass( byte[] pollData , int remainsValue , DeviceType readerType ) throws CardReaderException {
		boolean withErr = false;
		
		try {
			type = CardType.UNION_QUICKPASS;
			readFromDevice = readerType;
			
			// Field 0 holds the id and field 2 the currency; both are padded with '<', which is
			// stripped.
			String[] data = new String( pollData ).split( "," );
			textid = data[0].replaceAll( "<" , "" ); // "0<<20DC17078F00004 "
			if ( "".equals( textid ) ) {
				throw new CardReaderException( readerType , CardType.UNION_QUICKPASS , 300001 );
			}
			
			// An id that is not decimal throws and ends in the generic catch, which writes the raw
			// bytes to a log file.
			id = Long.parseLong( textid , 10 );
			setRV( remainsValue );
			
			// Currency is kept only when a third field exists and contains no '-'; otherwise it
			// stays empty.
			if ( data.length >= 3 && ! data[2].contains( "-" ) ) {
				currency = data[2].replaceAll( "<" , "" ); // "HKD<<"
			}
		} catch ( CardReaderException cre ) {
			// Rethrows with this card type and keeps the error code.
			throw new CardReaderException( readerType , CardType.UNION_QUICKPASS , cre.getErrorCode() );
		} catch ( Exception e ) {
			logRawData( pollData );
			Debug.setLog( DebugItem.CARD , e );
			throw new CardReaderException( readerType , CardType.UNION_QUICKPASS , 300001 );
		}
		
		// 覆盖原始读取数据
		int nullIndex;
		
		try {
			// With no NUL or '<' present, the copy drops only the last byte.
			nullIndex = pollData.length - 1;
			
			// Stops at the first NUL or '<'; for the bytes "12<3", nullIndex is 2 and "12" is
			// kept.
			for ( int i = 0 ; i < pollData.length ; i++ ) {
				if ( pollData[i] == 0 ) {
					nullIndex = i;
					Debug.setLog( DebugItem.CARD , 8 , "QuickPass Null Index : " + nullIndex );
					
					break;
				}
				
				if ( pollData[i] == '<' ) {
					// The copy keeps every byte before the first '<'.
					nullIndex = i;
					Debug.setLog( DebugItem.CARD , 8 , "QuickPass Null Index : " + nullIndex );
					
					break;
				}
			}
			
			this.pollData = new byte[nullIndex];
			System.arraycopy( pollData , 0 , this.pollData , 0 , this.pollData.length );
			
			String pollString = new String( this.pollData );
			Debug.setLog( DebugItem.CARD , 8 , "QuickPass Raw String : " + pollString );
		} catch ( Exception e ) {
			throw new CardReaderException( readerType , CardType.UNION_QUICKPASS , 300001 );
		}
		
		if ( withErr ) {
			Debug.setLog( DebugItem.CARD , 4 , "QuickPass created from poll with error : " + textid + " , rv = " + remainsValue + ( currency.length() > 0 ? " , currency = " + currency : "" ) );
		} else {
			Debug.setLog( DebugItem.CARD , 8 , "QuickPass created from poll : " + textid + " , rv = " + remainsValue + ( currency.length() > 0 ? " , currency = " + currency : "" ) );
		}
	}
	
	QuickPass( int remainsValue , String lastTransValue , String textId , DeviceType readerType ) throws CardReaderException {
		try {
			type = CardType.MACAUPASS;
			readFromDevice = readerType;
			
			textid = textId.replaceAll( "<" , "" );
			if ( "".equals( textid ) ) {
				throw new CardReaderException( readerType , CardType.MACAUPASS , 300001 );
			}
			
			id = Long.parseLong( textid , 10 ); // textData = "0xxxxxxxxxxxxxxx", 0 = 10进位
			
			BigDecimal oriValue = new BigDecimal( lastTransValue );
			
			// Original value is remainsValue minus the signed lastTransValue, then updateRV moves it into
			// originalRV; with -50 and 100, original is 150 and present 100.
			oriValue = new BigDecimal( remainsValue ).subtract( oriValue ); // lastftran = cardruninforec.ftran (amount) , remainsvalue = card remain value
			
			setRV( oriValue.intValue() );
			updateRV( remainsValue );
		} catch ( CardReaderException cre ) {
			throw new CardReaderException( readerType , CardType.MACAUPASS , cre.getErrorCode() );
		} catch ( Exception e ) {
			Debug.setLog( DebugItem.CARD , e );
			throw new CardReaderException( readerType , CardType.MACAUPASS , 300001 );
		}
		
		Debug.setLog( DebugItem.CARD , 8 , "QuickPass created from add/deduct/activate : " + textid + " , rv = " + remainsValue );
	}
	
	private static void logRawData( byte[] pollData ) {
		try {
			// Writes the raw bytes to a timestamped file under log, first as text and then as hex,
			// with 15 bytes per line.
			String filename = "QuickPassRaw " + new SimpleDateFormat( "yyyy-MM-dd HHmmss" ).format( new Date() ) + ".dat";
			String data = "--------------- Poll Data ---------------" + "\r\n" + new String( pollData ) + "\r\n\r\n";
			data += "--------------- Hex Data ---------------" + "\r\n";
			
			int i = 0;
			for ( byte pollDat : pollData ) {
				data += StringTool.adjustLength( Integer.toHexString( pollDat ).toUpperCase() , 2 , "head" , "0" );
				i++;
				
				if ( i == 15 ) {
					data += "\r\n";
					i = 0;
				}
			}
			
			FileOperation.writeFile( new File( "log" , filename ) , data );
		} catch ( IOException ioe ) {
			Debug.setLog( DebugItem.CARD , ioe );
		}
	}
	
	protected void setRV( int remainsValue ) {
		presentRV = remainsValue;
		originalRV = remainsValue;
	}
	
	protected void updateRV( int newValue ) {
		originalRV = presentRV;
		presentRV = newValue;
	}
	
	public DeviceType getLogicCardID() {
		return readFromDevice;
	}
	
	public BigDecimal getRV() {
		// A presentRV of 1234 gives 123.4.
		return new BigDecimal( presentRV ).divide( new BigDecimal( 10 ) );
	}
	
	public BigDecimal getMaxRV() {
		return getRV();
	}
	
	public String getRVString() {
		String str = getRV().toString();
		
		// A whole value such as 120 tenths prints as "12", so ".0" is appended.
		if ( str.contains( "." ) ) {
			return str;
		}
		return str + ".0";
	}
	
	public BigDecimal getOriginalRV() {
		return new BigDecimal( originalRV ).divide( BigDecimal.TEN );
	}
	
	public String getOriginalRVString() {
		String str = new BigDecimal( originalRV ).divide( BigDecimal.TEN ).toString();
		
		if ( str.contains( "." ) ) {
			return str;
		}
		return str + ".0";
	}
	
	public BigDecimal getDifferentRV() {
		// Positive when the value went down: an original of 150 tenths and a present value of 100
		// give 5.
		return getOriginalRV().subtract( getRV() );
	}
	
	public String getDifferentRVString() {
		String str = getDifferentRV().toString();
		
		if ( str.contains( "." ) ) {
			return str;
		}
		return str + ".0";
	}
	
	public String getCurrencyString() {
		return currency;
	}

	public byte[] getPollData() {
		return pollData;
	}
	
}
