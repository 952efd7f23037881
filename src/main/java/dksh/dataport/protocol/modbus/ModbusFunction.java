/*
 * Names the eight Modbus functions by display tag. getEnum turns a tag back into its constant.
 * getTags lists every tag in declaration order, so an index into that array is the constant's
 * ordinal.
 */
package dksh.dataport.protocol.modbus;

/**
 * Modbus function a ModbusRegister reads or writes with.
 */
public enum ModbusFunction {

	READ_COILS("Read Coils"),
	READ_INPUT_DISCRETES("Read Input Discretes"),
	READ_MULTIPLE_REGISTERS("Read Multiple Registers"),
	READ_INPUT_REGISTERS("Read Input Registers"),
	WRITE_COIL("Write Coil"),
	WRITE_SINGLE_REGISTER("Write Single Register"),
	WRITE_MULTIPLE_COILS("Write Multiple Coils"),
	WRITE_MULTIPLE_REGISTERS("Write Multiple Registers");

	private final String tag;

	ModbusFunction(String tag){
		this.tag = tag;
	}

	public String getTag(){
		return tag;
	}

	/**
	 * Matches the tag exactly, case included. An unknown tag or null gives null.
	 */
	public static ModbusFunction getEnum(String tag){
		for(ModbusFunction function : values()) if(function.tag.equals(tag)) return function;
		return null;
	}

	public static String[] getTags(){
		String[] tags = new String[values().length];
		for(int i=0; i<tags.length; i++) tags[i] = values()[i].tag;
		return tags;
	}
}
