/*
 * Panel for one FieldNet member: IP address, ping interval, offline timeout and a scrollable list
 * of role rows. It is built with its owning FieldNetConfig and its position there. Remove asks the
 * owner to drop that position, and the owner calls renewIndex to keep the index and the "Member n"
 * title in step. Roles are read from a Member XML fragment by loadConfig and written back as one
 * comma-separated Role element by getXmlString.
 */
package dksh.fieldnet.gui;

import dksh.fieldnet.FieldNetMemberRole;
import dksh.guitool.BorderTool;
import dksh.guitool.JIntegerChooser;
import dksh.guitool.JIpField;
import dksh.util.Xml;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.ArrayList;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.border.TitledBorder;

@SuppressWarnings("serial")
public class FieldNetMemberConfig extends JPanel 
		implements ActionListener {
	
	JIpField memberIp = new JIpField();
	/**
	 * 5000 and 30000 stay as the values when the XML lacks PingInterval or OfflineTimeout or they
	 * fail to parse.
	 */
	JIntegerChooser memberPingInterval = new JIntegerChooser(5000, 500, 60000, 1000);
	JIntegerChooser memberPingOffline = new JIntegerChooser(30000,500,300000,1000);
	/**
	 * Each row's panel is inserted at position roles.size()-1, ahead of the "+" button and strut
	 * added first, so the button stays below the rows. For example, the second row goes in at 1,
	 * after row 0.
	 */
	ArrayList<FieldNetMemberRoleConfig> roles = new ArrayList<FieldNetMemberRoleConfig>();
	Box rolePanel = Box.createVerticalBox();
	JScrollPane roleScroll;
	JButton addRole = new JButton("+");
	JButton remove = new JButton("Remove");
	TitledBorder tb;
	
	int index;
	final FieldNetConfig gui;
	
	public FieldNetMemberConfig(
			FieldNetConfig gui, int index, String configXml) {
		super(new BorderLayout(3,3));
		this.gui = gui;
		this.index = index;

		memberIp.setPreferredSize(new Dimension(120, (int)memberIp.getPreferredSize().getHeight()));
		JPanel netPanel = new JPanel(new GridLayout(4, 1, 3, 3));
		netPanel.add(BorderTool.addTitledBorder(memberIp, "IP Address"));
		netPanel.add(BorderTool.addTitledBorder(memberPingInterval, "Ping Interval"));
		netPanel.add(BorderTool.addTitledBorder(memberPingOffline, "Offline Timeout"));
		netPanel.add(
				BorderTool
					.addEmptyBorder(BorderTool.getFixedSizeItem(remove), 15, 5, 0, 5));
		add(netPanel, BorderLayout.WEST);
		
		rolePanel.add(addRole);
		rolePanel.add(Box.createVerticalStrut(5));
		roleScroll = new JScrollPane(rolePanel, 
				JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, 
				JScrollPane.HORIZONTAL_SCROLLBAR_NEVER	);
		JPanel roleEditor = new JPanel(new BorderLayout(3, 3));
		roleEditor.add(roleScroll, BorderLayout.CENTER);
		add(BorderTool.addTitledBorder(roleEditor, "Role"), BorderLayout.CENTER);
		
		roleScroll.addMouseWheelListener(
				new MouseWheelListener() {
					@Override
					public void mouseWheelMoved(MouseWheelEvent mwe) {
						JScrollBar bar = roleScroll.getVerticalScrollBar();
						bar.setValue(bar.getValue() + 50*mwe.getWheelRotation() - 1);
					}
				});
		
		tb = new TitledBorder("Member " + index);
		setBorder(tb);
		setPreferredSize(new Dimension(610, (int)getPreferredSize().getHeight()));
		addRole.addActionListener(this);
		remove.addActionListener(this);
		
		// With no XML, a new member starts with one blank role row.
		if(null != configXml){
			loadConfig(configXml);
		}else{
			roles.add(new FieldNetMemberRoleConfig(this, null, null));
			rolePanel.add(roles.get(roles.size()-1).getPanel(), roles.size()-1);
			validate();
			repaint();
			JScrollBar vertical = roleScroll.getVerticalScrollBar();
			vertical.setValue(vertical.getMaximum());
		}
	}	
	
	/**
	 * Each field is read in its own try block, so a missing or bad value keeps its default without
	 * stopping the rest. A Monitor value of "true" adds a MONITOR row ahead of the Role entries.
	 */
	void loadConfig(String xml){
		try{
			memberIp.setText(Xml.get(xml, "IPAddress"));
		}catch(Exception e){}
		try{
			memberPingInterval.setValue(Integer.parseInt(Xml.get(xml, "PingInterval")));
		}catch(Exception e){}
		try{
			memberPingOffline.setValue(Integer.parseInt(Xml.get(xml, "OfflineTimeout")));
		}catch(Exception e){}
		try{
			if("true".equals(Xml.get(xml, "Monitor"))){
				roles.add(new FieldNetMemberRoleConfig(this, FieldNetMemberRole.MONITOR, null));
				rolePanel.add(roles.get(roles.size()-1).getPanel(), roles.size()-1);
				JScrollBar vertical = roleScroll.getVerticalScrollBar();
				vertical.setValue(vertical.getMaximum());
			}
		}catch(Exception e){}
		try{
			String roles = Xml.get(xml, "Role");
			if(null != roles){
				// Each entry may carry an id after a colon; for example, "X:12" gives role name
				// "X" and id "12", and an entry without a colon keeps id null.
				String[] roleArr = roles.split(",");
				for(String role:roleArr){
					try{
						String id = null;
						if(role.contains(":")){
							id = role.substring(role.indexOf(":") + 1);
							role = role.substring(0, role.indexOf(":"));
						}
						FieldNetMemberRole fnRole = FieldNetMemberRole.getEnum(role);
						this.roles.add(new FieldNetMemberRoleConfig(
								this, fnRole, id));
						// A name for which getEnum gives null is still kept in roles and saved,
						// but no panel is shown for it.
						if(null != fnRole){
							rolePanel.add(this.roles.get(this.roles.size()-1).getPanel(), this.roles.size()-1);
						}
					}catch(Exception e){}
				}
			}
		}catch(Exception e){}
		validate();
		repaint();
	}
	
	/**
	 * Role strings are joined with commas into one Role element, which loadConfig splits apart
	 * again. No Monitor element is written here.
	 */
	String getXmlString(int level){
		String xml = Xml.add(memberIp.getText(), "IPAddress", level);
		String roleXml = "";
		for(FieldNetMemberRoleConfig role:roles){
			if(!"".equals(roleXml)) roleXml += ",";
			roleXml += role.getXmlString();
		}
		xml += Xml.add(roleXml, "Role", level);
		xml += Xml.add("" + memberPingInterval.getValue(), "PingInterval", level);
		xml += Xml.add("" + memberPingOffline.getValue(), "OfflineTimeout", level, true);
		
		return xml;
	}
	
	/**
	 * Rows not in the list are ignored, and the panel is removed only when the row has one.
	 */
	public void remove(FieldNetMemberRoleConfig config){
		if(!roles.contains(config)) return;
		roles.remove(config);
		if(null != config.getPanel()){
			rolePanel.remove(config.getPanel());
		}
		validate();
		repaint();
	}
	
	/**
	 * Called by the owner after a removal so that this member's index matches its new list
	 * position.
	 */
	public void renewIndex(int index){
		this.index = index;
		tb.setTitle("Member " + index);
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		if(remove.equals(e.getSource())){
			// The owner removes by index, so this value must already be renewed after any earlier
			// removal.
			gui.remove(index);
		}else if(addRole.equals(e.getSource())){
			roles.add(new FieldNetMemberRoleConfig(this, null, null));
			rolePanel.add(roles.get(roles.size()-1).getPanel(), roles.size()-1);
			validate();
			repaint();
			JScrollBar vertical = roleScroll.getVerticalScrollBar();
			vertical.setValue(vertical.getMaximum());
		}
	}
}
