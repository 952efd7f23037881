/*
 * On Windows it probes each non-excluded serial port for an Octopus reader. It tries 115200 baud
 * first, then 9600, sending OCT_TEST_DATA until the reply starts with a 9-byte header. A matching
 * reply is logged to log/DeviceScan.dat. information is then built from a model label picked by
 * hex substrings, a 3-byte ID when enough bytes arrived, and the baud rate that worked, and
 * dataportString is set. On any other OS no port is probed: the first serial port in DataPort's
 * list is returned as is.
 */
package dksh.devtool.search;

import dksh.DeviceType;
import dksh.dataport.DataPort;
import dksh.debug.Debug;
import dksh.util.FileOperation;

import java.io.File;

import javax.swing.JComponent;

public class SearchOctopus extends SearchTask {
	
	private static final byte[] OCT_TEST_DATA = {(byte) 0xF0, 0x00, 0x00, (byte) 0xFF, 0x06, (byte) 0xFA, 0x02, 0x00, 0x00, 0x09, 0x34, 0x56, 0x6B, 0x00};
	
	String model = "";
	
	public SearchOctopus(String[] portExcluded, JComponent motherDialog) {
		super(portExcluded, motherDialog);
		type = DeviceType.OCTOPUS_READER;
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
		
		if (System.getProperty("os.name").startsWith("Windows")) {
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
					"serial-"+ availablePorts[i] +",115200,8,n,1",
					"serial-"+ availablePorts[i] +",9600,8,n,1"
				};
				// The same DataPort is reused for both baud settings. The close loop at the end of
				// each attempt makes sure it is closed before it is reopened at the next rate.
				for (int j = 0; j < testBauds.length; j++) {
					try {
						Debug.setLog("Search-"+ type, "Scanning "+ availablePorts[i] +" for "+ type.getTag() +"...");
						dp.openPort(testBauds[j]);
						dp.clearRx();
						if (dp.txData(OCT_TEST_DATA) && dp.flush()) {
							Thread.sleep(100);
							int timeout;
							// Up to ten tries 100 ms apart. Each failed try clears the buffer and
							// resends, and the preview needs more than 9 bytes before the header
							// is compared.
							for (timeout = 1; timeout <= 10; timeout++)
								if ((dp.ready()) && (dp.length() > 9) && ("0000FF00FF000000FF".equals(dp.previewHex(9))))
									break;
								else {
									dp.clearRx();
									dp.txData(OCT_TEST_DATA);
									Thread.sleep(100);
								}
							if (timeout <= 10) {
								Thread.sleep(500);
								String typeHex = dp.previewHex(dp.length());
								FileOperation.writeFile(new File("log/DeviceScan.dat"), "Scan Octopus : "+ typeHex +"\r\n", true);
								FileOperation.writeFile(new File("log/DeviceScan.dat"), "Scan Octopus : "+ dp.rxString() +"\r\n", true);
								information = "";
								// The first matching substring wins, in the order written, so a
								// reply holding more than one pattern gets the earlier label.
								if (typeHex.contains("47617465"))
									information += "( URP )";
								else if (typeHex.contains("4249474C4942"))
									information += "( R/W )";
								else if (typeHex.contains("4D4F504C4942"))
									information += "( MOP )";
								else
									information += "( Unknown )";
								// Hex characters 30 to 35 are bytes 15 to 17. The ")" is replaced,
								// so "( R/W )" with ID "A1B2C3" becomes "( R/W  , ID:A1B2C3)".
								if (typeHex.length() >= 36)
									information = information.replaceAll("\\)", " , ID:"+ typeHex.substring(30, 36) +")");
								// The baud rate is read back from the test string that succeeded,
								// giving for example "Baud Rate : 9600 ( R/W  , ID:A1B2C3)".
								if (testBauds[j].contains("115200")) {
									dp.closePort();
									information = "Baud Rate : 115200 "+ information;
								} else {
									dp.closePort();
									information = "Baud Rate : 9600 "+ information;
								}
								dataportString = dp.getConnectionString();
								Debug.setLog("Search-"+ type, dataportString);
								return null;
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
		} else
			dataportString = DataPort.getSerialPortList()[0];
		return null;
	}
	
}
