/*
 * Lets the user tell several serial devices apart by looking at their screens. Every non-excluded
 * port is opened at 9600 8N1 and sent 1F then 14. A dialog then lists those ports, and while it
 * stays visible each open port is sent its own name in a loop. Choosing a port in the combo stores
 * its connection string and index, and Cancel closes the dialog with no result. The
 * setOpeningAllPorts, setSearchingAllPorts and setClosingAllPorts calls mark the three phases, and
 * at the end each open port is sent 1F and closed.
 */
package dksh.devtool.search;

import dksh.DeviceType;
import dksh.dataport.DataPort;
import dksh.debug.Debug;
import dksh.guitool.BorderTool;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class SearchWD304 extends SearchTask {

    /**
     * Index into availablePorts of the chosen port. It stays -1 when Cancel is used and is passed
     * to setClosingAllPorts.
     */
    int foundport = -1;

    public SearchWD304(final String[] portExcluded, final JComponent motherDialog) {
        super(portExcluded, motherDialog);
        type = DeviceType.LCD_SCREEN_WD304;
    }

    @Override
    public Void doInBackground() {
        setProcess(-1);

        // Equal list lengths are taken to mean every port is excluded, so nothing is opened and no
        // dialog is shown.
        if (null != portExcluded && availablePorts.length == portExcluded.length) {
            dataportString = "No Useable Port";
            setProcess(100);
            return null;
        }

        // dps is indexed like availablePorts. A slot stays null for an excluded port and is set
        // back to null when opening fails, so every later loop skips null slots.
        final DataPort[] dps = new DataPort[availablePorts.length];
        final ArrayList<String> choosePort = new ArrayList<String>();
        // Maps each combo position to its availablePorts index, because excluded ports are left
        // out of the combo. For example, ports COM1, COM2 and COM3 with COM2 excluded give the
        // combo [COM1, COM3] and chooseIndex ["0", "2"].
        final ArrayList<String> chooseIndex = new ArrayList<String>();
        setOpeningAllPorts();
        for (int i = 0; i < availablePorts.length; i++) {
            if (null != portExcluded) {
                boolean prevFound = false;
                for (int j = 0; j < portExcluded.length; j++) {
                    if (availablePorts[i].equals(portExcluded[j])) {
                        prevFound = true;
                        break;
                    }
                }
                if (prevFound) {
                    continue;
                }
            }
            Debug.setLog("Scanning " + availablePorts[i] + " for " + type.getTag() + "...");
            dps[i] = new DataPort("Search " + type.getTag());
            choosePort.add(availablePorts[i]);
            chooseIndex.add("" + i);
            try {
                dps[i].openPort("serial-" + availablePorts[i] + ",9600,8,n,1");
                dps[i].clearRx();
                dps[i].txHexString("1F");
                dps[i].txHexString("14");
            } catch (Exception ex) {
                dps[i] = null;
            }

        }

        final JDialog dialog = new JDialog(motherDialog, "Searching " + type.getTag());
        final JComboBox combo = new JComboBox(choosePort.toArray(new String[choosePort.size()]));
        combo.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent ae) {
                // The combo position is translated through chooseIndex back to the dps slot and
                // port index.
                dataportString = dps[Integer.parseInt(chooseIndex.get(combo.getSelectedIndex()))].getConnectionString();
                foundport = Integer.parseInt(chooseIndex.get(combo.getSelectedIndex()));
                Debug.setLog(dataportString);
                // Hiding the dialog is what ends the display loop below.
                dialog.setVisible(false);

            }
        });
        final JLabel label = new JLabel("<html><center>Select the port show on the LCD display...</center></html>");
        label.setHorizontalAlignment(JLabel.CENTER);
        final JButton button = new JButton("Cancel");
        button.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent ae) {
                // Cancel only hides the dialog, so dataportString and foundport keep their earlier
                // values.
                dialog.setVisible(false);
            }
        });
        dialog.setLayout(new BorderLayout(10, 10));
        dialog.add(label, BorderLayout.NORTH);
        dialog.add(BorderTool.getFixedSizeItem(combo, label.getPreferredSize().width), BorderLayout.CENTER);
        dialog.add(BorderTool.getFixedSizeItem(button), BorderLayout.SOUTH);
        ((JPanel) dialog.getContentPane()).setBorder(new EmptyBorder(10, 20, 10, 20));
        dialog.setResizable(false);
        dialog.pack();
        dialog.setLocationRelativeTo(motherDialog);
        // A JDialog built without a modality argument is modeless, so setVisible returns at once
        // and this background thread carries on.
        dialog.setVisible(true);
        // The display loop runs only while the dialog is visible, so this wait stops it from
        // exiting before the dialog appears.
        while (!dialog.isVisible()) {
            try {
                Thread.sleep(100);
            } catch (Exception ex) {
            }
        }
        setSearchingAllPorts();
        // Keep writing each port's name to its display until the user picks one
        while (dialog.isVisible()) {
            // Each round sends 1B 71 41, the port name and 0D to every open port with a 100 ms
            // pause after each one, so with three open ports a round takes about 300 ms.
            for (int i = 0; i < dps.length; i++) {
                if (null != dps[i]) {
                    try {
                        dps[i].txHexString("1B");
                        dps[i].txHexString("71");
                        dps[i].txHexString("41");
                        dps[i].txString(availablePorts[i]);
                        dps[i].txHexString("0D");
                        dps[i].flush();
                        Thread.sleep(100);
                    } catch (Exception ex) {
                        Debug.setLog(ex);
                    }
                }
            }
        }
        setClosingAllPorts(foundport);
        // Every port that was opened, including the chosen one, is sent 1F and closed here.
        for (int i = 0; i < availablePorts.length; i++) {
            if (null != dps[i]) {
                dps[i].txHexString("1F");
                dps[i].closePort();
            }
        }
        dialog.dispose();

        return null;
    }

}
