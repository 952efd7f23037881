/*
 * Looks for a Mifare reader by opening every non-excluded port at once. It then waits for a user
 * to present a card. A small dialog with a Cancel button is shown, and while it stays visible each
 * open port is polled. The first port whose 12 buffered bytes start with 02 and end with 0D0A03 is
 * taken: dataportString is set and the dialog is hidden. Hiding the dialog, by a match or by
 * Cancel, ends polling. Then all ports are closed and the dialog is disposed. setOpeningAllPorts,
 * setSearchingAllPorts and setClosingAllPorts mark the three phases in that order.
 */
package dksh.devtool.search;

import dksh.DeviceType;
import dksh.dataport.DataPort;
import dksh.debug.Debug;
import dksh.guitool.BorderTool;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

public class SearchMifare extends SearchTask {
	
	String searchString = "<html><center>Present any <b>Mifare Card</b> to the Reader...</center></html>";
	
	public SearchMifare(String[] portExcluded, JComponent motherDialog) {
		super(portExcluded, motherDialog);
		type = DeviceType.MIFARE_READER;
	}
	
	@Override
	public Void doInBackground() {
		setProcess(-1);
		
		// No More Port to Scan
		if ((null != portExcluded) && (availablePorts.length == portExcluded.length)) {
			dataportString = "No Useable Port";
			setProcess(100);
			return null;
		}
		
		// dps is indexed like availablePorts. An entry stays null when that port is excluded or
		// fails to open, and later loops skip null entries.
		DataPort[] dps = new DataPort[availablePorts.length];
		
		setOpeningAllPorts();
		nextPort:
		for (int i = 0; i < availablePorts.length; i++) {
			if (null != portExcluded)
				for (int j = 0; j < portExcluded.length; j++)
					if (availablePorts[i].equals(portExcluded[j])) {
						continue nextPort; // pass ports that are excluded from scaning
					}
			Debug.setLog("Scanning "+ availablePorts[i] +" for "+ type.getTag() +"...");
			dps[i] = new DataPort("Search "+ type.getTag());
			try {
				dps[i].openPort("serial-"+ availablePorts[i] +",9600,8,n,1");
				dps[i].clearRx();
			} catch (Exception e) { dps[i] = null; }
		}
		
		JDialog dialog = new JDialog(motherDialog, "Searching "+ type.getTag());
		JLabel label = new JLabel(searchString);
		label.setHorizontalAlignment(SwingConstants.CENTER);
		JButton button = new JButton("Cancel");
		button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				dialog.setVisible(false);
			}
		});
		dialog.setLayout(new BorderLayout(10, 10));
		dialog.add(label, BorderLayout.CENTER);
		dialog.add(BorderTool.getFixedSizeItem(button), BorderLayout.SOUTH);
		((JPanel) dialog.getContentPane()).setBorder(new EmptyBorder(10, 20, 10, 20));
		dialog.setResizable(false);
		dialog.pack();
		dialog.setLocationRelativeTo(motherDialog);
		dialog.setVisible(true);
		// Waits until the dialog reports visible, because the polling loop below runs only while
		// isVisible is true.
		while (!dialog.isVisible()) {
			try { Thread.sleep(100); } catch (Exception e) {}
		}
		
		setSearchingAllPorts();
		int foundport = -1;
		// Each pass sends one byte to every open port and checks for a reply, pausing 10 ms per
		// port. A port count of n means one full pass takes about n×10 ms plus I/O time.
		while (dialog.isVisible())
			for (int i = 0; i < dps.length; i++)
				if (null != dps[i])
					try {
						dps[i].txData(0);
						dps[i].flush();
						if (dps[i].length() >= 12) {
							// Twelve bytes preview as 24 hex characters, so the check needs "02"
							// first and "0D0A03" as the last three bytes.
							String receData = dps[i].previewHex(12);
							if ((receData.startsWith("02")) && (receData.endsWith("0D0A03"))) {
								dataportString = dps[i].getConnectionString();
								Debug.setLog(dataportString);
								dialog.setVisible(false);
								foundport = i;
								// break only leaves the for loop. The while loop ends because the
								// dialog was just hidden.
								break;
							} else
								dps[i].rxData();
						}
						Thread.sleep(10);
					} catch (Exception e) { Debug.setLog(e); }
		// foundport stays -1 when Cancel hid the dialog before any port matched.
		setClosingAllPorts(foundport);
		
		for (int i = 0; i < availablePorts.length; i++)
			if (null != dps[i])
				dps[i].closePort();
		dialog.dispose();
		
		return null;
	}
	
}
