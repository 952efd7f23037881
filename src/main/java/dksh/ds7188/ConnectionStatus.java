package dksh.ds7188;

/**
 * Link state reported to DS7188 listeners through a DS7188ConnectionMessage.
 */
public enum ConnectionStatus {

	CONNECTED("Connected"),
	DISCONNECTED("Disconnected"),
	ACK_TIMEOUT("Ack Timeout");

	/**
	 * Display text for the state, e.g. "Ack Timeout".
	 */
	private final String tag;

	ConnectionStatus(String tag) {
		this.tag = tag;
	}

	public String getTag() {
		return tag;
	}
}
