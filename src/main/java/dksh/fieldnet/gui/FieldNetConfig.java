/*
 * Scrollable editor for the FieldNet settings in config/device_fieldnet.xml. The constructor reads
 * the server port, the log-mark flag and one FieldNetMemberConfig panel per Member element, then
 * lays them out with refresh(). Each member panel holds its position in the members list and calls
 * back remove(index) with it, so indices are renumbered after every removal to keep them equal to
 * list positions. Save rebuilds the whole XML from the widgets, writes the file, and can start a
 * FieldNet test instance that close() shuts down later.
 */
package dksh.fieldnet.gui;

import dksh.ServicesPortRegister;
import dksh.dataport.DataPort;
import dksh.fieldnet.FieldNet;
import dksh.guitool.BorderTool;
import dksh.guitool.JIntegerChooser;
import dksh.guitool.LookAndFeel;
import dksh.util.FileOperation;
import dksh.util.Xml;
import dksh.util.XmlConfig;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.io.File;
import java.util.ArrayList;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;

@SuppressWarnings("serial")
public class FieldNetConfig extends JScrollPane implements
		ActionListener, MouseWheelListener  {

	/**
	 * Starts at the port registered for the FieldNet service; a saved Port value replaces it in
	 * loadConfig.
	 */
	JIntegerChooser networkPort = 
			new JIntegerChooser(ServicesPortRegister.FIELDNET.getPort(), 1024, 49151, 1);
	JCheckBox logMark = new JCheckBox("Log Mark");
	JPanel serverPanel = new JPanel();
	JPanel memberPanel = new JPanel();
	/**
	 * List order is the member numbering, and each entry's stored index must equal its position
	 * because remove(int) works by that index.
	 */
	ArrayList<FieldNetMemberConfig> members = new ArrayList<FieldNetMemberConfig>();
	final JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 30, 0));
	final JButton addMember = new JButton("Add");
	final JButton saveMember = new JButton("Save");	
	
	/**
	 * Test instance started after a save; null when none is running, and close() stops it and
	 * resets it to null.
	 */
	FieldNet fieldnet;
	
	public FieldNetConfig(){
		
		// The view is empty at first; setViewportView at the end installs memberPanel once it is
		// filled.
		super(null, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		
		addMember.setToolTipText("Add");
		buttonPanel.add(addMember);
		saveMember.setToolTipText("Save");
		buttonPanel.add(saveMember);
		
		memberPanel.setBorder(new EmptyBorder(2, 0, 10, 0));
		
		networkPort.setPreferredSize(new Dimension(80, (int)networkPort.getPreferredSize().getHeight()));
		serverPanel = new JPanel(new BorderLayout(3, 3));
		serverPanel.add(BorderTool.addTitledBorder(networkPort, "Server Port"), BorderLayout.WEST);
		serverPanel.add(BorderTool.addTitledBorder(logMark, "Functions"), BorderLayout.CENTER);
		// 610 is the same preferred width each FieldNetMemberConfig sets on itself, so the server
		// row lines up with the member rows.
		serverPanel.setPreferredSize(new Dimension(610, (int)serverPanel.getPreferredSize().getHeight()));
		
		// Loading has to come before refresh() so that the loaded members are part of the first
		// layout.
		loadConfig();
		refresh();
		
		addMember.addActionListener(this);
		saveMember.addActionListener(this);
		
		setViewportView(memberPanel);
		addMouseWheelListener(this);
		
	}
	
	/**
	 * Rebuilds the layout from scratch (server panel, then each member followed by a 5-pixel
	 * strut, then the buttons), so it is called after any change to the members list.
	 */
	public void refresh(){
		memberPanel.removeAll();
		Box memberBox = Box.createVerticalBox();
		memberBox.add(serverPanel);
		memberBox.add(Box.createVerticalStrut(5));
		for(FieldNetMemberConfig member:members){
			memberBox.add(member);
			memberBox.add(Box.createVerticalStrut(5));
		}
		memberBox.add(buttonPanel);
		memberPanel.add(BorderTool.getFixedSizeItem(memberBox));
		validate();
		repaint();
	}
	
	@Override
	public synchronized void remove(int index){
		FieldNetMemberConfig member = members.remove(index);
		member = null;
		members.trimToSize();
		for(int i=0;i<members.size();i++){
			members.get(i).renewIndex(i);
		}
		refresh();
	}
	
	/**
	 * A file that cannot be read shows an error and leaves the defaults. Port and LogMark are read
	 * separately, so a failure in one keeps the other, and a Member entry that fails to build is
	 * skipped without renumbering.
	 */
	private void loadConfig(){
		XmlConfig xmlConfig = null;
		try{
			xmlConfig = new 
					XmlConfig(new File("config", "device_fieldnet.xml"), "FieldNet");
		}catch (Exception e){
			JOptionPane.showMessageDialog(this, "Fail to load Config.\nException : " + e.getMessage(), "FieldNet Config", JOptionPane.ERROR_MESSAGE);
		}
			
		if(null == xmlConfig) return;
		
		try{
			try{
				networkPort.setValue(xmlConfig.getInt("System", "Port"));
			}catch(Exception e){
			}
			try{
				logMark.setSelected("true".equals(xmlConfig.getString("System", "LogMark")));
			}catch(Exception e){
			}
			
			String memberXml = xmlConfig.getString("Members");
			if(null != memberXml){
				ArrayList<String> membersXml = Xml.get(memberXml, "Member", -1);
				for(String xml:membersXml){
					try{
						// members.size() as the index numbers the loaded members 0, 1, 2… in file
						// order.
						FieldNetMemberConfig memConfig = new FieldNetMemberConfig(this, members.size(), xml);
						members.add(memConfig);
					}catch(Exception e){
					}
				}
			}
		}catch (Exception e){
			JOptionPane.showMessageDialog(this, "Fail to load Config.\nException : " + e.getMessage(), "FieldNet Config", JOptionPane.ERROR_MESSAGE);
		}
		
	}
	@Override
	public void actionPerformed(ActionEvent ae) {
		if(addMember.equals(ae.getSource())){
			// The new member takes the next index. Scrolling to the maximum after refresh() brings
			// it into view at the bottom.
			members.add(new FieldNetMemberConfig(this, members.size(), null));
			refresh();
			JScrollBar vertical = getVerticalScrollBar();
			vertical.setValue(vertical.getMaximum());
		}else if(saveMember.equals(ae.getSource())){
			// Port and LogMark go inside System. The fourth argument of Xml.add is true only for
			// the last entry of each group: LogMark here, the final Member below, and
			// OfflineTimeout inside each member.
			String config = "";
			config += Xml.add("" + networkPort.getValue(), "Port", 2);
			config += Xml.add(logMark.isSelected() ? "true" : "false", "LogMark", 2, true);
			config = Xml.add(config, "System", 1);
			
			String memberXml = "";
			for(FieldNetMemberConfig member:members){
				memberXml += 
						Xml.add(member.getXmlString(3), "Member", 2, members.indexOf(member)==members.size()-1);
			}
			config += Xml.add(memberXml, "Members", 1);
			
			config = Xml.add(config + "\r\n", "FieldNet");
			
			try {
				FileOperation.writeFile(new File("config", "device_fieldnet.xml"), config);
				int action = JOptionPane.showConfirmDialog(this, 
						"Config file saved successfully.\r\nTest FieldNet with setting?", "FieldNet Config", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
				// 0 is the Yes answer. Any earlier test instance is closed before a new one
				// starts.
				if(0 == action){
					close();
					// Falls back to loopback when no local address is listed, uses a single
					// address directly, and asks the user to choose when there are several.
					String[] useips = DataPort.getLocalIPList();
					String useip = "127.0.0.1";
					if(useips.length>=1){
						useip = useips[0];
						if(useips.length>1){
							useip = (String)JOptionPane.showInputDialog(LookAndFeel.MAINUI, "Select use IP :", "FieldNet Test",
									JOptionPane.QUESTION_MESSAGE, null, useips, useip);
						}
					}
					fieldnet = new FieldNet(useip);
					fieldnet.getServer().loadConfig(new String[]{useip});
					fieldnet.start();
					fieldnet.getServer().showGui();
				}
				
			} catch (Exception e) {
				JOptionPane.showMessageDialog(this, "Fail to save Config.\nException : " + e.getMessage(), "FieldNet Config", JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	/**
	 * Hides the server GUI before closing. Clearing the field makes a second call do nothing.
	 */
	public void close(){
		if(null != fieldnet){
			fieldnet.getServer().hideGui();
			fieldnet.close();
			fieldnet = null;
		}
	}
	
	@Override
	public void mouseWheelMoved(MouseWheelEvent mwe) {
		JScrollBar bar = getVerticalScrollBar();
		// Each wheel notch moves 50 pixels; for example, value 100 with rotation 1 becomes 149.
		// JScrollBar clamps the result to its range.
		bar.setValue(bar.getValue() + 50*mwe.getWheelRotation() - 1);
	}

}
