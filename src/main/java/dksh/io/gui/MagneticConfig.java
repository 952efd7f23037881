/*
 * Shows a scrollable form for the two magnetic-barrier blocking times and keeps them in an XML
 * file at the path BarrierType.MAGNETIC supplies. The constructor lays out the form and registers
 * this pane for wheel scrolling and for the Save button. It then calls loadConfig, so values from
 * the file replace the choosers' initial values. actionPerformed builds XML from the current
 * chooser values and writes it back. The element names it writes are the ones loadConfig reads, so
 * both must change together, and failures on either path show an error dialog instead of being
 * thrown.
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

public class MagneticConfig extends JScrollPane implements ActionListener, MouseWheelListener {
  
  /**
   * The single column that becomes the viewport view; each panel and spacer is appended to it in
   * display order.
   */
  Box vert = Box.createVerticalBox();
  
  JIntegerChooser armUpAfterArmDownBlocking = new JIntegerChooser(0, 0, 1000, 50);
  JLabel armUpAfterArmDownDesc = new JLabel("<html>Blocking time for sending ArmUp after an ArmDown.</html>");
  
  JIntegerChooser armDownAfterArmUpBlocking = new JIntegerChooser(0, 0, 1000, 50);
  JLabel armDownAfterArmUpDesc = new JLabel("<html>Blocking time for sending ArmDown after an ArmUp.</html>");
  
  final JButton saveConfig = new JButton("Save");
  
  private void loadConfig() {
    // load config from file and fill the value on screen
    try {
      XmlConfig xmlConfig = new XmlConfig(BarrierType.MAGNETIC.getConfig(), "Barrier");
      if (null == xmlConfig || "".equals(xmlConfig)) {
        return;  // load default (first time setup)
      }

      BarrierType configFor = BarrierType.getEnum(xmlConfig.getString("Type"));
      // A file for another barrier type is rejected before any value is applied, so both choosers
      // keep their initial values.
      if (null == configFor || BarrierType.MAGNETIC != configFor) {
        throw new Exception("config file not for Magnetic type");
      }

      // Each parameter is read in its own try, so a missing or unreadable entry leaves only that
      // chooser at its initial value while the other still loads.
      try {
        armUpAfterArmDownBlocking.setValue(xmlConfig.getInt("Parameter", "armUpAfterArmDownBlocking"));
      } catch (Exception exf) { }

      try {
        armDownAfterArmUpBlocking.setValue(xmlConfig.getInt("Parameter", "armDownAfterArmUpBlocking"));
      } catch (Exception exf) { }

    } catch (Exception e) {
      // Also reached by the wrong-type exception above, whose message then appears in the dialog.
      JOptionPane.showMessageDialog(this, "Fail to load Config.\nException : " + e.getMessage(), "Magnetic Config", JOptionPane.ERROR_MESSAGE);
    }
  }  // loadConfig()
  
  public MagneticConfig() {
    // The view starts null and the filled box is set later; horizontal scrolling is off, so the
    // form only scrolls vertically.
    super((Component) null, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

    JPanel armUpAfterArmDownPanel = new JPanel(new BorderLayout(5, 5));
    armUpAfterArmDownDesc.setForeground(Color.DARK_GRAY);
    armUpAfterArmDownPanel.add(armUpAfterArmDownDesc, BorderLayout.CENTER);
    // In each titled panel the chooser sits above its description.
    armUpAfterArmDownPanel.add(armUpAfterArmDownBlocking, BorderLayout.NORTH);
    vert.add(BorderTool.addTitledBorder(armUpAfterArmDownPanel, "ArmUp Blocking Time (ms)"));
    
    JPanel armDownAfterArmUpPanel = new JPanel(new BorderLayout(5, 5));
    armDownAfterArmUpDesc.setForeground(Color.DARK_GRAY);
    armDownAfterArmUpPanel.add(armDownAfterArmUpDesc, BorderLayout.CENTER);
    armDownAfterArmUpPanel.add(armDownAfterArmUpBlocking, BorderLayout.NORTH);
    vert.add(Box.createVerticalStrut(10));
    vert.add(BorderTool.addTitledBorder(armDownAfterArmUpPanel, "ArmDown Blocking Time (ms)"));
    
    vert.add(Box.createVerticalStrut(10));
    vert.add(BorderTool.getFixedSizeItem(saveConfig));
    // The trailing strut leaves 200 pixels of empty space below the Save button.
    vert.add(Box.createVerticalStrut(200));

    this.setViewportView(vert);
    this.addMouseWheelListener(this);
    saveConfig.addActionListener(this);

    // Runs last so loaded values land on fully built choosers.
    loadConfig();
  }
  
  public void mouseWheelMoved(MouseWheelEvent mwe) {
    JScrollBar bar = this.getVerticalScrollBar();
    // Moves 50 pixels per wheel notch minus one: from 100, one notch down gives 149 and one notch
    // up gives 49.
    bar.setValue(bar.getValue() + 50*mwe.getWheelRotation() - 1);
  }

  public void actionPerformed(ActionEvent ae) {
    // Only the Save button is handled; other sources are ignored.
    if(ae.getSource().equals(saveConfig)) {
      try {
        // construct the configuration content
        String config = "";
        // Type is written first so that loadConfig's type check accepts the file.
        config += Xml.add(BarrierType.MAGNETIC.getTag(), "Type", 1);
        
        String parameter = "";
        parameter += Xml.add("" + armUpAfterArmDownBlocking.getValue(), "armUpAfterArmDownBlocking", 2);
        // These element names must match the keys loadConfig reads, or the value is silently
        // skipped on the next load.
        parameter += Xml.add("" + armDownAfterArmUpBlocking.getValue(), "armDownAfterArmUpBlocking", 2, true);
        
        config += Xml.add(parameter, "Parameter", 1, true);
        config = Xml.add(config, "Barrier");

        // Overwrites the same path loadConfig reads; a write failure goes to the catch, and the
        // success dialog is skipped.
        FileOperation.writeFile(new File(BarrierType.MAGNETIC.getConfig()), config);

        JOptionPane.showMessageDialog(this, "Config file saved successfully.", "Magnetic Config", JOptionPane.INFORMATION_MESSAGE);
      } catch (Exception e) {
        JOptionPane.showMessageDialog(this, "Fail to save Config.\nException : " + e.getMessage(), "Magnetic Config", JOptionPane.ERROR_MESSAGE);
      }
    } 
  }
}
