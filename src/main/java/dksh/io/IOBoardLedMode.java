package dksh.io;

/**
 * LED effect of a version 3 board. The LED_MODE command packs two effects in one byte: one in the
 * high nibble (getMsbValue) and one in the low nibble (getLsbValue). NULL leaves the LED unused.
 */
public enum IOBoardLedMode {
	NULL("Not Used",				0x0),
	OFF("Off",						0x1),
	BREATHING("Breathing",			0x2),
	FLASH_1000_80_20("Flash 1s 80/20",	0x3),
	FLASH_100_50_50("Flash 0.1s 50/50",	0x4),
	;
	private final String tag;
	private final int code;

	private IOBoardLedMode(String tag, int code) {
		this.tag = tag;
		this.code = code;
	}

	public String getTag() {
		return tag;
	}

	/**
	 * The effect code in the high nibble of a LED_MODE byte.
	 */
	public int getMsbValue() {
		// Moved into bits 4 to 7. For example, BREATHING gives 0x20. OR it with a getLsbValue to
		// get the full byte.
		return code << 4;
	}

	/**
	 * The effect code in the low nibble of a LED_MODE byte.
	 */
	public int getLsbValue() {
		return code;
	}

	/**
	 * Tags of the selectable effects (all but NULL).
	 */
	public static String[] getFilteredTags() {
		// Skips the first constant, so NULL must stay declared first.
		String[] tags = new String[values().length - 1];
		for (int i = 0; i < tags.length; i++) {
			tags[i] = values()[i + 1].getTag();
		}
		return tags;
	}
}
