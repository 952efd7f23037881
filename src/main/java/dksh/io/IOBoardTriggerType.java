package dksh.io;

/**
 * What happened to an IOBoardTriggerSource: input edges (rising, falling), a held input, loop
 * debouncing states, and the connection states of the board.
 */
public enum IOBoardTriggerType {
	RISING("Rising"),
	FALLING("Falling"),
	HOLD("Hold"),
	DEBOUNCING("Debouncing"),
	IGNORE("Ignore"),
	READ_NORMAL("Read Normal"),
	READ_ERROR("Read Error"),
	PORT_NORMAL("Port Normal"),
	PORT_ERROR("Port Error"),
	;
	private final String tag;

	private IOBoardTriggerType(String tag) {
		this.tag = tag;
	}

	/**
	 * Readable name for display, such as "Read Error" for READ_ERROR.
	 */
	public String getTag() {
		return tag;
	}
}
