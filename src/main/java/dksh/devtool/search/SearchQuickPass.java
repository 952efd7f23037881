/*
 * Probes each non-excluded serial port in turn for a QuickPass reader, one port open at a time.
 * The fixed query is sent and then resent up to ten times, 100 ms apart, until the buffer starts
 * with one of two accepted replies. After a further 500 ms the whole reply is appended to
 * log/DeviceScan.dat. If the reply still starts with an accepted prefix, the port's connection
 * string is kept and the method returns at once. Otherwise the port is closed and progress moves
 * on.
 */
package dksh.devtool.search;

import dksh.DeviceType;
import dksh.dataport.DataPort;
import dksh.debug.Debug;
import dksh.util.FileOperation;

import java.io.File;

import javax.swing.JComponent;

public class SearchQuickPass extends SearchTask {
	String readerType = "";
	private static final byte[] QP_TEST_DATA = {
					0x02, 0x01, 0x00, 0x20, 0x21, 0x03};
	
	public SearchQuickPass(String[] portExcluded, JComponent component){
		super(portExcluded, component);
		type = DeviceType.QUICKPASS_READER;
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
			// Holds one serial setting; each entry listed here would be tried on the same port in
			// turn.
			String[] testBauds = {
				"serial-"+availablePorts[i]+",9600,8,n,1",
			};
            for (int j=0; j<testBauds.length; j++){
				try{
					Debug.setLog("Search-"+type, "Scanning "+availablePorts[i]+
								" for "+type.getTag()+"...");
					dp.openPort(testBauds[j]);
					dp.clearRx();
					if(dp.txData(QP_TEST_DATA)){
						if(dp.flush()){
							java.lang.Thread.sleep(100);
							// The loop can end with timeout at 10 or less only through a break, so
							// after ten failed checks timeout is 11 and the port counts as silent.
							int timeout=1;
							while(timeout<=10){
								// stop on either of the two accepted replies
								if(dp.ready() && dp.length()>=8 && 
									"0203002000002303".equals(dp.previewHex(8)))
									break;
								else if(dp.length()>=9 &&
									"020300200010022103".equals(dp.previewHex(9)))
									break;
								dp.clearRx();
								dp.txData(QP_TEST_DATA);
								java.lang.Thread.sleep(100);
								++timeout;
							}
							if(timeout<=10){
								java.lang.Thread.sleep(500);
								String typeHex = dp.previewHex(dp.length());
								// At least 16 hex characters, that is eight bytes, are needed to
								// hold the shorter accepted reply.
								if(typeHex.length()>=16){
									FileOperation.writeFile(new File("log/DeviceScan.dat"),
										"Scan QuickPass : "+typeHex+"\r\n", true);
									FileOperation.writeFile(new File("log/DeviceScan.dat"),
										"Scan QuickPass : "+dp.rxString()+"\r\n", true);
									if(typeHex.startsWith("0203002000002303") || 
										typeHex.startsWith("020300200010022103")){
										dataportString = dp.getConnectionString();
										dp.closePort();
										Debug.setLog("Search-"+type, dataportString);
										return null;
									}
								}
							}
						}
					}
				}catch(Exception e){
					Debug.setLog("Search-"+type, e);
				}
				// closePort() is repeated every 100 ms until the port reports closed, so the next
				// port or setting is tried only after this one is free.
				while(!dp.isClosed()){
					dp.closePort();
					try{java.lang.Thread.sleep(100);
					}catch(Exception e){}
				}
				// Reports progress for port index i, both after a failed probe and after an
				// exception.
				setProcess(i);
			}
        }
		return null;
	}
    
}
