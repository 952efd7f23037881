package dksh.dataport.protocol.modbus;

/**
 * Link a ModbusConnection runs over: RTU frames on a serial DataPort, or Modbus TCP on a TCP
 * client DataPort.
 */
public enum ModbusConnectionType {
	/**
	 * RTU frames end in a CRC16IBM checksum; Modbus TCP frames carry none.
	 */
	MODBUS_RTU_SERIAL,
	MODBUS_TCP;
}
