/*
 * Defines the one-character codes exchanged with the IO board: each constant pairs its tag with a
 * type (protocol, command or alert), the protocol version that introduced it, and up to three
 * integer parameters. Unset parameters hold Integer.MIN_VALUE, which getNosOfValue treats as
 * absent. The parameters are mutable fields of shared enum constants, so setValue and incValue
 * change them for every user of that constant, and getByteValue and getHexString read them
 * narrowed to a byte. getEnum maps a tag or constant name back to a constant.
 */
package dksh.io;

import dksh.util.StringTool;

public enum IOControlCommand {
	HEADER					("#",	IOControlType.PROTOCOL_TYPE,	1), 
	TAIL					("*",	IOControlType.PROTOCOL_TYPE,	1), 
	ARM_UP					("0",	IOControlType.COMMAND_TYPE,		1), 
	ARM_DOWN				("1",	IOControlType.COMMAND_TYPE,		1), 
	SOUND_VALID				("2",	IOControlType.COMMAND_TYPE,		1), 
	SOUND_INVALID			("3",	IOControlType.COMMAND_TYPE,		1), 
	FULL_ON					("4",	IOControlType.COMMAND_TYPE,		1), 
	MOTOR_ON				("5",	IOControlType.COMMAND_TYPE,		1), 	
	MOTOR_DIR				("6",	IOControlType.COMMAND_TYPE,		1),
	ARM_UP_RELEASE			("7",	IOControlType.COMMAND_TYPE,		1),
	ARM_DOWN_RELEASE		("8",	IOControlType.COMMAND_TYPE,		1),
	SOUND_OFF				("9",	IOControlType.COMMAND_TYPE,		1),
	FULL_OFF				("A",	IOControlType.COMMAND_TYPE,		1),
	MOTOR_OFF				("B",	IOControlType.COMMAND_TYPE,		1),
	RE_INIT					("C",	IOControlType.COMMAND_TYPE,		1),	
	MOTOR_DIR_CLR			("D",	IOControlType.COMMAND_TYPE,		1),
	BUTTON_LED_ON			("E",	IOControlType.COMMAND_TYPE, 	1),
	BUTTON_LED_OFF			("F",	IOControlType.COMMAND_TYPE, 	1),
	RECEIPT_LED_ON			("G",	IOControlType.COMMAND_TYPE, 	1),
	RECEIPT_LED_OFF			("H",	IOControlType.COMMAND_TYPE, 	1),
	READER_LED_ON			("I",	IOControlType.COMMAND_TYPE, 	1),
	READER_LED_OFF			("J",	IOControlType.COMMAND_TYPE, 	1),
	READ_STATUS				("R",	IOControlType.COMMAND_TYPE,		1),

	/**
	 * Shares tag "5" with MOTOR_ON, so getEnum("5") returns MOTOR_ON because it comes first, and
	 * getTags lists "5" twice.
	 */
	MOTOR_FAST_STOP			("5",	IOControlType.COMMAND_TYPE,		1),
	// warning message header
	INPUT_CHANGED			("!",	IOControlType.ALERT_TYPE,		2), 
	TICKET_INSERTED			(",",	IOControlType.ALERT_TYPE,		2),
	TICKET_TAKEN			(".",	IOControlType.ALERT_TYPE,		2),	
	TICKET_SCROLL_RETRY		("/",	IOControlType.ALERT_TYPE,		2),
	TICKET_ACTION_SUCCESS	("+",	IOControlType.ALERT_TYPE,		2),
	TICKET_ACTION_FAILED	("-",	IOControlType.ALERT_TYPE,		2),
	
	// Added for version 2 protocol
	ARM_UP_PULSE			(":",	IOControlType.COMMAND_TYPE,		2,	10),
	ARM_DOWN_PULSE			(";",	IOControlType.COMMAND_TYPE,		2,	10),
	SOUND_VALID_PULSE		("<",	IOControlType.COMMAND_TYPE,		2,	2),
	SOUND_INVALID_PULSE		(">",	IOControlType.COMMAND_TYPE,		2,	2),
	PARA_ECHO_TEST			("@",	IOControlType.COMMAND_TYPE,		2),
	
	TICKET_IDLE				("S",	IOControlType.COMMAND_TYPE,		2),
	TICKET_POLL				("T",	IOControlType.COMMAND_TYPE,		2),
	TICKET_HOLD				("U",	IOControlType.COMMAND_TYPE,		2),
	TICKET_EJECT			("V",	IOControlType.COMMAND_TYPE,		2),
	TICKET_CAPTURE			("W",	IOControlType.COMMAND_TYPE,		2),
	TICKET_QUERY			("X",	IOControlType.COMMAND_TYPE,		2),
	TICKET_EJECT_DETECT		("Y",	IOControlType.COMMAND_TYPE,		2,	80),
	TICKET_RESET			("Z",	IOControlType.COMMAND_TYPE,		2),
	
	LED_ALL_OFF				("\\",	IOControlType.COMMAND_TYPE,		2),
	LED_RING_FLASH			("[",	IOControlType.COMMAND_TYPE,		2),
	LED_ALT_FLASH			("]",	IOControlType.COMMAND_TYPE,		2),
	
	AS_IN					("(",	IOControlType.ALERT_TYPE,		2),
	AS_OUT					(")",	IOControlType.ALERT_TYPE,		2),
	
	// Version 3
	// Warnings
	AS_ENTER_DEBOUNCE		("%",	IOControlType.ALERT_TYPE,		3),
	BARRIER_DOWN_SENT		("\"",	IOControlType.ALERT_TYPE,		3),
	BARRIER_UP_SENT			("'",	IOControlType.ALERT_TYPE,		3),
	COMMUNICATION_TIMEOUT	("&",	IOControlType.ALERT_TYPE,		3),
	ARRIVAL_ACK_TIMEOUT		("$",	IOControlType.ALERT_TYPE,		3),
	REMOTE_AS_IN			("{",	IOControlType.ALERT_TYPE,		3),
	REMOTE_AS_OUT			("}",	IOControlType.ALERT_TYPE,		3),
	// Commands
	RESET_PASSING_VEHICLE_COUNT		("=",	IOControlType.COMMAND_TYPE,		3),
	BARRIER_UNLOCK					("K",	IOControlType.COMMAND_TYPE,		3),
	BARRIER_LOCK					("L",	IOControlType.COMMAND_TYPE,		3),
	/**
	 * Two parameters, value1 0 and value2 10, so getNosOfValue returns 2; a zero still counts as
	 * set.
	 */
	BARRIER_UP_INC_VEHICLE_COUNT	("M",	IOControlType.COMMAND_TYPE,		3,	0,	10),
	BARRIER_UP_ONLY					("N",	IOControlType.COMMAND_TYPE,		3,	0,	10),
	BARRIER_DOWN_ZERO_VEHICLE_COUNT	("O",	IOControlType.COMMAND_TYPE,		3),
	QUERY_PASSING_VEHICLE_COUNT		("P",	IOControlType.COMMAND_TYPE,		3),
	QUERY_VARIABLES					("Q",	IOControlType.COMMAND_TYPE,		3),
	/**
	 * Both parameters are sums of constants from the LED mode enums, computed when this enum is
	 * initialised.
	 */
	LED_MODE						("^",	IOControlType.COMMAND_TYPE,		3,	IOBoardLedMode.BREATHING.getMsbValue()+IOBoardLedMode.NULL.getLsbValue(),	IOBoardLedMode.FLASH_100_50_50.getMsbValue()+IOBoardBarrierLedMode.AUTO.getLsbValue()),
	CLEAR_ALERT						("_",	IOControlType.COMMAND_TYPE,		3),
	;
	
	private final IOControlType type;
	private final String tag;
	private final int version;
	/**
	 * Unset sentinel: a real parameter equal to Integer.MIN_VALUE would be indistinguishable from
	 * one that was never given.
	 */
	private int value1 = Integer.MIN_VALUE;
	private int value2 = Integer.MIN_VALUE;
	private int value3 = Integer.MIN_VALUE;
	
	private IOControlCommand(String tag, IOControlType type, int version) {
		this.tag = tag;
		this.type = type;
		this.version = version;
	}

	private IOControlCommand(String tag, IOControlType type, int version, int value1) {
		this.tag = tag;
		this.type = type;
		this.version = version;
		this.value1 = value1;
	}

	private IOControlCommand(String tag, IOControlType type, int version, int value1, int value2) {
		this.tag = tag;
		this.type = type;
		this.version = version;
		this.value1 = value1;
		this.value2 = value2;
	}

	private IOControlCommand(String tag, IOControlType type, int version, int value1, int value2, int value3) {
		this.tag = tag;
		this.type = type;
		this.version = version;
		this.value1 = value1;
		this.value2 = value2;
		this.value3 = value3;
	}
	
	public String getTag() {
		return tag;
	}
	public IOControlType getType() {
		return type;
	}
	public int getVersion() {
		return version;
	}
	public String getHexString(int index) {
		return StringTool.getHexString(getByteValue(index));
	}
	/**
	 * Indexes 2 and 3 pick value2 and value3; every other index, including 0 and 1, picks value1.
	 * The int is narrowed to its low byte, so 200 becomes -56 and an unset Integer.MIN_VALUE
	 * becomes 0.
	 */
	public byte getByteValue(int index) {
		switch (index) {
		case 2: return (byte) value2;
		case 3: return (byte) value3;
		default: return (byte) value1;
		}
	}
	public int getValue(int index) {
		switch (index) {
		case 2: return value2;
		case 3: return value3;
		default: return value1;
		}
	}
	/**
	 * Writes into the shared constant, so the change is seen by every later caller in the process;
	 * setting slot 3 alone makes getNosOfValue report 3 even if slot 2 is unset.
	 */
	public void setValue(int index, int value) {
		switch (index) {
		case 2: value2 = value; break;
		case 3: value3 = value; break;
		default: value1 = value; break;
		}
	}
	/**
	 * Pre-increments and returns the new value; incrementing an unset slot gives Integer.MIN_VALUE
	 * + 1, which then counts as set.
	 */
	public int incValue(int index) {
		switch (index) {
		case 2: return ++value2;
		case 3: return ++value3;
		default: return ++value1;
		}
	}
	/**
	 * Counts by the highest set slot, not by the number of set slots.
	 */
	public int getNosOfValue() {
		if (value3 != Integer.MIN_VALUE)
			return 3;
		if (value2 != Integer.MIN_VALUE)
			return 2;
		if (value1 != Integer.MIN_VALUE)
			return 1;
		return 0;
	}


	public static String[] getTags() {
		String[] tags = new String[values().length];
		for (int i = 0; i < tags.length; i++) {
			tags[i] = values()[i].getTag();
		}
		return tags;
	}
	/**
	 * Exact, case-sensitive match on tag or constant name in declaration order, so the first
	 * constant with a duplicated tag wins; returns null if none match.
	 */
	public static IOControlCommand getEnum(String tag) {
		for (int i = 0; i < values().length; i++) {
			if (values()[i].getTag().equals(tag))
				return values()[i];
			if (values()[i].toString().equals(tag))
				return values()[i];
		}
		return null;
	}
}
