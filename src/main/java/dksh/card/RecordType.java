package dksh.card;

/**
 * 3-bit record type of an Octopus record mark (see OctopusMark).
 */
public enum RecordType {
	ENTRY_MARK("000"),
	PAYMENT_RECORD("001");

	private final String value;

	private RecordType(String value) {
		this.value = value;
	}

	/** The three bits as a binary digit string. */
	public String getValue() {
		return value;
	}

	/** Returns null for bits no constant carries. */
	public static RecordType getEnum(String value) {
		for (RecordType type : values()) {
			// Compared as three binary digits, e.g. "001" for a payment record; null or any other
			// string gives null.
			if (type.value.equals(value)) return type;
		}
		return null;
	}
}
