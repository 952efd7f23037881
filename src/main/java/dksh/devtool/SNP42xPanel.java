/*
 * Builds a Swing panel for exercising one SNP42x unit over a DataPort opened from the given
 * string. A background thread asks the unit at the chosen ID for its status every 500 ms and fills
 * in connectivity, four state values and five counters. The Send button pushes the chosen
 * loop-sensor and plate commands to the same ID. The port is opened before the protocol object
 * wraps it. The polling thread runs until the port reports closed, so closePort is what stops it.
 * The thread and the button handler share the port, the protocol object and the ID chooser.
 */
package dksh.devtool;

import dksh.dataport.DataPort;
import dksh.dataport.DataPortException;
import dksh.dataport.protocol.sanica.SNP42xLoopSensorControl;
import dksh.dataport.protocol.sanica.SNP42xPlateControl;
import dksh.dataport.protocol.sanica.SNP42xSimpleProtocol;
import dksh.dataport.protocol.sanica.SNP42xStatus;
import dksh.guitool.BorderTool;
import dksh.guitool.JIntegerChooser;
import dksh.util.VM;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A GUI tool to test SNP42x Device.
 *
 */
public class SNP42xPanel extends JPanel implements ActionListener {

	final DataPort port;
	SNP42xSimpleProtocol snp;

	/**
	 * Holds the target unit ID, read fresh on every poll and on every Send, so changing it
	 * switches units without a restart.
	 */
	final JIntegerChooser idSelect = new JIntegerChooser(1, 0, 99, 1);
	final JButton sendControl = new JButton("Send");
	final JComboBox loopControl = new JComboBox(SNP42xLoopSensorControl.values());
	final JComboBox plateControl = new JComboBox(SNP42xPlateControl.values());
	/**
	 * Indices 0 to 4 hold the status group and 5 to 9 the count group, and each index takes its
	 * title from the same index of statusLabel.
	 */
	final JLabel[] status = new JLabel[10];
	final String[] statusLabel = { "Connectivity", "Loop", "Mat", "Plate", "Sensor", "Loop", "On Base", "Off Base",
			"On Level", "Off Level" };

	Thread thread;

	public SNP42xPanel(String dpStr) throws DataPortException {
		super(new BorderLayout(3, 3));
		port = new DataPort("SNP42X Device Test");
		port.openPort(dpStr);
		snp = new SNP42xSimpleProtocol(port);

		final int h = 23;

		JLabel loopLabel = new JLabel("Loop Sensor : ");
		JLabel plateLabel = new JLabel("Lock Plate : ");
		loopLabel.setPreferredSize(new Dimension(80, h));
		plateLabel.setPreferredSize(new Dimension(80, h));

		JPanel loopPanel = new JPanel(new BorderLayout(5, 3));
		loopPanel.add(loopLabel, BorderLayout.WEST);
		loopPanel.add(BorderTool.addComboBoxBorder(loopControl), BorderLayout.CENTER);
		JPanel statePanel = new JPanel(new BorderLayout(5, 3));
		statePanel.add(plateLabel, BorderLayout.WEST);
		statePanel.add(BorderTool.addComboBoxBorder(plateControl), BorderLayout.CENTER);
		JPanel controlPanel = new JPanel(new GridLayout(1, 2, 20, 3));
		controlPanel.add(loopPanel);
		controlPanel.add(statePanel);

		JPanel controlSendPanel = new JPanel(new BorderLayout(30, 3));
		controlSendPanel.add(controlPanel, BorderLayout.CENTER);
		controlSendPanel.add(sendControl, BorderLayout.EAST);

		JPanel topPanel = new JPanel(new GridLayout(1, 3, 3, 3));
		topPanel.add(BorderTool.addTitledBorder(idSelect, "Plate ID"));
		topPanel.add(new JPanel());
		topPanel.add(new JPanel());

		JPanel middle1Panel = new JPanel(new GridLayout(2, 3, 3, 3));
		// Adds labels 0, 1 and 2, then a blank filler, then 3 and 4, so the 2x3 grid shows three
		// labels on the top row and the blank cell first on the bottom row.
		for (int i = 0; i < 5; i++) {
			status[i] = new JLabel("-", JLabel.CENTER);
			middle1Panel.add(BorderTool.addTitledBorder(status[i], statusLabel[i]));
			if (i == 2) {
				middle1Panel.add(new JPanel());
			}
		}
		JPanel middle2Panel = new JPanel(new GridLayout(2, 3, 3, 3));
		// Same layout for the counters: 5 to 7 on the top row, then a blank, 8 and 9.
		for (int i = 5; i < status.length; i++) {
			status[i] = new JLabel("-", JLabel.CENTER);
			middle2Panel.add(BorderTool.addTitledBorder(status[i], statusLabel[i]));
			if (i == 7) {
				middle2Panel.add(new JPanel());
			}
		}
		JPanel middleGPanel = new JPanel(new GridLayout(2, 1, 3, 3));
		middleGPanel.add(BorderTool.addTitledBorder(middle1Panel, "Status"));
		middleGPanel.add(BorderTool.addTitledBorder(middle2Panel, "Count"));

		add(topPanel, BorderLayout.NORTH);
		add(middleGPanel, BorderLayout.CENTER);
		add(BorderTool.addTitledBorder(controlSendPanel, "Control"), BorderLayout.SOUTH);

		sendControl.addActionListener(this);

		thread = new Thread() {
			// Starts at thread creation, so a unit that never answers is still shown as Offline
			// once three seconds have passed.
			long lastData = VM.upMillis();

			public void run() {
				while (!port.isClosed()) {
					try {
						SNP42xStatus snpStatus = snp.getStatus(idSelect.getValue(), false);
						if (null != snpStatus) {
							lastData = VM.upMillis();
							status[0].setText("Online");
							status[0].setForeground(new Color(0, 127, 0));
							status[1].setText(snpStatus.loop.toString());
							status[2].setText(snpStatus.mat.toString());
							status[3].setText(snpStatus.plate.toString());
							status[4].setText(snpStatus.microsw.toString());
							status[5].setText("" + snpStatus.loopCount);
							status[6].setText("" + snpStatus.onBaseCount);
							status[7].setText("" + snpStatus.offBaseCount);
							status[8].setText("" + snpStatus.onLevelCount);
							status[9].setText("" + snpStatus.offLevelCount);
						} else {
							// A null reply alone does not mark the unit offline. With the last
							// reply at 10000 ms, Offline appears only once upMillis reaches 13000,
							// and the earlier values stay on screen until then.
							if (lastData + 3000 <= VM.upMillis()) {
								status[0].setText("Offline");
								status[0].setForeground(Color.RED);
							}
						}
						// This sleep sits inside the try, so when getStatus throws, the next poll
						// follows without the 500 ms pause.
						sleep(500);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		};
		thread.start();
	}

	/**
	 * Closing the port also ends the polling thread, which exits when it next checks isClosed.
	 */
	public void closePort() {
		port.closePort();
	}

	@Override
	public void actionPerformed(ActionEvent ae) {
		if (ae.getSource().equals(sendControl)) {
			// The casts hold because each combo box is filled only from its own enum's values.
			try {
				// send
				if (snp.sendControl(idSelect.getValue(), (SNP42xLoopSensorControl) loopControl.getSelectedItem(),
						(SNP42xPlateControl) plateControl.getSelectedItem())) {
					// This runs only when sendControl reports success. It resets both choices to
					// KEEP_CURRENT, so a later Send repeats nothing unless the user picks again.
					// On failure the choices stay as they were.
					loopControl.setSelectedItem(SNP42xLoopSensorControl.KEEP_CURRENT);
					plateControl.setSelectedItem(SNP42xPlateControl.KEEP_CURRENT);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}
}
