package dksh.dataport.crc;

/**
 * CRC-16/IBM in its reflected form (polynomial 0x8005 reversed = 0xA001, initial value 0xFFFF),
 * the checksum of Modbus RTU style frames. The two result bytes are given low byte first, the
 * order in which such frames carry them.
 */
public class CRC16IBM {

	private static final int POLYNOMIAL = 0xA001;
	private static final int INITIAL = 0xFFFF;

	/**
	 * @return the CRC of <code>length</code> bytes of <code>data</code> from <code>offset</code>,
	 * as an unsigned 16-bit value.
	 */
	public static int getCRC(byte[] data, int offset, int length){
		int crc = INITIAL;
		for(int i=offset; i<offset+length; i++){
			crc ^= (data[i] & 0xff);
			for(int bit=0; bit<8; bit++){
				if((crc & 0x0001) != 0) crc = (crc >>> 1) ^ POLYNOMIAL;
				else crc = crc >>> 1;
			}
		}
		return crc & 0xffff;
	}

	/**
	 * @return the CRC as two bytes, low byte first, e.g. {0x84, 0x0A} for 01 03 00 00 00 01.
	 */
	public static byte[] getCRCBytes(byte[] data, int offset, int length){
		int crc = getCRC(data, offset, length);
		return new byte[] {(byte)(crc & 0xff), (byte)((crc >> 8) & 0xff)};
	}
}
