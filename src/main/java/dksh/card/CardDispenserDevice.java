/*
 * Adds starting and stopping a dispense into a given CardInfo to the device lifecycle.
 */
package dksh.card;

public interface CardDispenserDevice extends CardDevice{
	public void startDispense(CardInfo card);
	public void stopDispense();

}
