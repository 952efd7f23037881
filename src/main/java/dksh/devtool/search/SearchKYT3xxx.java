/*
 * Probes serial ports one at a time for a KYT3 device. Each port is opened at 19200 baud 8N1 and
 * its firmware string is read through KYT3Protocol. A reply that starts with "P" and contains "V"
 * is accepted: the text after the first "V" becomes information, the connection string goes into
 * dataportString, and the task returns. Excluded ports are skipped, and each finished port index
 * is passed to setProcess.
 */
package dksh.devtool.search;

import dksh.DeviceType;
import dksh.dataport.DataPort;
import dksh.dataport.protocol.kyt3.KYT3Protocol;
import dksh.debug.Debug;

import javax.swing.JComponent;

public class SearchKYT3xxx extends SearchTask {
	
	public SearchKYT3xxx(String[] portExcluded, JComponent motherDialog) {
		super(portExcluded, motherDialog);
		type = DeviceType.KYT3XXX;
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
				dp.openPort("serial-"+ availablePorts[i] +",19200,8,N,1");
				KYT3Protocol kyt3 = new KYT3Protocol(dp);
				String ver = kyt3.getFirmware();
				// The firmware string is used with no null check, so a null reply ends in the
				// catch block and the next port is tried.
				if ((ver.startsWith("P")) && (ver.contains("V"))) {
					// For "P12V3.4", split("V") gives ["P12", "3.4"], so information ends with
					// "3.4"; any further "V" cuts the version at that point.
					information = "Firmware Version : "+ ver.split("V")[1];
					dp.closePort();
					dataportString = dp.getConnectionString();
					Debug.setLog("Search-"+ type, dataportString);
					return null;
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
