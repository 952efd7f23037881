package dksh.tariff;

/**
 * What happens to a step that would run past the end of its time slot period (TariffRate
 * getTransformNode): STEP_ABSOLUTE cuts the step at the period end, so the next step starts in the
 * following slot; STEP_RELATIVE keeps the full step length, charging the whole step at this rate.
 */
public enum TariffSlotCutMode {

	STEP_ABSOLUTE("Step Absolute")
	, STEP_RELATIVE("Step Relative")
	;

	private final String tag;

	TariffSlotCutMode(String tag) {
		this.tag = tag;
	}

	public String getTag() {
		return tag;
	}

	/**
	 * These tags fill the slot's cut mode dialog; the chosen tag maps back through getEnum.
	 */
	public static String[] getTags() {
		String[] tags = new String[values().length];
		for (int i = 0; i < tags.length; i++) tags[i] = values()[i].getTag();
		return tags;
	}

	/**
	 * Accepts either the tag or the constant name; null when neither matches.
	 */
	public static TariffSlotCutMode getEnum(String tag) {
		for (TariffSlotCutMode mode : values()) {
			// Profiles store the constant name, so both forms must resolve for a saved CutMode to
			// load.
			if (mode.getTag().equals(tag)) return mode;
			if (mode.toString().equals(tag)) return mode;
		}
		return null;
	}
}
