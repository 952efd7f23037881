package dksh.tariff;

/**
 * Comparison of a field with the condition value (TariffCondition.checkField). FACTORS holds when the
 * field is an exact multiple of the value.
 */
public enum TariffComparator {

	EQUAL("=")
	, NOT_EQUAL("!=")
	, GREATER(">")
	, GREATER_EQUAL(">=")
	, LESS("<")
	, LESS_EQUAL("<=")
	, FACTORS("Multiple of")
	;

	private final String tag;

	TariffComparator(String tag) {
		this.tag = tag;
	}

	public String getTag() {
		return tag;
	}

	/**
	 * Tags come in ordinal order, so a combo index built from them equals the ordinal.
	 */
	public static String[] getTags() {
		String[] tags = new String[values().length];
		for (int i = 0; i < tags.length; i++) tags[i] = values()[i].getTag();
		return tags;
	}

	/**
	 * Accepts either the tag or the constant name; null when neither matches.
	 */
	public static TariffComparator getEnum(String tag) {
		for (TariffComparator comparator : values()) {
			// "=" and "EQUAL" both give EQUAL; a null tag matches nothing and gives null.
			if (comparator.getTag().equals(tag)) return comparator;
			if (comparator.toString().equals(tag)) return comparator;
		}
		return null;
	}
}
