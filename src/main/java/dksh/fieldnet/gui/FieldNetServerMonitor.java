package dksh.fieldnet.gui;

import dksh.fieldnet.FieldNetMember;
import dksh.fieldnet.FieldNetMemberRole;
import dksh.fieldnet.FieldNetMessage;
import dksh.fieldnet.FieldNetMonitor;
import dksh.fieldnet.FieldNetNakType;
import dksh.guitool.ScreenSizeTool;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.JFrame;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * FieldNet Monitor
 * 
 * This class acts as an monitor for the FieldNet network, showing each members and their information.
 */
public class FieldNetServerMonitor extends JFrame implements FieldNetMonitor {
	//TAB's for FieldNet Monitor
	final JTabbedPane tab;
	/**
	 * -1 means no tab has been selected yet; -2 marks the monitor as closed so the change listener
	 * unregisters itself.
	 */
	private int lastChanged = -1;
	
	/**
	 * Constructor
	 */
	public FieldNetServerMonitor() {
		//Create JFrame and JPanel objects
		super("FieldNet Monitor");
		tab = new JTabbedPane(JTabbedPane.LEFT, JTabbedPane.SCROLL_TAB_LAYOUT);
		
		//Add Change Listener to JTabbedPane
		tab.addChangeListener(new ChangeListener() {
			public synchronized void stateChanged(ChangeEvent e) {
				// close() sets -2 before removeAll, so the change events fired while tabs are
				// removed detach the listener instead of casting components that are going away.
				if(lastChanged == -2) {
					tab.removeChangeListener(this);
					return;
				}
				// Restores the normal online colour on the previously selected tab before
				// highlighting the new one with the darker selected colour.
				if(lastChanged != -1)
					setOnline(lastChanged, ((FieldNetMemberGui)tab.getComponentAt(lastChanged)).isOnline());
				lastChanged = tab.getSelectedIndex();
				setSelected(lastChanged, ((FieldNetMemberGui)tab.getSelectedComponent()).isOnline());
			}
		});
		
		//Put the components on JFrame's JPanel
		this.setLayout(new BorderLayout());
		this.add(tab, BorderLayout.CENTER);
		
		//Set the size of the GUI
		this.setResizable(false);
		this.setSize(640,480);
		ScreenSizeTool.centerFrame(this);
	}	//Constructor
	
	/**
	 * Set the GUI to Opaque or not
	 * 
	 * @param opaque	set to true if GUI should have Opaque appearance
	 */
	public void setOpaque(boolean opaque) {
		for(int i=0; i<tab.getTabCount(); i++)
			if(tab.getComponentAt(i) instanceof FieldNetMemberGui)
				((FieldNetMemberGui)tab.getComponentAt(i)).setOpaque(opaque);
	}
	
	/**
	 * Set the local port of the FieldNet network
	 * 
	 * @param port	local port
	 */
	public void setLocalPort(int port) {this.setTitle("FieldNet Monitor : "+port);}
	
	/**
	 * Add a new member tab to the Monitor
	 * 
	 * @param member	FieldNet member to be added
	 */
	public void addMember(FieldNetMember member) {
		FieldNetMemberGui gui = new FieldNetMemberGui(this, tab.getTabCount(), member);
		member.setPanel(gui);
		tab.add(member.toString(), gui);
		// The new tab is selected and recorded as lastChanged, so it gets the selected colouring
		// straight away.
		setSelected(tab.indexOfComponent(gui), member.isConnected());
		tab.setSelectedIndex(tab.indexOfComponent(gui));
		lastChanged = tab.indexOfComponent(gui);
		if(null != member.getInfo()) {
			tab.setTitleAt(tab.indexOfComponent(gui), "CP"+member.getInfo().cpno+" FU"+member.getInfo().fuid);
			tab.setToolTipTextAt(tab.indexOfComponent(gui), member.getInfo().type.getTag());
		} else {
			String roles = "";
			// Without member info, the tooltip lists the member's roles separated by commas, e.g.
			// "A, B".
			for(FieldNetMemberRole role : member.getRole()) {
				if(!"".equals(roles))
					roles += ", ";
				roles += role.getTag();
			}
			tab.setToolTipTextAt(tab.indexOfComponent(gui), roles);
		}
	}	//addMember
	
	/**
	 * Set an online status to the member tab.
	 * 
	 * @param index		the tab index of the member
	 * @param online	true if the member is online
	 */
	public void setOnline(int index, boolean online) {
		if(online)
			tab.setForegroundAt(index, new Color(0x99cc99));	//Light green
		else
			tab.setForegroundAt(index, new Color(0xff9999));	//Light red
	}
	
	/**
	 * Set an online status to the member tab. This is used for Selected Tab only.
	 * 
	 * @param index		the tab index of the member
	 * @param online	true if the member is online
	 */
	public void setSelected(int index, boolean online) {
		if(online)
			tab.setForegroundAt(index, new Color(0,0x66,0));	//Dark green
		else
			tab.setForegroundAt(index,Color.RED);
	}
	
	/**
	 * Close the NetworkMonitor
	 */
	public void close() {
		try {
			lastChanged = -2;
			tab.removeAll();
		}
		catch(Exception e) {}
	}
	
	public void memberStatusChanged(FieldNetMember member, boolean online) {
		FieldNetMemberGui gui = member.getPanel();
		if(null != gui) {
			int index = tab.indexOfComponent(gui);
			// The member's panel may no longer be in the tab pane, in which case there is nothing
			// to recolour.
			if(index==-1) return;
			// The selected tab uses the darker colours, all others the light ones.
			if(index==lastChanged)
				setSelected(index, member.isConnected());
			else
				setOnline(index, member.isConnected());
		}
	}
	
	public void memberPingSuccess(FieldNetMember member) {
		FieldNetMemberGui gui = member.getPanel();
		if(null != gui) {
			int index = tab.indexOfComponent(gui);
			if(index==-1) return;
			if(index==lastChanged)
				setSelected(index, member.isConnected());
			else
				setOnline(index, member.isConnected());
		}
	}
	
	public void messageSendFailure(FieldNetMember member, FieldNetMessage message, FieldNetNakType nakType) {}
	public void messageSendSuccess(FieldNetMember member, FieldNetMessage sourceMessage, FieldNetMessage ackMessage) {}
}	//class FieldNetServerMonitor
