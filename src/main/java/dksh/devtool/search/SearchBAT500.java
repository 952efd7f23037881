/*
 * Searches the serial ports one by one for an Epson BAT500 printer, opening each at 38400 baud 8N1
 * and calling EpsonBAT500.checkDeviceAndBM on it. The first port where that call returns without
 * an exception sets dataportString, and information records the black-mark sensor state.
 */
package dksh.devtool.search;

import dksh.DeviceType;
import dksh.dataport.DataPort;
import dksh.debug.Debug;
import dksh.printer.EpsonBAT500;

import javax.swing.JComponent;

public class SearchBAT500 extends SearchTask {
	public SearchBAT500(String[] portExcluded, JComponent parent) {
		super(portExcluded, parent);
		type = DeviceType.EPSON_BAT500;
	}
	
	///////////////////////////// Main Method To override ///////////////////////////////
	public Void doInBackground() {
		setProcess(-1); // Initial as -1 to indicate the beginning of searching job

		// When the excluded list has as many entries as the port list, the search ends at once and
		// reports progress 100.
		if (null != portExcluded && (availablePorts.length == portExcluded.length)) {
			dataportString = "No Useable Port";
			setProcess(100);
			return null;
		}
		
		for(int i=0; i<availablePorts.length; i++) {
			if (null != portExcluded) {
				boolean loop2 = true;
				for(int j=0; loop2 && j<portExcluded.length; j++) {
					if (availablePorts[i].equals(portExcluded[j])) {
            setProcess(i);
            loop2=false;
					}
				}
			  if (!loop2) {
			  	continue;
			  }
			}

      DataPort dp = new DataPort("Search "+type.getTag());
      try {
				Debug.setLog("Search-"+type, "Scanning "+availablePorts[i]+" for "+type.getTag()+"...");
				dp.openPort("serial-"+availablePorts[i]+",38400,8,n,1");
				try {
					// Both results count as found; only an exception from the check falls through
					// to the close loop and the next port.
					if (EpsonBAT500.checkDeviceAndBM(dp)) {
						information = "BM Sensor : Enabled ( Ticket Type )";
					}
					else {
						information = "BM Sensor : Disabled ( Receipt Type )";
					}
					dp.closePort();
					dataportString = dp.getConnectionString();
					Debug.setLog("Search-"+type, dataportString);
					return null;
				}
				catch(Exception e) {}
			}
			catch(Exception e) {
				Debug.setLog("Search-"+type, e);
			}
			// closePort is repeated every 100 ms until the port reports closed, before the next
			// port is tried.
			while(!dp.isClosed()) {
				dp.closePort();
				try {Thread.sleep(100);}
				catch(Exception e) {}
			}
      setProcess(i);
		}
		
		return null;
	}
	
}
