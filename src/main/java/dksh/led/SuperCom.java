/*
 * Drives a SuperCom LED sign through a native JNI library. The static block checks that four DLLs
 * exist in the working directory, then loads JniSuperCom and runs a link test. The constructor
 * reads tuning parameters, and openPort parses the dataport string into the shared
 * SuperComConnection. sendText builds an escape-coded header (region, font, colour, position) and
 * hands it to sendData; switchPlaylist goes through switchList. Both of those are static
 * synchronized, so native calls from every instance are serialized on the class, and each call
 * opens, uses and closes the native port itself.
 */
package dksh.led;

import dksh.DeviceType;
import dksh.dataport.DataPortType;
import dksh.guitool.LookAndFeel;
import dksh.util.OS;
import dksh.util.StringTool;

import java.awt.Dimension;
import java.io.File;
import java.io.FileNotFoundException;
import java.text.DecimalFormat;
import java.util.HashMap;

import javax.swing.JOptionPane;

public class SuperCom extends LedDrive {

	// Definition
	static {
		// The files are checked in order and only the first missing one is reported; the library
		// is loaded and the native methods bound only when all four exist.
		if(!new File("SCL_API_stdcall.dll").exists())
			JOptionPane.showMessageDialog(LookAndFeel.MAINUI, "SCL_API_stdcall.dll not found in project folder.", "SuperCom", JOptionPane.ERROR_MESSAGE);
		else if(!new File("SCL_API_cdecl.dll").exists())
			JOptionPane.showMessageDialog(LookAndFeel.MAINUI, "SCL_API_cdecl.dll not found in project folder.", "SuperCom", JOptionPane.ERROR_MESSAGE);
		else if(!new File("SuperComSCL2008.Dll").exists())
			JOptionPane.showMessageDialog(LookAndFeel.MAINUI, "SuperComSCL2008.Dll not found in project folder.", "SuperCom", JOptionPane.ERROR_MESSAGE);
		else if(!new File("JniSuperCom.dll").exists())
			JOptionPane.showMessageDialog(LookAndFeel.MAINUI, "JniSuperCom.dll not found in project folder.", "SuperCom", JOptionPane.ERROR_MESSAGE);
		else{
			System.loadLibrary("JniSuperCom");
			supercomLinkTest();
		}
	}
	/**
	 * A string holding the single escape byte, used as the prefix of every command letter that
	 * sendText builds.
	 */
	public final static String ESC = new String(new byte[]{0x1B});
	
	// General
	final DecimalFormat pixelFormat;
	/**
	 * Set by the constructor to 4096 when the scl2008 key is present, otherwise 960; sendText
	 * subtracts the LED width from it to get the express-mode left edge.
	 */
	final int leftOffset;
	
	// API - Connection
	private static int nextId = 0;
	/**
	 * Synchronized so that concurrently created connections get distinct ids counting up from 0;
	 * the id only appears in debug log lines.
	 */
	private synchronized static int getNextId() { return nextId++; }
	/**
	 * Holds the arguments for the native init calls: openPort fills connType, ip, port and baud,
	 * and the constructor may set retry and sdcard.
	 */
	class SuperComConnection{
		
		// Connection
		final int connID = getNextId();		
		DataPortType connType;
		String ip = "127.0.0.1";
		String devicePwd = "";
		int port;
		int baud;
		/**
		 * Both values go to the native init calls, and retry also bounds the outer attempt loop in
		 * sendText.
		 */
		int timeout = 1;
		int retry = 1;
		int rs485id = 1;
		int scl2008 = 0;
		
		// Program
		boolean standard = false;
		/**
		 * Passed to supercomSwitchProgram; the constructor sets it to 0 when scl2008 is given,
		 * otherwise 1.
		 */
		int sdcard = 1;

	};
	SuperComConnection conn = new SuperComConnection();
	
	// API - Basic Command
	public native static void unloadLibrary();
	public native static int supercomLinkTest();
	public native static void supercomPrint(String message);
	/**
	 * The first argument is a mode: sendData passes 0 and switchList passes 1 to init, operation
	 * and close alike.
	 */
	public native static int supercomNetInit(int mode, String devicePwd, String ip, int timeout, int retry, int port, int scl2008);
	public native static int supercomSerialInit(int mode, int port, int baud, int rs485id, int timeout, int retry, int scl2008);
	public native static int supercomClose(int mode);
	public native static int supercomSwitchProgram(int mode, int sdcard, int listIndex);
	public native static int supercomSendText(int mode, int x, int y, int width, int height, long color, int fontIndex, int hzFontIndex, int wordWrap, int animation, String text);

	// API - Enhancement
	synchronized static boolean sendData(SuperComConnection conn, LedText text, int left, Dimension ledSize, long color, String superComString, int fixedFont) {
		
		//Trials
		int retry = 0, maxRetry = 10;
		// Stays false if connType matches neither case, since no send runs.
		boolean result = false;
		
		// Init Port
		switch(conn.connType){
		case UDPSOCKET:
			retry = 0;
			// Init is called first in the condition, so a device that always returns 0 gets 11
			// calls: retry climbs to 10 after ten failures, then the eleventh failure ends the
			// loop.
			while(0 == supercomNetInit(0, conn.devicePwd, conn.ip, conn.timeout, conn.retry, conn.port, conn.scl2008) && retry < maxRetry){
				retry++;
				try { Thread.sleep(1); } catch (Exception e) { }
			}
			// Standard mode places the text window at the region's own coordinates; word wrap and
			// animation are always 0, and a fixedFont other than -1 overrides the text font.
			if(conn.standard){ // standard
				result = (0 != supercomSendText(
						0, 
						text.showInRegion.x,	
						text.showInRegion.y,		
						text.showInRegion.width,			
						text.showInRegion.height,
						color,	
						fixedFont == -1 ? text.textFont.index : fixedFont, 
						text.textHzFont.index, 
						0, 	
						0, 	
						superComString + text.text
					)
				);
			}else{ // express
				// Express mode uses a window starting at left that spans the whole LED, and the
				// region offsets travel inside the escape header instead.
				result = (0 != supercomSendText(
						0, 
						left,	
						0,		
						ledSize.width,			
						ledSize.height,
						color,	
						fixedFont == -1 ? text.textFont.index : fixedFont, 
						text.textHzFont.index, 
						0, 	
						0, 	
						superComString + text.text
					)
				);
			}
			break;
		case SERIAL:
			retry = 0;
			// Same bounded retry scheme as the network branch, using the serial parameters.
			while(0 == supercomSerialInit(0, conn.port, conn.baud, conn.rs485id, conn.timeout, conn.retry, conn.scl2008) && retry < maxRetry){
				retry++;
				try { Thread.sleep(1); } catch (Exception e) { }
			}
			if(conn.standard){ // standard
				result = (0 != supercomSendText(
						0, 
						text.showInRegion.x,	
						text.showInRegion.y,		
						text.showInRegion.width,			
						text.showInRegion.height,
						color,	
						fixedFont == -1 ? text.textFont.index : fixedFont, 
						text.textHzFont.index, 
						0, 	
						0, 	
						superComString + text.text
					)
				);
			}else{ // express
				result = (0 != supercomSendText(
						0, 
						left,	
						0,		
						ledSize.width,			
						ledSize.height,
						color,	
						fixedFont == -1 ? text.textFont.index : fixedFont, 
						text.textHzFont.index, 
						0, 	
						0, 	
						superComString + text.text
					)
				);
			}
			break;
		}
		
		// Release Port
		retry = 0;
		// Close is retried the same way; its outcome does not affect the returned result, which
		// reflects only the send.
		while(0 == supercomClose(0) && retry < maxRetry){
			retry++;
			try { Thread.sleep(1); } catch (Exception e) { }
		}
		
		return result;
	}
	
	/**
	 * Same open, act, close pattern as sendData, but in mode 1 and selecting program listIndex on
	 * conn.sdcard.
	 */
	synchronized static boolean switchList(SuperComConnection conn, int listIndex) {
		
		//Trials
		int retry = 0, maxRetry = 10;
		boolean result = false;
		
		// Init Port
		switch(conn.connType){
		case UDPSOCKET:
			retry = 0;
			while(0 == supercomNetInit(1, conn.devicePwd, conn.ip, conn.timeout, conn.retry, conn.port, conn.scl2008) && retry < maxRetry){
				retry++;
				try { Thread.sleep(1); } catch (Exception e) { }
			}
			result = (0 != supercomSwitchProgram(1, conn.sdcard, listIndex));
			break;
		case SERIAL:
			retry = 0;
			while(0 == supercomSerialInit(1, conn.port, conn.baud, conn.rs485id, conn.timeout, conn.retry, conn.scl2008) && retry < maxRetry){
				retry++;
				try { Thread.sleep(1); } catch (Exception e) { }
			}
			result = (0 != supercomSwitchProgram(1, conn.sdcard, listIndex));
			break;
		}
		
		// Release Port
		retry = 0;
		while(0 == supercomClose(1) && retry < maxRetry){
			retry++;
			try { Thread.sleep(1); } catch (Exception e) { }
		}
		
		return result;
	}
	
	// Object Function
	public SuperCom(String workspace, String dataportString, String parameter, String profilesMapping) throws FileNotFoundException {
		super(workspace, dataportString, profilesMapping);
		
		// Each recognised key is parsed with Integer.parseInt, so a non-numeric value throws
		// NumberFormatException out of the constructor; the targets other than conn.retry are not
		// declared in this class.
		HashMap<String, String> param = StringTool.getVariableMap(parameter, ",");
		if(param.containsKey("offline")) offlineTimeout	= Integer.parseInt(param.get("offline"));
		if(param.containsKey("refresh")) refreshInterval = Integer.parseInt(param.get("refresh"));
		if(param.containsKey("retry")) 	conn.retry = Integer.parseInt(param.get("retry"));
		if(param.containsKey("fixlist")) fixedPlayList = Integer.parseInt(param.get("fixlist"));
		if(param.containsKey("fixfont")) fixedFont = Integer.parseInt(param.get("fixfont"));
		// Only the key's presence matters: with it, 12 formats as "0012", without it as "012".
		if(param.containsKey("scl2008")){
			this.pixelFormat = new DecimalFormat("##0000");
			this.leftOffset = 4096;
			conn.sdcard = 0;
		}else{
			this.pixelFormat = new DecimalFormat("##000");
			this.leftOffset = 960;
			conn.sdcard = 1;
		}
	}

	@Override
	public DeviceType getDeviceType() { return DeviceType.SUPERCOM_LED; }

	@Override
	public void openPort() throws Exception {
		String dataport = dataportString;
        // The lower-cased text before the first "-" picks the type; with no "-" at all,
        // substring(0, -1) throws, and an unknown prefix yields null and the "not found"
        // exception.
        DataPortType type = DataPortType.getEnum(dataport.toLowerCase().substring(0, dataport.indexOf("-")));
        if(null != type){
            switch(type){
	            case UDPSOCKET:
	            	// Expects host:port after the first "-", for example "host:5000" gives port
	            	// 5000.
	            	String ipport = dataport.substring(dataport.indexOf("-")+1);
        			if(!ipport.contains(":")) throw new Exception("syntax error, \":\" not found.");
        			conn.connType = DataPortType.UDPSOCKET;
        			conn.ip = ipport.split(":")[0];
        			conn.port = Integer.parseInt(ipport.split(":")[1]);
	                break;
	            case SERIAL:
	            	// At least five comma-separated fields are required, but only the first two
	            	// are read: port name and baud.
	            	if(dataport.substring(dataport.indexOf("-")+1).split(",").length < 5) throw new Exception("Not enough parameters");
        			conn.connType = DataPortType.SERIAL;
        			if(OS.isWindows()){ // chopping "COM"
        				String[] param = dataport.split("-")[1].split(",");
        				// The digits after "COM" become the port number, so "COM3" gives 3.
        				conn.port = Integer.parseInt(param[0].substring(param[0].indexOf("COM") + 3));
        				conn.baud = Integer.parseInt(param[1]);
        			}else{ // chopping "ttyUSB" && "ttyS"
        				String[] param = dataport.split("-")[1].split(",");
        				// "ttyUSB0" gives 0 and "ttyS1" gives 1; any other device name falls back
        				// to port 1.
        				if(param[0].contains("ttyUSB")) conn.port = Integer.parseInt(param[0].substring(param[0].indexOf("ttyUSB") + 6));
        				else if(param[0].contains("ttyS")) conn.port = Integer.parseInt(param[0].substring(param[0].indexOf("ttyS") + 4));
        				else conn.port = 1;
        				conn.baud = Integer.parseInt(param[1]);
        			}
	                break;
	            default: 
	            	throw new Exception("dataport type not supported");
            }
        }else throw new Exception("dataport type not found");
		
	}

	@Override
	protected boolean sendClose() {
		// Nothing to release, because sendData and switchList close the native port after every
		// call.
		return  true;
	}

	@Override
	protected boolean sendText(LedText text) {
		try{
			// Check Text
			if(null == text) return false;
			
			//Prepare Text String
			Dimension ledSize = text.showInRegion.playlist.getBounds().getSize();
			// For example, a 128-pixel-wide LED without scl2008 gives 960 - 128 = 832, which
			// express mode subtracts from region x.
			int left = leftOffset - ledSize.width;
			char[] textChars = text.text.toCharArray();
			// Packs the colour as blue, green, red bytes: pure red becomes 255 and pure blue
			// becomes 16711680.
			int color = text.textColor.getBlue() * 65536 +
						text.textColor.getGreen() * 256 +
						text.textColor.getRed();
			int xShift = 0;
			// For a 100-pixel region and five 8-pixel characters, RIGHT shifts by 60 and CENTER by
			// 30 (integer division); other alignments stay at 0.
			switch(text.textAlign){
			case RIGHT:
				xShift = (text.showInRegion.width - pixelLength(textChars, text.textFont, text.textHzFont));
				break;
			case CENTER:
				xShift = (text.showInRegion.width - pixelLength(textChars, text.textFont, text.textHzFont)) / 2;
				break;
			default:
				break;
			}
			
			// The header carries R (region), A (font), optional H, C (colour), optional B, then X
			// and Y; standard mode uses coordinates local to the region, and express mode offsets
			// them by region position minus left.
			String superComString = "";
			// Set Region
			if(conn.standard)
				superComString += ESC + "R" + pixelFormat.format(0) + pixelFormat.format(0) + pixelFormat.format(text.showInRegion.width) + pixelFormat.format(text.showInRegion.height);
			else
				superComString += ESC + "R" + pixelFormat.format(text.showInRegion.x - left) + pixelFormat.format(text.showInRegion.y) + pixelFormat.format(text.showInRegion.width) + pixelFormat.format(text.showInRegion.height);
			
			// Set Font
			superComString += ESC + "A" + (fixedFont == -1 ? text.textFont.index : fixedFont);
			// The Hz font command is added only when some character is 256 or above and that font
			// is flagged as Chinese.
			if(anyNonASCII(textChars) && text.textHzFont.chineseFont)
				superComString += ESC + "H" + text.textHzFont.index;
			
			// Set Color
			superComString += ESC + "C" + 
				StringTool.getHexString(text.textColor.getBlue()) + 
				StringTool.getHexString(text.textColor.getGreen()) + 
				StringTool.getHexString(text.textColor.getRed());
			
			// Set Background Color
			if(null != text.getBackground()){
				superComString += ESC + "B" + 
						StringTool.getHexString(text.getBackground().getBlue()) + 
						StringTool.getHexString(text.getBackground().getGreen()) + 
						StringTool.getHexString(text.getBackground().getRed());
			}
				
			// Set Position
			if(conn.standard)
				superComString += ESC + "X" + pixelFormat.format(xShift + text.posX);
			else
				superComString += ESC + "X" + pixelFormat.format(text.showInRegion.x - left + xShift + text.posX);
			if(conn.standard)
				superComString += ESC + "Y" + pixelFormat.format(text.posY);
			else
				superComString += ESC + "Y" + pixelFormat.format(text.showInRegion.y + text.posY);
			
			/**************************************************************/
			/*************************** API ******************************/
			/**************************************************************/
			
			boolean result = false;
			
			//Perform Display Function
			int trial = 0;
			// Each pass is a full sendData call with its own inner retries; the do-while runs at
			// least once even if conn.retry is 0 or less, and stops at the first success.
			do{
				trial++;
				result = sendData(conn, text, left, ledSize, color, superComString, fixedFont);
				debug.log(9, 
					"Conn "+ conn.connID+ " sendText : " + result +" (" + superComString + text.text + ")" + (result ? "" : trial+"/"+conn.retry)
				);
			}while( trial < conn.retry && !result);
			
			//Return Result
			return result;
			
		}catch(Exception e){ return false; }
	}

	@Override
	public boolean switchPlaylist(LedPlaylist playlist) {
		boolean result = false;
		// -1 means follow the requested playlist; any other value always selects that fixed index
		// and ignores the argument.
		if(fixedPlayList == -1){
			result = switchList(conn, playlist.index);
			debug.log(9, "Conn "+ conn.connID+ " swPlaylist : " + result + " (" + conn.sdcard + "," + playlist.index + ")");
		}else{
			result = switchList(conn, fixedPlayList);
			debug.log(9, "Conn "+ conn.connID+ " swPlaylist : " + result + " (" + conn.sdcard + ",fixed:" + fixedPlayList + ")");
		}
		return result;
	}
	
	@Override
	protected void closePort() { }
	
	// Functions
	public boolean anyNonASCII(char[] text){
		// The threshold is 256, so characters 128 to 255 count as single-byte and use the ASCII
		// font.
		for(int i=0; i<text.length; ++i){
			if(text[i] >= 256) return true;
		}
		return false;
	}
	/**
	 * Sums per-character widths: two characters below 256 with ASCII width 8 plus one above with
	 * Hz width 16 gives 32.
	 */
	public int pixelLength(char[] text, LedFont ascFont, LedFont hzFont){
		int length = 0;
		for(int i=0; i<text.length; ++i){
			if(text[i] < 256) length += ascFont.width;
			else length += hzFont.width;
		}
		return length;
	}
	
	// Testing function
	public static void main(String[] args){
		// Manual test of the native bridge; it exits with status 0 after unloading, or 1 if an
		// exception escapes.
		try{
			System.out.println("Load library completed.");
			
			supercomPrint("Print Message via JniSuperCom.");
			
			unloadLibrary();
			System.out.println("Library unloaded.");
			System.exit(0);
		}catch(Exception e){
			e.printStackTrace();
			System.exit(1);
		}
	}
}
