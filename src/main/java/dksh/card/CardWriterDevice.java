/*
 * Contract for devices that start and stop writing data to a card.
 */
package dksh.card;

public interface CardWriterDevice {

	public void startWrite(CardInfo lastCard, int writeLength, byte[][] data);
	
	public void stopWrite();
	
}
