/*
 * Looks for a barcode reader in two phases. First each free serial port is opened at 9600 baud 8N1
 * and probed, MetroSelect first and then Z-5151; on a MetroSelect match the user may pick a model,
 * whose row of config codes is then sent. Only if dataportString is still empty after that, every
 * free port is held open together while a modeless dialog asks the user to scan one barcode twice.
 * The first port that reads the same line twice in a row wins. Every port is sent "DO" and closed
 * before the method returns.
 */
package dksh.devtool.search;

import dksh.DeviceType;
import dksh.dataport.DataPort;
import dksh.debug.Debug;
import dksh.guitool.BorderTool;
import dksh.util.FileOperation;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class SearchBarcode extends SearchTask {
	/**
	 * Sent in order by checkMetroSelect, each framed by 02 and 03.
	 */
	private static final String[] msScanCode = new String[] {
		"999999"
		, "999965"
		, "999999"
	};
	private static final byte[] msScanCodeZ5151 = new byte[] {
		0x1B, 0x41, 0x30, 0x0D
	};
	/**
	 * Hex text compared against previewHex output: six characters are three bytes, so a 10-byte
	 * reply is 3 head bytes, 3 middle bytes and the 4-byte tail1, and an 8-byte reply ends in the
	 * 2-byte tail2.
	 */
	private static final String expectedHead = "063135";
	private static final String expectedTail1 = "0D0A0606";
	private static final String expectedTail2 = "0606";
	/**
	 * Rows line up with supportedModel and msConfigCode: the combo box index picks a row in all
	 * three, so the three arrays must keep the same length and order.
	 */
	private static final boolean[] requirePwrReset = new boolean[] {
	  false
	  , false
	};
	private static final String[] supportedModel = new String[] {
		"Orbit MS7120"
		, "Metrologic IS4225"
	};
	private static final String[][] msConfigCode = new String[][]
		{
			{
				"999999"
				, "999998"
				, "318000" // RS-232 Interface - USB Serial Emulation
				, "301120" // Output Format - Aim Code Inactive, Local Echo Disabled
				, "818900" // Host Baud Rate - 9600
				, "318505" // Host Protocol - No Requirement
				, "118404" // Square bracket control field @ start of code
				, "118417" // Square bracket control field type - AIM ID
				, "118015" // Flush Set/Change Scan Codes
				, "118213" // Total Decode Code Creation
				, "818600" // Flush Scan Code Table
				, "999999"
			},{
				"999999"
				, "999998"
				, "318000" // RS-232 Interface - USB Serial Emulation
				, "301110" // Output Format - Aim Code Inactive, Local Echo Disabled
				, "818900" // Host Baud Rate - 9600
				, "318505" // Host Protocol - No Requirement
				, "118404" // Square bracket control field @ start of code
				, "118417" // Square bracket control field type - AIM ID
				, "118015" // Flush Set/Change Scan Codes
				, "118110" // Total Decode Code Creation
				, "999999"
			}
		};
	
	public SearchBarcode(String[] portExcluded, JComponent parent) {
		super(portExcluded, parent);
		type = DeviceType.BARCODE_READER;
	}

	/**
	 * Returns true only when the reply matches expectedHead plus one of the two tails within about
	 * ten polls; any exception is logged and gives false.
	 */
	private boolean checkMetroSelect(DataPort dp) {
		try {
			dp.clearRx();
			
			for(int c=0; c<msScanCode.length; c++) {
				dp.txHexString("02");
				dp.txString(msScanCode[c]);
				dp.txHexString("03");
				dp.flush();
	      Thread.sleep(100); // wait for response
				// The receive buffer is not cleared between codes, so this only fails while
				// nothing at all has come back yet.
				if (dp.length()==0) {
					return false;
				}
			}
			
	    // Up to 10 polls with 10 ms sleeps; nothing is tested until at least 8 bytes are waiting.
	    for(int retry=0; retry<10 ; retry++) {
			  if (dp.length()>=8) {
	        Thread.sleep(90); // wait for response
	        // long delay for checking CR
		      if (dp.length()>=10 && dp.lineready()) {
		    		// Example: a 10-byte reply gives 20 hex characters, which must start with
		    		// 063135 and end with 0D0A0606.
		    		String data = dp.previewHex(10);
		    		FileOperation.writeFile(new File("log/DeviceScan.dat"),"Scan Barcode : "+data+"\r\n",true);
		    		if (data.startsWith(expectedHead) && data.endsWith(expectedTail1)) {
			      	dp.clearRx();
		    		  return true;
		    		}
		    		else {
		    		  // On a mismatch, data is taken off the buffer so the next poll previews a
		    		  // later window.
		    		  dp.rxData();
		    		}
		      }
		      else {
	    	  	String data = dp.previewHex(8);
		    		// The 8-byte form is accepted only when it holds no CR LF pair and ends with
		    		// the two 06 bytes.
		    		if (!data.contains("0D0A")) {
			    		FileOperation.writeFile(new File("log/DeviceScan.dat"),"Scan Barcode : "+data+"\r\n",true);
		    	  	if (data.startsWith(expectedHead) && data.endsWith(expectedTail2)) {
			      		dp.clearRx();
		    		  	return true;
		    		  }
		    		  else {
		    			  dp.rxData();
		    		  }
		    		}
		      }
			  }
	      Thread.sleep(10);
			}
		}
		catch(Exception e) {
			Debug.setLog("Search-"+type,e);
		}
		return false;
	}
	
	/**
	 * Sends the fixed 4-byte command and, after 100 ms, accepts only a first byte of 06; an empty
	 * buffer or any other first byte gives false.
	 */
	private boolean checkZ5151(DataPort dp) {
		try {
			dp.clearRx();
			dp.txData(msScanCodeZ5151);
			dp.flush();
      Thread.sleep(100); // wait for response

			if (dp.length()==0) {
				return false;
			}
			else if (dp.length()>=1) {
				if ("06".equals(dp.previewHex(1))) {
					dp.clearRx();
				  return true;
				}
				else {
					return false;
				}
			}
		}
		catch(Exception e) {
			Debug.setLog("Search-"+type,e);
		}
		return false;
	}
	
	/**
	 * The four writes short-circuit, so the first failed write stops the rest and returns false.
	 */
	private boolean sendCommand(DataPort dp, String ascii) {
		if (!dp.txHexString("02") || !dp.txString(ascii) || !dp.txHexString("03") || !dp.flush()) {
			Debug.setLog("Search-"+type,"Cant Send");
			return false;
		}
		
		try {
			// Polls 20 times at 50 ms, about one second in all; data not starting with 06 is taken
			// off and polling goes on.
			for(int retry=0; retry<20; retry++) {
		    if (dp.ready()) {
		      if (dp.previewHex(0).startsWith("06")) {
		        dp.rxData();
	    		  Debug.setLog("Search-"+type,"ACK Received...");
		    	  return true;
		      }
		      else {
		        dp.rxData();
		      }
		    }
		    Debug.setLog("Search-"+type,"Waiting for ACK...");
		    Thread.sleep(50);
		  }
		}
		catch(Exception e) {
			Debug.setLog("Search-"+type,e);
		}

		return false;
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
				
				// MetroSelect is tried first, so the Z-5151 probe runs only on ports where it
				// failed.
				if (checkMetroSelect(dp)) {
					dataportString = dp.getConnectionString();
					Debug.setLog("Search-"+type, dataportString);
					information="Reader Type : MetroSelect compatible";
					// Do Auto Configuration
					JComboBox modelSelect = new JComboBox(supportedModel);
					modelSelect.setBorder(BorderTool.comboboxBorder);
					JPanel panel = new JPanel(new GridLayout(3,1,5,5));
					panel.add(new JLabel("Select device model for auto configuration :"));
					panel.add(new JLabel("(Cancel to keep present config)"));
					panel.add(modelSelect);
					// The confirm dialog uses OK_CANCEL, and OK_OPTION has the same value as
					// YES_OPTION, so OK sends the chosen model's codes.
					if (JOptionPane.YES_OPTION==JOptionPane.showConfirmDialog(motherDialog, panel, "MetroSelect Auto Configuration", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE)) {
						 int selectedModel = modelSelect.getSelectedIndex();
						 boolean result = true;
						 for(int c=0; c<msConfigCode[selectedModel].length; c++) {
							 dp.clearRx();
						   // Because of the short-circuit, once one code fails, sendCommand is not
						   // called again and only the 10 ms sleeps remain.
						   result = result && sendCommand(dp, msConfigCode[selectedModel][c]);
						   Thread.sleep(10);
						 }
						 if (!result) {
							 JOptionPane.showMessageDialog(motherDialog, "Fail to config device.\nPlease retry after restore default config.", "MetroSelect Auto Configuration", JOptionPane.WARNING_MESSAGE);
						 }
						 else if (requirePwrReset[selectedModel]) {
							 JOptionPane.showMessageDialog(motherDialog, "This model may require a Power Reset after configuration.", "MetroSelect Auto Configuration", JOptionPane.INFORMATION_MESSAGE);
						 }
					}
					dp.txString("DO"); // for disable barcode reader temporary
					dp.closePort();
					// Leaving with break skips setProcess(i) for the found port.
					break;
				}
				
				if (checkZ5151(dp)) {
					dataportString = dp.getConnectionString();
					Debug.setLog("Search-"+type, dataportString);
					information="Reader Type : Z-5151";
					dp.txData(0x05);
					dp.closePort();
					break;
				}
				
			}
			catch(Exception e) {
				Debug.setLog("Search-"+type,e);			
			}
			dp.closePort();
      setProcess(i);
		}

		// Read Any Barcode in 2 times
		if ("".equals(dataportString)) {
	    setProcess(-1); // Initial as -1 to indicate the beginning of searching job
	    
			// Indexed like availablePorts; excluded ports and ports that fail to open stay null
			// and are skipped while polling.
			DataPort[] dps = new DataPort[availablePorts.length];
	    String[] chkBuffer = new String[availablePorts.length];
	    setOpeningAllPorts();
  		for(int i=0; i<availablePorts.length; i++) {
				boolean loop2 = true;
				if (null != portExcluded) {
					for(int j=0; loop2 && j<portExcluded.length; j++) {
						if (availablePorts[i].equals(portExcluded[j])) {
	            loop2=false;
						}
					}
				}
			  if (!loop2) {
			  	continue;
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
  		
			// The dialog is modeless, so setVisible(true) returns at once; the loop below runs
			// while it is shown, and Cancel hides it to stop the search.
			final JDialog dialog = new JDialog(motherDialog,"Searching "+type.getTag());
			final JLabel label = new JLabel("<html><center>Barcode reader not found in Auto Scan.<br>Present any <b>Barcode</b> to the Reader and read the barcode twice...</center></html>");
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
  						// EM and 12 are written to every open port on each pass, about 10 ms per
  						// port.
  						dps[i].txString("EM"); // barcode enable
  						dps[i].txHexString("12"); // clear ctl+R
  						dps[i].flush();
  	          Thread.sleep(10); // insteadby crready, saving cpu
	  		      if (dps[i].lineready()) {
	  		    		String buffer = dps[i].rxString(true);
  		    			// Neglect the P22 feature
	  		    		if (buffer.contains(new String(Character.toString((char)0x02))) || buffer.contains(new String(Character.toString((char)0x03)))) {
	  		    			break;
	  		    		}
  		    			// confirm twice
	  		    		if (null == chkBuffer[i] || !chkBuffer[i].equals(buffer)) {
	  		      	  chkBuffer[i] = buffer;
	  		    		}
	  		    		else {
	     	    		  dataportString = dps[i].getConnectionString();
	  								dps[i].txHexString("07"); // stop ctl+G
	  								dps[i].flush();
	  								// Hiding the dialog ends the outer while loop after this
	  								// break.
	  								dialog.setVisible(false);
	  		    			foundport = i;
	  		    			break;
	  		    		}
	  		      }
  		        else if (dps[i].crready()) {
  		    		  String buffer = dps[i].rxStringCR();
  		    			// Neglect the P22 feature
		    			if (buffer.contains(new String(Character.toString((char)0x02))) || buffer.contains(new String(Character.toString((char)0x03)))) {
	  		    			break;
	  		    		}
	  		    	  // confirm twice
  		    			if (null == chkBuffer[i] || !chkBuffer[i].equals(buffer)) {
  		      	  chkBuffer[i] = buffer;
  		    		}
  		    		else {
     	    		  dataportString = dps[i].getConnectionString();
  								dps[i].txHexString("07"); // stop ctl+G
  								dps[i].flush();
  								dialog.setVisible(false);
  		    			foundport = i;
  		    			break;
  		      	}
  		      }
  	    		}
  		    catch(Exception e) {
			  	  Debug.setLog("Search-"+type, e);
  		    }
  	    }
	  		}
  		}
	  	
    	// foundport stays -1 when the user cancelled.
    	setClosingAllPorts(foundport);
  		for(int i=0; i<availablePorts.length; i++) {
  	    if (null != dps[i]) {
  				dps[i].txString("DO"); // for disable barcode reader temporary
  	    	dps[i].closePort();
  	    }
  		}
  		dialog.dispose();
		}
		
		return null;
	}
	
}
