package dksh.io;

/**
 * Barrier LED effect of a version 3 board, sent in the low nibble of the second LED_MODE byte.
 * AUTO lets the board follow the barrier state; NULL leaves the LED unused.
 */
public enum IOBoardBarrierLedMode {
	NULL(0x0),
	AUTO(0x1),
	;
	private final int code;

	private IOBoardBarrierLedMode(int code) {
		this.code = code;
	}

	/**
	 * The effect code in the low nibble of a LED_MODE byte.
	 */
	public int getLsbValue() {
		// Not shifted, unlike IOBoardLedMode.getMsbValue, because this effect only goes in the low
		// nibble.
		return code;
	}
}
