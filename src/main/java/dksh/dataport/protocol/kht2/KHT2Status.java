package dksh.dataport.protocol.kht2;

/**
 * Status flags of the dispenser status reply: the first data byte carries the jam bits, the
 * second the card stock bits (see KHT2Response.getStatus).
 */
public enum KHT2Status {
	/**
	 * DISPENSER_JAM and FEED_JAM come from the first data byte, CARD_EMPTY and LOW_WARNING from
	 * the second.
	 */
	DISPENSER_JAM,
	FEED_JAM,
	CARD_EMPTY,
	LOW_WARNING;
}
