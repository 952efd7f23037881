package dksh.fieldnet;

/**
 * Role a member plays in the FieldNet network. In device_fieldnet.xml a member's Role entry lists
 * roles by constant name or tag, each optionally followed by ":" and a role id.
 */
public enum FieldNetMemberRole {
	MONITOR("Monitor");

	private final String tag;
	// Number of leading roles skipped by the filtered getters
	private static int filter = 0;

	FieldNetMemberRole(String tag) {
		this.tag = tag;
	}

	public String getTag() {
		return tag;
	}

	/** Matches the tag or the constant name (surrounding blanks ignored); null when none matches. */
	public static FieldNetMemberRole getEnum(String tag) {
		if(null == tag) return null;
		tag = tag.trim();
		for(FieldNetMemberRole role : values()) {
			// Case must match: "monitor" gives null. A trailing ":" and role id must be removed
			// before calling.
			if(role.tag.equals(tag) || role.toString().equals(tag)) return role;
		}
		return null;
	}

	public static String[] getFilteredTags() {
		// filter must not exceed the number of roles, or the array size is negative and this
		// throws.
		String[] tags = new String[values().length - filter];
		for(int i = 0; i < tags.length; i++) tags[i] = values()[i + filter].tag;
		return tags;
	}
}
