package dksh.led;

import dksh.DeviceType;
import dksh.debug.Debug;
import dksh.debug.DebugItem;
import dksh.util.TaskScheduler;
import dksh.util.TimerThread;
import dksh.util.VM;
import dksh.util.Watchable;
import dksh.util.Watches;
import dksh.util.Xml;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;

public abstract class LedDrive implements Watchable{
	
	protected static final Debug debug = new Debug(DebugItem.SCREEN, "LED");
	private static final TaskScheduler ledScheduler = new TaskScheduler("Led Maintenance");
	
	static{
		Watches.addWatch(ledScheduler);
	}
	
	/**
	 * The parameter string is parsed by each subclass; profiles is the raw ProfileMapping XML and
	 * may be null.
	 */
	public static LedDrive getDrive(DeviceType type, String workspace, String dataportString,String parameter, String profiles) throws Exception{
		switch(type){
		case SUPERCOM_LED:return new SuperCom(workspace, dataportString, parameter,profiles);
		case CENTERM_LED:return new CenterM(workspace, dataportString, parameter, profiles);
		case FILE_OUTPUT_LED:return new SpaceFile(workspace, dataportString, parameter, profiles);
		case WEBSOCKET_OUTPUT_LED:return new SpaceWebSocket(workspace, dataportString, parameter, profiles);
		case DATABASE_OUTPUT_LED:return new SpaceDatabase(workspace, dataportString, parameter, profiles);
		default : throw new IllegalArgumentException("Device Type not match");
		}
	}
	
	
	/**
	 * workspace is referenced workspace
	 */
	final LedWorkspace workspace;
	protected String dataportString;
	
	protected boolean killed=false;
	protected boolean errorBefore=false;
	/**up-time milliseconds*/
	protected long lastData=VM.upMillis();
	protected int offlineTimeout=-1;
	protected int refreshInterval = -1;
	protected int fixedPlayList = -1;
	protected int fixedFont = -1;
	
	protected HashMap<String,String> profilesMap = new HashMap<String,String>();
	
	public LedDrive(String workspace, String dataportString, String profilesMapping) throws FileNotFoundException{
		// Each drive builds its own LedWorkspace, and the startup playlist becomes the showing
		// one, so setText can succeed before any setPlaylist call.
		this.workspace = new LedWorkspace(workspace);
		this.dataportString = dataportString;
		Watches.addWatch(this.workspace);
		if(anyStartupPlaylist()){
			this.workspace.showingPlaylist = getStartupPlaylist();
		}
		if(null != profilesMapping){
			ArrayList<String> profiles = Xml.get(profilesMapping, "Profile", -1);
			for(String profile : profiles){
				String type = Xml.get(profile, "Type");
				String map = Xml.get(profile, "Map");
				if(null != type && null != map){
					profilesMap.put(type, map);
				}
			}
		}
	}
	
	public void setDataportString(String dataportString){
		this.dataportString = dataportString;
	}
	
	public abstract DeviceType getDeviceType();
	/**
	 * Init LED Drive<br>
	 * Opens the port of the subclass
	 * @throws Exception
	 */
	public void init() throws Exception{
		try{
			openPort();
			errorBefore = false;
			// Scheduling happens only after a successful open and only once per drive. A
			// refreshInterval of -1 disables periodic resending. A repeated init reopens the port
			// without rescheduling.
			if(refreshInterval != -1 && ! ledScheduler.containsTask(maintenanceTask)){
				ledScheduler.schedule(maintenanceTask, refreshInterval, refreshInterval);
			}
		}catch(Exception e){
			// The error flag is set before rethrowing, so the caller still receives the original
			// exception.
			errorBefore = true;
			throw e;
		}
	}
	/**
	 * Close LED Drive<br>
	 * Closes the port of the subclass
	 * @return
	 */
	public boolean close(){
		// Everything is torn down only if the subclass accepts the close. A false result leaves
		// the port, workspace and task untouched.
		if(sendClose()){
			killed = true;
			workspace.close();
			closePort();
			if(refreshInterval != -1 && (maintenanceTask.getState()!=TimerThread.State.CANCELLED || maintenanceTask.getState()!=TimerThread.State.TERMINATED)){
				maintenanceTask.cancel(true);
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Subclass open port<br>
	 * @throws Exception
	 */
	protected abstract void openPort() throws Exception;
	/**
	 * Subclass close display<br>
	 * @return
	 */
	protected abstract boolean sendClose();
	/**
	 * Subclass close port<br>
	 */
	protected abstract void closePort();
	
	/**
	 * LED drive send TEXT out<br>
	 * Subclass should use this way to send text out<br>
	 * 
	 * @param text
	 * @return
	 */
	protected abstract boolean sendText(LedText text);
	/**
	 * LED drive send playlist out<br>
	 * Subclass should use this way to switch playlist<br>
	 * 
	 * @param playlist
	 * @return
	 */
	protected abstract boolean switchPlaylist(LedPlaylist playlist);
	
	/*   Status   */
	public synchronized boolean setPlaylist(LedPlaylist playlist){
		// Switching to the playlist already showing returns false without contacting the device.
		// Callers such as setPlaylist in the manager report this as a failure.
		if(null != workspace.showingPlaylist && workspace.showingPlaylist.index == playlist.index){
			return false;
		}
		if(!switchPlaylist(playlist)){
			return false;
		}
		// The showing playlist changes only after the device accepts the switch.
		workspace.showingPlaylist = playlist;
		lastData = VM.upMillis();
		return true;
	}
	public final synchronized boolean setText(LedText text){
		// Texts for a playlist that is not showing are neither stored nor sent.
		if(null != workspace.showingPlaylist && workspace.showingPlaylist.index == text.showInRegion.playlist.index){
			// remove those that "text.isSameRegion"
			for(int i=workspace.showingTexts.size()-1;i>=0;i--){
				if(text.isSameRegion(workspace.showingTexts.get(i))){
					workspace.showingTexts.remove(i);
				}
			}
			// add new text
			workspace.showingTexts.add(text);
			// send text
			if(sendText(text)){
				lastData = VM.upMillis();
				return true;
			}
			debug.log("sendText failed");
			return false;
		}else if(null==workspace.showingPlaylist){
			debug.log("Not match with showing playlist : ?");
			return false;
		}else
			debug.log("Not match with showing playlist : "+ workspace.showingPlaylist.index+" , Region : "+text.showInRegion.playlist.index);
		return false;
	}
	
	
	public synchronized void refreshText(){
		//clone a new one to avoid comodification error
		ArrayList<LedText> showingTexts = new ArrayList<LedText>(workspace.showingTexts);
		// for each text, if correspondence is matched, send it
		for(LedText chkText : showingTexts){
			// This compares by reference, while setText compares playlist index. A text is resent
			// only if its region belongs to the very playlist object that is showing.
			if(null != workspace.showingPlaylist  && chkText.showInRegion.playlist == workspace.showingPlaylist){
				if(sendText(chkText))
					lastData=VM.upMillis();
			}
		}
	}
	
	/**
	 * refresh the showing playlist and its texts<br>
	 * by default wait 500 milliseconds between them
	 */
	public synchronized void refreshAll(){
		refreshAll(500);
	}
	/**
	 * refresh the showing playlist and its texts<br>
	 * wait <i>interval</i> milliseconds between them
	 */
	public synchronized void refreshAll(int interval){
		if(null != workspace.showingPlaylist){
			// Texts are resent only after the playlist switch succeeds. The pause gives the device
			// time to settle, and an interrupted sleep still goes on to refresh.
			if(switchPlaylist(workspace.showingPlaylist)){
				lastData = VM.upMillis();
				try {
					Thread.sleep(interval);
				} catch (Exception e) {}
				refreshText();
			}
		}
	}

	
	/**
	 * Return all fonts in workspace
	 * @return
	 */
	public ArrayList<LedFont> getFonts(){
		return workspace.fonts;
	}
	/** Return all fonts in workspace*/
	public String[] getFontList(){
		String[] fonts = new String[workspace.fonts.size()];
		for(int i=0;i<workspace.fonts.size();i++){
			fonts[i] = workspace.fonts.get(i).toString();
		}
		return fonts;
	}
	/** Return all <b>Non-Chinese fonts</b> in workspace*/
	public String[] getAscFontList(){
		ArrayList<String> fonts = new ArrayList<String>();
		for(int i=0;i<workspace.fonts.size();i++){
			if(!workspace.fonts.get(i).chineseFont){
				fonts.add(workspace.fonts.get(i).toString());
			}
		}
		return fonts.toArray(new String[fonts.size()]);
	}
	/** Return all <b>Chinese fonts</b> in workspace*/
	public String[] getHzFontList(){
		ArrayList<String> fonts = new ArrayList<String>();
		for(int i=0;i<workspace.fonts.size();i++){
			if(workspace.fonts.get(i).chineseFont){
				fonts.add(workspace.fonts.get(i).toString());
			}
		}
		return fonts.toArray(new String[fonts.size()]);
	}
	/**
	 * Get a font by name<br>
	 * return null if not match
	 * @param title
	 * @return
	 */
	public LedFont getFont(String title){
		for(int i=0;i<workspace.fonts.size();i++){
			if(title.equals(workspace.fonts.get(i).toString())){
				return workspace.fonts.get(i);
			}
		}
		// The dummy font is checked after the workspace fonts, so a workspace font with the same
		// name takes precedence.
		if(title.equals(LedFont.DUMMY.toString())){
			return LedFont.DUMMY;
		}
		return null;
	}
	/**
	 * Return true if the workspace contain any chinese font
	 * @return
	 */
	public boolean anyChineseFont(){
		for(int i=0;i<workspace.fonts.size();i++){
			if(workspace.fonts.get(i).chineseFont){
				return true;
			}
		}
		return false;
	}
	/**
	 * Return the first chinese font
	 * @return
	 */
	public LedFont getChineseFont(){
		for(int i=0;i<workspace.fonts.size();i++){
			if(workspace.fonts.get(i).chineseFont){
				return workspace.fonts.get(i);
			}
		}
		return null;
	}
	
	/** Get any fixed font for not used font*/
	public int getFixedFont(){
		return fixedFont;
	}
	/** Return all playlists in workspace*/
	public ArrayList<LedPlaylist> getPlaylists(){
		return workspace.playlists;
	}
	/**
	 * Get a playlist by name<br>
	 * return null if not match
	 * @param title
	 * @return
	 */
	public LedPlaylist getPlaylist(String title){
		for(int i=0;i<workspace.playlists.size();i++){
			if(title.equals(workspace.playlists.get(i).toString())){
				return workspace.playlists.get(i);
			}
		}
		return null;
	}
	/** Return all playlists in workspace*/
	public String[] getPlaylistList(){
		String[] playlists = new String[workspace.playlists.size()];
		for(int i=0;i<workspace.playlists.size();i++){
			playlists[i] = workspace.playlists.get(i).toString();
		}
		return playlists;
	}
	
	/** Return true if any startup playlist*/
	public boolean anyStartupPlaylist(){
		return null != workspace.startupPlaylist;
	}
	/**
	 * Startup playlist is playlist that started up<br>
	 * @return
	 */
	public LedPlaylist getStartupPlaylist(){
		return workspace.startupPlaylist;
	}
	
	/** Any fixed playlist for not used playlist*/
	public int getFixedPlayList(){
		return fixedPlayList;
	}

	/** Extension string, need other application to parse*/
	private String extensionString;
	public String getExtensionString() {
		return extensionString;
	}
	/** Extension string, need other application to parse*/
	public void setExtensionString(String extensionString) {
		this.extensionString = extensionString;
	}

	/** Own object */
	private Object userObject;
	/** For outside use, this class will store it but not use it, not necessary*/
	public Object getUserObject() {
		return userObject;
	}
	/** For outside use, this class will store it but not use it, not necessary*/	
	public void setUserObject(Object userObject) {
		this.userObject = userObject;
	}

	/*    Thread    */
	final TimerThread maintenanceTask = new TimerThread("Led Task"){
		@Override
		public void runTask() {
			LedDrive.this.refreshText();
		}
	};
	
	@Override
	public String getGroup() {
		return "LED Drive";
	}
	@Override
	public boolean isWatchEnded() {
		return killed;
	}
	@Override
	public int replyRefreshRate(){
		return 1000;
	}
}
