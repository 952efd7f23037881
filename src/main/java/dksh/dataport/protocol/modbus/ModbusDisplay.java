package dksh.dataport.protocol.modbus;

/**
 * How the registers of a ModbusRegister are decoded, and how many registers that takes. The
 * letters give the byte order on the wire (register 0 holds A and B, high byte first).
 */
public enum ModbusDisplay {

	SIGNED("Signed", 1),
	UNSIGNED("Unsigned", 1),
	HEX("Hex", 1),
	BINARY("Binary", 1),
	/**
	 * Register 0 holds A B and register 1 holds C D, so CDAB swaps the registers and BADC swaps
	 * the bytes within each.
	 */
	LONG_ABCD("Long AB CD", 2),
	LONG_CDAB("Long CD AB", 2),
	LONG_BADC("Long BA DC", 2),
	LONG_DCBA("Long DC BA", 2),
	FLOAT_ABCD("Float AB CD", 2),
	FLOAT_CDAB("Float CD AB", 2),
	FLOAT_BADC("Float BA DC", 2),
	FLOAT_DCBA("Float DC BA", 2),
	/**
	 * A double spans four registers; GH EF CD AB reverses the register order but keeps each
	 * register's bytes.
	 */
	DOUBLE_ABCDEFGH("Double AB CD EF GH", 4),
	DOUBLE_GHEFCDAB("Double GH EF CD AB", 4),
	DOUBLE_BADCFEHG("Double BA DC FE HG", 4),
	DOUBLE_HGFEDCBA("Double HG FE DC BA", 4),
	ARRAY_6("Array 6", 6);

	private final String tag;
	private final int registerLength;

	ModbusDisplay(String tag, int registerLength){
		this.tag = tag;
		this.registerLength = registerLength;
	}

	/**
	 * @return number of 16-bit registers one value of this display occupies.
	 */
	public int getRegisterLength(){
		return registerLength;
	}

	public static ModbusDisplay getEnum(String tag){
		// Tags match exactly, case included; an unknown tag gives null.
		for(ModbusDisplay display : values()) if(display.tag.equals(tag)) return display;
		return null;
	}

	public static String[] getTags(){
		// In declaration order, so index i of the array names values()[i].
		String[] tags = new String[values().length];
		for(int i=0; i<tags.length; i++) tags[i] = values()[i].tag;
		return tags;
	}
}
