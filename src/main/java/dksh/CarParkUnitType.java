package dksh;

import java.util.ArrayList;

/**
 * Kind of unit of a car park that joins the FieldNet network (entry, exit, pay station, server).
 */
public enum CarParkUnitType {
	BARRIER_ENTRY_UNIT("Entry Unit"),
	BARRIER_EXIT_UNIT("Exit Unit"),
	PAY_STATION("Pay Station"),
	CASHIER("Cashier"),
	SERVER("Server"),
	DISPLAY("Display");

	private final String tag;
	// Number of leading types skipped by the filtered getters
	private static int filter = 0;

	CarParkUnitType(String tag) {
		this.tag = tag;
	}

	public String getTag() {
		return tag;
	}

	/** Matches the tag or the constant name; null when none matches. */
	public static CarParkUnitType getEnum(String tag) {
		for(CarParkUnitType type : values()) {
			if(type.tag.equals(tag) || type.toString().equals(tag)) return type;
		}
		return null;
	}

	public static String[] getFilteredTags() {
		ArrayList<String> tags = new ArrayList<>();
		for(int i = filter; i < values().length; i++) tags.add(values()[i].tag);
		return tags.toArray(new String[tags.size()]);
	}

	public static CarParkUnitType[] getFilteredEnum() {
		CarParkUnitType[] types = new CarParkUnitType[values().length - filter];
		System.arraycopy(values(), filter, types, 0, types.length);
		return types;
	}
}
