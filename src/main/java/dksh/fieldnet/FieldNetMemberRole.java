package dksh.fieldnet;

import java.util.ArrayList;

/**
 * Role a member plays in the FieldNet network. In device_fieldnet.xml a member's Role entry lists
 * roles by constant name, tag or code ("MONITOR", "14" or "14:004" with a role id after the colon).
 */
public enum FieldNetMemberRole {
	MONITOR("Monitor", 0),
	SERVER("Server", 10),
	ENTRY("Entry", 11),
	EXIT("Exit", 12),
	PAY_STATION("Pay Station", 13),
	SPACE_COUNTER("Space Counter", 14),
	LED_DISPLAY("LED Display", 15),
	LPR_SERVER("LPR Server", 16),
	MOVEMENT_SYNC("Movement Sync", 17);

	private final String tag;
	private final int code;
	// Number of leading roles skipped by the filtered getters
	private static int filter = 0;

	FieldNetMemberRole(String tag, int code) {
		this.tag = tag;
		this.code = code;
	}

	public String getTag() {
		return tag;
	}

	public int getCode() {
		return code;
	}

	/** Matches the tag, the constant name or the code (surrounding blanks ignored); null when none matches. */
	public static FieldNetMemberRole getEnum(String tag) {
		if(null == tag) return null;
		tag = tag.trim();
		for(FieldNetMemberRole role : values()) {
			if(role.tag.equals(tag) || role.toString().equals(tag) || String.valueOf(role.code).equals(tag)) return role;
		}
		return null;
	}

	public static String[] getFilteredTags() {
		ArrayList<String> tags = new ArrayList<>();
		for(int i = filter; i < values().length; i++) tags.add(values()[i].tag);
		return tags.toArray(new String[tags.size()]);
	}

	public static FieldNetMemberRole[] getFilteredEnum() {
		FieldNetMemberRole[] roles = new FieldNetMemberRole[values().length - filter];
		System.arraycopy(values(), filter, roles, 0, roles.length);
		return roles;
	}
}
