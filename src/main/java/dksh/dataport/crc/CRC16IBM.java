package dksh.dataport.crc;

import net.wimpi.modbus.util.ModbusUtil;

/**
 * CRC-16 of Modbus RTU style frames (polynomial 0xA001 reflected, initial value 0xFFFF), worked
 * out by jamod's ModbusUtil as ModbusRTUSerialConnection does.
 */
public class CRC16IBM {

	/**
	 * @return the CRC of <code>length</code> bytes of <code>data</code> from <code>offset</code>
	 * as two bytes, low byte first, e.g. {0x84, 0x0A} for 01 03 00 00 00 01.
	 */
	public static byte[] getCRCBytes(byte[] data, int offset, int length){
		// calculateCRC takes the end index, not the length, as its last argument.
		int[] crc = ModbusUtil.calculateCRC(data, offset, offset + length);
		// Index 0 is the low byte and goes on the wire first, right after the bytes it covers.
		return new byte[] {(byte)crc[0], (byte)crc[1]};
	}
}
