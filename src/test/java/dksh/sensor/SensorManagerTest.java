/*
 * Serves a fake Modbus RTU slave, unit 250, on a pseudo terminal and lets SensorManager read it as
 * a SONBEST sensor. The two registers hold hundredths, so 2345 must arrive as 23.45. Values come
 * through the listener, which is added before `init`. After the first readings only a changed
 * measurand must be reported again.
 */
package dksh.sensor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dksh.DeviceType;
import dksh.dataport.Peers;
import dksh.dataport.protocol.modbus.RtuSlave;

import java.io.File;
import java.math.BigDecimal;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.wimpi.modbus.procimg.SimpleProcessImage;
import net.wimpi.modbus.procimg.SimpleRegister;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

@Timeout(30)
class SensorManagerTest {

	@Test
	void sonBestSensorReportsMeasurands(@TempDir File dir) throws Exception {
		// unit 250 holds temperature and humidity in hundredths: 23.45 oC, 56.78 %RH
		SimpleProcessImage image = new SimpleProcessImage();
		// Kept in a variable so the test can change the reading while the manager runs.
		SimpleRegister temperature = new SimpleRegister(2345);
		image.addRegister(temperature);
		image.addRegister(new SimpleRegister(5678));
		// A concurrent map, as the listener fills it while the test thread reads it.
		Map<Measurand, BigDecimal> values = new ConcurrentHashMap<>();
		try (Peers.Pty pty = new Peers.Pty(dir, "COM3")) {
			pty.serve(new RtuSlave(250, image));
			SensorManager manager = new SensorManager();
			manager.addSensor(DeviceType.SONBEST_SENSOR, pty.portString(9600), 100);
			manager.addSensorListener(event -> values.putAll(event.getValues()));
			manager.init();
			try {
				// Waits up to 5 s until both measurands have been reported.
				assertTrue(Peers.waitFor(5000, () -> values.size() == 2));
				assertEquals(23.45, values.get(Measurand.TEMPERATURE).doubleValue(), 1e-9);
				assertEquals(56.78, values.get(Measurand.HUMIDITY).doubleValue(), 1e-9);
				// only the changed measurand is reported again; a frost reading is signed
				values.clear();
				// -500 is -5.00 degrees.
				temperature.setValue(-500);
				assertTrue(Peers.waitFor(5000, () -> values.size() == 1));
				assertEquals(-5.0, values.get(Measurand.TEMPERATURE).doubleValue(), 1e-9);
			} finally {
				// The manager is closed before the pseudo terminal, whose try block ends after
				// this.
				manager.close();
			}
		}
	}
}
