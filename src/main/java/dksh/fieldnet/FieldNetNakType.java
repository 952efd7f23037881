package dksh.fieldnet;

/** Type of FieldNet NAK sent to member */
public enum FieldNetNakType {
	/** 00 - Tried to send up to limit but failed after all */
	RETRY_LIMIT_REACHED ("Retry limit reached"),
	/** 01 - Sender is not a registered member */
	NON_REGISTERED_MEMBER ("Non registered member"),
	/** 02 - Message type not found */
	NULL_MESSAGE_TYPE_FOUND ("Null message type"),
	/** 03 - Invalid message buffer size */
	PACKET_SIZE_NOT_COMPATIBLE ("Packet size not compatible"),
	/** 04 - Invalid message length found */
	INVALID_MESSAGE_LENGTH ("Invalid message length"),
	/** 05 - PING_ACK not contain the remote time */
	REMOTE_TIME_NOT_RECEIVED ("Remote time not received"),
	/** 06 - Message length found to be 0 */
	ZERO_MESSAGE_LENGTH ("Zero messag length"),
	/** 07 - Message type not supported */
	UNSUPPORTED_MESSAGE_TYPE ("Unsupported message type"),
	/** 08 - NAK type not supported */
	UNSUPPORTED_NAK_TYPE ("Unsupported NAK type"),
	/** 09 - Error when retrieving message */
	ERROR_RETRIEVING_MESSAGE ("Error when retrieving message"),
	/** 10 - Command separator not found */
	COMMAND_SEPARATOR_NOT_FOUND ("Command separator not found"),
	/** 11 - Command not defined */
	COMMAND_NOT_DEFINED ("Command not defined"),
	/** 12 - Source ID separator not found */
	SOURCE_ID_SEPARATOR_NOT_FOUND ("Source ID separator not found"),
	/** 13 - Source ID retrieve error */
	SOURCE_ID_PARSE_ERROR ("Source ID parse error"),
	/** 14 - Parameter separator not found */
	PARAMETER_SEPARATOR_NOT_FOUND ("Parameter separator not found"),
	/** 15 - Parameter length not match */
	PARAMETER_LENGTH_NOT_MATCH ("Parameter length not match"),

	/**
	 * Order matters: each constant's ordinal matches the number in its comment.
	 */
	;
	private final String tag;
	FieldNetNakType (String name) {
		tag = name;
	}
	public String getTag () {
		return tag;
	}
	public static String[] getTags () {
		String[] tags = new String[values().length];
		for (int i=0;i<tags.length;i++) tags[i] = values()[i].getTag();
		return tags;
	}
	/**
	 * Accepts either the readable tag or the constant name; returns null when neither matches.
	 */
	public static FieldNetNakType getEnum (String tag) {
		for (int i=0;i<values().length;i++) {
			if (values()[i].getTag().equals(tag)) return values()[i];
			else if (values()[i].toString().equals(tag)) return values()[i];
		}
		return null;
	}
}
