package dksh.dataport.crc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import net.wimpi.modbus.util.ModbusUtil;

import org.junit.jupiter.api.Test;

class CRC16IBMTest {

	@Test
	void crcMatchesModbusRtuChecksum() {
		// read holding register 0 of unit 1: the published frame is 01 03 00 00 00 01 84 0A
		byte[] frame = {0x01, 0x03, 0x00, 0x00, 0x00, 0x01, 0, 0};
		assertArrayEquals(new byte[] {(byte) 0x84, 0x0A}, CRC16IBM.getCRCBytes(frame, 0, 6));
		// CRC-16/MODBUS check value of "123456789"
		assertEquals(0x4B37, CRC16IBM.getCRC("123456789".getBytes(), 0, 9));
		// only the given range counts
		byte[] padded = {0x55, 0x11, 0x06, 0x00, 0x05, 0x00, 0x01, 0x77};
		assertArrayEquals(CRC16IBM.getCRCBytes(new byte[] {0x11, 0x06, 0x00, 0x05, 0x00, 0x01}, 0, 6), CRC16IBM.getCRCBytes(padded, 1, 6));
		// and the result agrees with jamod's own RTU checksum
		int[] jamod = ModbusUtil.calculateCRC(padded, 0, padded.length);
		byte[] crc = CRC16IBM.getCRCBytes(padded, 0, padded.length);
		assertEquals(jamod[0], crc[0] & 0xff);
		assertEquals(jamod[1], crc[1] & 0xff);
	}
}
