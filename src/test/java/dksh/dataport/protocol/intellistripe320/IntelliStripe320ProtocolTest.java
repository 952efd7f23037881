/*
 * Drives IntelliStripe320Protocol through McpProtocol over TCP to an McpDevice. The device answers
 * each request from a lambda and logs the request's first three bytes in hex. The test reads the
 * model and the card location, then sets auto consume and ejects the card, checking both the
 * parsed results and the exact request sequence.
 */
package dksh.dataport.protocol.intellistripe320;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dksh.dataport.DataPort;
import dksh.dataport.Peers;
import dksh.dataport.protocol.mcp.McpDevice;
import dksh.dataport.protocol.mcp.McpProtocol;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Motorised card reader behind the MCP link: application messages type, application, command,
 * result [, property type, property id], data.
 */
@Timeout(20)
class IntelliStripe320ProtocolTest {

	@Test
	void readerModelLocationAndEject() throws Exception {
		List<String> requests = Collections.synchronizedList(new ArrayList<>());
		McpDevice reader = new McpDevice(req -> {
			// Logs the first three request bytes as two-digit hex, so the final list pins both
			// their order and their values.
			requests.add(String.format("%02X %02X %02X", req[0], req[1], req[2]));
			if (req[2] == 0x00 && req[1] == 0x00)	// GET model number
				return new int[] {0x40, 0x00, 0x00, 0x00, 2, 0, 'I', 'S', '3', '2', '0'};
			if (req[2] == 0x00 && req[1] == 0x82)	// GET indicators: card at rear and front
				return new int[] {0x40, 0x82, 0x00, 0x00, 1, 0, 0x05, 0, 0, 0};
			// Every other request gets a four-byte reply with no data.
			return new int[] {0x40, req[1], req[2], 0x00};
		}, false);
		try (Peers.Tcp peer = new Peers.Tcp(reader)) {
			DataPort port = new DataPort("IntelliStripe320");
			port.openPort(peer.portString());
			McpProtocol mcp = new McpProtocol(port);
			// The link is resynchronised before the first application request.
			assertTrue(mcp.reSync());
			assertEquals("IS320", IntelliStripe320Protocol.getModel(mcp));
			CardLocation loc = IntelliStripe320Protocol.getCardLocation(mcp);
			assertTrue(loc.rear && loc.front);
			assertFalse(loc.middle);
			assertTrue(IntelliStripe320Protocol.setAutoConsume(mcp, true));
			assertTrue(IntelliStripe320Protocol.ejectCard(mcp));
			assertEquals(List.of("00 00 00", "00 82 00", "00 82 01", "00 82 81"), requests);
			mcp.close();
			port.closePort();
		}
	}
}
