package dksh.tariff;

/**
 * How a condition joins the result of the conditions before it (TariffCondition.check): NONE starts
 * a new result, AND and OR combine with the previous one.
 */
public enum TariffLogic {

	/**
	 * NONE has an empty tag, so summaries show no logic word for it.
	 */
	NONE("")
	, AND("AND")
	, OR("OR")
	;

	private final String tag;

	TariffLogic(String tag) {
		this.tag = tag;
	}

	public String getTag() {
		return tag;
	}

	public static String[] getTags() {
		String[] tags = new String[values().length];
		for (int i = 0; i < tags.length; i++) tags[i] = values()[i].getTag();
		return tags;
	}

	/**
	 * Accepts either the tag or the constant name; null when neither matches.
	 */
	public static TariffLogic getEnum(String tag) {
		for (TariffLogic logic : values()) {
			// The empty string matches NONE by its tag; null matches nothing.
			if (logic.getTag().equals(tag)) return logic;
			if (logic.toString().equals(tag)) return logic;
		}
		return null;
	}
}
