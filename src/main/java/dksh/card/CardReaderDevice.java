package dksh.card;

/**
 * Interface for card devices that can poll for cards.
 */
public interface CardReaderDevice extends CardDevice {

	/**
	 * A null targetCard means any card of the polled types.
	 */
	public void startPoll(CardInfo targetCard);

	public void stopPoll();



}
