package dksh.dataport;

/**
 * Kind of connection a DataPort opens. The tag is the lower-case prefix of a port setting string
 * before the first '-', e.g. <code>serial-COM1,9600,8,N,1</code>, <code>tcpclient-host:port</code>,
 * <code>tcpserver-port</code>, <code>udpsocket-port</code>.
 */
public enum DataPortType {

	NULL("null"),
	SERIAL("serial"),
	TCPCLIENT("tcpclient"),
	TCPSERVER("tcpserver"),
	TCPSOCKET("tcpsocket"),
	UDPSOCKET("udpsocket");

	private final String tag;

	DataPortType(String tag){
		this.tag = tag;
	}

	public String getTag(){
		return tag;
	}

	/**
	 * @return the type whose tag equals <code>tag</code> ignoring case, or <code>null</code>.
	 */
	public static DataPortType getEnum(String tag){
		// The argument must not be null, as it is trimmed; spaces around it and letter case are
		// ignored, e.g. " Serial " gives SERIAL.
		for(DataPortType type : values()) if(type.tag.equalsIgnoreCase(tag.trim())) return type;
		return null;
	}
}
