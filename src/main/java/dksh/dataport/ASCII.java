package dksh.dataport;

/**
 * ASCII control characters used in device frames.
 */
public enum ASCII {

	/**
	 * The standard ASCII control codes, given as int for building byte frames.
	 */
	SOH(0x01),
	STX(0x02),
	ETX(0x03),
	EOT(0x04),
	ENQ(0x05),
	ACK(0x06),
	DLE(0x10),
	NAK(0x15);

	private final int value;

	ASCII(int value){
		this.value = value;
	}

	public int getValue(){
		return value;
	}
}
