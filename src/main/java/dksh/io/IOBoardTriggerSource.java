/*
 * Names every link or input condition an IO board event can come from, each with a display tag and
 * a message. The first six cover the board link and the event thread; the rest are inputs.
 * Declaration order matters: the filtered lists take a fixed-size tail of values() and
 * getMappableEnum skips a fixed-size head, so inserting or moving a constant changes what those
 * lists contain.
 */
package dksh.io;

import dksh.DeviceType;

public enum IOBoardTriggerSource {	
	/**
	 * The message for a connection event is the tag of the IO board device type.
	 */
	CONNECTION("Connection",	DeviceType.IO_BOARD.getTag()),
	PCTX_TO_IORX("PC to Board Data",		"PC Tx to Board Rx fault"),
	IOTX_TO_PCRX("Board to PC Data",		"Board Tx to PC Rx fault"),
	PCDTR_TO_IODSR("PC to Board Alert",		"PC DTR to Board DSR/PCT fault"),
	IODTR_TO_PCDSR("Board to PC Alert",		"Board DTR/AA to PC DSR fault"),
	EVENT_THREAD("Event Thread",			"Event thread blocked"),
	// Major Input Triggers for normal  operation
	BL("Barrier Lock",			"Barrier Lock Status"),
	FUSET("Full Set",			"Full Control Status"),
	TT1("Type Toggle 1",		"Type Toggle 1 Triggered"),
	TT2("Type Toggle 2",		"Type Toggle 2 Triggered"),
	TT3("Type Toggle 3",		"Type Toggle 3 Triggered"),
	AUXUP("Aux Arm Up",			"Aux Arm Up Triggered"),
	BBS("Break Beam Sensor",	"Break Beam Sensor Blocked"),
	NO_USE("Not using",			"Ignorable trigger"),
	BPWR("Barrier Power",		"Barrier Not Powered"),
	DR("Fieldunit Door",		"Fieldunit Door Opened"),
	HS("Height Sensor",			"Height Sensor Triggered"),
	ED("End Down",				"Barrier Arm Restored"),
	EP("End Up",				"Barrier Arm Raised"),
	AUX("Aux Loop",				"Aux Loop Triggered"),
	AS("Absent Loop",			"Absent Loop Triggered"),
	PL("Presence Loop",			"Presence Loop Triggered"),
	BDR("Barrier Door",			"Barrier Door Opened"),
	BP("By Pass",				"Running In ByPass Mode"),
	AF("Arm Off",				"Barrier Arm Not Installed or Dropped"),
	// Minor Input Triggers for machine specific task
	TW("Ticket Low",			"Ticket Running Low"),
	S2("Sensor 2",				"Ticket Drop Detect"),
	S1("Sensor 1",				"Ticket Insert Detect"),
	IR("Ticket Sensor",			"Ticket/Receipt Ready"),
	TB("Ticket Button",			"Function Button Pressed"),
	;
	// the filtered lists keep only the last 16 sources
	private static final int filter = values().length - 16;
	// the first sources up to this index cannot be mapped
	private static final int non_mappable = 8;
	private final String tag;
	private final String triggerMessage;
	private IOBoardTriggerSource(String tag, String triggerMessage) {
		this.tag = tag;
		this.triggerMessage = triggerMessage;
	}
	public String getTag() {
		return tag;
	}
	public String getTriggerMessage() {
		return triggerMessage;
	}
	public static String[] getTags() {
		String[] tags = new String[values().length];
		for (int i = 0; i < tags.length; i++) {
			tags[i] = values()[i].getTag();
		}
		return tags;
	}
	public static String[] getFilteredTags() {
		String[] tags = new String[values().length - filter];
		for (int i = 0; i < tags.length; i++) {
			tags[i] = values()[i+filter].getTag();
		}
		return tags;
	}
	/**
	 * Matches the display tag or the constant name exactly, case included, in declaration order;
	 * returns null when nothing matches, including for a null tag.
	 */
	public static IOBoardTriggerSource getEnum(String tag) {
		for (int i = 0; i < values().length; i++) {
			if (values()[i].getTag().equals(tag))
				return values()[i];
			if (values()[i].toString().equals(tag))
				return values()[i];
		}
		return null;
	}
	/**
	 * Each call builds a fresh array, so changing it does not affect other callers.
	 */
	public static IOBoardTriggerSource[] getFilteredEnum() {
		IOBoardTriggerSource[] tags = new IOBoardTriggerSource[values().length - filter];
		System.arraycopy(values(), filter, tags, 0, tags.length);
		return tags;
	}
	public static IOBoardTriggerSource[] getMappableEnum() {
		IOBoardTriggerSource[] tags = new IOBoardTriggerSource[values().length - non_mappable];
		System.arraycopy(values(), non_mappable, tags, 0, tags.length);
		return tags;
	}
}
