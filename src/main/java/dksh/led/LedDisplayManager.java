/*
 * Builds LED drives and named text profiles from an XML config, then routes text and playlist
 * requests to the drive registered under a token. The constructor prefers the encoded config file
 * and otherwise reads the plain XML. It turns TextProfile entries into profiles and LedDrive
 * entries into drives through LedDrive.getDrive. initAll opens each drive's port. setText and
 * setPlaylist then resolve playlist, region and font and delegate to the drive, which only sends
 * text for its currently showing playlist.
 */
package dksh.led;

import dksh.DeviceType;
import dksh.debug.Debug;
import dksh.debug.DebugItem;
import dksh.guitool.AlphaColorChooser;
import dksh.guitool.LookAndFeel;
import dksh.util.Watches;
import dksh.util.Xml;

import java.awt.Color;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * LED Display Manager<br>
 * 
 * <br>
 * Sequence :<br>
 * (1) Read Config<br>
 * (2) Init All LED devices<br>
 * <br>
 * 
 *
 */
public class LedDisplayManager {
	/**
	 * The encoded file takes precedence; the plain file is read only when it is absent.
	 */
	public final static File ENCODED_CONFIG = new File("config/device_leddisplay.cfg");
	public final static File CONFIG = new File("config/device_leddisplay.xml");

	private static final Debug debug = new Debug(DebugItem.SCREEN, "LED Manager");
	
	/**
	 * Keyed by the Token element; a repeated token replaces the earlier drive.
	 */
	private final HashMap<String,LedDrive> leds = new HashMap<String,LedDrive>();
	/**
	 * Keyed by the Profile element; a repeated name replaces the earlier profile.
	 */
	private final HashMap<String,LedProfile> profiles = new HashMap<String,LedProfile>();
	
	/**
	 * Slots follow the key order of leds at the time initAll runs.
	 */
	private boolean[] initResult;
	@SuppressWarnings("unused")
	private boolean initError = false;
	
	public LedDisplayManager() throws Exception {
		String data = "";
		if(ENCODED_CONFIG.exists()){
			data = Xml.readEncoded(ENCODED_CONFIG, (byte)0xED);
			if(null != data && !"".equals(data) ){
				if( CONFIG.exists()){
					// Once the encoded file yields data, the plain file is removed so only the
					// encoded copy remains.
					CONFIG.delete();
				}
			}
		}else{
			data = Xml.read(CONFIG);
		}
		
		if(null != data && !"".equals(data) ){
			String profilesData = Xml.get(data, "LedProfile");
			if(null != profilesData || !"".equals(profilesData) ){
				// Entries without a Profile name are skipped; a format is applied only when both
				// FormatType and Format are present.
				ArrayList<String> ledProfileConfig = Xml.get(data, "TextProfile", -1);
				for(String config : ledProfileConfig){
					String name = Xml.get(config, "Profile");
					if(null == name){continue;}
					
					LedProfile profile = new LedProfile();
					profiles.put(name, profile);
					
					String color = Xml.get(config, "Color");
					if(null != color){profile.setColor(color);}
					
					String align = Xml.get(config, "Align");
					if(null != align){profile.setAlign(align);}
					
					String fontIndex = Xml.get(config, "FontIndex");
					if(null != fontIndex){profile.setFontIndex(fontIndex);}
					
					String formatType = Xml.get(config, "FormatType");
					String formatPara = Xml.get(config, "Format");
					if(null != formatType && null != formatPara){ profile.setFormat(formatType, formatPara);}

				}
			}

			// From here data holds only the LedDisplay section, and its absence aborts
			// construction.
			data = Xml.get(data, "LedDisplay");
			if(null == data || "".equals(data) ){
				throw new Exception("LED Display Manager config file tag not match");
			}

			ArrayList<String> ledDriveConfig = Xml.get(data,"LedDrive", -1);
			DeviceType type;
			for (String config : ledDriveConfig) {
				type = DeviceType.getEnum(Xml.get(config, "DeviceType"));
				// Unknown device types are skipped.
				if(null == type){continue;}
				
				// Only a Use value of exactly "false" disables an entry; a missing value keeps it.
				if(null != Xml.get(config, "Use") && "false".equals(Xml.get(config, "Use"))){continue;}
				
				String dataportString = Xml.get(config, "DataPort");
				String param = Xml.get(config, "Parameter");
				String workspace = Xml.get(config, "Workspace");
				String token = Xml.get(config, "Token");
				String profiles =   Xml.get(config, "ProfileMapping");

				// DataPort, Parameter, Workspace and Token are required, while ProfileMapping and
				// Extend are optional.
				if(null == dataportString||null == param||null==workspace||null==token){continue;}
				
				try {
					LedDrive led = LedDrive.getDrive(type, workspace, dataportString, param,profiles);
					leds.put(token, led);
					
					String extend = Xml.get(config, "Extend");
					if(null != extend){
						led.setExtensionString(extend);
					}
				} catch (Exception e) {
					// A drive whose constructor throws is logged and left out, so the rest still
					// load.
					debug.log(e);
				}
				
			}
			
		}else{
			throw new Exception("LED Display Manager config file not found");
		}
	}
	
	/**
	 * Init all LEDs, a failure of one of them does not stop the others<br> 
	 * The result of each one is logged
	 */
	public void initAll(){
		// Reallocated on every call, and a failed init does not stop the remaining drives.
		initResult = new boolean[leds.size()];
		Object[]keys = leds.keySet().toArray();
		for(int i=0;i<keys.length;i++){
			try{
				leds.get(keys[i]).init();
				initResult[i] = true;
				debug.log(keys[i]+" - "+leds.get(keys[i]).getDeviceType()+" Init ok");
			}catch(Exception e){
				initResult[i] = false;
				debug.log(keys[i]+" - "+leds.get(keys[i]).getDeviceType()+" Init failed : "+e);
			}
		}
	}
	
	/**
	 * Return the longest refresh rate in milliseconds<br>
	 * if nothing, return 0
	 * @return
	 */
	public int getLongestRefresh() {
		// Starting at 0 means drives without refresh (-1) never count; intervals -1, 500 and 2000
		// give 2000.
		int refresh = 0;
		for(String key : leds.keySet()){
			if(leds.get(key).refreshInterval > refresh){
				refresh = leds.get(key).refreshInterval;
			}
		}
		return refresh;
	}

	/**
	 * Set playlist in the system<br>
	 * 
	 * @param token Token to display system
	 * @param playlistIndex 
	 * @return result
	 */
	public boolean setPlaylist(String token, int playlistIndex){
		boolean result = false;
		if(playlistIndex>=0){
			if(leds.containsKey(token)){
				LedDrive led = leds.get(token);
				// A fixed playlist overrides the request, so fixlist=3 always targets playlist 3.
				if(led.getFixedPlayList() != -1){playlistIndex = led.getFixedPlayList();}
				debug.log(8, token +" - Set Paylist : " +playlistIndex);
	
				// Only the first playlist with a matching index is used; if none matches, the
				// result stays false.
				for(LedPlaylist playlist : led.getPlaylists()){
					if(playlist.index != playlistIndex){continue;}
					result = led.setPlaylist(playlist);
					break;
				}
				
			}else{
				debug.log(8, token +" - Set Paylist : " +playlistIndex);
				debug.log(4,token+" not found");
			}
		}else{
			debug.log(4,token+" - invalid playlist index ");
		}
		return result;
	}

	/**
	 * Refresh text<br>
	 * @param token
	 */
	public void refreshText(String token){
		if(leds.containsKey(token)){
			leds.get(token).refreshText();
		}
	}

	/**
	 * Set text in the system<br>
	 * <br>
	 * Find a system for display<br>
	 * Find a playlist from system<br>
	 * Find a region from playlist<br>
	 * Find a font from system<br>
	 * 
	 * @param token Token to display system
	 * @param playlistIndex 
	 * @param regionIndex If -1 = all, else match by index
	 * @param text
	 * @param fontIndex
	 * @param alignString
	 * @param color
	 * @return result
	 */
	public boolean setText(String token, int playlistIndex, int regionIndex, String text, int fontIndex, String alignString, Color color){
			boolean result = false;

		if(leds.containsKey(token)){
			LedDrive led = leds.get(token);

			// The font falls back to DUMMY when no index matches; a fixed font ignores fontIndex
			// and builds a synthetic font.
			LedFont font =LedFont.DUMMY;
			if(led.getFixedFont() == -1){
				for(LedFont ledFont : led.getFonts()){
					if(ledFont.index != fontIndex ){continue;}
					font = ledFont;
					break;
				}
			}else{
				font = new LedFont(led.getFixedFont(),"Fixed", 8, 16, false);
			}
			
			if(led.getFixedPlayList() != -1){playlistIndex = led.getFixedPlayList();}
			debug.log(8, token +" - Set Text : " + playlistIndex+","+regionIndex+","+text+","+fontIndex+","+alignString+",["+ AlphaColorChooser.toXmlString(color)+"]");
			
			LedAlignment alignment = LedAlignment.CENTER;
			LedAlignment align = LedAlignment.getEnum(alignString);
			// An unrecognised alignment string falls back to LEFT.
			if(null == align){align =LedAlignment.LEFT;}
			if(playlistIndex>=0){
				for(LedPlaylist playlist : led.getPlaylists()){
					if(playlist.index != playlistIndex){continue;}
					
					// A positive regionIndex targets one region; zero or negative sends to every
					// region and ANDs the results, so if the second of three fails the result is
					// false, and no regions gives true.
					if(regionIndex > 0){
						for(LedRegion region : playlist.getRegions()){
							if(region.index != regionIndex){continue;}
							result = led.setText(new LedText(region, text, font, align, color));
							break;
						}
					}else{
						result = true;
						for(LedRegion region : playlist.getRegions()){
							result &= led.setText(new LedText(region, text, font, align, color));
						}
					}
					break;
				}
				
			}else{
				// A negative playlistIndex searches every playlist; result keeps the outcome of
				// the last playlist that wrote it.
				for(LedPlaylist playlist : led.getPlaylists()){
					if(regionIndex > 0){
						for(LedRegion region : playlist.getRegions()){
							if(region.index == regionIndex){
								result = led.setText(new LedText(region, text, font, align, color));
								break;
							}
						}
					}else{
						result = true;
						for(LedRegion region : playlist.getRegions()){
							result &= led.setText(new LedText(region, text, font, align, color));
						}
					}
				}
			}
		}else{
			// An unknown token is only logged and returns false.
			debug.log(8, token +" - Set Text : " + playlistIndex+","+regionIndex+","+text+","+fontIndex+","+alignString+",["+ AlphaColorChooser.toXmlString(color)+"]");
		}
		if(result){
			debug.log(8, token +" - send text ok");
		}
		return result;
	}

	/**
	 * @param token
	 * @param type
	 * @return profile, or null if not found
	 */
	public LedProfile getTextProfile(String token, String type){
		if(leds.containsKey(token)){
			LedDrive led = leds.get(token);
			// Two-step lookup: the drive maps the type to a profile name, then that name selects
			// the shared LedProfile.
			String profile = led.profilesMap.get(type);
			if(null != profile){
				if(profiles.containsKey(profile)){
					return profiles.get(profile);
				}
			}
		}
		return null;
	}

	public static void main(String[] args) {
		
		try{
			LookAndFeel.setDefault();
			Debug.enableTrayIcon();
			Watches.commonWatches().enableTrayIcon();
			
			LedDisplayManager leds = new LedDisplayManager();
			leds.initAll();
			
			SimpleDateFormat second = new SimpleDateFormat("ss");
			SimpleDateFormat msecond = new SimpleDateFormat("SSS");
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
			int counter = 0;
			// Endless demo loop that writes the time to regions 1 and 2 of token LED123; the
			// colors switch at second 30.
			while(true){
				Date now = new Date();
				leds.setText("LED123", 0, 1,sdf.format(now) , 1, "center", Integer.parseInt(second.format(now))>=30?Color.RED:Color.GREEN);
				leds.setText("LED123", 0, 2,msecond.format(now) , 1, "center", Integer.parseInt(second.format(now))>=30?Color.BLUE:Color.YELLOW);
			}
		}catch(Exception e){
			e.printStackTrace();System.exit(1);
		}
	}
	
}
