/*
 * Probes serial ports for a MacauPass reader by sending MP_TEST_DATA at 9600 baud 8N1. It resends
 * up to ten times until the buffered reply starts with the 4-byte header "020014D1". Then it waits
 * for the rest of the frame, writes the whole reply to log/DeviceScan.dat, and checks the frame's
 * start and end markers. On a match the 4 bytes after the header become the Reader ID, and the
 * task returns with dataportString set. testBauds holds one setting, but the inner loop tries each
 * entry in order and reopens the port for each.
 */
package dksh.devtool.search;

import dksh.DeviceType;
import dksh.dataport.DataPort;
import dksh.debug.Debug;
import dksh.util.FileOperation;

import java.io.File;

import javax.swing.JComponent;

public class SearchMacauPass extends SearchTask {
	
	private static final byte[] MP_TEST_DATA = {0x02, 0x00, 0x02, (byte) 0xC1, (byte) 0xC3, 0x03};
	
	String readerType = "";
	
	public SearchMacauPass(String[] portExcluded, JComponent motherDialog) {
		super(portExcluded, motherDialog);
		type = DeviceType.MACAUPASS_READER;
	}
	
	@Override
	public Void doInBackground() {
		setProcess(-1);
		
		// No More Port to Scan
		if ((null != portExcluded) && (availablePorts.length == portExcluded.length)) {
			dataportString = "No Useable Port";
			setProcess(100);
			return null;
		}
		
		nextPort:
		for (int i = 0; i < availablePorts.length; i++) {
			if (null != portExcluded)
				for (int j = 0; j < portExcluded.length; j++)
					if (availablePorts[i].equals(portExcluded[j])) {
						setProcess(i);
						continue nextPort; // pass ports that are excluded from scaning
					}
			DataPort dp = new DataPort("Search "+ type.getTag());
			String[] testBauds = {
				"serial-"+ availablePorts[i] +",9600,8,n,1"
			};
			for (int j = 0; j < testBauds.length; j++) {
				try {
					Debug.setLog("Search-"+ type, "Scanning "+ availablePorts[i] +" for "+ type.getTag() +"...");
					dp.openPort(testBauds[j]);
					dp.clearRx();
					if (dp.txData(MP_TEST_DATA) && dp.flush()) {
						Thread.sleep(100);
						int timeout;
						// After a break, timeout stays at 10 or less. If all ten tries fail it
						// ends at 11, which the test after the loop uses to tell success from
						// failure.
						for (timeout = 1; timeout <= 10; timeout++)
							if ((dp.ready()) && (dp.length() > 4) && ("020014D1".equals(dp.previewHex(4))))
								break;
							else {
								dp.clearRx();
								dp.txData(MP_TEST_DATA);
								Thread.sleep(100);
							}
						if (timeout <= 10) {
							// The 500 ms pause lets the rest of the frame arrive after the header,
							// before the whole buffer is read as hex.
							Thread.sleep(500);
							String typeHex = dp.previewHex(dp.length());
							// 48 hex characters means at least 24 bytes received; shorter replies
							// are ignored even when the header matched.
							if (typeHex.length() >= 48) {
								FileOperation.writeFile(new File("log/DeviceScan.dat"), "Scan MacauPass : "+ typeHex +"\r\n", true);
								FileOperation.writeFile(new File("log/DeviceScan.dat"), "Scan MacauPass : "+ dp.rxString() +"\r\n", true);
								if ((typeHex.startsWith("020014D1")) && (typeHex.endsWith("03"))) {
									// Dropping the first 8 hex characters removes the header. For
									// "020014D1AABBCCDD…03" the Reader ID becomes "AABBCCDD".
									typeHex = typeHex.substring(8);
									information = "Reader ID : "+ typeHex.substring(0, 8);
									dataportString = dp.getConnectionString();
									// Ports whose serial number is above 9 are still accepted, but
									// the user is told the reader needs port 1 to 9.
									if (DataPort.getSerialNumber(availablePorts[i]) > 9)
										information += " ( Require Serial Port 1 to 9 )";
									dp.closePort();
									Debug.setLog("Search-"+ type, dataportString);
									return null;
								}
							}
						}
					}
				} catch (Exception e) { Debug.setLog("Search-"+ type, e); }
				while (!dp.isClosed()) {
					dp.closePort();
					try { Thread.sleep(100); } catch (Exception e) {}
				}
				setProcess(i);
			}
		}
		return null;
	}
	
}
