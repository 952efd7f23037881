package dksh.fieldnet.gui;

import dksh.fieldnet.FieldNetMemberRole;
import dksh.guitool.BorderTool;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

/**
 * FieldNet member role configuration
 * 
 * This class is used to configure the roles for each member in the FieldNet network
 */
public class FieldNetMemberRoleConfig extends JPanel implements ActionListener{
	JButton remove = new JButton("-");
	JComboBox role = new JComboBox(FieldNetMemberRole.getFilteredTags());
	JTextField roleId = new JTextField("");
	
	//Reference
	final FieldNetMemberConfig gui;
	
	//Panel
	JPanel panel = null;
	
	/**
	 * Constructor
	 * 
	 * @param gui	the FieldNetMemberConfig object
	 * @param _role	the FieldNetMemberRole object
	 * @param id	the Role ID of the configuration
	 */
	public FieldNetMemberRoleConfig(FieldNetMemberConfig gui, FieldNetMemberRole _role, String id) {
		//Get gui reference
		super(new BorderLayout(3,3));
		this.gui = gui;
		
		//Set up components and their appearances
		roleId.setPreferredSize(new Dimension(100,(int)(roleId.getPreferredSize().getHeight())));
		this.add(BorderTool.addComboBoxBorder(role), BorderLayout.WEST);
		this.add(roleId, BorderLayout.CENTER);
		this.add(remove, BorderLayout.EAST);
		this.setBorder(new EmptyBorder(5,10,5,10));
		
		//If some default value is given, set it
		if(null != _role) {
			role.setSelectedItem(_role.getTag());
			roleId.setText(id);
		}
		
		//Add Listener
		remove.addActionListener(this);
		
		//Make the Panel require a fixed size
		panel = BorderTool.getFixedSizeItem(this);
	}
	
	/**
	 * Get the Panel object contains this instance
	 * 
	 * @return the Panel object that contains this instance
	 */
	public JPanel getPanel() {return panel;}
	
	/**
	 * Set the Panel object that contains this instance
	 * 
	 * @param panel	the Panel object that contains this instance
	 */
	public void setPanel(JPanel panel){this.panel = panel;}
	
	/**
	 * Listener for Remove-button
	 * 
	 * @param e	the event
	 */
	public void actionPerformed(ActionEvent e) {gui.remove(this);}
	
	/**
	 * Get the config string
	 * 
	 * @return configuration of this interface in one string
	 */
	String getXmlString() {
		// Produces "ROLE" or "ROLE:id"; the id part is left out when the text field is empty.
		String configXml = FieldNetMemberRole.getEnum((String)role.getSelectedItem()).toString();
		if(!"".equals(roleId.getText()))
			configXml += ":"+roleId.getText();
		return configXml;
	}
}	//class FieldNetMemberRoleConfig
