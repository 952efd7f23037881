package dksh.card;

/**
 * First bit of an Octopus parking mark (see OctopusMark): a record mark or a coupon mark.
 */
public enum MarkType {
	RECORD("0"),
	COUPON("1");

	private final String value;

	private MarkType(String value) {
		this.value = value;
	}

	/** The bit as a binary digit string. */
	public String getValue() {
		return value;
	}

	/** Returns null for anything but "0" or "1". */
	public static MarkType getEnum(String value) {
		for (MarkType type : values()) {
			// A null argument matches nothing, because equals is called on the constant's own
			// value.
			if (type.value.equals(value)) return type;
		}
		return null;
	}
}
