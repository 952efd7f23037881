/*
 * Probes serial ports for a Magtek card reader. Each port is opened at 9600 baud with even parity,
 * then a baud sync and a resync are run through McpProtocol. The port is accepted only if both
 * succeed and IntelliStripe320Protocol reports a model starting with "IntelliStripe 320". A match
 * sets dataportString and returns. No information text is set. Excluded ports are skipped, and
 * each finished port index goes to setProcess.
 */
package dksh.devtool.search;

import dksh.DeviceType;
import dksh.dataport.DataPort;
import dksh.dataport.protocol.intellistripe320.IntelliStripe320Protocol;
import dksh.dataport.protocol.mcp.McpProtocol;
import dksh.debug.Debug;

import javax.swing.JComponent;

public class SearchMagtek extends SearchTask {
	
	public SearchMagtek(String[] portExcluded, JComponent motherDialog) {
		super(portExcluded, motherDialog);
		type = DeviceType.MAGTEK_CREDIT_CARD_READER;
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
				dp.openPort("serial-"+ availablePorts[i] +",9600,8,e,1");
				McpProtocol mcp = new McpProtocol(dp);
				// The && short-circuits, so the model is only requested after both sync steps
				// return true, and a failed baudSync skips reSync.
				if ((mcp.baudSync()) && (mcp.reSync()) && (IntelliStripe320Protocol.getModel(mcp).startsWith("IntelliStripe 320"))) {
					dp.closePort();
					dataportString = dp.getConnectionString();
					Debug.setLog("Search-"+ type, dataportString);
					return null;
				}
			} catch (Exception e) { Debug.setLog("Search-"+ type, e); }
			// Any port still open after a failed check or an exception is closed before the next
			// port is tried.
			while (!dp.isClosed()) {
				dp.closePort();
				try { Thread.sleep(100); } catch (Exception e) {}
			}
			setProcess(i);
		}
		return null;
	}
	
}
