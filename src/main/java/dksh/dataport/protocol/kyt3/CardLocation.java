/*
 * Records where a card sits as four sensor flags and a shutter flag, taken from a boolean array or
 * from a status byte.
 */
package dksh.dataport.protocol.kyt3;

public class CardLocation {
	
	public final boolean shutter;
	public final boolean sensor4;
	public final boolean sensor3;
	public final boolean sensor2;
	public final boolean sensor1;
	
	public CardLocation( boolean[] sim ) {
		
		sensor4 = sim[0];
		sensor3 = sim[1];
		sensor2 = sim[2];
		sensor1 = sim[3];
		shutter = sim[4];
	}
	
	/**
	 * Bits 0x01, 0x08, 0x02, 0x04 and 0x10 give sensor1, sensor2, sensor3, sensor4 and shutter, so
	 * 0x19 yields the string "--21S".
	 */
	public CardLocation( int data ) {
		
		shutter = ( data & 0x10 ) == 0x10;
		sensor4 = ( data & 0x04 ) == 0x04;
		sensor3 = ( data & 0x02 ) == 0x02;
		sensor2 = ( data & 0x08 ) == 0x08;
		sensor1 = ( data & 0x01 ) == 0x01;
	}
	
	public String toString() {
		
		return ( sensor4 ? "4" : "-" ) + ( sensor3 ? "3" : "-" ) + ( sensor2 ? "2" : "-" ) + ( sensor1 ? "1" : "-" ) + ( shutter ? "S" : "-" );
	}

}
