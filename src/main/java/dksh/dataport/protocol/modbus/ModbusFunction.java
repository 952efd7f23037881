package dksh.dataport.protocol.modbus;

/**
 * Modbus function a ModbusRegister reads or writes with, by its function code.
 */
public enum ModbusFunction {

	READ_COILS(1, "Read Coils"),
	READ_INPUT_DISCRETES(2, "Read Input Discretes"),
	READ_MULTIPLE_REGISTERS(3, "Read Multiple Registers"),
	READ_INPUT_REGISTERS(4, "Read Input Registers"),
	WRITE_COIL(5, "Write Coil"),
	WRITE_SINGLE_REGISTER(6, "Write Single Register"),
	WRITE_MULTIPLE_COILS(15, "Write Multiple Coils"),
	WRITE_MULTIPLE_REGISTERS(16, "Write Multiple Registers");

	private final int code;
	private final String tag;

	ModbusFunction(int code, String tag){
		this.code = code;
		this.tag = tag;
	}

	public int getCode(){
		return code;
	}

	public String getTag(){
		return tag;
	}

	public static ModbusFunction getEnum(String tag){
		for(ModbusFunction function : values()) if(function.tag.equals(tag)) return function;
		return null;
	}

	public static String[] getTags(){
		String[] tags = new String[values().length];
		for(int i=0; i<tags.length; i++) tags[i] = values()[i].tag;
		return tags;
	}

	@Override
	public String toString(){
		return tag;
	}
}
