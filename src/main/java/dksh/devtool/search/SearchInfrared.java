/*
 * Finds an infrared reader by opening every free serial port at 9600 baud 8N1 at the same time and
 * showing a modeless dialog that asks the user to send an IR code. Open ports are polled in turn
 * until one holds at least 10 bytes whose first is 3C and whose tenth is 3E, or until Cancel hides
 * the dialog. The matching port becomes dataportString. setClosingAllPorts gets its index, or -1,
 * and then every port is closed.
 */
package dksh.devtool.search;

import dksh.DeviceType;
import dksh.dataport.DataPort;
import dksh.debug.Debug;
import dksh.guitool.BorderTool;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class SearchInfrared extends SearchTask {
	public SearchInfrared(String[] portExcluded, JComponent parent) {
		super(portExcluded, parent);
		type = DeviceType.INFRARED_READER;
	}
	
	///////////////////////////// Main Method To override ///////////////////////////////
	public Void doInBackground() {
		setProcess(-1); // Initial as -1 to indicate the beginning of searching job

		if (null != portExcluded && (availablePorts.length == portExcluded.length)) {
			dataportString = "No Useable Port";
			setProcess(100);
			return null;
		}
		
    // Indexed like availablePorts; excluded ports and ports that fail to open stay null and are
    // skipped while polling.
    DataPort[] dps = new DataPort[availablePorts.length];
    setOpeningAllPorts();
		for(int i=0; i<availablePorts.length; i++) {
			if (null != portExcluded) {
				boolean loop2 = true;
				for(int j=0; loop2 && j<portExcluded.length; j++) {
					if (availablePorts[i].equals(portExcluded[j])) {
	            loop2=false;
					}
				}
			  if (!loop2) {
			  	continue;
			  }
			}
			Debug.setLog("Search-"+type, "Scanning "+availablePorts[i]+" for "+type.getTag()+"...");
  	  dps[i] = new DataPort("Search "+type.getTag());
  	  try {
					dps[i].openPort("serial-"+availablePorts[i]+",9600,8,n,1");
					dps[i].clearRx();
				}
  			catch(Exception e) {
  				dps[i] = null;
  			}
		}
	  
		final JDialog dialog = new JDialog(motherDialog,"Searching "+type.getTag());
		final JLabel label = new JLabel("<html><center>Transmit any <b>IR Code</b> to the Reader...</center></html>");
		label.setHorizontalAlignment(JLabel.CENTER);
		JButton button = new JButton("Cancel");
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				dialog.setVisible(false);
			}
		});
		dialog.setLayout(new BorderLayout(10,10));
		dialog.add(label, BorderLayout.CENTER);
		dialog.add(BorderTool.getFixedSizeItem(button), BorderLayout.SOUTH);
		((JPanel)dialog.getContentPane()).setBorder(new EmptyBorder(10,20,10,20));
		dialog.setResizable(false);
		dialog.pack();
		dialog.setLocationRelativeTo(motherDialog);
		dialog.setVisible(true);
		setProgress(50);
	  setSearchingAllPorts();
		// Waits until the dialog reports visible, because the polling loop below runs only while
		// it is shown.
		while(!dialog.isVisible()) {
			try {Thread.sleep(100);}
			catch(Exception e) {};
		}
	  setSearchingAllPorts();
		
		int foundport = -1;
  	while(dialog.isVisible()) {
  		for(int i=0; i<dps.length; i++) {
	    	if (null != dps[i]) {
	    		try {
						// A zero byte is written to each open port on every pass.
						dps[i].txData(0);
	          dps[i].flush();
  		      // Fewer than 10 bytes are left in the buffer until more arrive.
  		      if (dps[i].length()>=10) {
  		    		String receData = dps[i].previewHex(10);
  		    		// previewHex(10) gives 20 hex characters, so this tests byte 0 for 3C and byte
  		    		// 9 for 3E; a match leaves the bytes in the buffer.
  		    		if (receData.startsWith("3C") && receData.endsWith("3E")) {
	 	    		  	dataportString = dps[i].getConnectionString();
	  		    	  Debug.setLog("Search-"+type, dataportString);
	 	    		    dialog.setVisible(false);
	  		    			foundport = i;
  		    				break;
	  		      }
	  		    	else {
  		    	  	// On a mismatch, data is taken off the buffer so the next pass previews a
  		    	  	// later 10-byte window.
  		    	  	dps[i].rxData();
	  		      }
  		      }

  	        // A match breaks out of the port loop, and the hidden dialog then ends the outer while
  	        // loop.
  	        Thread.sleep(10); // insteadby crready, saving cpu
	    		}
  		    catch(Exception e) {
			  	  Debug.setLog("Search-"+type, e);
  		    }
	    	}
  		}
  	}
  	
  	setClosingAllPorts(foundport);
  	for(int i=0; i<availablePorts.length; i++) {
  	  if (null != dps[i]) {
  	  	dps[i].closePort();
  	  }
  	}
  	dialog.dispose();
		
		return null;
	}
}
