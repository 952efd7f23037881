/*
 * Edits the LPR engine settings in a Swing panel and keeps them in an encoded XML config file. The
 * constructor lays out one titled control per setting in a vertical box, then reads the file and
 * loads each known tag into its control. Each tag is loaded inside its own try, so a missing or
 * malformed tag leaves only that control at its default. Pressing Save rebuilds every tag from the
 * controls, wraps them in an LPR element and writes the file back, using the same key byte as the
 * read.
 */
package dksh.lpr.gui;

import dksh.guitool.BorderTool;
import dksh.guitool.JFileField;
import dksh.guitool.JIntegerChooser;
import dksh.lpr.LPRServer;
import dksh.util.FileOperation;
import dksh.util.Xml;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class LPRSettingPanel extends JPanel implements ActionListener
{
    /**
     * Not editable, so setSelectedItem with a value outside this list leaves the current selection
     * unchanged instead of adding it.
     */
    JComboBox engineType = new JComboBox(new String[]{ "gx", "freeflow" });
    JComboBox adjustType = new JComboBox(new String[]{ "hk", "mo" });
    JFileField imageFolder = new JFileField(new File("/"), true);
    JIntegerChooser imageKeepDays = new JIntegerChooser(10, 1, 9999, 1);
    JIntegerChooser freeflowTypes = new JIntegerChooser(2, 1, 10, 1);
    JIntegerChooser history = new JIntegerChooser(30, 1, 10000, 10);
    /**
     * Starts checked, so a config without a usable ShowLast tag keeps the last recognition shown.
     */
    JCheckBox showLast = new JCheckBox("", true);
    Box vert = Box.createVerticalBox();
    JButton save = new JButton("Save");

    public LPRSettingPanel()
    {
        super(new BorderLayout(5, 5));
        vert.add(BorderTool.addTitledBorder(engineType, "Engine Type"));
        vert.add(BorderTool.addTitledBorder(freeflowTypes, "Number of FreeFlow Engine"));
        vert.add(BorderTool.addTitledBorder(adjustType, "Adjust Type"));
        vert.add(BorderTool.addTitledBorder(imageFolder, "Image Folder"));
        vert.add(BorderTool.addTitledBorder(imageKeepDays, "Image Housekeeping Days"));
        vert.add(BorderTool.addTitledBorder(history, "History Keep (for some application only)"));
        vert.add(BorderTool.addTitledBorder(showLast, "Show Last Recognition"));
        // The settings sit at the top of the panel and the Save button at the bottom, each taking
        // its preferred height.
        this.add(vert, BorderLayout.NORTH);
        this.add(BorderTool.addEmptyBorder(save, 5, 10, 5, 10), BorderLayout.SOUTH);
        try
        {
            String data = "";
            // The key byte here must match the one passed to writeEncodedFile in actionPerformed,
            // or a saved file will not read back.
            data = Xml.readEncoded(LPRServer.ENCODED_CONFIG, (byte)0xEC);
            // With null or empty data no tag is applied, so every control keeps its initial value.
            if(null != data && !"".equals(data))
            {
                try
                {
                    this.engineType.setSelectedItem(Xml.get(data, "EngineType"));
                }
                catch(Exception e){}
                try
                {
                    this.adjustType.setSelectedItem(Xml.get(data, "AdjustType"));
                }
                catch(Exception e){}
                try
                {
                    this.imageFolder.setSelectedFile(new File(Xml.get(data, "ImageFolder")));
                }
                catch(Exception e){}
                try
                {
                    // A non-numeric value such as "abc" makes parseInt throw, and the catch keeps
                    // the default of that chooser only.
                    this.imageKeepDays.setValue(Integer.parseInt(Xml.get(data, "ImageKeepDays")));
                }
                catch(Exception e){}
                try
                {
                    this.history.setValue(Integer.parseInt(Xml.get(data, "History")));
                }
                catch(Exception e){}
                try
                {
                    // parseBoolean gives false for any text other than "true" (case ignored), so
                    // an unexpected value unchecks the box instead of throwing.
                    this.showLast.setSelected(Boolean.parseBoolean(Xml.get(data, "ShowLast")));
                }
                catch(Exception e){}
                try
                {
                    this.freeflowTypes.setValue(Integer.parseInt(Xml.get(data, "FreeFlowTypes")));
                }
                catch(Exception e){}
            }
        }
        catch(Exception e){}
        this.save.addActionListener(this);
    }

    @Override
    public void actionPerformed(ActionEvent ae)
    {
        // Only the Save button registers this listener, but the source check keeps other events
        // from triggering a save.
        if(ae.getSource().equals(this.save))
        {
            String data = "";
            data += Xml.add((String)this.engineType.getSelectedItem(), "EngineType");
            data += Xml.add("" + this.freeflowTypes.getValue(), "FreeFlowTypes");
            data += Xml.add((String)this.adjustType.getSelectedItem(), "AdjustType");
            data += Xml.add(this.imageFolder.getSelectedFile().toString(), "ImageFolder");
            data += Xml.add("" + this.imageKeepDays.getValue(), "ImageKeepDays");
            data += Xml.add("" + this.history.getValue(), "History");
            data += Xml.add("" + this.showLast.isSelected(), "ShowLast");
            // All tags are wrapped in one LPR root, while loading looks each tag up by name in the
            // whole string.
            data = Xml.add(data, "LPR");
            try
            {
                // On failure the exception's localized message is shown in an error dialog, and
                // the earlier file contents are left as the write left them.
                FileOperation.writeEncodedFile(LPRServer.ENCODED_CONFIG, data, (byte)0xEC);
                JOptionPane.showMessageDialog(this, "Setting saved successfully.", "LPR Setting", JOptionPane.INFORMATION_MESSAGE);
            }
            catch(Exception e)
            {
                JOptionPane.showMessageDialog(this, "Failed to save config.\nException : " + e.getLocalizedMessage(), "LPR Setting", JOptionPane.ERROR_MESSAGE);
            }
        }
    }
}
