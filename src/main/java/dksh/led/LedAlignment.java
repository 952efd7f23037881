package dksh.led;

/**
 * Horizontal placement of a text in its region. The order is sent as the ordinal to CenterM
 * displays (0 left, 1 center, 2 right), so it must not change.
 */
public enum LedAlignment {
	LEFT("Left"),
	CENTER("Center"),
	RIGHT("Right");

	private final String tag;
	// Number of leading alignments skipped by the filtered getters
	private static int filter = 0;

	LedAlignment(String tag) {
		this.tag = tag;
	}

	public String getTag() {
		return tag;
	}

	/** Matches the tag or the constant name, ignoring case ("center", "CENTER"); null when none matches. */
	public static LedAlignment getEnum(String tag) {
		if(null == tag) return null;
		for(LedAlignment align : values()) {
			// The argument is trimmed first, so " center " also matches CENTER.
			if(align.tag.equalsIgnoreCase(tag.trim()) || align.toString().equalsIgnoreCase(tag.trim())) return align;
		}
		return null;
	}

	/**
	 * While filter is 0, this gives all three tags in declaration order.
	 */
	public static String[] getFilteredTags() {
		String[] tags = new String[values().length - filter];
		for(int i = 0; i < tags.length; i++) tags[i] = values()[i + filter].tag;
		return tags;
	}
}
