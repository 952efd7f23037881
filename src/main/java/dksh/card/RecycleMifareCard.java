/*
 * A Mifare card tagged RECYCLE_MIFARE; the two-argument form reads the id as hex by passing useHex
 * as true.
 */
package dksh.card;

import dksh.DeviceType;

public class RecycleMifareCard extends MifareCard {
	
	public RecycleMifareCard( String hexID, DeviceType readerType ) throws CardReaderException {
		this( hexID , readerType , true );
	}

	public RecycleMifareCard( String readId , DeviceType readerType , boolean useHex ) throws CardReaderException {
		super( readId , readerType , useHex , CardType.RECYCLE_MIFARE );
	}
	
}
