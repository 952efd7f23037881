/*
 * Drives a CenterM LED board over a TCP client data port. The constructor reads options from the
 * parameter string. openPort builds a DataPort and a CenterMProtocol from the dataport string.
 * sendText passes each LedText's region geometry, font and color through that protocol. sendText
 * returns false until openPort has run, because centerM is still null and the call throws inside
 * its try. Playlist switching and close messages do nothing.
 */
package dksh.led;

import dksh.DeviceType;
import dksh.dataport.DataPort;
import dksh.dataport.DataPortType;
import dksh.dataport.protocol.centerm.CenterMFontSize;
import dksh.dataport.protocol.centerm.CenterMProtocol;
import dksh.util.StringTool;

import java.awt.Dimension;
import java.awt.Point;
import java.io.FileNotFoundException;
import java.util.HashMap;

/**
 * Centerm LED
 * 
 */
public class CenterM extends LedDrive{

	DataPort port;
	CenterMProtocol centerM;
	
	byte[] idcode = null;
	
	public CenterM(String workspace, String dataportString, String parameter, String profilesMapping) throws FileNotFoundException {
		super(workspace,dataportString,profilesMapping);
		
		// Each option is looked up by key; a missing key leaves the LedDrive default of -1 in
		// place.
		HashMap<String, String> param = StringTool.getVariableMap(parameter, ",");
		if(param.containsKey("offline")){
			offlineTimeout = Integer.parseInt(param.get("offline"));
		}
		if(param.containsKey("refresh")){
			refreshInterval = Integer.parseInt(param.get("refresh"));
		}
		if(param.containsKey("fixlist")){
			fixedPlayList = Integer.parseInt(param.get("fixlist"));
		}
		if(param.containsKey("fixfont")){
			fixedFont = Integer.parseInt(param.get("fixfont"));
		}
		if(param.containsKey("idcode")){
			String code = param.get("idcode");
			String[] codes = code.split("\\.");
			if(codes.length==4){
				idcode = new byte[4];
				idcode[0] = (byte)Integer.parseInt(codes[0]);
				idcode[1] = (byte)Integer.parseInt(codes[1]);
				idcode[2] = (byte)Integer.parseInt(codes[2]);
				idcode[3] = (byte)Integer.parseInt(codes[3]);
			}
		}
	}
	
	@Override
	public DeviceType getDeviceType() {
		return DeviceType.CENTERM_LED;
	}

	@Override
	protected void openPort() throws Exception {
		// Reopening first closes the existing protocol so only one is held.
		if(null != centerM){
			closePort();
		}
		
		String dataport = dataportString;
		// The text before the first "-" is lowercased and looked up; a string without "-" makes
		// substring throw.
		DataPortType type = DataPortType.getEnum( dataport.toLowerCase().substring(0, dataport.indexOf("-")));
		if(null==type){
			throw new Exception("dataport type not found");
		}
		
		switch(type){
		case TCPCLIENT:
			String ipport = dataport.substring(dataport.indexOf("-")+1);
			if(!ipport.contains(":")){
				new Exception("syntax error, \":\" not found.");}
			port = new DataPort("CenterMLED@"+ipport);
			// The protocol is created before the port is opened and receives idcode, which may be
			// null.
			centerM = new CenterMProtocol(port,idcode);
			port.openPort(dataportString);
			break;
		default : throw new Exception("dataport type not supported");
		}
	}

	@Override
	protected boolean sendClose() {
		// Returning true lets LedDrive.close go on to close the workspace and port.
		return true;// do nothing
	}

	@Override
	protected void closePort() {
		if(null != centerM){
			centerM.close();
			centerM = null;
		}
	}

	@Override
	protected boolean sendText(LedText text) {
		try{
			if(null == text){
				return false;
			}
			Dimension ledSize = text.showInRegion.getBounds().getSize();
			Point ledLoc = text.showInRegion.getBounds().getLocation();
			boolean result = false;
			int trial = 0;
			// At most two attempts are made; the loop stops at the first success.
			do{
				trial ++ ;
				// Region and font indices are passed minus one, and the font size is looked up by
				// the height as text, so height 16 gives getEnum("16").
				result = centerM.sendText(1, text.showInRegion.index - 1, 
						text.text, text.textAlign.ordinal(), 
						ledLoc, 
						ledSize,  CenterMFontSize.getEnum(""+text.textFont.height), text.textFont.index-1, text.textColor);
				debug.log(9, "sendText : " +result +" ("+text.text+")"+(result?"":trial+"/"+2));
			}while( trial < 2 && !result);
			return result;
		}catch(Exception e){
			return false;
		}
	}

	/**
	 * Returning false means LedDrive.setPlaylist never changes the showing playlist and refreshAll
	 * never resends for this device.
	 */
	@Override
	protected boolean switchPlaylist(LedPlaylist playlist) {
		// do nothing for this device
		return false;
	}

}
