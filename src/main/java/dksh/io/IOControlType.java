package dksh.io;

/**
 * Kind of an IOControlCommand: frame delimiters, commands the PC sends (echoed back by the board
 * inside a frame) and alerts the board sends on its own as a single bare character.
 */
public enum IOControlType {
	PROTOCOL_TYPE("Protocol"),
	COMMAND_TYPE("Command"),
	ALERT_TYPE("Alert"),
	;
	private final String tag;

	private IOControlType(String tag) {
		this.tag = tag;
	}

	public String getTag() {
		return tag;
	}
}
