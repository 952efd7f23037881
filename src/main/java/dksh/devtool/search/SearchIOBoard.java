/*
 * Finds an I/O board by sending "#C" at 9600 baud 8N1 to each free serial port and waiting for a
 * line that contains the marker "#C*** DKSH". The first port that answers this way sets
 * dataportString, and the firmware version is read from the same reply into information.
 */
package dksh.devtool.search;

import dksh.DeviceType;
import dksh.dataport.DataPort;
import dksh.debug.Debug;

import javax.swing.JComponent;

public class SearchIOBoard extends SearchTask {
	public SearchIOBoard(String[] portExcluded, JComponent parent) {
		super(portExcluded, parent);
		type = DeviceType.IO_BOARD;
	}
	
	///////////////////////////// Main Method To override ///////////////////////////////
	public Void doInBackground() {
		setProcess(-1); // Initial as -1 to indicate the beginning of searching job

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
				dp.openPort("serial-"+availablePorts[i]+",9600,8,n,1");
				dp.clearRx();
				
				// A failed write closes the port and skips to the next one without reporting
				// progress for it.
				if (!dp.txString("#C")) {
					dp.closePort();
					continue;
				}
				dp.flush();
				

  	  	int wait = 0;
  	  	// Up to 10 checks 50 ms apart for a CR; once seen, a further 200 ms lets the rest of the
  	  	// reply arrive.
  	  	for(wait=1; wait<=10 ; wait++) {
  	      if (dp.crready()) {
      	  	// Longer wait for reading to be finished
  	        Thread.sleep(200);
  	        break;
  	      }
  	      Thread.sleep(50);
  	    }
  	
  			// wait stays between 1 and 10 only when the loop broke on a CR; after 10 misses it is
  			// 11.
  			if (wait<=10) {
          String info = dp.rxString();
  			  if (info.contains("#C*** DKSH")) {
  				  dp.closePort();
  				  dataportString = dp.getConnectionString();
  				  Debug.setLog("Search-"+type, dataportString);
	          // Exactly three characters after the marker are kept; for the "IO CTL BD VER " form
	          // underscores become dots, so "1_2" is shown as "1.2".
	          if (info.contains("I/O CTL BD VER ")) { // SIDE 2
	          	information = "Firmware Version : "+info.substring(info.indexOf("I/O CTL BD VER ")+"I/O CTL BD VER ".length(), info.indexOf("I/O CTL BD VER ")+"I/O CTL BD VER ".length()+3);
	          	return null;
	          }
	          else if (info.contains("IO CTL BD VER ")) { // SIDE 1
	          	information = "Firmware Version : "+info.substring(info.indexOf("IO CTL BD VER ")+"IO CTL BD VER ".length(), info.indexOf("IO CTL BD VER ")+"IO CTL BD VER ".length()+3).replaceAll("_", ".");
	          }
	          return null;
  			  }
  			}
			}
			catch(Exception e) {
				Debug.setLog("Search-"+type,e);
			}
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
