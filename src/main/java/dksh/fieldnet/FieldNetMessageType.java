package dksh.fieldnet;

/** Type of FieldNet Message */
public enum FieldNetMessageType {
	/** E 00 - NULL - Not defined packet */
	NULL,
	/** E 01 - COMMAND */
	COMMAND,
	/** E 02 - EXTENSION */
	EXTENSION,
	/** E 03 - RESULT */
	RESULT,
	/** E 04 - RESERVED */
	RESERVED1,
	/** E 05 - RESERVED */
	RESERVED2,
	/** E 06 - RESERVED */
	RESERVED3,
	/** E 07 - RESERVED */
	RESERVED4,
	/** E 08 - NAK */
	NAK,
	/** E 09 - RESERVED */
	RESERVED5,
	/** E 10 - RESERVED */
	RESERVED6,
	/** E 11 - RESERVED */
	RESERVED7,
	/** E 12 - RESERVED */
	RESERVED8,
	/** E 13 - PING */
	PING,
	/** E 14 - PING_ACK */
	PING_ACK,
	/** E 15 - ACK */
	ACK,
	/**
	 * Order matters: the ordinal matches the number in each comment, e.g. PING is 13.
	 */
	;
}
