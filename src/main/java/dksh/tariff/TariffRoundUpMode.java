package dksh.tariff;

/**
 * Rounding of entry and payment times to whole minutes (TariffParameter roundEntryTime /
 * roundPaymentTime): NONE keeps the seconds, INC_TO_MINUTE rounds up, DEC_TO_MINUTE rounds down.
 */
public enum TariffRoundUpMode {

	NONE("None")
	, INC_TO_MINUTE("Round Up to Minute")
	, DEC_TO_MINUTE("Round Down to Minute")
	;

	private final String tag;

	TariffRoundUpMode(String tag) {
		this.tag = tag;
	}

	public String getTag() {
		return tag;
	}

	/**
	 * Tags come in ordinal order, matching the combo index.
	 */
	public static String[] getTags() {
		String[] tags = new String[values().length];
		for (int i = 0; i < tags.length; i++) tags[i] = values()[i].getTag();
		return tags;
	}

	/**
	 * The constant of the tag; null when none matches.
	 */
	public static TariffRoundUpMode getEnum(String tag) {
		// Only tags match here; a constant name such as INC_TO_MINUTE gives null.
		for (TariffRoundUpMode mode : values()) {
			if (mode.getTag().equals(tag)) return mode;
		}
		return null;
	}
}
