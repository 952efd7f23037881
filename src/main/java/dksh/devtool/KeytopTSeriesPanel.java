/*
 * Provides a Swing test panel that drives sensors over a DataPort through a UDProtocol at address
 * 0. It sends LED colour commands, status and setting inquiries, and an ID scan over addresses 1
 * to 60, and shows each reply in a text area. Request paths store the waiting thread in thread and
 * then sleep. responseArrived, called back as the registered listener, interrupts that thread, so
 * an InterruptedException means a reply came and an uninterrupted sleep means a timeout. The ID
 * scan runs on its own thread, looped reads reschedule themselves through waitingThread, and
 * setControl switches which controls the user may touch meanwhile.
 */
package dksh.devtool;

import dksh.dataport.DataPort;
import dksh.dataport.DataPortException;
import dksh.dataport.protocol.keytop.UDCommand;
import dksh.dataport.protocol.keytop.UDListener;
import dksh.dataport.protocol.keytop.UDMessage;
import dksh.dataport.protocol.keytop.UDProtocol;
import dksh.dataport.protocol.keytop.UDResponse;
import dksh.guitool.BorderTool;
import dksh.guitool.ChangeCursor;
import dksh.guitool.JIntegerChooser;
import dksh.util.Watches;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.Date;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class KeytopTSeriesPanel extends JPanel implements ActionListener, UDListener {

	final DataPort port;
	/**
	 * thread is the one currently sleeping while it waits for a reply, and responseArrived
	 * interrupts it; it is set back to null whenever no reply is awaited, so late replies
	 * interrupt nothing. waitingThread holds the pending loop delay, if any.
	 */
	Thread thread, waitingThread;
	UDProtocol ud;
	/**
	 * Only the read path updates these: failCount rises when an inquiry times out, and
	 * successCount and lastSuccess change when both inquiries are answered.
	 */
	int successCount = 0, failCount = 0;
	Date lastSuccess = new Date();

	final JIntegerChooser idSelect = new JIntegerChooser(1, 1, 60, 1);
	final JButton scanID = new JButton("Scan IDs");
	/**
	 * Shown as the scan button's tooltip; each scan rebuilds it as a comma-separated list of the
	 * IDs that replied.
	 */
	String idHints = "Press to check available IDs";

	final JButton read = new JButton("Read");
	final JCheckBox loopScan = new JCheckBox("Loop");
	final JIntegerChooser loopScanIntervalMilliSeconds = new JIntegerChooser(100, 50, 1000, 50);
	final JComboBox<String> ledColor = new JComboBox<>(new String[] { "Default", "Red", "Green", "Yellow", "Off" });
	final JComboBox<String> ledState = new JComboBox<>(new String[] { "On", "Flash" });

	final JTextArea history;

	public KeytopTSeriesPanel(String dpStr) throws DataPortException {
		super(new GridLayout(4, 1, 0, 0));
		// Object
		port = new DataPort("Keytop Test");
		// A failure to open dpStr propagates as DataPortException out of the constructor, so no
		// panel is built.
		port.openPort(dpStr);

		ud = new UDProtocol(0, port);
		// Registering this panel makes responseArrived the reply callback that wakes the waiting
		// thread.
		ud.addUDListener(this);
		Watches.addWatch(ud);

		// Aesthetic
		int h = 23;
		read.setPreferredSize(new Dimension(200, h));
		idSelect.setPreferredSize(new Dimension(200, h));
		JLabel colorLabel = new JLabel("Color"), stateLabel = new JLabel("State");
		colorLabel.setPreferredSize(new Dimension(50, h));
		stateLabel.setPreferredSize(new Dimension(50, h));
		ledColor.setPreferredSize(new Dimension(150, h));
		ledState.setPreferredSize(new Dimension(150, h));
		// Starts disabled because Loop starts unchecked; the Loop handler and setControl enable it
		// only while Loop is selected.
		loopScanIntervalMilliSeconds.setEnabled(false);

		JPanel loopPanel = new JPanel(new BorderLayout(3, 3));
		loopPanel.add(new JLabel("Interval : "), BorderLayout.WEST);
		loopPanel.add(loopScanIntervalMilliSeconds, BorderLayout.CENTER);
		loopPanel.add(new JLabel("ms"), BorderLayout.EAST);
		JPanel loopControl = new JPanel(new BorderLayout(3, 3));
		loopControl.add(loopScan, BorderLayout.WEST);
		loopControl.add(loopPanel, BorderLayout.CENTER);
		JPanel capturePanel = new JPanel(new GridLayout(4, 1, 3, 3));
		capturePanel.add(read);
		capturePanel.add(loopControl);
		// Two empty panels fill the four-row grid, so the Read button and the loop row each keep a
		// quarter of its height.
		capturePanel.add(new JPanel());
		capturePanel.add(new JPanel());

		JPanel colorPanel = new JPanel(new BorderLayout(5, 3));
		colorPanel.add(colorLabel, BorderLayout.WEST);
		colorPanel.add(BorderTool.addComboBoxBorder(ledColor), BorderLayout.CENTER);
		JPanel statePanel = new JPanel(new BorderLayout(5, 3));
		statePanel.add(stateLabel, BorderLayout.WEST);
		statePanel.add(BorderTool.addComboBoxBorder(ledState), BorderLayout.CENTER);
		JPanel ledPanel = new JPanel(new GridLayout(2, 1, 3, 3));
		ledPanel.add(colorPanel);
		ledPanel.add(statePanel);
		scanID.setToolTipText(idHints);
		JPanel idPanel = new JPanel(new GridLayout(2, 1, 3, 3));
		idPanel.add(idSelect);
		idPanel.add(scanID);

		Box selectPanel = Box.createVerticalBox();
		selectPanel.add(BorderTool.addTitledBorder(idPanel, "ID"));
		selectPanel.add(BorderTool.addTitledBorder(capturePanel, "Sensor"));
		JPanel controlPanel = new JPanel(new BorderLayout(3, 3));
		controlPanel.add(selectPanel, BorderLayout.NORTH);
		controlPanel.add(BorderTool.addTitledBorder(ledPanel, "LED"), BorderLayout.SOUTH);

		history = new JTextArea() {
			// Moves the caret past the appended text so the scroll pane follows new output; any
			// exception from an out-of-range position is ignored.
			public void append(String string) {
				super.append(string);
				try {
					setCaretPosition(getCaretPosition() + string.length());
				} catch (Exception ex) {
				}
			}
		};
		history.setEditable(false);
		history.setFont(new Font("DialogInput", Font.PLAIN, 11));
		final JScrollPane historyScroll = new JScrollPane(history);
		historyScroll.addMouseWheelListener(new MouseWheelListener() {

			@Override
			public void mouseWheelMoved(MouseWheelEvent mwe) {
				JScrollBar bar = historyScroll.getVerticalScrollBar();
				// Scrolls 30 pixels per wheel notch, minus one: from value 100, one notch down
				// (rotation 1) gives 129 and one notch up gives 69.
				bar.setValue(bar.getValue() + 30 * mwe.getWheelRotation() - 1);
			}
		});
		historyScroll.setPreferredSize(new Dimension(640, 100));

		// Integration
		setLayout(new BorderLayout(3, 3));
		add(controlPanel, BorderLayout.EAST);
		add(BorderTool.addTitledBorder(historyScroll, "Echo Message"), BorderLayout.SOUTH);

		// Events
		read.addActionListener(this);
		loopScan.addActionListener(this);
		scanID.addActionListener(this);
		ledColor.addActionListener(this);
		ledState.addActionListener(this);
	}

	public void closePort() {
		ud.close();
	}

	/**
	 * Enables or disables the ID, read and LED controls together. Disabling with full set also
	 * disables the Loop checkbox and the interval, as during an ID scan. Otherwise Loop stays
	 * clickable so a running loop can be stopped, and the interval is enabled only when enabling
	 * with Loop selected.
	 */
	void setControl(boolean enable, boolean full) {
		idSelect.setEnabled(enable);
		scanID.setEnabled(enable);
		read.setEnabled(enable);
		ledState.setEnabled(enable);
		ledColor.setEnabled(enable);
		if (!enable && full) {
			loopScan.setEnabled(enable);
			loopScanIntervalMilliSeconds.setEnabled(enable);
		} else {
			loopScan.setEnabled(true);
			if (enable) {
				loopScanIntervalMilliSeconds.setEnabled(loopScan.isSelected());
			} else {
				loopScanIntervalMilliSeconds.setEnabled(enable);
			}
		}
	}

	@Override
	public void actionPerformed(ActionEvent ae) {
		if (ae.getSource().equals(ledColor) || ae.getSource().equals(ledState)) {
			// if color off, check LED state
			if ("Off".equals((String) ledColor.getSelectedItem()) && ledState.getSelectedIndex() != 0) {
				// Choosing Off first resets the state to On. setSelectedIndex fires another action
				// event that re-enters this method and sends the Off commands, so returning here
				// avoids sending them twice.
				ledState.setSelectedIndex(0);
				return;
			}

			// Each LED change sends a vacant command and then an occupied command for the chosen
			// colour and state, 50 ms apart; a reply arriving during a pause interrupts it and
			// shortens the wait.
			history.setText("");
			int sensor = idSelect.getValue();
			// Runs on the thread that delivered the event, so that thread is the one
			// responseArrived will interrupt.
			thread = Thread.currentThread();
			try {
				if ("Default".equals((String) ledColor.getSelectedItem())) {
					ud.sendMessage(new UDMessage(sensor, UDCommand.VACANT_DEFAULT));
					try {
						Thread.sleep(50);
					} catch (InterruptedException ex) {

					}
					ud.sendMessage(new UDMessage(sensor, UDCommand.OCCUPIED_DEFAULT));
					try {
						Thread.sleep(50);
					} catch (InterruptedException ex) {

					}
				} else if ("Off".equals((String) ledColor.getSelectedItem())) {
					ud.sendMessage(new UDMessage(sensor, UDCommand.VACANT_OFF));
					try {
						Thread.sleep(50);
					} catch (InterruptedException ex) {

					}
					ud.sendMessage(new UDMessage(sensor, UDCommand.OCCUPIED_OFF));
					try {
						Thread.sleep(50);
					} catch (InterruptedException ex) {

					}
				} else if ("Red".equals((String) ledColor.getSelectedItem())) {
					if ("On".equals((String) ledState.getSelectedItem())) {
						ud.sendMessage(new UDMessage(sensor, UDCommand.VACANT_RED_ON));
						try {
							Thread.sleep(50);
						} catch (InterruptedException ex) {

						}
						ud.sendMessage(new UDMessage(sensor, UDCommand.OCCUPIED_RED_ON));
						try {
							Thread.sleep(50);
						} catch (InterruptedException ex) {

						}
					} else {
						ud.sendMessage(new UDMessage(sensor, UDCommand.VACANT_RED_FLASH));
						try {
							Thread.sleep(50);
						} catch (InterruptedException ex) {

						}
						ud.sendMessage(new UDMessage(sensor, UDCommand.OCCUPIED_RED_FLASH));
						try {
							Thread.sleep(50);
						} catch (InterruptedException ex) {

						}
					}
				} else if ("Green".equals((String) ledColor.getSelectedItem())) {
					if ("On".equals((String) ledState.getSelectedItem())) {
						ud.sendMessage(new UDMessage(sensor, UDCommand.VACANT_GREEN_ON));
						try {
							Thread.sleep(50);
						} catch (InterruptedException ex) {

						}
						ud.sendMessage(new UDMessage(sensor, UDCommand.OCCUPIED_GREEN_ON));
						try {
							Thread.sleep(50);
						} catch (InterruptedException ex) {

						}
					} else {
						ud.sendMessage(new UDMessage(sensor, UDCommand.VACANT_GREEN_FLASH));
						try {
							Thread.sleep(50);
						} catch (InterruptedException ex) {

						}
						ud.sendMessage(new UDMessage(sensor, UDCommand.OCCUPIED_GREEN_FLASH));
						try {
							Thread.sleep(50);
						} catch (InterruptedException ex) {

						}
					}
				} else if ("Yellow".equals((String) ledColor.getSelectedItem())) {
					if ("On".equals((String) ledState.getSelectedItem())) {
						ud.sendMessage(new UDMessage(sensor, UDCommand.VACANT_YELLOW_ON));
						try {
							Thread.sleep(50);
						} catch (InterruptedException ex) {

						}
						ud.sendMessage(new UDMessage(sensor, UDCommand.OCCUPIED_YELLOW_ON));
						try {
							Thread.sleep(50);
						} catch (InterruptedException ex) {

						}
					} else {
						ud.sendMessage(new UDMessage(sensor, UDCommand.VACANT_YELLOW_FLASH));
						try {
							Thread.sleep(50);
						} catch (InterruptedException ex) {

						}
						ud.sendMessage(new UDMessage(sensor, UDCommand.OCCUPIED_YELLOW_FLASH));
						try {
							Thread.sleep(50);
						} catch (InterruptedException ex) {

						}
					}
				}
			} catch (Exception ex) {

			} finally {
				// Cleared even when sending fails, and that failure is swallowed, so later replies
				// interrupt nothing.
				thread = null;
			}

		} else if (ae.getSource().equals(scanID)) {
			final JComponent jcom = this;
			// Runs on a separate thread so the Swing event thread stays free to repaint during the
			// scan. When no sensor answers, the scan can take up to 60 × 3 × 80 ms = 14.4 s.
			new Thread() {
				public void run() {
					setControl(false, true);
					ChangeCursor.busy(jcom);
					history.setText("");
					thread = Thread.currentThread();
					idHints = "Sensor : ";

					for (int i = 1; i <= 60; i++) {

						// try 3 times
						try {
							// Up to three inquiries of 80 ms each. The first reply interrupts the
							// sleep, leaves the retry loop and records i as a live ID; for
							// example, replies from 3 and 7 give the hint text "Sensor : 3 , 7".
							for (int r = 0; r < 3; r++) {
								ud.sendMessage(new UDMessage(i, UDCommand.STATUS_INQUIRE));
								sleep(80);
							}
						} catch (InterruptedException ie) {
							if (!idHints.endsWith("Sensor : ")) {
								idHints += " , ";
							}
							idHints += i;
						}
					}

					// Wrapped in html tags for the tooltip; with no replies the hint is only the
					// "Sensor : " prefix.
					scanID.setToolTipText("<html>" + idHints + "</html>");
					// Re-enables everything, leaving the interval enabled only if Loop is
					// selected.
					setControl(true, false);
					ChangeCursor.normal(jcom);
				}
			}.start();

		} else if (ae.getSource().equals(read)) {
			history.setText("");
			int sensor = idSelect.getValue();
			thread = Thread.currentThread();
			try {
				// Two-stage read: a status inquiry, then a setting inquiry only if the status
				// inquiry is answered within 100 ms. Either timeout adds one to failCount and
				// stops; when both are answered, successCount rises by one.
				try {
					ud.sendMessage(new UDMessage(sensor, UDCommand.STATUS_INQUIRE));
					Thread.sleep(100);
					failCount++;
				} catch (InterruptedException ie) {

					try {
						ud.sendMessage(new UDMessage(sensor, UDCommand.SETTING_INQUIRE));
						Thread.sleep(100);
						failCount++;
					} catch (InterruptedException ie2) {
						// Cleared for the 50 ms pause so further reply callbacks do not cut it
						// short, then restored; the finally block clears it again.
						thread = null;
						try {
							Thread.sleep(50);
						} catch (InterruptedException ex) {

						}
						thread = Thread.currentThread();
						lastSuccess = new Date();
						successCount++;
					}
				}
			} catch (Exception ex) {
				// Any other exception, such as one from sendMessage, only causes a 50 ms pause
				// before the loop decision.
				try {
					Thread.sleep(50);
				} catch (Exception ex2) {

				}
			} finally {
				thread = null;
			}

			// With Loop selected, every control except Loop stays disabled, and a fresh
			// waitingThread sleeps for the interval before calling this method again with a
			// synthetic Read event. Every later read therefore runs on that helper thread rather
			// than the event thread.
			if (loopScan.isSelected()) {
				setControl(false, false);
				waitingThread = new Thread() {
					public void run() {
						try {
							// Toggling Loop interrupts this sleep; the Loop test below then
							// decides whether to read again or restore the controls.
							sleep(loopScanIntervalMilliSeconds.getValue());
						} catch (Exception e) {
						}
						waitingThread = null;
						if (loopScan.isSelected()) {
							actionPerformed(new ActionEvent(read, 0, null));
						} else {
							setControl(true, false);
						}
					}
				};
				waitingThread.start();
			} else {
				setControl(true, false);
			}
		} else if (ae.getSource().equals(loopScan)) {
			// Interrupting the pending delay ends the wait early; if Loop was just unchecked, the
			// delay thread then re-enables the controls.
			if (null != waitingThread) {
				waitingThread.interrupt();
			}
			loopScanIntervalMilliSeconds.setEnabled(loopScan.isSelected());
		}
	}

	@Override
	public void responseArrived(int address, UDMessage sendMessage, UDResponse... response) {
		try {
			// Wakes whichever request is sleeping for this reply, and that request treats the
			// interrupt as success.
			if (null != thread) {
				thread.interrupt();
			}
			// A line break separates this reply from earlier text, so the first reply after a
			// clear starts on the top line.
			if (!"".equals(history.getText())) {
				history.append("\r\n");
			}
			String responseStr = "";
			for (int i = 0; i < response.length; i++) {
				responseStr += response[i].toString() + " ";
				// After the fourth response a new line with the sensor prefix begins, so six
				// responses print as four on the first line and two on the next.
				if (i == 3) {
					responseStr += "\r\nSensor " + address + " : ";
				}
			}
			history.append("Sensor " + address + " : " + responseStr);
		} catch (Exception ex) {

		}
	}
}
