/*
 * Probes serial ports for an OsiSense XG device at 9600 baud 8N1 by sending XG_TEST_DATA and
 * comparing the first 7 reply bytes with "01030200017984". A port is accepted as soon as that
 * exact reply is seen: dataportString is set and the task returns. Excluded ports are skipped, and
 * each finished port index is passed to setProcess.
 */
package dksh.devtool.search;

import dksh.DeviceType;
import dksh.dataport.DataPort;
import dksh.debug.Debug;

import javax.swing.JComponent;

public class SearchOsiSenseXG extends SearchTask {
	
	private static final byte[] XG_TEST_DATA = {0x01, 0x03, (byte) 0x80, 0x18, 0x00, 0x01, 0x2D, (byte) 0xCD};
	
	public SearchOsiSenseXG(String[] portExcluded, JComponent motherDialog) {
		super(portExcluded, motherDialog);
		type = DeviceType.OSI_SENSE_XG;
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
				// Up to three rounds, each with one send and up to ten polls 100 ms apart. Every
				// failed poll resends, so a silent port gets 33 sends, taking about 3.3 s plus
				// I/O, before it is given up.
				for (int retry = 0; retry < 3; retry++) {
					dp.clearRx();
					// If the send or flush fails, that round is skipped and the next retry clears
					// the buffer and sends again.
					if (dp.txData(XG_TEST_DATA) && dp.flush()) {
						Thread.sleep(100);
						for (int timeout = 1; timeout <= 10; timeout++) {
							// The reply must match exactly in its first 7 bytes; extra trailing
							// bytes are allowed because only the preview is compared.
							if ((dp.ready()) && (dp.length() >= 7) && ("01030200017984".equals(dp.previewHex(7)))) {
								dp.closePort();
								dataportString = dp.getConnectionString();
								Debug.setLog("Search-"+ type, dataportString);
								return null;
							} else {
								dp.clearRx();
								dp.txData(XG_TEST_DATA);
								Thread.sleep(100);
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
		
		return null;
	}
	
}
