package dksh.card;

/**
 * How the last value was added to an Octopus card, as the reader reports it in the numeric
 * second field of the "date,type,machine" add value information.
 */
public enum OctopusAddValueType {
	CASH(1, "Cash"),
	AAVS(2, "AAVS"),
	ONLINE(3, "Online"),
	OTHERS(4, "Others");

	private final int value;
	private final String tag;

	private OctopusAddValueType(int value, String tag) {
		this.value = value;
		this.tag = tag;
	}

	public String getTag() {
		return tag;
	}

	/**
	 * Returns null for a number no constant carries.
	 */
	public static OctopusAddValueType getEnum(int value) {
		// Looked up by the reader's number, not by ordinal, so each number must stay as the reader
		// sends it.
		for (OctopusAddValueType type : values()) {
			if (type.value == value) return type;
		}
		return null;
	}
}
