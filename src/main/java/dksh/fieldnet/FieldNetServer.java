/*
 * Runs a UDP messaging node. It owns one datagram socket, receives packets on its own thread and
 * passes each decoded message to a message processor; a publisher and a responder, started when
 * the port first binds, handle outgoing work. Peer members and the node's own roles come from
 * config/device_fieldnet.xml and can be narrowed by a role filter. They must be added before the
 * port binds, because the member list is frozen after that. Events and alerts go out to members
 * flagged as system monitors, and pings are answered at once and feed two per-member loggers. An
 * optional Swing monitor window and tray menu entry show the state, and close() ends the receive
 * loop by closing the socket and joining the thread.
 */
package dksh.fieldnet;

import dksh.DeviceType;
import dksh.ServicesPortRegister;
import dksh.card.CardType;
import dksh.dataport.DataPort;
import dksh.debug.Debug;
import dksh.debug.DebugItem;
import dksh.devmon.AverageLogger;
import dksh.devmon.MonitorLogger;
import dksh.devmon.Monitorable;
import dksh.devmon.RateLogger;
import dksh.fieldnet.gui.FieldNetServerMonitor;
import dksh.util.StringTool;
import dksh.util.SysTray;
import dksh.util.Version;
import dksh.util.Watchable;
import dksh.util.Watches;
import dksh.util.Xml;
import dksh.util.XmlConfig;

import java.awt.MenuItem;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.ArrayList;

import javax.swing.JPanel;
import javax.swing.WindowConstants;

public class FieldNetServer extends Thread implements Watchable, Monitorable{
	/**
	 * Version string, looked up once on first call to getVersion and returned from this cache
	 * afterwards.
	 */
	private static String VERSION = null;
	public static String getVersion() {
		if(null != VERSION) return VERSION;
		VERSION = Version.getVersion("dksh/fieldnet");
		return VERSION;
	}
	
	/**
	 * Every server that has been started, added in start(); shared across all instances.
	 */
	private static final ArrayList<FieldNetServer> servers = new ArrayList<FieldNetServer>();
	public static ArrayList<FieldNetServer> getServers() { return servers; }
	
	protected final Debug debug;
	protected final ArrayList<FieldNetMonitor> monitors = new ArrayList<FieldNetMonitor>();
	protected final ArrayList<FieldNetListener> listeners = new ArrayList<FieldNetListener>();
	/**
	 * Peer list. Its indices are also the item indices of the ping loggers, so its order must stay
	 * fixed once those loggers exist.
	 */
	protected final ArrayList<FieldNetMember> members = new ArrayList<FieldNetMember>();
	/**
	 * Roles this host itself plays, collected from config entries whose IPAddress matches a local
	 * address; kept free of duplicates.
	 */
	protected final ArrayList<FieldNetMemberRole> selfRoles = new ArrayList<FieldNetMemberRole>();
	private DatagramSocket server = null;
	private FieldNetMessageProcessor processor;
	private FieldNetMessagePublisher publisher;
	private FieldNetResponser responser;
	protected AverageLogger pingAvgTime;
	protected RateLogger pingSuccessRate;
	public int usePort;
	/**
	 * Local address to bind to. It stays null unless set by getFromConfig, and a null address
	 * makes the bind use the wildcard address.
	 */
	private InetAddress useAddress = null;
	/**
	 * Socket buffer size in KiB, applied at bind time as 1024*bufferSize bytes. It is recomputed
	 * as 200 per member whenever members change; the default of 600 gives 614400 bytes.
	 */
	protected int bufferSize = 600;
	protected boolean killed = false;
	protected boolean logMark = false;
	/**
	 * Set true only after a successful bind in run(). While it is true, addMember and removeMember
	 * refuse changes.
	 */
	protected boolean portBound = false;
	private FieldNetServerMonitor frame = null;
	
	public FieldNetServer() { this(ServicesPortRegister.FIELDNET.getPort()); }
	public FieldNetServer(int usePort) {
		super("FieldNet Service on "+usePort);
		// One step above normal priority, so the receive loop is scheduled ahead of ordinary
		// threads.
		this.setPriority(Thread.NORM_PRIORITY+1);
		this.usePort = usePort;
		this.debug = new Debug(DebugItem.FIELDNET, "FieldNet "+usePort);
		// The socket is created unbound so that the address, port and buffer sizes can be applied
		// later in run(), which also retries the bind after failures.
		try { this.server = new DatagramSocket(null); } catch(Exception ignore) { this.debug.log(ignore); }
		
		//prepare publisher and responder
		publisher = new FieldNetMessagePublisher(this);
		responser = new FieldNetResponser(this);
		// The watch reports ended once isClosed() turns true, that is, once the port is no longer
		// bound.
		Watches.addWatch(this);
	}
	
	public static FieldNetServer getFromConfig() throws Exception { return getFromConfig(DataPort.getLocalIP()); }
	/**
	 * Picks the port in three steps: the registered service port, then System/Port if present,
	 * then the Port of a Member entry whose IPAddress equals localIp, where the last match wins.
	 * The server is bound to localIp rather than the wildcard address. Malformed port values are
	 * skipped silently and the previous choice is kept.
	 */
	public static FieldNetServer getFromConfig(String localIp) throws Exception {
		XmlConfig xmlConfig = null;
    	xmlConfig = new XmlConfig(new File("config", "device_fieldnet.xml"), "FieldNet");
		if(null == xmlConfig) throw new Exception();
		int systemPort = ServicesPortRegister.FIELDNET.getPort();
		try { systemPort = xmlConfig.getInt("System", "Port"); } catch(Exception ey) {}
		String members = xmlConfig.get("Members");
		if(null != members) {
			ArrayList<String> memberXmls = Xml.get(members, "Member", -1);
			for(String memberXml : memberXmls) {
				try { //member entry for this host overrides the port
					String memberip = Xml.get(memberXml, "IPAddress");
					if(null != memberip && memberip.equals(localIp)) try {
						String temp = Xml.get(memberXml, "Port");
						if(null != temp) systemPort = Integer.parseInt(temp);
					} catch(Exception ey) {}
				} catch(Exception ex) {}
			} //end for(String memberXml : memberXmls) {
		} //end if(null != members)
		FieldNetServer server = new FieldNetServer(systemPort);
		server.useAddress = InetAddress.getByName(localIp);
		return server;
	}
	
	public void loadConfig() throws Exception { loadConfig(DataPort.getLocalIPList()); }
	public void loadConfig(String[] localIps) throws Exception { loadConfig(localIps, new ArrayList<FieldNetMemberRole>()); }
	/**
	 * Turns the varargs role filters into a list; passing no filters gives an empty list, which
	 * accepts every member.
	 */
	public void loadConfig(String[] localIps, FieldNetMemberRole... roleFilters) throws Exception {
		ArrayList<FieldNetMemberRole> roles = new ArrayList<FieldNetMemberRole>();
		for(FieldNetMemberRole filter : roleFilters) roles.add(filter);
		loadConfig(localIps, roles);
	}
	/**
	 * Each Member entry is sorted by IPAddress. Entries matching any local IP add their roles to
	 * selfRoles. Other entries become FieldNetMember peers, subject to the role filter. Entries
	 * without an IPAddress are skipped. A member whose Port is missing or invalid uses the
	 * System/Port value, falling back to the current usePort. Because addMember refuses changes
	 * after binding, this must run before the thread binds its port.
	 */
	public void loadConfig(String[] localIps, ArrayList<FieldNetMemberRole> roleFilter) throws Exception {
		XmlConfig xmlConfig = null;
    	xmlConfig = new XmlConfig(new File("config", "device_fieldnet.xml"), "FieldNet");
		if(null == xmlConfig) return;
		int systemPort = this.usePort;
		try { systemPort = xmlConfig.getInt("System", "Port"); } catch(Exception ey) {}
		// LogMark can only switch marking on here; a false or missing value leaves the current
		// setting unchanged.
		try { if(xmlConfig.getBoolean("System", "LogMark")) setLogMark(true); } catch(Exception ignore) {}
		String members = xmlConfig.get("Members");
		if(null != members) {
			if(null == roleFilter) roleFilter = new ArrayList<FieldNetMemberRole>();
			ArrayList<String> memberXmls = Xml.get(members, "Member", -1);
			for(String memberXml : memberXmls) {
				try { //case 1. check if this is a member in self roles for exclusion
					String memberip = Xml.get(memberXml, "IPAddress");
					if(null == memberip) {continue;} //abstain
					boolean memberIsSelf = false;
					for(String localIp : localIps) { if(memberip.equals(localIp)) { memberIsSelf = true; break; } }
					if(memberIsSelf) try { //this is an entry for self, add to selfRoles
						String temp = Xml.get(memberXml, "Role");
						if(null != temp) { //role exist
							String[] roles = temp.split(",");
							for(String role : roles) {
								//role = 14, 14:004
								String id = null;
								// A role may carry an id after a colon, as the example above
								// shows: "14:004" yields role "14" and id "004". Only the part
								// before the colon is resolved to a role.
								if(role.contains(":")) {
									id = role.substring(role.indexOf(":")+1);
									role = role.substring(0, role.indexOf(":"));
								}
								FieldNetMemberRole seldRole = FieldNetMemberRole.getEnum(role);
								// Unknown role names resolve to null and are ignored.
								if(null != seldRole && !selfRoles.contains(seldRole)) {
									selfRoles.add(seldRole);
								}
							} //end for(String role : roles) {
						} //end if(null != temp) { //role exist
					} catch(Exception eySelf) {} //end if(memberIsSelf) try { //this is an entry for self, add to selfRoles
					else if(!memberIsSelf) try { //verify filter after check for not self
						//case 2. is another member in network
						int memberPort = systemPort;
						try {
							String temp = Xml.get(memberXml, "Port");
							if(null != temp) memberPort = Integer.parseInt(temp);
						} catch(Exception ey) {}
						FieldNetMember member = new FieldNetMember(Xml.get(memberXml, "IPAddress"), memberPort);
						// With an empty filter every peer is accepted, even one with no roles at
						// all. With a filter, a peer is accepted only if one of its roles or its
						// Monitor flag matches.
						boolean acceptMember = roleFilter.size() == 0;
						try {
							String temp = Xml.get(memberXml, "Role");
							if(null != temp) { //role exists!
								String[] roles = temp.split(",");
								for(String role : roles) {
									//role = 14, 14:004
									String id = null;
									if(role.contains(":")) {
										id = role.substring(role.indexOf(":")+1);
										role = role.substring(0, role.indexOf(":"));
									}
									FieldNetMemberRole memberRole = FieldNetMemberRole.getEnum(role);
									// Only roles that pass the filter are attached to the member.
									// With filter [MONITOR], a peer listing only other roles plus
									// Monitor=true ends up holding just the MONITOR role.
									if(null != memberRole && (roleFilter.size() == 0 || roleFilter.contains(memberRole))) {
										acceptMember = true;
										member.addRole(memberRole, id);
									}
								} //end for(String role : roles) {
							} //end if(null != temp) { //role exists!
						} catch(Exception eyRole) {}
						try { //accept monitor only if no filter, or accept MONITOR role
							String temp = Xml.get(memberXml, "Monitor");
							if(null != temp) {
								if(Boolean.parseBoolean(temp)) {
									member.setSystemMonitor(true);
									// A monitor peer always gets the MONITOR role and the
									// system-monitor flag, even when the filter rejects it; in
									// that case it is simply not added.
									member.addRole(FieldNetMemberRole.MONITOR, "");
									if(roleFilter.size() == 0 ||
											roleFilter.contains(FieldNetMemberRole.MONITOR)) acceptMember = true;
								}
							}
						} catch(Exception eyMonitor) {}
						if(acceptMember) { //accepted member
							try {
								String temp = Xml.get(memberXml, "PingInterval");
								if(null != temp) member.setPingInterval(Integer.parseInt(temp));
							} catch(Exception eyPing) {}
							try {
								String temp = Xml.get(memberXml, "OfflineTimeout");
								if(null != temp) member.setOfflineTimeout(Integer.parseInt(temp));
							} catch(Exception eyOffline) {}
							addMember(member);
						} //end if(acceptMember)
					} catch(Exception eyFilter) { debug.log(eyFilter); } //end else if(!memberIsSelf) try { //verify filter after check for not self
				} catch(Exception ex) {} //end try
			} //end for(String memberXml : memberXmls)
		} //end if(null != members)
	}
	
	/**
	 * Duplicates are detected with contains, so equality follows FieldNetMember.equals. With 3
	 * members, bufferSize becomes 600, which means 614400-byte socket buffers at the next bind.
	 */
	public void addMember(FieldNetMember member) {
		if(this.members.contains(member) || this.portBound) return; //already added or cannot add
		this.members.add(member);
		Watches.addWatch(member);
		this.bufferSize = this.members.size()*200;
	}
	public void addMembers(ArrayList<FieldNetMember> members) {
		for(FieldNetMember member : members) addMember(member);
	}
	/**
	 * Matches the argument against each member's toString text, so it must be in that same form;
	 * returns null when nothing matches.
	 */
	public FieldNetMember getMember(String ip) {
		for(FieldNetMember member : this.members) {
			if(ip.equals(member.toString())) return member;
		}
		return null;
	}
	public ArrayList<FieldNetMember> getMembers() { return this.members; }
	public void removeMember(FieldNetMember member) {
		// Also refused after binding, which keeps member indices aligned with the ping logger
		// items built in run().
		if(!this.members.contains(member) || this.portBound) return; //not a member or cannot remove
		this.members.remove(member);
		this.bufferSize = this.members.size()*200;
	}
	
	public ArrayList<FieldNetMemberRole> getSelfRoles() {
		return this.selfRoles;
	}
	
	public void addFieldNetMonitor(FieldNetMonitor monitor) {
		if(this.monitors.contains(monitor)) return; //already added
		// Monitors receive server state updates; the GUI frame registers itself here through
		// getGui and showGui.
		synchronized(this.monitors) { this.monitors.add(monitor); }
    }
    public void removeMonitor(FieldNetMonitor monitor) {
    	if(!this.monitors.contains(monitor)) return; //already removed
    	synchronized(this.monitors) { this.monitors.remove(monitor); }
    }
    
    public void produceResponse(FieldNetResponseJob job) {
    	this.responser.addJob(job);
    }
    public int runningCommandThread() {
    	// Returns -1 while no processor exists, which is the case before the first bind and after
    	// a socket error.
    	if(null == this.processor) return -1;
    	return this.processor.runningCommandThread();
    }
	
    @Deprecated
	public void addListener(FieldNetListener listener) {
		addFieldNetListener(listener);
	}
	public void addFieldNetListener(FieldNetListener listener) {
		if(this.listeners.contains(listener)) return; //already added
		this.listeners.add(listener);
	}
	
	public void sendEvent(String index, String... para) { sendEvent("EVENT", index, para); }
	public void sendEvent(DeviceType type, String index, String... para) { sendEvent(type.toString(), index, para); }
	public void sendEvent(CardType type, String index, String... para) { sendEvent(type.toString(), index, para); }
	/**
	 * Builds the EVENT parameters as type, index, parameter count and one joined parameter field.
	 * For para {"a", null, "c"} the count is "3" and the field is "a", separator, an empty string,
	 * separator, "c". A null para counts as zero parameters with an empty field. This assumes the
	 * EVENT command defines at least four execution parameters.
	 */
	public void sendEvent(String type, String index, String... para) {
		String[] alertPara = new String[FieldNetCommand.EVENT.getExeParaLength()];
		alertPara[0] = type;
		alertPara[1] = index;
		if(null == para) para = new String[0];
		alertPara[2] = ""+para.length;
		if(para.length == 0) alertPara[3] = "";
		else if(para.length == 1) alertPara[3] = para[0];
		else {
			alertPara[3] = "";
			for(int i=0; i<para.length; i++) {
				if(i != 0) alertPara[3] += FieldNetMessage.FIELD_SEPARATOR;
				if(null == para[i]) alertPara[3] += "";
				else alertPara[3] += para[i];
			}
		}
		
		FieldNetMessage alertMessage = new FieldNetMessage(FieldNetCommand.EVENT, alertPara);
		for(FieldNetMember member : this.members) {
			// An event is sent only to system-monitor members that are currently connected.
			if(member.isSystemMonitor() && member.isConnected()) member.sendMessage(alertMessage);
		}
	}
	public void sendAlert(DeviceType type, String index, String... para) { sendAlert(type.toString(), index, para); }
	public void sendAlert(CardType type, String index, String... para) { sendAlert(type.toString(), index, para); }
	/**
	 * Packs its parameters the same way as sendEvent, but under the ALERT command.
	 */
	public void sendAlert(String type, String index, String... para) {
		String[] alertPara = new String[FieldNetCommand.ALERT.getExeParaLength()];
		alertPara[0] = type;
		alertPara[1] = index;
		if(null == para) para = new String[0];
		alertPara[2] = ""+para.length;
		if(para.length == 0) alertPara[3] = "";
		else if(para.length == 1) alertPara[3] = para[0];
		else {
			alertPara[3] = "";
			for(int i=0; i<para.length; i++) {
				if(i != 0) alertPara[3] += FieldNetMessage.FIELD_SEPARATOR;
				if(null == para[i]) alertPara[3] += "";
				else alertPara[3] += para[i];
			}
		}
		
		FieldNetMessage alertMessage = new FieldNetMessage(FieldNetCommand.ALERT, alertPara);
		for(FieldNetMember member : this.members) {
			// Unlike sendEvent, this sends to every system-monitor member regardless of its
			// connection state.
			if(member.isSystemMonitor()) member.sendMessage(alertMessage);
		}
	}
	
	/**
	 * The GUI is torn down first. Setting killed before closing the socket means that the
	 * IOException thrown by the blocked receive does not trigger a rebind, so run() leaves its
	 * loop and join can return.
	 */
	public void close() {
		hideGui();
		this.killed = true;
		try { this.server.close(); } catch(Exception ex) {}
		this.portBound = false;
		this.interrupt();
		try { this.join(); } catch(Exception ey) {}
	}
	public boolean isClosed() { return !this.portBound; }
	
	@Override public String getGroup() { return "Network"; }
	@Override public boolean isWatchEnded() { return isClosed(); }
	@Override public int replyRefreshRate() { return 1000; }
	
	public void setLogMark(boolean enable) { this.logMark = enable; }
	public boolean isLogMarkEnabled() { return this.logMark; }
	
	/**
	 * Returns the monitor window's content pane for embedding elsewhere. An existing frame is
	 * hidden, since its pane is being taken; otherwise a new frame is built and registered but not
	 * shown.
	 */
	public JPanel getGui() {
		if(null != this.frame) this.frame.setVisible(false);
		else {
		this.frame = new FieldNetServerMonitor();
		this.frame.setLocalPort(this.usePort);
		this.frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		this.frame.addWindowListener(new WindowListener() {
			private void showWindow(WindowEvent e) {}
			public void windowActivated(WindowEvent e) { showWindow(e); }
			public void windowClosed(WindowEvent e) { showWindow(e); }
			// Close is set to do nothing by default, so closing the window goes through hideGui,
			// which unregisters the monitor and detaches the member panels.
			public void windowClosing(WindowEvent e) { hideGui(); }
			public void windowDeactivated(WindowEvent e) { showWindow(e); }
			public void windowDeiconified(WindowEvent e) { showWindow(e); }
			public void windowIconified(WindowEvent e) { showWindow(e); }
			public void windowOpened(WindowEvent e) { showWindow(e); }
		});
		for(FieldNetMember member : this.members) this.frame.addMember(member);
		addFieldNetMonitor(this.frame);
		}
		
		this.frame.setOpaque(false);
		((JPanel)this.frame.getContentPane()).setOpaque(false);
		return (JPanel)this.frame.getContentPane();
	}
	/**
	 * Member panels are cleared before the frame is disposed, so members do not keep drawing into
	 * a window that is gone. Setting frame to null lets the next showGui or getGui build a fresh
	 * one.
	 */
	public void hideGui() {
		if(null != this.frame) {
			removeMonitor(this.frame);
			for(FieldNetMember member : this.members) member.setPanel(null);
			this.frame.setVisible(false);
			this.frame.close();
			this.frame.dispose();
			this.frame = null;
		}
	}
	/**
	 * Shows the existing frame again, or builds, registers and shows a new one that lists the
	 * current members.
	 */
	public void showGui() {
		if(null != this.frame) this.frame.setVisible(true);
		else {
			this.frame = new FieldNetServerMonitor();
			this.frame.setLocalPort(this.usePort);
			this.frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
			this.frame.addWindowListener(new WindowListener() {
				private void showWindow(WindowEvent e) {}
				public void windowActivated(WindowEvent e) { showWindow(e); }
				public void windowClosed(WindowEvent e) { showWindow(e); }
				public void windowClosing(WindowEvent e) { hideGui(); }
				public void windowDeactivated(WindowEvent e) { showWindow(e); }
				public void windowDeiconified(WindowEvent e) { showWindow(e); }
				public void windowIconified(WindowEvent e) { showWindow(e); }
				public void windowOpened(WindowEvent e) { showWindow(e); }
			});
			for(FieldNetMember member : this.members) this.frame.addMember(member);
			addFieldNetMonitor(this.frame);
			this.frame.setVisible(true);
		}
	}
	/**
	 * Adds a tray menu entry that opens the monitor window, but only on platforms where a system
	 * tray is supported.
	 */
	public void enableTrayIcon() {
		if(SysTray.isSupported()) {
			MenuItem monitor = new MenuItem("FieldNet Monitor : "+this.usePort);
			monitor.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent ae) {
				showGui();
			} });
			SysTray.add(monitor);
		}
	}
	
	/**
	 * The member's ping time and the logger's base count (pings sent) are updated only when the
	 * packet was actually handed to the socket. Matching PING_ACKs raise the rate count in run().
	 */
	protected void sendPing(FieldNetMember member) throws SocketException, IOException {
		FieldNetMessage message = new FieldNetMessage(member.getHostSocket());
		if(sendMessage(message)) {
			member.refereshLastPing(true);
			if(null != this.pingSuccessRate) this.pingSuccessRate.incBaseValue(this.members.indexOf(member), 1);
		}
	}
	protected boolean sendMessage(FieldNetMessage message) throws SocketException, IOException {
		return sendMessage(message, 0, message.getRemoteHostSocket());
	}
	protected boolean sendMessage(FieldNetMessage message, InetSocketAddress target) throws SocketException, IOException {
		return sendMessage(message, 0, target);
	}
	/**
	 * Returns false without sending while the socket is closed or unbound, for example before the
	 * first bind or between an error and the rebind. The send time is refreshed just before
	 * building the packet, so it reflects this attempt, retries included.
	 */
	protected boolean sendMessage(FieldNetMessage message, int sendingPart, InetSocketAddress target) throws SocketException, IOException {
		if(this.server.isClosed() || !this.server.isBound()) return false;
		message.refreshSendTime();
		DatagramPacket packet = new DatagramPacket(message.getPacketData(sendingPart),
				message.getPacketLength(sendingPart), target);
		this.server.send(packet);
		log(9, "Tx", message+" (Retry="+message.getRetryCount()+")");
		return true;
	}
	
	public void log(int level, Object message) { debug.log(level, message); }
	public void log(int level, String subProcess, Object message) { debug.log(level, subProcess, message); }
	public void log(String subProcess, Exception message) { debug.log(subProcess, message); }
	
	/**
	 * Registers the server in the shared list before the thread starts.
	 */
	@Override
	public void start() {
		if(!servers.contains(this)) servers.add(this);
		super.start();
	}
	
	@Override
	public void run() {
		while(!this.killed) {
			// Reached on first start and after an IOException in receive, which closes the socket
			// and replaces it with a fresh unbound one, so the next bind attempt can succeed.
			if(this.server.isClosed() || !this.server.isBound()) { //assert server socket bound
				//socket is not bound (first start or after an error), kill processor as well
				if(null != processor) {
					processor.killed = true;
					processor.interrupt();
					processor = null;
				}
				try {
					this.server.bind(new InetSocketAddress(this.useAddress, this.usePort));
					// Buffer sizes are taken from bufferSize at this moment, which is why members
					// should be complete before the bind.
					this.server.setReceiveBufferSize(1024*this.bufferSize);
					this.server.setSendBufferSize(1024*this.bufferSize);
					log(5, "Server ("+getVersion()+") port bound to "+this.server.getLocalSocketAddress());
					// The publisher and responder are started only once, on the first successful
					// bind, and keep running across later rebinds.
					if(!publisher.started) publisher.start();
					if(!responser.started) responser.start();
					this.portBound = true;
				} catch(Exception ignore) {
					this.portBound = false;
					// A failed bind, for example when the port is in use, is retried once per
					// second until it succeeds or the server is killed.
					try { this.sleep(1000); } catch(Exception ey) {}
				}
				// The loop goes round again so that the bound check runs once more before any
				// receive.
				continue;
			} //end if(!this.server.isBound() ...
			if(null == this.processor) { //start msg processor
				this.processor = new FieldNetMessageProcessor(this);
				this.processor.start();
			}
			// The loggers are created once, with one item per member in list order. That order is
			// why member indices are used directly when updating them.
			if(null == this.pingAvgTime || null == this.pingSuccessRate) {
				String[] memberString = new String[this.members.size()];
				for(int i=0; i<memberString.length; i++) memberString[i] = this.members.get(i).toString();
				if(null == this.pingAvgTime) this.pingAvgTime = new AverageLogger("FieldNet Avg Ping Time",
						memberString, null, 1, "ms");
				if(null == this.pingSuccessRate) this.pingSuccessRate = new RateLogger("FieldNet Ping Success Rate",
						memberString, null);
			}
			
			DatagramPacket packet;
			try {
				// Each datagram gets a new 1024-byte buffer; anything longer is cut off by the
				// receive.
				packet = new DatagramPacket(new byte[1024], 1024);
				this.server.receive(packet);
				try {
					FieldNetMessage message = new FieldNetMessage(packet.getAddress(), packet.getPort(), packet.getData());
					if(FieldNetMessageType.PING == message.getType()) {
						//reply ping immediately
						sendMessage(new FieldNetMessage(message.getRemoteHostSocket(), message.getTaskId()), message.getRemoteHostSocket());
						this.processor.addMessage(message);
						this.processor.interrupt();
					} else if(FieldNetMessageType.PING_ACK == message.getType()) {
						// A PING_ACK goes to the front of the processor queue, and the interrupt
						// wakes the processor so the round trip can be handled without waiting
						// behind other messages.
						this.processor.addToFirstMessage(message);
						this.processor.interrupt();
						if(null != this.pingSuccessRate) for(int i=0; i<this.members.size(); i++) {
							if(this.members.get(i).isSameHost(message.getRemoteHostSocket())) {
								this.pingSuccessRate.incRateCount(i, 1.0);
								break;
							}
						}
					} else {
						this.processor.addMessage(message);
						this.processor.interrupt();
					}
				} catch(FieldNetMessageBuildException fnmbe) {
					log(4, "Err", fnmbe.getCommand()+" : "+fnmbe.getNakType());
					// When a packet cannot be parsed and a NAK message is supplied, the NAK goes
					// back to the packet's source address and port.
					if(null != fnmbe.getNakMessage()) { //reply with NAK packet
						fnmbe.getNakMessage().setRemoteHostSocket(new InetSocketAddress(
								   packet.getAddress(), packet.getPort()));
						sendMessage(fnmbe.getNakMessage());
					}
				} catch(Exception e) { //other errors while handling the packet, just LOG to debug
					String str = "";
					str += "Host="+packet.getAddress()+" , ";
					// Undecodable packets are dumped as hex, covering the full 1024-byte buffer,
					// at debug level 9.
					str += "Data="+StringTool.getHexString(packet.getData());
					log(9, "Rx", str);
					debug.log(e);
				}
			} catch(IOException ioe) {
				// An IOException seen after close() has set killed is expected and is ignored. Any
				// other one tears down the processor and the socket so that the next pass rebinds.
				if(!this.killed) {
					debug.log(ioe);
					if(null != this.processor) {
						this.processor.killed = true;
						this.processor.interrupt();
						this.processor = null;
					}
					this.server.close();
					// a closed DatagramSocket cannot be bound again, so an unbound one is made for the next bind
					try { this.server = new DatagramSocket(null); } catch(Exception ey) { debug.log(ey); }
					this.portBound = false;
				}
			} finally { packet = null; }
		} //end while(!this.killed) {
		// After the loop ends, the processor is stopped and awaited, and the publisher is
		// interrupted.
		try {
			if(null != this.processor) { 
				this.processor.killed = true; 
				this.processor.interrupt(); 
				this.processor.join(); 
			} 
		} catch(Exception ignore) {  }
		try { 
			if(null != this.publisher) {
				this.publisher.interrupt();
				this.processor.join();
			} 
		} catch(Exception ignore) {  }
		log(5, "FieldNet Server ended");
	}
	/**
	 * Each entry stays null until run() has reached logger creation after a successful bind.
	 */
	@Override
	public MonitorLogger[] getLoggers() {
		return new MonitorLogger[]{ this.pingSuccessRate, this.pingAvgTime };
	}
}
