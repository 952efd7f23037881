/*
 * Probes each non-excluded serial port in turn for a SonBest sensor with two Modbus requests. The
 * fixed first request is sent and resent until a reply of at least seven bytes arrives. The
 * reply's first byte is read as the device id and stored in information. A second request is then
 * built for that id with a freshly computed CRC. The port is kept only if the second reply
 * contains the id followed by 03020000.
 */
package dksh.devtool.search;

import dksh.DeviceType;
import dksh.dataport.DataPort;
import dksh.debug.Debug;

import javax.swing.JComponent;

import net.wimpi.modbus.util.ModbusUtil;

public class SearchSonBest extends SearchTask {
	private static final byte[] TEST_DATA_1 = {
					(byte)0xFA, 0x03, 0x00, 0x66, 0x00, 0x01, 0x71, (byte)0x9E};
	public SearchSonBest(String[] portExcluded, JComponent component){
		super(portExcluded, component);
		type = DeviceType.SONBEST_SENSOR;
	}
	
	@Override
	public Void doInBackground(){
		setProcess(-1);
		if(null!=portExcluded && availablePorts.length==portExcluded.length){
			dataportString =  "No Useable Port";
			setProcess(100);
			return null;
		}
        OUT: for (int i=0; i<availablePorts.length; i++){
            if(null!=portExcluded){
                for (int j=0; j<portExcluded.length; j++){
					if(availablePorts[i].equals(portExcluded[j])){
						setProcess(i);
						continue OUT;
					}
				}
            }
			DataPort dp = new DataPort("Search "+type.getTag());
			try{
				Debug.setLog("Search-"+type, "Scanning "+availablePorts[i]+
							" for "+type.getTag()+"...");
				dp.openPort("serial-"+availablePorts[i]+",9600,8,N,1");
				dp.clearRx();
				if(dp.txData(TEST_DATA_1) && dp.flush()){
					java.lang.Thread.sleep(100);
					int timeout=1;
					// The request is resent up to ten times, 100 ms apart, until the port is ready
					// and holds at least seven bytes; timeout reaches 11 when every try fails.
					while(timeout<=10 && (!dp.ready() || dp.length()<7)){
						dp.clearRx();
						dp.txData(TEST_DATA_1);
						java.lang.Thread.sleep(100);
						++timeout;
					}
					if(timeout<=10){
						java.lang.Thread.sleep(500);
						String data = dp.previewHex(dp.length());
						// The first two hex characters are the first reply byte; for a reply
						// starting "01", id is "01" and the second request goes to 0x01.
						String id = data.substring(0, 2);
						information = "ID : "+id;
						dp.clearRx();
						byte[] TEST_DATA_2 = {
								(byte)Integer.parseInt(id, 16),
								0x03, 0x00, 0x64, 0x00, 0x01, 0x00, 0x00};
						// The CRC is computed over bytes 0 to 5, and its two values fill bytes 6
						// and 7 in the order returned.
						int[] crc = ModbusUtil.calculateCRC(TEST_DATA_2, 0, 6);
						TEST_DATA_2[6] = (byte)crc[0];
						TEST_DATA_2[7] = (byte)crc[1];
						if(dp.txData(TEST_DATA_2)){
							if(dp.flush()){
								java.lang.Thread.sleep(100);
								timeout=1;
								while(timeout<=10 && (!dp.ready() || dp.length()<7)){
									dp.clearRx();
									dp.txData(TEST_DATA_2);
									java.lang.Thread.sleep(100);
									++timeout;
								}
								if(timeout<=10){
									java.lang.Thread.sleep(500);
									data = dp.previewHex(dp.length());
									// For id "01", the reply must contain "0103020000" somewhere
									// in its hex text.
									if(data.contains(id+"03020000")){
										dp.closePort();
										dataportString = dp.getConnectionString();
										Debug.setLog("Search-"+type, dataportString);
										return null;
									}
								}
							}
						}
					}
				}
			}catch(Exception e){
				Debug.setLog("Search-"+type, e);
			}
			// closePort() is repeated every 100 ms until the port reports closed, before the next
			// port is probed.
			while(!dp.isClosed()){
				dp.closePort();
				try{java.lang.Thread.sleep(100);
				}catch(Exception e){}
			}
			setProcess(i);
        }
		return null;
	}
    
}
