/*
 * Swing scroll pane for editing the I/O board configuration: the mapping of 16 input bits to
 * trigger sources with per-bit inversion, loop debounce times, vehicle type numbers, the
 * double-deck override, and barrier, motor and communication timings. The constructor builds the
 * widgets, stacks titled panels in one vertical box, registers the instance as listener for its
 * own controls, and calls loadConfig if either config file exists. loadConfig fills the widgets
 * from the encoded file, or else the plain file, then feeds a synthetic version event into
 * itemStateChanged so version-dependent fields agree with what was loaded. Saving turns every
 * widget into nested XML and writes it as the encoded file. Any firmware version other than "1" or
 * "2" locks bits 12 and 13 to FUSET and BL and the barrier model to VERSION_3.
 */
package dksh.io.gui;

import dksh.guitool.BorderTool;
import dksh.guitool.JIntegerChooser;
import dksh.guitool.LookAndFeel;
import dksh.io.BarrierType;
import dksh.io.IOBoard;
import dksh.io.IOBoardLedMode;
import dksh.io.IOBoardTriggerSource;
import dksh.util.FileOperation;
import dksh.util.Xml;
import dksh.util.XmlConfig;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;

/**
 * Serves as the single listener for its buttons, the retry chooser's field, the DSR checkbox, the
 * version combo and the mouse wheel; each handler picks its branch by comparing the event source
 * with the fields.
 */
public class IOBoardConfig extends JScrollPane implements ActionListener, MouseWheelListener, ItemListener{
	
	//components;
	//version
	JPanel miscPanel = new JPanel(new GridLayout(1,3,5,5));
	/**
	 * Items are plain strings, and all version checks compare the selection with "1" and "2", so
	 * "3" takes the locked-mapping path.
	 */
	JComboBox versionSelect = new JComboBox(new String[] { "1", "2", "3"});
	
	//I/O Mapping
	JPanel iomappingPanel = new JPanel(new BorderLayout(5,15));
	/**
	 * One panel per bit, placing that bit's label beside its invert checkbox.
	 */
	JPanel [] srcInvPanel = new JPanel[16];
	/**
	 * Eight rows of four cells, where each row carries bit i and bit i+8.
	 */
	JPanel mappingPanel = new JPanel(new GridLayout(8,4,5,5));  
	JLabel [] mappingBit = new JLabel[16];
	/**
	 * Filled in the constructor with the tags of the mappable trigger sources; every one of the 16
	 * mapping combos shows this same item array.
	 */
	String [] mappingSource;
	/**
	 * Indexed by bit number; the index becomes the element name Bit<i> in both load and save.
	 */
	JComboBox [] mappingIO = new JComboBox[16];
	JCheckBox [] invertIO = new JCheckBox[16];
	
	JButton mappingBasic = new JButton("Basic");
	JButton mappingDefault = new JButton("Default");	
	
	//loop debouncing
	JPanel loopDeboucePanel = new JPanel(new GridLayout(1, 3, 5, 5));
	JIntegerChooser plDebouce = new JIntegerChooser(500, 0, 10000, 100);
	JIntegerChooser asDebouce = new JIntegerChooser(0, 0, 1000, 100);
	JIntegerChooser auxDebouce = new JIntegerChooser(300, 0, 1000, 100);
	//vehicle classes
	JPanel vehiclePanel = new JPanel(new GridLayout(1, 3, 5, 5));
	JIntegerChooser hsVehicle = new JIntegerChooser(1, 0, 999, 1);
	JIntegerChooser auxVehicle = new JIntegerChooser(2, 0, 999, 1);
	JIntegerChooser defaultVeh = new JIntegerChooser(0, 0, 999, 1);
	//double deck override
	JPanel doubleDeckPanel = new JPanel(new GridLayout(2, 1, 5, 5));
	/**
	 * Controls the end-down reset and force arm-up checkboxes and the two RTS choosers, which
	 * start disabled and follow this box through itemStateChanged.
	 */
	JCheckBox dsrCut = new JCheckBox("Enable", false);
	JCheckBox endDownRst = new JCheckBox("EndDown Vehicle Count Reset", false);
	JCheckBox forceArmUp = new JCheckBox("Force ArmUp on Overrided", false);
	JIntegerChooser ackPulseWidth = new JIntegerChooser(1000, 50, 5000, 500);
	JIntegerChooser ackPulseTimeout = new JIntegerChooser(3000, 500, 60000, 500);
	//barrier control
	JPanel armCtrlPanel = new JPanel(new GridLayout(2,3,5,5));
	/**
	 * Items are BarrierType tags; setDefaultIOMapping and itemStateChanged select VERSION_3 and
	 * disable it when the firmware version is not 1 or 2.
	 */
	JComboBox barrrierSelect = new JComboBox(BarrierType.getTags());
	JIntegerChooser armUpRetry = new JIntegerChooser(0, 0, 5, 1);
	JIntegerChooser armUpRetryDelay = new JIntegerChooser(10, 1, 60, 5);
	JIntegerChooser armUpTooLong = new JIntegerChooser(15, 5, 600, 5);
	JIntegerChooser armCtrlPulseWidth = new JIntegerChooser(1000, 200, 3000, 100);
	//motor control
	JPanel motorCtrlPanel = new JPanel(new GridLayout(2,2,5,5));
	JIntegerChooser barcodeTakenMotorStopDelay = new JIntegerChooser(80, 50, 500, 10);
	JLabel ticketTakenDesc = new JLabel("<html>delay time to stop motor after ticket leave inner<br>sensor S2, but keep ticket under outer sensor S1</html>");
	//protocol control
	JPanel commCtrlPanel = new JPanel(new GridLayout(1,3,5,5));
	JIntegerChooser cmdTxInterval = new JIntegerChooser(30, 20, 1000, 10);
	JIntegerChooser cmdEchoTimeout = new JIntegerChooser(200, 50, 1000, 100);
	JIntegerChooser cmdRxTimeout = new JIntegerChooser(500, 50, 3000, 500);

	/**
	 * Placed in the motor control panel but saved and loaded under the TimeControl element.
	 */
	JIntegerChooser scrollingTimeout = new JIntegerChooser(15000, 10000, 30000, 1000);
	
	//led effects
	JComboBox ticketButtonEffect = new JComboBox(IOBoardLedMode.getFilteredTags());
	JComboBox receiptSensorEffect = new JComboBox(IOBoardLedMode.getFilteredTags());
	
	//config
	final JButton saveConfig = new JButton("Save");
	//Vert holder
	Box vert = Box.createVerticalBox();
	
	/**
	 * Each value is read inside its own try block, so a missing or malformed element leaves that
	 * widget at its current value without stopping the rest of the load.
	 */
	private void loadConfig() {
		XmlConfig xmlConfig = null;
		try {
			// The encoded file is tried first, with the same byte key that the save path writes it
			// with; any failure falls through to the plain file.
			xmlConfig = new XmlConfig(IOBoard.ENCODED_CONFIG, "IOBoard", (byte) 27);
		}catch(Exception e) {
			try {
				xmlConfig = new XmlConfig(IOBoard.CONFIG, "IOBoard");
			}catch(Exception ee) {
				JOptionPane.showMessageDialog(IOBoardConfig.this, "Fail to load Config.\nException : " + e.getMessage(), "IO Board Config", JOptionPane.ERROR_MESSAGE);
			}
		}
		// Neither file could be parsed, so the widgets keep their constructor defaults.
		if(null == xmlConfig) return;
		
		try {
			// A non-editable JComboBox ignores an item not in its list, so an unknown version
			// string keeps the current selection.
			try { versionSelect.setSelectedItem(xmlConfig.getString("Version")); }catch(Exception e) {}
			
			try { armUpRetry.setValue(xmlConfig.getInt("TimeControl", "ArmUpRetryTime")); }catch(Exception e) {}
			try { armUpTooLong.setValue(xmlConfig.getInt("TimeControl", "ArmUpTooLongTimer")); }catch(Exception e) {}	
			try { armUpRetryDelay.setValue(xmlConfig.getInt("TimeControl", "ArmUpRetryDelay")); }catch(Exception e) {}
			try { cmdTxInterval.setValue(xmlConfig.getInt("TimeControl", "CommandTxInterval")); }catch(Exception e) {}
			try { cmdEchoTimeout.setValue(xmlConfig.getInt("TimeControl", "CommandEchoTimeout")); }catch(Exception e) {}
			try { cmdRxTimeout.setValue(xmlConfig.getInt("TimeControl", "CommandRxTimeout")); }catch(Exception e) {}
			try { scrollingTimeout.setValue(xmlConfig.getInt("TimeControl", "ScrollingTimeout")); }catch(Exception e) {}
			try { armCtrlPulseWidth.setValue(xmlConfig.getInt("TimeControl", "ArmControlPulseWidth")); }catch(Exception e) {}
			try { barcodeTakenMotorStopDelay.setValue(xmlConfig.getInt("TimeControl", "AbsentDetectMotorStopDelay")); }catch(Exception e) {}
					
			for(int i=0; i<mappingIO.length; i++) {
				try {
					// Each combo shows tags, so the resolved enum is turned back into its tag; a
					// value that resolves to null keeps the default mapping for that bit.
					IOBoardTriggerSource mapping = IOBoardTriggerSource.getEnum(xmlConfig.getString("Scan", "Mapping", "Bit" + i));
					if(null != mapping)
						mappingIO[i].setSelectedItem(mapping.getTag());
				}catch(Exception e) {}
			}	
			for(int i=0; i<invertIO.length; i++) {
				try{ invertIO[i].setSelected(xmlConfig.getBoolean("Scan", "Invert", "Bit" + i)); }catch(Exception e) {}			
			}
					
			try{ plDebouce.setValue(xmlConfig.getInt("Debouncing", "PL")); }catch(Exception e) {}
			try{ asDebouce.setValue(xmlConfig.getInt("Debouncing", "AS")); }catch(Exception e) {}
			try{ auxDebouce.setValue(xmlConfig.getInt("Debouncing", "AUX")); }catch(Exception e) {}
			try{ hsVehicle.setValue(xmlConfig.getInt("VehicleType", "HeightSensor")); }catch(Exception e) {}
			try{ auxVehicle.setValue(xmlConfig.getInt("VehicleType", "AuxLoop")); }catch(Exception e) {}
			try{ defaultVeh.setValue(xmlConfig.getInt("VehicleType", "Default")); }catch(Exception e) {}
			
			try { 
				BarrierType configBarrierType = BarrierType.getEnum(xmlConfig.getString("Barrier", "Type"));
				if(null != configBarrierType)
					barrrierSelect.setSelectedItem(configBarrierType.getTag());
			}catch(Exception e) {}
			
			try{ dsrCut.setSelected(xmlConfig.getBoolean("DoubleDeck", "DSRCutPresent")); }catch(Exception e) {}
			// Two element names are accepted: DSRCutPresent first, then DSRCutPresence, the one
			// the save path writes, only if the first did not select the box.
			if(!dsrCut.isSelected()) try{ dsrCut.setSelected(xmlConfig.getBoolean("DoubleDeck", "DSRCutPresence")); }catch(Exception e) {}
			// The four dependent settings are only read when the override is on; otherwise they
			// keep their defaults.
			if(dsrCut.isSelected()) {
				try { endDownRst.setSelected(xmlConfig.getBoolean("DoubleDeck", "EndDownReset")); }catch(Exception e) {}
				try { forceArmUp.setSelected(xmlConfig.getBoolean("DoubleDeck", "ForceArmUp")); }catch(Exception e) {}
				try { ackPulseWidth.setValue(xmlConfig.getInt("DoubleDeck", "ACKPulseWidth")); }catch(Exception e) {}
				try { ackPulseTimeout.setValue(xmlConfig.getInt("DoubleDeck", "ACKPulseTimeout")); }catch(Exception e) {}
			}
			// A synthetic event with the version combo as source runs the version branch, which in
			// turn reruns the DSR branch; under version 3 this clears both double-deck checkboxes
			// and sets the RTS values to 50 and 500, whatever was loaded.
			this.itemStateChanged(new ItemEvent(this.versionSelect, 0, 0, 0));
		}catch(Exception e) {
			JOptionPane.showMessageDialog(IOBoardConfig.this, "Fail to load Config.\nException : " + e.getMessage(), "IO Board Config", JOptionPane.ERROR_MESSAGE);
		}
	}
	
	//Consturctor
	public IOBoardConfig() {
		// No view yet, since the vertical box is set as the viewport view later; only vertical
		// scrolling is offered.
		super(null, VERTICAL_SCROLLBAR_AS_NEEDED, HORIZONTAL_SCROLLBAR_NEVER);
		
		// The two empty labels fill the other cells of the 1x3 grid, so the version combo takes a
		// third of the width.
		miscPanel.add(BorderTool.addTitledBorder(versionSelect, "Firmware Version"));
		miscPanel.add(new JLabel(""));
		miscPanel.add(new JLabel(""));
		
		//make bit mapping		
		mappingSource = new String[IOBoardTriggerSource.getMappableEnum().length];
		for(int i=0; i< mappingSource.length; i++) {
			mappingSource[i] = IOBoardTriggerSource.getMappableEnum()[i].getTag();
		}
		for(int i=0; i<mappingBit.length; i++) {
			mappingBit[i] = new JLabel("Bit " + i + " : ", JLabel.CENTER);		
			mappingIO[i] = new JComboBox(mappingSource);
			// Bits 12 and 13 are the sensors named in the tooltip, so both their combos and their
			// invert boxes are disabled.
			if(i == 12 || i == 13) {
				mappingIO[i].setEnabled(false);
				mappingIO[i].setToolTipText("<html>S1 and S2 are monitored by IO Board and cannot be mapped.<br>Check wiring if S1 and S2 found inverted.</html>");
			}
			srcInvPanel[i] = new JPanel(new GridLayout(1,2,5,5));
			invertIO[i] = new JCheckBox("Invert");
			if(i == 12 || i == 13) invertIO[i].setEnabled(false);
			srcInvPanel[i].add(mappingBit[i]);
			srcInvPanel[i].add(invertIO[i]);
		}
		
		// Row 0 holds bit 0 and bit 8, row 7 holds bit 7 and bit 15, giving bits 0 to 7 on the
		// left and 8 to 15 on the right.
		for(int i=0; i<8; i++) {
			mappingPanel.add(srcInvPanel[i]);
			mappingPanel.add(BorderTool.addComboBoxBorder(mappingIO[i]));
			mappingPanel.add(srcInvPanel[i+8]);
			mappingPanel.add(BorderTool.addComboBoxBorder(mappingIO[i+8]));
		}
		// Applied before any config is loaded; the version combo is still on its first item, "1",
		// so bits 12 and 13 get their filtered defaults and the barrier stays selectable.
		this.setDefaultIOMapping(false);
		iomappingPanel.add(this.mappingPanel, BorderLayout.CENTER);
		// This local panel shadows the mappingPanel field, so the grid above is reached through
		// this.mappingPanel while this one holds the two reset buttons.
		JPanel mappingPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 5,5));
		mappingPanel.add(BorderTool.getFixedSizeItem(this.mappingBasic));
		mappingPanel.add(BorderTool.getFixedSizeItem(this.mappingDefault));
		iomappingPanel.add(mappingPanel, BorderLayout.SOUTH);
		
		//loop debounce
		loopDeboucePanel.add(BorderTool.addTitledBorder(plDebouce, IOBoardTriggerSource.PL.getTag()));
		loopDeboucePanel.add(BorderTool.addTitledBorder(asDebouce, IOBoardTriggerSource.AS.getTag()));
		loopDeboucePanel.add(BorderTool.addTitledBorder(auxDebouce, IOBoardTriggerSource.AUX.getTag()));
		//vehicle classes
		vehiclePanel.add(BorderTool.addTitledBorder(hsVehicle, "Height Sensor"));
		vehiclePanel.add(BorderTool.addTitledBorder(auxVehicle, "Aux Loop"));
		vehiclePanel.add(BorderTool.addTitledBorder(defaultVeh, "Default"));
		//double deck
		JPanel ddPanel2 = new JPanel(new GridLayout(1, 2, 5, 5));
		ddPanel2.add(endDownRst);
		ddPanel2.add(forceArmUp);
		
		JPanel ddPanel1 = new JPanel(new BorderLayout(5, 5));
		ddPanel1.add(BorderTool.addTitledBorder(dsrCut, "DSR Presence Override"), BorderLayout.CENTER);
		ddPanel1.add(BorderTool.addTitledBorder(ddPanel2, "Functions"), BorderLayout.EAST);
		
		JPanel ddPanel3 = new JPanel(new GridLayout(1, 2, 5, 5));
		ddPanel3.add(BorderTool.addTitledBorder(ackPulseWidth, "RTS Pulse Width (ms)"));
		ddPanel3.add(BorderTool.addTitledBorder(ackPulseTimeout, "RTS Timeout (ms)"));
		doubleDeckPanel.add(ddPanel1);
		doubleDeckPanel.add(ddPanel3);
		
		// Disabled until the DSR override is checked; itemStateChanged enables them.
		endDownRst.setEnabled(false);
		forceArmUp.setEnabled(false);
		ackPulseWidth.setEnabled(false);
		ackPulseTimeout.setEnabled(false);
		//barrier control
		armCtrlPanel.add(BorderTool.addTitledBorder(barrrierSelect, "Model"));
		armCtrlPanel.add(BorderTool.addTitledBorder(armCtrlPulseWidth, "Arm Up/Down Pulse Width (ms)"));
		armCtrlPanel.add(BorderTool.addTitledBorder(armUpTooLong, "Arm Up Too Long Timer (s)"));
		armCtrlPanel.add(BorderTool.addTitledBorder(armUpRetry, "Arm Up Retry (count)"));
		armCtrlPanel.add(BorderTool.addTitledBorder(armUpRetryDelay, "Arm Up Retry Delay (s)"));
		// Empty label filling the sixth cell of the 2x3 grid.
		armCtrlPanel.add(new JLabel(""));
		
		// Starts disabled because the default retry count is 0; actionPerformed enables it when
		// the count becomes positive.
		armUpRetryDelay.setEnabled(false);
		//motor control
		ticketTakenDesc.setForeground(Color.DARK_GRAY);
		motorCtrlPanel.add(BorderTool.addTitledBorder(barcodeTakenMotorStopDelay, "Ticket Taken Detect Delay Time (ms)"));
		motorCtrlPanel.add(ticketTakenDesc);
		motorCtrlPanel.add(BorderTool.addTitledBorder(scrollingTimeout, "Ticket Capture / Eject Timeout (ms)"));
		//protocol control
		commCtrlPanel.add(BorderTool.addTitledBorder(cmdTxInterval, "Command Tx Interval (ms)"));
		commCtrlPanel.add(BorderTool.addTitledBorder(cmdEchoTimeout, "Command Echo Timeout (ms)"));
		commCtrlPanel.add(BorderTool.addTitledBorder(cmdRxTimeout, "Disconnect Timeout (ms)"));
				
		vert.add(this.miscPanel);
		vert.add(Box.createVerticalStrut(5));
		
		vert.add(BorderTool.addTitledBorder(iomappingPanel, "I/O Mapping"));
		vert.add(Box.createVerticalStrut(5));
		vert.add(BorderTool.addTitledBorder(loopDeboucePanel, "Loop Debouncing Value (ms)"));
		vert.add(Box.createVerticalStrut(5));
		vert.add(BorderTool.addTitledBorder(vehiclePanel, "Vehicle Type Mapping"));
		vert.add(Box.createVerticalStrut(5));
		vert.add(BorderTool.addTitledBorder(doubleDeckPanel, "Double Deck"));
		vert.add(Box.createVerticalStrut(5));
		vert.add(BorderTool.addTitledBorder(armCtrlPanel, "Barrier Control"));
		vert.add(Box.createVerticalStrut(5));
		vert.add(BorderTool.addTitledBorder(motorCtrlPanel, "Motor Control"));
		vert.add(Box.createVerticalStrut(5));
		vert.add(BorderTool.addTitledBorder(commCtrlPanel, "Communication Control"));
		vert.add(Box.createVerticalStrut(10));
		vert.add(BorderTool.getFixedSizeItem(this.saveConfig));
		vert.add(Box.createVerticalStrut(20));
		this.setViewportView(this.vert);
		
		//action
		this.addMouseWheelListener(this);
		mappingDefault.addActionListener(this);
		mappingBasic.addActionListener(this);
		dsrCut.addItemListener(this);
		// The listener sits on the chooser's field, so the retry delay's enabled state only
		// changes when that field fires an action event.
		armUpRetry.getField().addActionListener(this);
		saveConfig.addActionListener(this);
		this.versionSelect.addItemListener(this);
		
		// With neither file present the defaults set above stay in place.
		if(IOBoard.ENCODED_CONFIG.exists() || IOBoard.CONFIG.exists())
			this.loadConfig();
	}
		
	/**
	 * Bit i gets the tag of entry i of the filtered enum, so that array must hold at least 16
	 * entries. The basic variant sets the bits whose default is BPWR, DR, BDR, BP or AF to NO_USE
	 * and keeps the others.
	 */
	private void setDefaultIOMapping(boolean basic) {
		for(int i=0; i<mappingIO.length; i++) {
			if(basic && (
					IOBoardTriggerSource.getFilteredEnum()[i] == IOBoardTriggerSource.BPWR ||
					IOBoardTriggerSource.getFilteredEnum()[i] == IOBoardTriggerSource.DR ||
					IOBoardTriggerSource.getFilteredEnum()[i] == IOBoardTriggerSource.BDR ||
					IOBoardTriggerSource.getFilteredEnum()[i] == IOBoardTriggerSource.BP ||
					IOBoardTriggerSource.getFilteredEnum()[i] == IOBoardTriggerSource.AF)) {
				mappingIO[i].setSelectedItem(IOBoardTriggerSource.NO_USE.getTag());
			} else {
				mappingIO[i].setSelectedItem(IOBoardTriggerSource.getFilteredEnum()[i].getTag());	
			}				
		}	
		// Version 3 path: bits 12 and 13 take FUSET and BL instead of their filtered defaults, and
		// the barrier model is forced and locked.
		if(!((String)this.versionSelect.getSelectedItem()).equals("1") && !((String)this.versionSelect.getSelectedItem()).equals("2")) {
			mappingIO[12].setEditable(true);
			mappingIO[12].setSelectedItem(IOBoardTriggerSource.FUSET.getTag());
			mappingIO[13].setEditable(true);
			mappingIO[13].setSelectedItem(IOBoardTriggerSource.BL.getTag());
			barrrierSelect.setSelectedItem(BarrierType.VERSION_3.getTag());
			barrrierSelect.setEnabled(false);
		}else {
			mappingIO[12].setEditable(false);
			mappingIO[12].setSelectedItem(IOBoardTriggerSource.getFilteredEnum()[12].getTag());
			mappingIO[13].setEditable(false);
			mappingIO[13].setSelectedItem(IOBoardTriggerSource.getFilteredEnum()[13].getTag());
			barrrierSelect.setEnabled(true);
		}
	}

	/**
	 * Swing fires one event for the item deselected and one for the item selected, so a version
	 * change runs this handler twice; both passes set the same state.
	 */
	public void itemStateChanged(ItemEvent ie) {
		if(ie.getSource().equals(this.dsrCut)) {
			//dsrCut enabled only for version 1 and 2
			if(!((String)this.versionSelect.getSelectedItem()).equals("1") && !((String)this.versionSelect.getSelectedItem()).equals("2")) {
				this.endDownRst.setSelected(false);
				this.forceArmUp.setSelected(false);				
				this.endDownRst.setEnabled(false);
				this.forceArmUp.setEnabled(false);
				
				this.ackPulseWidth.setValue(50);
				this.ackPulseTimeout.setValue(500);
				this.ackPulseWidth.setEnabled(false);
				this.ackPulseTimeout.setEnabled(false);
			}else {
				// For versions 1 and 2 each dependent control simply follows the checkbox; their
				// values are left as they are.
				this.endDownRst.setEnabled(this.dsrCut.isSelected());
				this.forceArmUp.setEnabled(this.dsrCut.isSelected());
				
				this.ackPulseWidth.setEnabled(this.dsrCut.isSelected());
				this.ackPulseTimeout.setEnabled(this.dsrCut.isSelected());
			}
		}else if(ie.getSource().equals(this.versionSelect)) {
			//different version = different io mapping
			if(!((String)this.versionSelect.getSelectedItem()).equals("1") && !((String)this.versionSelect.getSelectedItem()).equals("2")) {
				this.mappingIO[12].setEditable(true);
				this.mappingIO[12].setSelectedItem(IOBoardTriggerSource.FUSET.getTag());
				this.mappingIO[12].setToolTipText(null);
				this.mappingIO[13].setEditable(true);
				this.mappingIO[13].setSelectedItem(IOBoardTriggerSource.BL.getTag());	
				this.mappingIO[13].setToolTipText(null);
				barrrierSelect.setSelectedItem(BarrierType.VERSION_3.getTag());
				barrrierSelect.setEnabled(false);
			}else {				
				this.mappingIO[12].setSelectedItem(IOBoardTriggerSource.getFilteredEnum()[12].getTag());
				this.mappingIO[12].setToolTipText("<html>S1 and S2 are monitored by IO Board and cannot be mapped.<br>Check wiring if S1 and S2 found inverted.</html>");
				this.mappingIO[13].setSelectedItem(IOBoardTriggerSource.getFilteredEnum()[13].getTag());	
				this.mappingIO[13].setToolTipText("<html>S1 and S2 are monitored by IO Board and cannot be mapped.<br>Check wiring if S1 and S2 found inverted.</html>");
				barrrierSelect.setEnabled(true);
			}
			// Reruns the DSR branch, because whether the double-deck controls may be enabled
			// depends on the version just chosen.
			this.itemStateChanged(new ItemEvent(this.dsrCut, 0,0,0 ));
		}
	}
	
	/**
	 * Handles the two mapping reset buttons, the retry count field and the save button.
	 */
	public void actionPerformed(ActionEvent ae) {
		if(ae.getSource().equals(this.mappingDefault)) {
			int action = JOptionPane.showConfirmDialog(IOBoardConfig.this, 
					"Reset default I/O Mapping ?", "IO Board Config", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
			// showConfirmDialog returns 0 for Yes; No or closing the dialog gives another value
			// and leaves the mapping untouched.
			if(0 != action) return;	
			this.setDefaultIOMapping(false);
		}else if(ae.getSource().equals(this.mappingBasic)) {
			int action = JOptionPane.showConfirmDialog(IOBoardConfig.this, 
					"Reset basic I/O Mapping ?", "IO Board Config", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
			if(0 != action) return;	
			this.setDefaultIOMapping(true);
		}else if(ae.getSource().equals(this.armUpRetry.getField())) {
			// For example, a count of 0 disables the delay chooser, and 2 enables it.
			this.armUpRetryDelay.setEnabled(this.armUpRetry.getValue() > 0);
		}else if(ae.getSource().equals(this.saveConfig)) {
			// The document is built by nesting Xml.add(content, tag) calls, innermost first, and
			// wrapped in the IOBoard root at the end; each tag must match the name loadConfig
			// reads.
			try {
				//create save config here	
				String config = "";
		
				//version
				config += Xml.add("" + this.versionSelect.getSelectedItem(), "Version");
				
				//I/O Mapping
				String scan = "";
				String mapping = "";
				for(int i=0; i<mappingIO.length; i++) {
					// The combo holds a tag, the enum is resolved from it and written as the
					// enum's string; a bit whose item does not resolve is left out, so on reload
					// it keeps its default.
					IOBoardTriggerSource iobts = IOBoardTriggerSource.getEnum("" + mappingIO[i].getSelectedItem());
					if(null != iobts)
						mapping += Xml.add(iobts.toString(), "Bit" + i);
				}
				scan += Xml.add(mapping, "Mapping");
				String invert = "";
				for(int i=0; i<invertIO.length; i++) {
					// Unlike the mapping, every bit's invert flag is written, as "true" or
					// "false".
					invert += Xml.add(invertIO[i].isSelected() ? "true" : "false", "Bit" + i);
				}
				scan += Xml.add(invert, "Invert");
				config += Xml.add(scan, "Scan");
				//loop debouncing
				String debouncing = "";
				debouncing += Xml.add("" + this.plDebouce.getValue(), "PL");
				debouncing += Xml.add("" + this.asDebouce.getValue(), "AS");
				debouncing += Xml.add("" + this.auxDebouce.getValue(), "AUX");
				config += Xml.add(debouncing, "Debouncing");
				//vehicle type mapping
				String vehicle = "";
				vehicle += Xml.add("" + this.hsVehicle.getValue(), "HeightSensor");
				vehicle += Xml.add("" + this.auxVehicle.getValue(), "AuxLoop");
				vehicle += Xml.add("" + this.defaultVeh.getValue(), "Default");
				config += Xml.add(vehicle, "VehicleType");
				//barrier
				BarrierType bt = BarrierType.getEnum("" + this.barrrierSelect.getSelectedItem());
				// A barrier selection that does not resolve is saved as VIRTUAL.
				if(null != bt) {
					String barrier = Xml.add(bt.toString(), "Type");
					config += Xml.add(barrier, "Barrier");
				}else {
					String barrier = Xml.add(BarrierType.VIRTUAL.toString(), "Type");
					config += Xml.add(barrier, "Barrier");
				}
				//double deck
				String doubleDeck = "";
				// Written as DSRCutPresence; loadConfig also accepts DSRCutPresent when reading.
				doubleDeck += Xml.add(dsrCut.isSelected() ? "true" : "false", "DSRCutPresence");
				doubleDeck += Xml.add(endDownRst.isSelected() ? "true" : "false", "EndDownReset");
				doubleDeck += Xml.add(forceArmUp.isSelected() ? "true" : "false", "ForceArmUp");
				// The RTS values are saved even when the override is off, but loadConfig only
				// reads them back when it is on.
				doubleDeck += Xml.add("" + this.ackPulseWidth.getValue(), "ACKPulseWidth");
				doubleDeck += Xml.add("" + this.ackPulseTimeout.getValue(), "ACKPulseTimeout");
				config += Xml.add(doubleDeck, "DoubleDeck");
				
				//timing control
				String timeCtrl = "";
				timeCtrl += Xml.add("" + this.armUpRetry.getValue(), "ArmUpRetryTime");
				timeCtrl += Xml.add("" + this.armUpRetryDelay.getValue(), "ArmUpRetryDelay");
				timeCtrl += Xml.add("" + this.armUpTooLong.getValue(), "ArmUpTooLongTimer");
				timeCtrl += Xml.add("" + this.cmdTxInterval.getValue(), "CommandTxInterval");
				timeCtrl += Xml.add("" + this.cmdEchoTimeout.getValue(), "CommandEchoTimeout");
				timeCtrl += Xml.add("" + this.cmdRxTimeout.getValue(), "CommandRxTimeout");
				
				timeCtrl += Xml.add("" + this.armCtrlPulseWidth.getValue(), "ArmControlPulseWidth");
				timeCtrl += Xml.add("" + this.barcodeTakenMotorStopDelay.getValue(), "AbsentDetectMotorStopDelay");
				
				timeCtrl += Xml.add("" + this.scrollingTimeout.getValue(), "ScrollingTimeout");
				
				config += Xml.add(timeCtrl, "TimeControl");
				
				config = Xml.add(config, "IOBoard");
				
				
				// Saving always writes the encoded file; in this class the plain CONFIG file is
				// only read.
				FileOperation.writeEncodedFile(IOBoard.ENCODED_CONFIG, config, (byte) 27);
				JOptionPane.showMessageDialog(IOBoardConfig.this, "Config file saved successfully.", "IO Board Config", JOptionPane.INFORMATION_MESSAGE);
			}catch(Exception e) {
				JOptionPane.showMessageDialog(IOBoardConfig.this, "Fail to save Config.\nException : " + e.getMessage(), "IO Board Config", JOptionPane.ERROR_MESSAGE);
			}
		}
	}
	
	/**
	 * Scrolls 50 pixels per notch minus one: one notch down (rotation 1) moves the bar by 49, one
	 * notch up (rotation -1) by -51.
	 */
	public void mouseWheelMoved(MouseWheelEvent mwe) {	
		JScrollBar bar = this.getVerticalScrollBar();
		bar.setValue(bar.getValue() + (50 * mwe.getWheelRotation()) - 1);
	}
	
	//main method for testing
	public static void main(String [] args) {
		try {
			LookAndFeel.setDefault();
			JOptionPane.showMessageDialog(null, new IOBoardConfig(), "IOBoard Config", JOptionPane.PLAIN_MESSAGE);
		}catch(Exception e) {
			e.printStackTrace();
		}
		System.exit(0);
	}
}
