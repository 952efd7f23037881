package dksh.tariff;

/**
 * When a step check runs: before the step is added to the node (its executions may change the step)
 * or after it.
 */
public enum TariffStepCheckMode {

	BEFORE_STEP_CALC("Before Step Transform")
	, AFTER_STEP_CALC("After Step Transform")
	;

	private final String tag;

	TariffStepCheckMode(String tag) {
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
	 * Accepts either the tag or the constant name; null when neither matches.
	 */
	public static TariffStepCheckMode getEnum(String tag) {
		for (TariffStepCheckMode mode : values()) {
			// Both the tag shown in the editor and the constant name resolve here.
			if (mode.getTag().equals(tag)) return mode;
			if (mode.toString().equals(tag)) return mode;
		}
		return null;
	}
}
