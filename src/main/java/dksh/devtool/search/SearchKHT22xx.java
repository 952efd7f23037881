/*
 * Probes serial ports one at a time for a KHT2 dispenser. Each port is opened at 9600 baud 8N1 and
 * asked for its ROM version through KHT2Protocol. The first port whose reply is non-null and
 * contains a dot wins: its version goes into information, its connection string into
 * dataportString, and the task returns at once. Excluded ports are skipped, and setProcess
 * receives the index of each port once it is done.
 */
package dksh.devtool.search;

import dksh.DeviceType;
import dksh.dataport.DataPort;
import dksh.dataport.protocol.kht2.KHT2Protocol;
import dksh.debug.Debug;

import javax.swing.JComponent;

public class SearchKHT22xx extends SearchTask {
	
	public SearchKHT22xx(String[] portExcluded, JComponent motherDialog) {
		super(portExcluded, motherDialog);
		type = DeviceType.KHT2XXX_DISPENSER;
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
				dp.openPort("serial-"+ availablePorts[i] +",9600,8,N,1");
				KHT2Protocol kht2 = new KHT2Protocol(dp);
				String ver = kht2.getRomVersion();
				// The dot test rejects an empty or garbled reply; a reply such as "1.05" is
				// accepted.
				if ((null != ver) && (ver.contains("."))) {
					information = "Firmware Version : "+ ver;
					dp.closePort();
					dataportString = dp.getConnectionString();
					Debug.setLog("Search-"+ type, dataportString);
					return null;
				}
			} catch (Exception e) { Debug.setLog("Search-"+ type, e); }
			// closePort is retried every 100 ms until isClosed reports true, so a port that failed
			// the probe or threw is closed before the loop moves on.
			while (!dp.isClosed()) {
				dp.closePort();
				try { Thread.sleep(100); } catch (Exception e) {}
			}
			setProcess(i);
		}
		return null;
	}
	
}
