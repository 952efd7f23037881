/*
 * Shows a scrollable form for the WeJoin barrier's cycle time and its schedule-down delay and
 * keeps them in an XML file at the path BarrierType.WEJOIN supplies. The constructor builds a
 * caution notice and two titled chooser panels. It registers this pane for wheel scrolling and
 * button events, then calls loadConfig so stored values replace the initial ones. Pressing Save
 * turns the chooser values into XML under a Barrier root and writes the file. Load and save
 * failures are reported in dialogs, not thrown. The element names written on save and read on load
 * must stay in step.
 */
package dksh.io.gui;

import dksh.guitool.BorderTool;
import dksh.guitool.JIntegerChooser;
import dksh.io.BarrierType;
import dksh.util.FileOperation;
import dksh.util.Xml;
import dksh.util.XmlConfig;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.io.File;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;

public class WeJoinConfig extends JScrollPane implements ActionListener, MouseWheelListener {
  
  Box vert = Box.createVerticalBox();
  
  /**
   * Shown in the Caution border at the top of the form.
   */
  JLabel requirement = new JLabel("<html>EndUp trigger MUST be connected for WeJoin barrier.</html>");
  
  JIntegerChooser maxTimeForArmUpDown = new JIntegerChooser(3000, 1000, 10000, 1000);
  JLabel maxTimeForArmUpDownDesc = new JLabel("<html>Maximum time for barrier move from bottom to top (UP) / top to bottom (DOWN).</html>");
  
  JIntegerChooser scheduleDownAfterProtection = new JIntegerChooser(0, 0, 10000, 500);
  JLabel scheduleDownAfterProtectionDesc = new JLabel("<html><font style=\"color:red;\">CAUTION : USING THIS FUNCTION MAY HIT PASSING PEDESTRIAN!!!</font><br><br>Monitor EndUp trigger between ArmDown signal sent and EndDown triggered,<br>schedule another ArmDown signal when barrier protection activated.<br>MUST connect EndDown trigger for this function or set 0 to disable.</html>");
  
  final JButton saveConfig = new JButton("Save");
  
  private void loadConfig() {
    // load config from file and fill the value on screen
    try {
      XmlConfig xmlConfig = new XmlConfig(BarrierType.WEJOIN.getConfig(), "Barrier");
      if (null == xmlConfig || "".equals(xmlConfig)) {
        return;  // load default (first time setup)
      }

      BarrierType configFor = BarrierType.getEnum(xmlConfig.getString("Type"));
      // A file for another barrier type aborts loading before either chooser is touched, and the
      // error dialog is shown instead.
      if (null == configFor || BarrierType.WEJOIN != configFor) {
        throw new Exception("config file not for WeJoin type");
      }

      try {
        // The cycle-time chooser is loaded only from this key; the second key it is saved under is
        // not read back here.
        maxTimeForArmUpDown.setValue(xmlConfig.getInt("Parameter", "ArmDownProhibitedTimeAfterSuccessArmUpWhenEPTriggerNotAvailable"));
      } catch (Exception exf) { }

      try {
        // In its own try so that a missing entry for this key still lets the cycle time above keep
        // its loaded value.
        scheduleDownAfterProtection.setValue(xmlConfig.getInt("Parameter", "ScheduleDownAfterBarrierProtection"));
      } catch (Exception exf) { }

    } catch (Exception e) {
      // Also shows the wrong-type message thrown above.
      JOptionPane.showMessageDialog(this, "Fail to load Config.\nException : " + e.getMessage(), "WeJoin Config", JOptionPane.ERROR_MESSAGE);
    }
  }  // loadConfig()
  
  public WeJoinConfig() {
    super((Component) null, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

    // The requirement notice goes first so it is the first thing in view.
    vert.add(BorderTool.addTitledBorder(requirement, "Caution"));
    
    JPanel maxTimeForArmUpDownPanel = new JPanel(new BorderLayout(5, 5));
    maxTimeForArmUpDownDesc.setForeground(Color.DARK_GRAY);
    maxTimeForArmUpDownPanel.add(maxTimeForArmUpDownDesc, BorderLayout.CENTER);
    maxTimeForArmUpDownPanel.add(maxTimeForArmUpDown, BorderLayout.NORTH);
    vert.add(Box.createVerticalStrut(10));
    vert.add(BorderTool.addTitledBorder(maxTimeForArmUpDownPanel, "Max Up/Down Cycle Time (ms)"));
    
    JPanel scheduleDownPanel = new JPanel(new BorderLayout(5, 5));
    scheduleDownAfterProtectionDesc.setForeground(Color.DARK_GRAY);
    scheduleDownPanel.add(scheduleDownAfterProtectionDesc, BorderLayout.CENTER);
    scheduleDownPanel.add(scheduleDownAfterProtection, BorderLayout.NORTH);
    vert.add(Box.createVerticalStrut(10));
    vert.add(BorderTool.addTitledBorder(scheduleDownPanel, "Schedule Down After Protection (ms)"));
    
    vert.add(Box.createVerticalStrut(10));
    vert.add(BorderTool.getFixedSizeItem(saveConfig));
    // The trailing strut leaves 200 pixels of empty space below the Save button.
    vert.add(Box.createVerticalStrut(200));

    this.setViewportView(vert);
    this.addMouseWheelListener(this);
    saveConfig.addActionListener(this);
    maxTimeForArmUpDown.getField().addActionListener(this);

    // Called after layout and listener setup so loaded values fill finished choosers.
    loadConfig();
  }
  
  public void mouseWheelMoved(MouseWheelEvent mwe) {
    JScrollBar bar = this.getVerticalScrollBar();
    // Moves 50 pixels per wheel notch minus one: from 100, one notch down gives 149 and one notch
    // up gives 49.
    bar.setValue(bar.getValue() + 50*mwe.getWheelRotation() - 1);
  }

  public void actionPerformed(ActionEvent ae) {
    // Only the Save button triggers a write; events from any other source fall through.
    if(ae.getSource().equals(saveConfig)) {
      try {
        // construct the configuration content
        String config = "";
        // Type is written first so that loadConfig's type check recognises the file as WeJoin.
        config += Xml.add(BarrierType.WEJOIN.getTag(), "Type", 1);
        
        String parameter = "";
        // The cycle-time value is written under this key and again under the permission-time key
        // below, with the schedule-down delay between them.
        parameter += Xml.add("" + maxTimeForArmUpDown.getValue(), "ArmDownProhibitedTimeAfterSuccessArmUpWhenEPTriggerNotAvailable", 2);
        // This key must match the one loadConfig reads for the schedule-down chooser.
        parameter += Xml.add("" + scheduleDownAfterProtection.getValue(), "ScheduleDownAfterBarrierProtection", 2);
        parameter += Xml.add("" + maxTimeForArmUpDown.getValue(), "ScheduleDownAfterBarrierProtectionPermissionTime", 2, true);
        
        config += Xml.add(parameter, "Parameter", 1, true);
        config = Xml.add(config, "Barrier");

        // Overwrites the file loadConfig reads; any exception skips the success dialog and reports
        // the failure instead.
        FileOperation.writeFile(new File(BarrierType.WEJOIN.getConfig()), config);

        JOptionPane.showMessageDialog(this, "Config file saved successfully.", "WeJoin Config", JOptionPane.INFORMATION_MESSAGE);
      } catch (Exception e) {
        JOptionPane.showMessageDialog(this, "Fail to save Config.\nException : " + e.getMessage(), "WeJoin Config", JOptionPane.ERROR_MESSAGE);
      }
    } 
  }
}
