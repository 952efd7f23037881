package dksh.tariff;

/**
 * Day types a program is available on. DAILY comes first and the seven week days follow in ordinals
 * 1 to 7 (TariffExclusiveTimeSlot and the PREVIOUS_DAY_TYPE condition rely on this order); special
 * day types, kept in the special day list, come from ordinal 8 on.
 */
public enum TariffDayType {

	/**
	 * DAY_TYPE values are stored as ordinals, so inserting a constant shifts the meaning of saved
	 * values.
	 */
	DAILY("Daily", "Daily")
	, MONDAY("Monday", "Mon")
	, TUESDAY("Tuesday", "Tue")
	, WEDNESDAY("Wednesday", "Wed")
	, THURSDAY("Thursday", "Thu")
	, FRIDAY("Friday", "Fri")
	, SATURDAY("Saturday", "Sat")
	, SUNDAY("Sunday", "Sun")
	, BANK_HOLIDAY("Bank Holiday", "BH")
	;

	private final String tag;
	private final String shortTag;

	TariffDayType(String tag, String shortTag) {
		this.tag = tag;
		this.shortTag = shortTag;
	}

	public String getTag() {
		return tag;
	}

	public String getShortTag() {
		return shortTag;
	}

	/**
	 * The week day after this one (SUNDAY is followed by MONDAY); null for DAILY and the special
	 * day types, which have no next day.
	 */
	public TariffDayType getNextDay() {
		// Only ordinals 1 to 7 (MONDAY to SUNDAY) have a next day.
		if (ordinal() < MONDAY.ordinal() || ordinal() > SUNDAY.ordinal()) return null;
		if (this == SUNDAY) return MONDAY;
		// For example, MONDAY (ordinal 1) gives values()[2], TUESDAY.
		return values()[ordinal() + 1];
	}

	public static String[] getTags() {
		String[] tags = new String[values().length];
		for (int i = 0; i < tags.length; i++) tags[i] = values()[i].getTag();
		return tags;
	}

	/**
	 * Number of leading constants (DAILY and the week days) left out of the filtered lists, so the
	 * filtered lists hold the special day types only.
	 */
	private static int filter = 8;

	public static String[] getFilteredTags() {
		// With nine constants this gives 9 - 8 = 1 tag, "Bank Holiday"; special day types added at
		// the end show up here unchanged.
		String[] tags = new String[values().length - filter];
		for (int i = 0; i < tags.length; i++) tags[i] = values()[i + filter].getTag();
		return tags;
	}

	/**
	 * Accepts either the tag or the constant name; null when neither matches.
	 */
	public static TariffDayType getEnum(String tag) {
		for (TariffDayType type : values()) {
			// Profiles store the constant name, and the editors look up combo tags; both forms
			// resolve here.
			if (type.getTag().equals(tag)) return type;
			if (type.toString().equals(tag)) return type;
		}
		return null;
	}
}
