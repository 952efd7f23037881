package dksh.dataport.crc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Test;

/**
 * The expected bytes are the Modbus RTU CRC, which comes low byte first.
 */
class CRC16IBMTest {

	@Test
	void crcMatchesModbusRtuChecksum() {
		// read holding register 0 of unit 1: the published frame is 01 03 00 00 00 01 84 0A
		byte[] frame = {0x01, 0x03, 0x00, 0x00, 0x00, 0x01, 0, 0};
		// Length 6 covers only the message bytes, leaving out the two empty CRC slots.
		assertArrayEquals(new byte[] {(byte) 0x84, 0x0A}, CRC16IBM.getCRCBytes(frame, 0, 6));
		// only the given range counts, also when it starts past the first byte
		byte[] padded = {0x55, 0x01, 0x03, 0x00, 0x00, 0x00, 0x01, 0x77};
		assertArrayEquals(new byte[] {(byte) 0x84, 0x0A}, CRC16IBM.getCRCBytes(padded, 1, 6));
	}
}
