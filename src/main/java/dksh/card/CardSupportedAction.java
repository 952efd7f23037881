package dksh.card;

/**
 * Actions a card type can take part in; each CardType lists the ones it supports and
 * CardType.getSupportedTypes(action) gives the types that support one.
 */
public enum CardSupportedAction {
	/** Card can be the medium that enters the car park. */
	ENTRY_MEDIUM,
	/** Card can carry or point to the entry record. */
	ENTRY_RECORD,
	/** Card can pay a fee. */
	PAYABLE,
	/** Card can be a monthly (season) pass. */
	MONTHLY_ACCESSIBLE,
	/** Card can be a membership card. */
	MEMBERSHIP_ACCESSIBLE,
	/** Card can carry a discount coupon. */
	COUPONABLE,
	/** Card can be simulated on a virtual reader. */
	SIMABLE,
	/** Card can be written by its reader. */
	WRITABLE
}
