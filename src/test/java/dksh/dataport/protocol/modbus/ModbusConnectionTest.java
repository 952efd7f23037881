/*
 * Tests ModbusConnection against a jamod slave in two setups: over TCP on loopback, and over RTU
 * framing to a test slave behind a local TCP peer. image builds the register contents that both
 * setups serve. pollAndWrite is the shared check: it adds five registers and waits for the polling
 * listener to report all of them. It then writes one register and checks the slave's image and the
 * next poll. A third test checks that an exception reply is thrown with its code and that a unit
 * with no answer gives a null response.
 */
package dksh.dataport.protocol.modbus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dksh.dataport.Peers;

import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.wimpi.modbus.ModbusCoupler;
import net.wimpi.modbus.msg.ModbusResponse;
import net.wimpi.modbus.msg.ReadMultipleRegistersResponse;
import net.wimpi.modbus.net.ModbusTCPListener;
import net.wimpi.modbus.procimg.SimpleInputRegister;
import net.wimpi.modbus.procimg.SimpleProcessImage;
import net.wimpi.modbus.procimg.SimpleRegister;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Registers read by polling and written on request, against a jamod slave on 127.0.0.1.
 */
@Timeout(30)
class ModbusConnectionTest {

	/**
	 * Holding registers: 0-1 a 32-bit counter (100000), 2 a set point (-5), 3-4 the float 21.5;
	 * input register 0 a reading (-12).
	 */
	static SimpleProcessImage image() {
		// The holding registers are added in the order 0 to 4, so each one's address is its
		// position in the array below.
		SimpleProcessImage image = new SimpleProcessImage();
		// The float is split into its high word (at register 3) and its low word (at register 4),
		// the order FLOAT_ABCD decodes.
		int floatBits = Float.floatToIntBits(21.5f);
		// 0x0001 and 0x86A0 form 65536 + 34464 = 100000 as a 32-bit value, and 0xFFFB read as a
		// signed 16-bit value is -5.
		for (int value : new int[] {0x0001, 0x86A0, 0xFFFB, floatBits >>> 16, floatBits & 0xFFFF}) image.addRegister(new SimpleRegister(value));
		image.addInputRegister(new SimpleInputRegister(-12));
		return image;
	}

	static void pollAndWrite(ModbusConnection modbus, SimpleProcessImage image) throws Exception {
		// A concurrent map, because the register listener may be called from the connection's
		// polling thread while the test thread reads the map.
		Map<String, String> values = new ConcurrentHashMap<>();
		ModbusRegister counter = new ModbusRegister(1, ModbusFunction.READ_MULTIPLE_REGISTERS, 0, ModbusDisplay.LONG_ABCD);
		ModbusRegister setPoint = new ModbusRegister(1, ModbusFunction.READ_MULTIPLE_REGISTERS, 3, ModbusDisplay.SIGNED, true);
		ModbusRegister temperature = new ModbusRegister(1, ModbusFunction.READ_MULTIPLE_REGISTERS, 3, ModbusDisplay.FLOAT_ABCD);
		temperature.setDecimalPlace(1);
		temperature.setUnit("C");
		modbus.addRegister("Counter", counter);
		modbus.addRegister("SetPoint", setPoint);
		modbus.addRegister("Temperature", temperature);
		// The input register uses the default display, which the test expects to show -12.
		modbus.addRegister("Reading", new ModbusRegister(1, ModbusFunction.READ_INPUT_REGISTERS, 0));
		// a display changed after construction reads as many registers as it decodes
		ModbusRegister changed = new ModbusRegister(1, ModbusFunction.READ_MULTIPLE_REGISTERS, 3);
		changed.setDisplay(ModbusDisplay.FLOAT_ABCD);
		changed.setDecimalPlace(1);
		modbus.addRegister("Changed", changed);
		// Each report replaces the last value for that name, so the map always holds the newest
		// reading of each register.
		modbus.addRegisterListener((name, reg) -> values.put(name, reg.readString(true)));
		// Five names are registered, so five entries mean that each register has been read at
		// least once; the wait gives up after 5 seconds.
		assertTrue(Peers.waitFor(5000, () -> values.size() == 5));
		assertEquals("21.5", values.get("Changed"));
		assertEquals("100000", values.get("Counter"));
		assertEquals("-5", values.get("SetPoint"));
		assertEquals("21.5C", values.get("Temperature"));
		assertEquals("-12", values.get("Reading"));

		// Writing 77 through setPoint changes image register 2, which the next assertion reads
		// directly on the slave side.
		assertTrue(setPoint.write((ModbusConnectionMaster) modbus, BigDecimal.valueOf(77), true));
		assertEquals(77, image.getRegister(2).getValue());
		// The poll keeps running after the write, so the listener soon reports the new value.
		assertTrue(Peers.waitFor(5000, () -> "77".equals(values.get("SetPoint"))));
		// A direct read through the master; its first register value must match the value written.
		ModbusResponse read = setPoint.getResponse((ModbusConnectionMaster) modbus);
		assertEquals(77, ((ReadMultipleRegistersResponse) read).getRegisterValue(0));
		modbus.close();
	}

	@Test
	void modbusTcpRegistersReadAndWritten() throws Exception {
		SimpleProcessImage image = image();
		// The jamod TCP listener serves the process image held by ModbusCoupler, so the image must
		// be installed before the listener starts.
		ModbusCoupler.getReference().setProcessImage(image);
		int tcpPort;
		// A free port is found by binding port 0 and closing the socket; the listener then binds
		// that number.
		try (ServerSocket probe = new ServerSocket(0)) {
			tcpPort = probe.getLocalPort();
		}
		ModbusTCPListener slave = new ModbusTCPListener(2, InetAddress.getLoopbackAddress());
		slave.setPort(tcpPort);
		slave.start();
		try {
			// Polls for up to 3 seconds until the slave listens, so the connection is not
			// attempted before the port is open.
			assertTrue(Peers.waitFor(3000, slave::isListening));
			// The port string has the form tcpclient-host:port for a TCP client connection.
			pollAndWrite(ModbusConnection.getConnection(ModbusConnectionType.MODBUS_TCP, "tcpclient-127.0.0.1:" + tcpPort), image);
		} finally {
			// Stopped in finally so that a failed check does not leave the listener bound.
			slave.stop();
		}
	}

	@Test
	void modbusRtuRegistersReadAndWritten() throws Exception {
		SimpleProcessImage image = image();
		RtuSlave slave = new RtuSlave(1, image);
		try (Peers.Tcp peer = new Peers.Tcp(slave)) {
			pollAndWrite(ModbusConnection.getConnection(ModbusConnectionType.MODBUS_RTU_SERIAL, peer.portString()), image);
			// Zero bad frames means that every frame the connection sent passed the slave's own
			// checks.
			assertEquals(0, slave.badFrames);
		}
	}

	@Test
	void exceptionReplyAndSilenceAreErrors() throws Exception {
		RtuSlave slave = new RtuSlave(1, image());
		try (Peers.Tcp peer = new Peers.Tcp(slave)) {
			ModbusRTUSerialConnection modbus = (ModbusRTUSerialConnection) ModbusConnection.getConnection(ModbusConnectionType.MODBUS_RTU_SERIAL, peer.portString());
			// Called directly because this test reads with getResponse and never adds registers to
			// a poll.
			modbus.initPort();
			// register 40 does not exist: the slave answers with an exception code
			ModbusRegister missing = new ModbusRegister(1, ModbusFunction.READ_MULTIPLE_REGISTERS, 40);
			// The message carries the exception code of the slave's reply, here 2.
			Exception e = org.junit.jupiter.api.Assertions.assertThrows(Exception.class, () -> missing.getResponse(modbus));
			assertEquals("Exception Code : 2", e.getMessage());
			// unit 9 is not on the line: no answer
			assertNull(new ModbusRegister(9, ModbusFunction.READ_MULTIPLE_REGISTERS, 0).getResponse(modbus));
			modbus.close();
		}
	}
}
