/*
 * Scans every non-excluded serial port at 9600 8N1 for SNP42x lock plates, using the protocol
 * helper to query addresses 0 to 99 on each port. Each address that returns a status adds a line
 * to information and sets dataportString to that port. The search does not stop at the first hit,
 * so all ports are scanned and the last port with a hit is the one kept.
 */
package dksh.devtool.search;

import dksh.DeviceType;
import dksh.dataport.DataPort;
import dksh.dataport.protocol.sanica.SNP42xSimpleProtocol;
import dksh.dataport.protocol.sanica.SNP42xStatus;
import dksh.debug.Debug;

import javax.swing.JComponent;

public class SearchSNP42xLockPlate extends SearchTask {
	
	public SearchSNP42xLockPlate(String[] portExcluded, JComponent component){
		super(portExcluded, component);
		type = DeviceType.SNP42X_LOCKPLATE;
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
				SNP42xSimpleProtocol snp = new SNP42xSimpleProtocol(dp);
				for(int s=0; s<=99; s++){
					SNP42xStatus status = snp.scanDevice(s);
					if(null!=status){
						// information is null by default, so it is set to empty before the first
						// hit is appended.
						if(null==information) information = "";
						// A hit on ID 5 of COM3, for example, appends "COM3\tID 5 found" and a
						// line break followed by padding spaces.
						information += availablePorts[i]+"\tID "+s+
								" found\r\n          ";
						dataportString = dp.getConnectionString();
						Debug.setLog("Search-"+type, dataportString);
					}
				}
			}catch (Exception e){
				Debug.setLog("Search-"+type, e);
			}
			// closePort() is repeated every 100 ms until the port reports closed, before the next
			// port is tried.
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
