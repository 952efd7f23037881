package dksh.ds7188;

/**
 * Framing characters and one-character system commands of the DS7188 text protocol.
 * <p>
 * Control frame: HEADER, command, optional SEPARATOR and parameter, TRAILER, e.g.
 * <code>&lt;~|1&gt;</code> sets mode 1 and <code>&lt;*&gt;</code> is the acknowledge. Debug
 * frames are DEBUG_HEADER, text, DEBUG_TRAILER. A body whose first character is not a system
 * command is a custom command.
 */
public enum SystemCommand {

	HEADER("<"),
	TRAILER(">"),
	DEBUG_HEADER("{"),
	DEBUG_TRAILER("}"),
	SEPARATOR("|"),

	/**
	 * The framing characters share this enum, so getEnum("<") gives HEADER, not null.
	 */
	ACK("*"),
	MODE("~"),
	FLASH_READ_POS("?"),
	FLASH_READ_DATA("^"),
	FLASH_WRITE_DATA("="),
	FLASH_ERASE("!");

	private final String tag;

	SystemCommand(String tag) {
		this.tag = tag;
	}

	public String getTag() {
		return tag;
	}

	/**
	 * @return the command whose tag equals <code>tag</code>, or <code>null</code>.
	 */
	public static SystemCommand getEnum(String tag) {
		// Compares whole tags, so pass a single character. A longer string or null matches nothing
		// and gives null.
		for (SystemCommand cmd : values()) {
			if (cmd.tag.equals(tag)) {
				return cmd;
			}
		}
		return null;
	}
}
