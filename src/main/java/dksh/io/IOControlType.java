package dksh.io;

/**
 * Kind of an IOControlCommand: frame delimiters, commands the PC sends (echoed back by the board
 * inside a frame) and alerts the board sends on its own as a single bare character.
 */
public enum IOControlType {
	/**
	 * Markers that open and close a frame, not commands themselves.
	 */
	PROTOCOL_TYPE,
	COMMAND_TYPE,
	ALERT_TYPE,
}
