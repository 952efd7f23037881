package dksh.io;

/**
 * Barrier LED effect of a version 3 board, sent in the low nibble of the second LED_MODE byte.
 * AUTO lets the board follow the barrier state; NULL leaves the LED unused.
 */
public enum IOBoardBarrierLedMode {
	NULL("Not Used",	0x0),
	AUTO("Auto",		0x1),
	;
	private final String tag;
	private final int code;

	private IOBoardBarrierLedMode(String tag, int code) {
		this.tag = tag;
		this.code = code;
	}

	public String getTag() {
		return tag;
	}

	/**
	 * The effect code in the low nibble of a LED_MODE byte.
	 */
	public int getLsbValue() {
		return code;
	}
}
