package dksh.fieldnet.gui;

import dksh.fieldnet.FieldNetCommand;
import dksh.fieldnet.FieldNetMember;
import dksh.fieldnet.FieldNetMessage;
import dksh.fieldnet.FieldNetMessageType;
import dksh.guitool.BorderTool;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.table.DefaultTableModel;

/**
 * FieldNet member GUI.
 * 
 * This class is used to show up a JTable to display the content received from a member.
 * 
 * Each member has its own GUI and each GUI are separated in a TAB by the {@link FieldNetServerMonitor}.
 */
public class FieldNetMemberGui extends JPanel {
	
	//Font for the GUI components
	final static Font font = new Font("SansSerif", Font.PLAIN, 11);
	//Width of the field for variables
	static int varFieldWidth = 300;
	//Number of rows of the GUI
	static int rowCount = 10;
	//Column IDs of the table on GUI
	final static String []columns = new String[] {"Time","Task ID","Type","Data",};
	//Date Formatter
	final static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * The leading space pads the time inside the table cell, matching the " " prefix added to the
	 * other columns.
	 */
	final static SimpleDateFormat ssdf = new SimpleDateFormat(" HH:mm:ss");
	//Descriptions of the values
	final static String[] var = new String[] {"Remote Host :","System Monitor :","Last Online :","Last Offline :","Remote Time :","Network Delay :"};
	
	
	/**
	 * Set up the GUI variable
	 * 
	 * @param receiveTableRow 	the number/height of the receive table
	 * @param sendVarFieldWidth the width of the variable fields
	 */
	public static void setGuiVariable(int receiveTableRow, int sendVarFieldWidth) {
		// Only affects GUIs constructed afterwards; existing tables keep the row count they were
		// created with.
		FieldNetMemberGui.rowCount = receiveTableRow;
		FieldNetMemberGui.varFieldWidth = sendVarFieldWidth;
	}
	
	//Panels and components
	JPanel valuePanel = new JPanel(new FlowLayout(FlowLayout.CENTER,5,0));
	JPanel labelLeftPanel = new JPanel(new GridLayout(3,1,0,0));
	JPanel valueLeftPanel = new JPanel(new GridLayout(3,1,0,0));
	JPanel labelRightPanel = new JPanel(new GridLayout(3,1,0,0));
	JPanel valueRightPanel = new JPanel(new GridLayout(3,1,0,0));
	JLabel []labels = new JLabel[var.length];
	JLabel []values = new JLabel[var.length];
	/**
	 * The model starts with rowCount blank rows, so rowCount is read when each GUI is built; call
	 * setGuiVariable before creating any member GUI or the table and the clear action disagree on
	 * the row count.
	 */
	final DefaultTableModel model = new DefaultTableModel(new String[rowCount][columns.length],columns) {
		public boolean isCellEditable(int row, int column) {return false;}
	};
	JTable table;
	
	//Mouse pop-up menu
	JCheckBoxMenuItem showPingAndPingAck = new JCheckBoxMenuItem("Show PING messages",false);
	JCheckBoxMenuItem showAck = new JCheckBoxMenuItem("Show ACK messages",true);
	JMenuItem clear = new JMenuItem("Clear All");
	
	//More panels and components
	JComboBox combo;
	JPanel vert = new JPanel(new FlowLayout(FlowLayout.CENTER));
	JPanel vertGrid = new JPanel();	//Holds the parameter input fields
	JLabel []varLabel;
	JTextField []varValue;
	JScrollPane varScroll = new JScrollPane(vert, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
	JButton button = new JButton("Send");
	JLabel buffer = new JLabel("Send Buffer : -/- , ACK Buffer : -");
	JLabel lastSent = new JLabel(" , Last Sent ID : -");
	
	//References
	final FieldNetServerMonitor monitor;	//The FieldNet Monitor object
	final FieldNetMember member;	//The FieldNet member target
	final int index;	//The index/order of current GUI
	
	/**
	 * Constructor
	 * 
	 * @param monitor	the Monitor object which contains the GUI
	 * @param index		the order of current GUI in the Monitor
	 * @param member	the member target
	 */
	public FieldNetMemberGui(FieldNetServerMonitor monitor, int index, FieldNetMember member) {
		//Get parameters
		super(new BorderLayout());
		this.monitor = monitor;
		this.index = index;
		this.member = member;
		
		//Set up all panels to be transparent (i.e. not opaque)
		labelLeftPanel.setOpaque(false);
		valueLeftPanel.setOpaque(false);
		labelRightPanel.setOpaque(false);
		valueRightPanel.setOpaque(false);
		valuePanel.setOpaque(false);
		varScroll.getViewport().setOpaque(false);
		varScroll.setViewportBorder(BorderFactory.createEmptyBorder());
		vert.setOpaque(false);
		vertGrid.setOpaque(false);
		
		//Add all labels and their values
		for(int i=0; i<var.length; i++) {
			labels[i] = new JLabel(var[i], JLabel.RIGHT);
			values[i] = new JLabel(" ", JLabel.LEFT);
			labels[i].setFont(font);
			values[i].setFont(font);
			// Even-indexed descriptions go to the left column and odd ones to the right, giving
			// two columns of three rows each to match the 3x1 grids.
			if(i%2 == 0) {
				labelLeftPanel.add(labels[i]);
				valueLeftPanel.add(values[i]);
			} else {
				labelRightPanel.add(labels[i]);
				valueRightPanel.add(values[i]);
			}
		}
		valuePanel.add(labelLeftPanel);
		valuePanel.add(valueLeftPanel);
		valuePanel.add(labelRightPanel);
		valuePanel.add(valueRightPanel);
		valueLeftPanel.setPreferredSize(new Dimension(160,valueLeftPanel.getPreferredSize().height));
		// Both value columns share the left column's width so the two halves line up.
		valueRightPanel.setPreferredSize(valueLeftPanel.getPreferredSize());
		valuePanel.setBorder(new EmptyBorder(5,5,10,0));
		
		//Set up the JTable
		table = new JTable(model);
		table.setFont(font);
		table.setColumnSelectionAllowed(false);
		table.setRowSelectionAllowed(true);
		table.setFocusable(false);
		table.setGridColor(Color.LIGHT_GRAY);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.getColumn(columns[0]).setPreferredWidth(55);
		table.getColumn(columns[1]).setPreferredWidth(75);
		table.getColumn(columns[2]).setPreferredWidth(75);
		table.getColumn(columns[3]).setPreferredWidth(290);
		
		//Add mouse event listener to the JTable (for mouse pop-up menu)
		table.addMouseListener(new MouseListener() {
			public void mousePressed(MouseEvent me) {
				if(me.getButton() == MouseEvent.BUTTON3) {
					JPopupMenu popup = new JPopupMenu();
					popup.add(showPingAndPingAck);
					popup.add(showAck);
					popup.addSeparator();
					popup.add(clear);
					popup.show(me.getComponent(), me.getX(), me.getY());
				}
			}
			public void mouseClicked(MouseEvent me) {}
			public void mouseReleased(MouseEvent me) {}
			public void mouseEntered(MouseEvent me) {}
			public void mouseExited(MouseEvent me) {}
		});
		
		//Group all receive panel components together
		JPanel tablePanel = new JPanel(new BorderLayout());
		tablePanel.add(table.getTableHeader(), BorderLayout.NORTH);
		tablePanel.add(table, BorderLayout.CENTER);
		tablePanel.setBorder(new LineBorder(Color.LIGHT_GRAY));
		tablePanel.setOpaque(false);
		
		//Set up the ComboBox, Buffer Label and Button for the send panel
		combo = new JComboBox(FieldNetCommand.values());
		combo.setFont(font);
		combo.setFocusable(false);
		buffer.setFont(font);
		button.setFocusable(false);
		
		//Add proper border for the ComboBox
		BorderTool.addComboBoxBorder(combo);
		
		//Group all panel components together for send panel (north)
		JPanel comboPanel = new JPanel(new BorderLayout());
		comboPanel.add(combo, BorderLayout.CENTER);
		comboPanel.setOpaque(false);
		
		//Group buffer label and button together for send panel (south)
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
		buttonPanel.add(buffer);
		buttonPanel.add(lastSent);
		buttonPanel.add(new JLabel("   "));
		buttonPanel.add(button);
		buttonPanel.setOpaque(false);
		
		//Group all send panel components together with the panel
		JPanel sendPanel = new JPanel(new BorderLayout(5, 5));
		sendPanel.add(comboPanel, BorderLayout.NORTH);
		sendPanel.add(varScroll, BorderLayout.CENTER);
		sendPanel.add(buttonPanel, BorderLayout.SOUTH);
		sendPanel.setBorder(new EmptyBorder(0,10,0,10));
		sendPanel.setOpaque(false);
		
		//Put everything together
		JPanel innerPanel = new JPanel(new BorderLayout(0,5));
		innerPanel.setOpaque(false);
		innerPanel.add(valuePanel, BorderLayout.NORTH);
		innerPanel.add(BorderTool.addTitledBorder(sendPanel, "Send"), BorderLayout.CENTER);
		innerPanel.add(BorderTool.addTitledBorder(tablePanel, "Received",false,0,10,0,10), BorderLayout.SOUTH);
		innerPanel.setBorder(new EmptyBorder(0,5,0,5));
		this.add(innerPanel, BorderLayout.CENTER);
		
		//Add Action Listeners
		combo.addActionListener(new ActionListener() {
			public synchronized void actionPerformed(ActionEvent ae) {
				//Empty the JPanel that contains all the input fields
				vert.removeAll();
				
				//Get the Enum type
				FieldNetCommand cmd = FieldNetCommand.getEnum(combo.getSelectedItem().toString());
				if(null != cmd) {
					//Enable the Scroll Pane if parameter(s) is needed
					varScroll.setEnabled(cmd.getExeParaLength()>0);
					
					//If parameter(s) is required, setup the input fields
					if(cmd.getExeParaLength()>0) {
						varLabel = new JLabel[cmd.getExeParaLength()];
						varValue = new JTextField[cmd.getExeParaLength()];
						
						//Reset and initialize the JPanel that contains the input fields
						vertGrid.removeAll();
						vertGrid.setLayout(new GridLayout(cmd.getExeParaLength(),1));
						
						//Setup and add all the input fields to JPanel
						for(int i=0; i<cmd.getExeParaLength(); i++) {
							JPanel varPanel = new JPanel(new FlowLayout(FlowLayout.CENTER,5,0));
							varPanel.setOpaque(false);
							varLabel[i] = new JLabel("Parameter "+(i+1)+" :", JLabel.RIGHT);
							varLabel[i].setFont(font);
							varPanel.add(varLabel[i]);
							varValue[i] = new JTextField("");
							varValue[i].setFont(font);
							varValue[i].setPreferredSize(new Dimension(varFieldWidth,varLabel[i].getPreferredSize().height+5));
							varPanel.add(varValue[i]);
							vertGrid.add(varPanel);
						}
						
						//Add the JPanel back to the Label Scroll Pane
						vert.add(vertGrid);
					}
				}
				
				//Refresh the GUI
				validate();
				repaint();
			}
		});
		// Selecting the first command fires the combo listener once, so the parameter fields exist
		// before the first Send click.
		combo.setSelectedIndex(0);
		button.addActionListener(new ActionListener() {
			public synchronized void actionPerformed(ActionEvent ae) {
				FieldNetCommand cmd = FieldNetCommand.getEnum(combo.getSelectedItem().toString());
				if(null != cmd) {
					if(cmd.getExeParaLength() == 0) {
						member.sendCommand(cmd);
						
					} else if(cmd.getExeParaLength()>0 && cmd.getExeParaLength() == varValue.length) {
						try {
							String []para = new String[varValue.length];
							for(int i=0; i<varValue.length; i++) {
								para[i] = varValue[i].getText().replaceAll("\\|", FieldNetMessage.FIELD_SEPARATOR)
								.replaceAll("=", FieldNetMessage.VARIABLE_SEPARATOR).replaceAll("<null>",FieldNetMessage.NULL);
							}
							member.sendCommand(cmd,para);
						}
						catch(IllegalArgumentException iae) {
							JOptionPane.showMessageDialog(sendPanel, "Missing parameter(s).", "Error", JOptionPane.WARNING_MESSAGE);
						}
						catch(Exception e) {
							JOptionPane.showMessageDialog(sendPanel, "Exception : "+e.getMessage(), "Error", JOptionPane.WARNING_MESSAGE);
						}
					}
				}
			}
		});	//Button Action Listener
		clear.addActionListener(new ActionListener() {
			public synchronized void actionPerformed(ActionEvent ae) {
				String []blank = new String[columns.length];
				for(int i=0; i<blank.length; i++)
					blank[i] = "";
				synchronized(model) {
					for(int i=0; i<rowCount; i++) {
						// Replaces each row in place with blanks rather than emptying the model,
						// so the table keeps its fixed height of rowCount rows.
						model.removeRow(i);
						model.insertRow(i, blank);
					}
				}
			}
		});	//Clear All Action Listener
		varScroll.addMouseWheelListener(new MouseWheelListener() {
			public void mouseWheelMoved(MouseWheelEvent mwe) {
				if(varScroll.getVerticalScrollBar().isVisible()) {
					JScrollBar bar = varScroll.getVerticalScrollBar();
					// Wheel scrolls vertically when that bar is shown, otherwise horizontally;
					// e.g. one notch down moves the bar by 20*1-1 = 19 pixels vertically.
					bar.setValue(bar.getValue()+20*mwe.getWheelRotation()-1);
				} else {
					JScrollBar bar = varScroll.getHorizontalScrollBar();
					bar.setValue(bar.getValue()+30*mwe.getWheelRotation()-1);
				}
			}
		});	//Mouse Action Listener for scrolling the Input Fields
		// Freezing the current preferred sizes keeps the table area from growing or shrinking with
		// the layout.
		table.setPreferredSize(table.getPreferredSize());
		tablePanel.setPreferredSize(tablePanel.getPreferredSize());
	}	//Constructor
	
	/**
	 * Check if remote host is online
	 * 
	 * @return true if remote host is connected, false otherwise (i.e. disconnected)
	 */
	public boolean isOnline(){return member.isConnected();}
	
	/**
	 * Set the long value
	 * 
	 * @param index
	 * @param value
	 * @param format
	 */
	public void update(int index, long value, boolean format) {
		// With format set, the value is treated as epoch milliseconds and shown as a date;
		// otherwise the raw number is shown.
		if(format)
			values[index].setText(sdf.format(new Date(value)));
		else
			values[index].setText(value+"");
	}
	
	/**
	 * Set the boolean value
	 * 
	 * @param index
	 * @param value
	 */
	public void update(int index, boolean value) {values[index].setText(value+"");}
	
	/**
	 * Set the string value
	 * 
	 * @param index
	 * @param value
	 */
	public void update(int index, String value) {values[index].setText(value);}
	
	/**
	 * Change the Buffer value
	 * 
	 * @param using		number of buffers using
	 * @param total		total capacity of the send buffer
	 * @param ack		the size of ACK buffer
	 */
	public void updateBuffer(int using, int total, int ack) {
		buffer.setText("Send Buffer : "+using+"/"+total+" , ACK Buffer : "+ack);
		// The buffer label turns red once the send buffer is full.
		if(using>=total)
			buffer.setForeground(Color.RED);
		else
			buffer.setForeground(Color.BLACK);
	}
	
	/**
	 * Update the last sent message
	 * 
	 * @param lastTaskID
	 */
	public void updateLastSent(long lastTaskID) {
		lastSent.setText(" , Last Sent ID : "+lastTaskID);
	}
	
	/**
	 * Add the received information to Receive Panel Table
	 * 
	 * @param message
	 */
	public void addReceived(FieldNetMessage message) {
		try {
			// The empty statement here is deliberate: PING and PING_ACK messages are dropped
			// unless the pop-up option is ticked, and ACK messages likewise below.
			if((FieldNetMessageType.PING == message.getType() || FieldNetMessageType.PING_ACK == message.getType()) && !this.showPingAndPingAck.isSelected());
			else if(FieldNetMessageType.ACK == message.getType() && !this.showAck.isSelected());
			else {
				synchronized(model) {
					// Trims from the bottom before inserting at the top, so the table never holds
					// more than rowCount rows and the newest message is always row 0.
					while(model.getRowCount()>=rowCount)
						model.removeRow(model.getRowCount()-1);
					// NAK messages show the NAK tag in the Data column instead of the log data.
					if(message.getType() == FieldNetMessageType.NAK)
						model.insertRow(0,new String[] {ssdf.format(message.getArrivalTime()),
							" "+message.getTaskId(),
							" "+message.getType(),
							" "+message.getNakType().getTag()});
					else
						model.insertRow(0,new String[] {ssdf.format(message.getArrivalTime()),
						" "+message.getTaskId(),
						" "+message.getType(),
						" "+message.getLogData(" ")});
				}
			}
		} catch(Exception e) {}
	}
}	//class FieldNetMemberGui
