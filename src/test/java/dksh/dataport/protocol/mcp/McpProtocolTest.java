/*
 * Runs McpProtocol against McpDevice over a TCP peer. The device answers every I-frame with its
 * data reversed, so each reply can be matched to the request that caused it. One test does reSync,
 * reset and two information exchanges, and the second exchange proves that the sequence bits are
 * tracked. The other tests check that a reply with a corrupted EDC makes sendInfo fail, and that
 * calls made after close return false instead of blocking.
 */
package dksh.dataport.protocol.mcp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dksh.dataport.DataPort;
import dksh.dataport.Peers;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

@Timeout(20)
class McpProtocolTest {

	/**
	 * Used as the device's application reply; for example {1, 2, 3} comes back as {3, 2, 1}.
	 */
	static int[] reversed(int[] d) {
		int[] r = new int[d.length];
		for (int i = 0; i < d.length; i++) r[i] = d[d.length - 1 - i];
		return r;
	}

	@Test
	void syncAndInformationExchange() throws Exception {
		try (Peers.Tcp peer = new Peers.Tcp(new McpDevice(McpProtocolTest::reversed, false))) {
			DataPort port = new DataPort("MCP");
			port.openPort(peer.portString());
			McpProtocol mcp = new McpProtocol(port);
			assertTrue(mcp.reSync());
			assertTrue(mcp.reset());
			assertTrue(mcp.sendInfo(new int[] {1, 2, 3}));
			assertArrayEquals(new int[] {3, 2, 1}, mcp.getReceivedData());
			// the sequence bits advance: the second exchange must match them too
			assertTrue(mcp.sendInfo(new int[] {0x10, 0x20}));
			assertArrayEquals(new int[] {0x20, 0x10}, mcp.getReceivedData());
			mcp.close();
			port.closePort();
		}
	}

	@Test
	void replyWithBadEdcIsDropped() throws Exception {
		// For an I-frame built from (1, 0): da 1, sa 0, pcb 0x22, length 0 2, the XOR of those
		// five bytes, the data, and the XOR of the data bytes.
		assertArrayEquals(new int[] {1, 0, 0x22, 0, 2, 1 ^ 0x22 ^ 2, 0xAA, 0x55, 0xAA ^ 0x55},
				new IFrame(1, 0, new int[] {0xAA, 0x55}).getFrameData());
		try (Peers.Tcp peer = new Peers.Tcp(new McpDevice(McpProtocolTest::reversed, true))) {
			DataPort port = new DataPort("MCP");
			port.openPort(peer.portString());
			McpProtocol mcp = new McpProtocol(port);
			// With corruptEdc set, the device XORs its data check with 0x5A, so the reply fails
			// validation and sendInfo reports false.
			assertFalse(mcp.sendInfo(new int[] {1, 2, 3}));
			mcp.close();
			port.closePort();
		}
	}

	/**
	 * SEPARATE_THREAD lets JUnit abandon a call that never returns after 10 seconds, instead of
	 * waiting on the test thread.
	 */
	@Test
	@Timeout(value = 10, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
	void sendAfterCloseReturns() throws Exception {
		try (Peers.Tcp peer = new Peers.Tcp(new McpDevice(McpProtocolTest::reversed, false))) {
			DataPort port = new DataPort("MCP");
			port.openPort(peer.portString());
			McpProtocol mcp = new McpProtocol(port);
			mcp.close();
			port.closePort();
			// the port is gone, so every send fails: the calls must give up, not spin
			assertFalse(mcp.reSync());
			assertFalse(mcp.sendInfo(new int[] {1, 2, 3}));
		}
	}
}
