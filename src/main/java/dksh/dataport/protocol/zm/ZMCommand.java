package dksh.dataport.protocol.zm;

/**
 * Frame markers and command characters of the ZM camera and LED module protocol.
 * <p>
 * Camera frame: HEADER, command, camera ID, parameters, TAIL. An image package frame
 * ({@link #PACKAGE_DATA}) is HEADER, 'D', camera ID, sequence (2 bytes, low first), length
 * (2 bytes, low first), data, checksum, TAIL. LED frame: LED_HEADER, LED ID, data, TAIL; an LED
 * module answers with LED_ACK followed by DIP, color (or 'S' for a DIP report), state and TAIL.
 */
public enum ZMCommand {

	HEADER("$"),
	TAIL("#"),
	LED_HEADER("@"),
	/**
	 * Four characters long, so getEnum finds it only when given the whole string.
	 */
	LED_ACK("@ACK"),

	SET_BAUD_RATE("B"),
	SET_COMPRESSION_RATE("Q"),
	SET_IMAGE_SIZE("G"),
	SET_PACKAGE_ID("P"),
	SET_CAMERA_ID("I"),
	REPORT_SNAPSHOT_SIZE("R"),
	PACKAGE_DATA("D"),

	LED_COLOR("C"),
	LED_DIP_SETTING("S");

	private final String tag;

	ZMCommand(String tag) {
		this.tag = tag;
	}

	public String getTag() {
		return tag;
	}

	/**
	 * @return the command whose tag equals <code>tag</code>, or <code>null</code>.
	 */
	public static ZMCommand getEnum(String tag) {
		// Frame markers and commands are looked up together and the first match wins, so every tag
		// must stay distinct.
		for (ZMCommand cmd : values()) {
			if (cmd.tag.equals(tag)) {
				return cmd;
			}
		}
		return null;
	}
}
