package dksh.card;

/**
 * Listener interface for your class to retrieve all events from each individual card reader.
 */
public interface CardReaderListener {
	
	/**
	 * Ticket-driving listeners are called on the firing thread; all others are called on a new
	 * thread each.
	 */
	public void cardActionPerformed(CardEvent cardEvent);

}
