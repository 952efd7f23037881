/*
 * Probes serial ports for a Mifare reader/writer at 19200 baud 8N1. It sends a fixed ten-byte
 * command, then waits up to ten times 80 ms for at least 21 bytes. The reply is read as a string
 * and accepted when it contains both ":00B00101" and ":00060101". The accepted port's connection
 * string goes into dataportString and the task returns. Excluded ports are skipped.
 */
package dksh.devtool.search;

import dksh.DeviceType;
import dksh.dataport.DataPort;
import dksh.debug.Debug;

import javax.swing.JComponent;

public class SearchMifareReaderWriter extends SearchTask {
	
	public SearchMifareReaderWriter(String[] portExcluded, JComponent motherDialog) {
		super(portExcluded, motherDialog);
		type = DeviceType.MIFARE_READER_WRITER;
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
			try {
				Debug.setLog("Search-"+ type, "Scanning "+ availablePorts[i] +" for "+ type.getTag() +"...");
				dp.openPort("serial-"+ availablePorts[i] +",19200,8,n,1");
				dp.clearRx();
				// When the send fails, the port is closed and the loop jumps to the next port at
				// once, so setProcess is not called for this port.
				if (!dp.txData(new int[] {0x3A, 0x30, 0x30, 0x42, 0x30, 0x30, 0x31, 0x30, 0x31, 0x0D})) {
					dp.closePort();
					continue;
				} else {
					dp.flush();
					int timeout;
					for (timeout = 1; timeout <= 10; timeout++) {
						if (dp.length() >= 21)
							break;
						else
							Thread.sleep(80);
					}
					// timeout reaches 11 only when 21 bytes never arrived within about 800 ms. In
					// that case the reply is not read and the port is closed below.
					if (timeout <= 10) {
						String rxStr = dp.rxString();
						if (rxStr.contains(":00B00101") && rxStr.contains(":00060101")) {
							dp.closePort();
							dataportString = dp.getConnectionString();
							Debug.setLog("Search-"+ type, dataportString);
							return null;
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
		
		return null;
	}
	
}
