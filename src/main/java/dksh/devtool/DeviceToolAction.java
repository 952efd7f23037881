/*
 * Handles the device tool's menu commands, which are identified by comparing the event source with
 * entries of frame.menuItem or, failing that, by matching the item's text against DeviceType and
 * then BarrierType. Most commands first call remove() to close and detach whatever panel is
 * showing, then build one new panel, keep it in its field and add it at BorderLayout.CENTER of the
 * frame. The portSetting field is shared state: a shift-click on Port Setting loads it and updates
 * device enablement, and the device test branches later read data port strings from it.
 * getSerialPort is the common port prompt for every serial-based command.
 */
package dksh.devtool;

import dksh.DeviceType;
import dksh.dataport.DataPort;
import dksh.dataport.DataPortType;
import dksh.dataport.PortSetting;
import dksh.fieldnet.gui.FieldNetConfig;
import dksh.guitool.ChangeCursor;
import dksh.guitool.JIntegerChooser;
import dksh.guitool.JIpField;
import dksh.guitool.LookAndFeel;
import dksh.io.BarrierType;
import dksh.io.gui.IOBoardConfig;
import dksh.led.LedDrive;
import dksh.led.LedWorkspace;
import dksh.led.gui.LedDriverTestPanel;
import dksh.lpr.gui.LPRSettingPanel;
import dksh.sound.OctopusSound;
import dksh.sound.SystemSound;
import dksh.util.Watches;
import dksh.webscreen.gui.WebScreenCreater;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class DeviceToolAction implements ActionListener {
	/**
	 * The frame whose center region hosts the active panel; its menuItem array is indexed as
	 * [menu][item] to recognise which command fired.
	 */
	protected final DeviceTool frame;
	/**
	 * Stays null until a shift-click on Port Setting or the BBPOS branch loads it; device types
	 * that are not default-enabled read their port strings from it, so it must be loaded before
	 * they are opened.
	 */
	protected PortSetting portSetting;
	/**
	 * Each of these fields holds a panel only while it is shown; once remove() returns true, all
	 * of them are null again.
	 */
	protected DeviceTestPanel dtp;
	protected CardManagerPanel cmp;
	protected IOBoardConfig ibc;
	protected JComponent brc;
	protected WebScreenCreater wsc;
	protected DannyStyle7188Panel ds7p;
	protected DeviceSearchPanel dsp;
	protected LedDriverTestPanel ldtp;
	protected LPRSettingPanel lpr;
	protected FieldNetConfig fnc;
	protected Text4LCDSimulator simLcd;
	protected ZMCameraPanel zmcp;
	protected KeytopTSeriesPanel kttp;
	protected SNP42xPanel snpp;

	public DeviceToolAction(DeviceTool frame) {
		this.frame = frame;
	}

	/**
	 * Returns null both when no serial port exists (after an error dialog) and when the user
	 * cancels the chooser, so every caller treats null as "abort this command". getFor is used as
	 * the dialog title, and the first listed port is preselected.
	 */
	public static String getSerialPort(JFrame frame, String getFor) {
		if (DataPort.getSerialPortList().length == 0) {
			JOptionPane.showMessageDialog(frame, "No serial port found.", getFor, JOptionPane.ERROR_MESSAGE);
			return null;
		}
		// < port 選单 >
		String port = (String) JOptionPane.showInputDialog(frame, "Select a port : ", getFor,
				JOptionPane.PLAIN_MESSAGE, null, DataPort.getSerialPortList(), DataPort.getSerialPortList()[0]);
		return port;
	}

	/**
	 * Returns false without clearing any panel while a device search is still running, and callers
	 * then drop the menu command; the version label is removed before that check either way.
	 */
	private boolean remove() {
		frame.remove(frame.versionLabel);
		if (null != dsp) {
			if (!dsp.ended)
				return false;
			frame.remove(dsp);
			dsp = null;
		}
		if (null != dtp) {
			// Panels that hold devices or ports are closed before being detached, so the next
			// panel can open the same port.
			dtp.close();
			frame.remove(dtp);
			dtp = null;
		}
		if (null != ldtp) {
			ldtp.close();
			frame.remove(ldtp);
			ldtp = null;
		}
		if (null != simLcd) {
			simLcd.close();
			frame.remove(simLcd);
			simLcd = null;
		}
		if (null != cmp) {
			frame.remove(cmp);
			cmp = null;
		}
		if (null != ibc) {
			frame.remove(ibc);
			ibc = null;
		}
		if (null != brc) {
			frame.remove(brc);
			brc = null;
		}
		if (null != wsc) {
			frame.remove(wsc);
			wsc = null;
		}
		if (null != lpr) {
			frame.remove(lpr);
			lpr = null;
		}
		if (null != fnc) {
			fnc.close();
			frame.remove(fnc);
			fnc = null;
		}
		if (null != ds7p) {
			frame.remove(ds7p);
			try {
				// Close failures are swallowed so that the remaining panels are still cleared and
				// the method can return true.
				ds7p.port.closePort();
			} catch (Exception ex) {}
			ds7p = null;
		}
		if (null != zmcp) {
			frame.remove(zmcp);
			try {
				zmcp.closePort();
			} catch (Exception ex) {}
			zmcp = null;
		}
		if (null != kttp) {
			frame.remove(kttp);
			try {
				kttp.closePort();
			} catch (Exception ex) {}
			kttp = null;
		}
		if (null != snpp) {
			frame.remove(snpp);
			try {
				snpp.closePort();
			} catch (Exception ex) {}
			snpp = null;
		}
		// Re-lays out and redraws the frame so the emptied center region is shown at once.
		frame.validate();
		frame.repaint();
		return true;

	}

	/**
	 * Sets the enabled flag of every testable device type in DeviceTool.devices: the Link Mifare
	 * reader is enabled only when portSetting is loaded, both DLL files exist and the setting
	 * contains MIFARE_READER_WRITER; default-enabled types are always on; other types follow
	 * portSetting.containsDevice. While portSetting is null, non-default types keep their current
	 * state.
	 */
	public void enableDeviceByPortSetting() {
		for (int i = 0; i < DeviceType.getTestableEnum().length; i++) {
			if (DeviceType.getTestableEnum()[i] == DeviceType.LINK_MIFARE_READER) {
				// The DLL names are relative, so they are looked up in the process working
				// directory.
				if ((null != portSetting) && new File("MF5_RW.dll").exists()
						&& new File("JniMf5Rw.dll").exists()) {
					DeviceTool.devices.enableDevice(DeviceType.getTestableEnum()[i],
							portSetting.containsDevice(DeviceType.MIFARE_READER_WRITER));
				} else {
					DeviceTool.devices.enableDevice(DeviceType.getTestableEnum()[i], false);
				}
			} else if (DeviceType.getTestableEnum()[i].isDefaultEnabled()) {
				DeviceTool.devices.enableDevice(DeviceType.getTestableEnum()[i], true);
			} else if (null != portSetting) {
				DeviceTool.devices.enableDevice(DeviceType.getTestableEnum()[i],
						portSetting.containsDevice(DeviceType.getTestableEnum()[i]));
			} else if (DeviceType.getTestableEnum()[i] == DeviceType.IO_BOARD) {
			}
		}
	}

	/**
	 * Dispatch order matters: fixed menu positions are checked first, and only an item matching
	 * none of them falls through to the lookup by its text.
	 */
	@Override
	public void actionPerformed(ActionEvent ae) {
		if (ae.getSource() instanceof JMenuItem) {
			if (frame.menuItem[0][0].equals(ae.getSource())) { // Serial Port Loop Check
				if (!remove())
					return;
				String port = getSerialPort(frame, "Serial Port Loop Check");
				if (null == port)
					return;
				// Runs the loop check on the chosen port directly; no panel is added to the frame.
				DataPort.loopCheckSerialPort(frame, port);
			} else if (frame.menuItem[0][1].equals(ae.getSource())) { // Simulate Text LCD
				if (!remove())
					return;
				String port = getSerialPort(frame, "Simulate Text LCD");
				if (null == port)
					return;
				// Each busy cursor is paired with ChangeCursor.normal on both the success path and
				// the catch path.
				ChangeCursor.busy(frame);
				try {
					// The port string combines the chosen name with fixed line settings, for
					// example port COM3 yields "serial-COM3,9600,8,n,1" (9600 baud, 8 data bits,
					// no parity, 1 stop bit).
					simLcd = new Text4LCDSimulator("serial-" + port + ",9600,8,n,1");
					frame.add(simLcd, BorderLayout.CENTER);
					frame.validate();
					frame.repaint();
					ChangeCursor.normal(frame);
				} catch (Exception ex) {
					ChangeCursor.normal(frame);
					JOptionPane.showMessageDialog(frame, "Failed to open port.\nException : " + ex.getLocalizedMessage(),
							"Simulate Text LCD", JOptionPane.ERROR_MESSAGE);
					ex.printStackTrace();
				}
			} else if (frame.menuItem[0][2].equals(ae.getSource())) { // General Purpose I/O
				if (!remove())
					return;
				// Only one brand, DFI, is offered; cancelling the dialog returns null and ends the
				// command.
				String ipcType = (String) JOptionPane.showInputDialog(frame, "Select IPC brand: ", "General Purpose I/O",
						JOptionPane.PLAIN_MESSAGE, null, new String[]{"DFI"}, "DFI");
				if (null == ipcType)
					return;
				ChangeCursor.busy(frame);
				try {
					ChangeCursor.normal(frame);
				} catch (Exception ex) {
					ChangeCursor.normal(frame);
					JOptionPane.showMessageDialog(frame, "Failed to open device.\nException : " + ex.getLocalizedMessage(),
							"General Purpose I/O", JOptionPane.ERROR_MESSAGE);
					ex.printStackTrace();
				}
			} else if (frame.menuItem[3][0].equals(ae.getSource())) {
				// Sound test items play their sound directly and leave the current panel in place,
				// so remove() is not called.
				OctopusSound.success();
			} else if (frame.menuItem[3][1].equals(ae.getSource())) {
				OctopusSound.failure();
			} else if (frame.menuItem[3][3].equals(ae.getSource())) {
				SystemSound.beep();
			} else if (frame.menuItem[3][4].equals(ae.getSource())) {
				SystemSound.doubleBeep();
			} else if (frame.menuItem[3][5].equals(ae.getSource())) {
				SystemSound.okBeep();
			} else if (frame.menuItem[3][6].equals(ae.getSource())) {
				SystemSound.failBeep();
			} else if (frame.menuItem[2][0].equals(ae.getSource())) { // IO Board
				if (!remove())
					return;
				ChangeCursor.busy(frame);
				ibc = new IOBoardConfig();
				frame.add(ibc, BorderLayout.CENTER);
				frame.validate();
				frame.repaint();
				ChangeCursor.normal(frame);
			} else if (frame.menuItem[2][2].equals(ae.getSource())) { // Card Manager
				if (!remove())
					return;
				ChangeCursor.busy(frame);
				cmp = new CardManagerPanel();
				frame.add(cmp, BorderLayout.CENTER);
				frame.validate();
				frame.repaint();
				ChangeCursor.normal(frame);
			} else if (frame.menuItem[2][3].equals(ae.getSource())) { // FieldNet Config
				if (!remove())
					return;
				ChangeCursor.busy(frame);
				fnc = new FieldNetConfig();
				frame.add(fnc, BorderLayout.CENTER);
				frame.validate();
				frame.repaint();
				ChangeCursor.normal(frame);
			} else if (frame.menuItem[2][4].equals(ae.getSource())) { // Web Screen
				if (!remove())
					return;
				ChangeCursor.busy(frame);
				wsc = new WebScreenCreater();
				frame.add(wsc, BorderLayout.CENTER);
				frame.validate();
				frame.repaint();
				ChangeCursor.normal(frame);
			} else if (frame.menuItem[2][5].equals(ae.getSource())) { // LPR Setting
				if (!remove())
					return;
				ChangeCursor.busy(frame);
				lpr = new LPRSettingPanel();
				frame.add(lpr, BorderLayout.CENTER);
				frame.validate();
				frame.repaint();
				ChangeCursor.normal(frame);
			} else if (frame.menuItem[4][0].equals(ae.getSource())) { // DannyStyle 7188
				if (!remove())
					return;
				ChangeCursor.busy(frame);
				ds7p = new DannyStyle7188Panel();
				frame.add(ds7p, BorderLayout.CENTER);
				frame.validate();
				frame.repaint();
				ChangeCursor.normal(frame);
			} else if (frame.menuItem[4][1].equals(ae.getSource())) { // ZM Camera
				if (!remove())
					return;
				String port = getSerialPort(frame, "ZM Camera");
				if (null == port)
					return;
				ChangeCursor.busy(frame);
				try {
					// Same format as the LCD port string but at 115200 baud with an extra
					// "buffer:65536" option appended.
					zmcp = new ZMCameraPanel("serial-" + port + ",115200,8,n,1,buffer:65536");
					frame.add(zmcp, BorderLayout.CENTER);
					frame.validate();
					frame.repaint();
					ChangeCursor.normal(frame);
				} catch (Exception ex) {
					ChangeCursor.normal(frame);
					JOptionPane.showMessageDialog(frame, "Failed to open port.\nException : " + ex.getLocalizedMessage(),
							"ZM Camera", JOptionPane.ERROR_MESSAGE);
					ex.printStackTrace();
				}
			} else if (frame.menuItem[4][2].equals(ae.getSource())) { // Keytop T-Series
				if (!remove())
					return;
				String port = getSerialPort(frame, "Keytop T-Series");
				if (null == port)
					return;
				ChangeCursor.busy(frame);
				try {
					// This device uses 4800 baud with the same buffer option.
					kttp = new KeytopTSeriesPanel("serial-" + port + ",4800,8,n,1,buffer:65536");
					frame.add(kttp, BorderLayout.CENTER);
					frame.validate();
					frame.repaint();
					ChangeCursor.normal(frame);
				} catch (Exception ex) {
					ChangeCursor.normal(frame);
					JOptionPane.showMessageDialog(frame, "Failed to open port.\nException : " + ex.getLocalizedMessage(),
							"Keytop T-Series", JOptionPane.ERROR_MESSAGE);
					ex.printStackTrace();
				}
			} else if (frame.menuItem[1][0].equals(ae.getSource())) { // Port Setting
				// shift-click reloads the port setting instead of opening the device search
				if ((ae.getModifiers() & ActionEvent.SHIFT_MASK) == ActionEvent.SHIFT_MASK) {
					if (!remove())
						return;
					ChangeCursor.busy(frame);
					try {
						// portSetting is replaced before loading, so if loadSetting throws it
						// still points at the new object rather than the previous setting.
						portSetting = new PortSetting();
						portSetting.loadSetting();
						// Runs after loading so the device menu reflects the newly read setting.
						enableDeviceByPortSetting();
						ChangeCursor.normal(frame);
					} catch (Exception ex) {
						ChangeCursor.normal(frame);
						JOptionPane.showMessageDialog(frame,
								"Failed to load Port Setting.\nException : " + ex.getMessage(), "Port Setting",
								JOptionPane.ERROR_MESSAGE);
						ex.printStackTrace();
					}
				} else {
					if (!remove())
						return;
					ChangeCursor.busy(frame);
					// While this panel is shown and has not set its ended flag, remove() refuses
					// to replace it, so other panel commands are ignored.
					dsp = new DeviceSearchPanel(this, frame);
					frame.add(dsp, BorderLayout.CENTER);
					frame.validate();
					frame.repaint();
					ChangeCursor.normal(frame);
				}
			} else {
				// Items not matched by position are identified by their visible text; a null
				// result means the item is not a device type and the barrier lookup below is
				// tried.
				DeviceType devType = DeviceType.getEnum(((JMenuItem) ae.getSource()).getText());
				if (null != devType) {
					if (!remove())
						return;

					ChangeCursor.busy(frame);
					try {
						// The Link Mifare reader is tested through the port configured for
						// MIFARE_READER_WRITER rather than under its own type.
						if (devType == DeviceType.LINK_MIFARE_READER) {
							dtp = new DeviceTestPanel(this, devType,
									portSetting.getDeviceDataPortString(DeviceType.MIFARE_READER_WRITER));
							frame.add(dtp, BorderLayout.CENTER);
							// The active test panel is also recorded in LookAndFeel.MAINUI.
							LookAndFeel.MAINUI = dtp;
						} else if ((devType == DeviceType.SUPERCOM_LED) || (devType == DeviceType.CENTERM_LED)) {
							String[] workspaces = LedWorkspace.getWorkSpaces();
							// With no workspaces, an error is shown and no panel is added; the
							// frame is still re-laid out after the try block.
							if (null == workspaces) {
								ChangeCursor.normal(frame);
								JOptionPane.showMessageDialog(frame, "LED workspace not found.", devType.getTag(),
										JOptionPane.ERROR_MESSAGE);
							} else {
								String workspace = (String) JOptionPane.showInputDialog(frame, "Select LED workspace :",
										devType.getTag(), JOptionPane.PLAIN_MESSAGE, null, workspaces, workspaces[0]);
								if (null != workspace) {
									// Only the device type and chosen workspace are supplied; the
									// remaining three arguments are empty strings.
									LedDrive drive = LedDrive.getDrive(devType, workspace, "", "", "");
									Watches.addWatch(drive);
									ldtp = new LedDriverTestPanel(frame, drive);
									frame.add(ldtp, BorderLayout.CENTER);
								}
							}
						} else if (devType == DeviceType.SNP42X_LOCKPLATE) {
							// remove() already succeeded above, so dsp is null here and this
							// second call returns true after finding nothing left to clear.
							if (!remove())
								return;
							String port = getSerialPort(frame, "SNP42x LockPlate");
							if (null == port)
								return;
							ChangeCursor.busy(frame);
							try {
								snpp = new SNP42xPanel("serial-" + port + ",9600,8,n,1");
								frame.add(snpp, BorderLayout.CENTER);
								frame.validate();
								frame.repaint();
								ChangeCursor.normal(frame);
							} catch (Exception ex) {
								ChangeCursor.normal(frame);
								JOptionPane.showMessageDialog(frame,
										"Failed to open port.\nException : " + ex.getLocalizedMessage(),
										"SNP42X Lock Plate", JOptionPane.ERROR_MESSAGE);
								ex.printStackTrace();
							}
						} else if (devType == DeviceType.BBPOS_CARD_READER) {
							if (!remove())
								return;
							JPanel labelPanel = new JPanel(new GridLayout(2, 1, 3, 3));
							labelPanel.add(new JLabel("IP :"));
							labelPanel.add(new JLabel("Port :"));
							JPanel elementPanel = new JPanel(new GridLayout(2, 1, 3, 3));
							final JIpField address = new JIpField("192.168.1.108");
							final JIntegerChooser port = new JIntegerChooser(8080, 1, 65535, 1);
							elementPanel.add(address);
							elementPanel.add(port);
							// The BBPOS branch loads the setting itself with loadOnce when it has
							// not been loaded yet.
							if (null == portSetting) {
								portSetting = new PortSetting();
								portSetting.loadOnce();
							}
							if (portSetting.containsDevice(DeviceType.BBPOS_CARD_READER)) {
								String ipNport = portSetting.getDevicePortString(DeviceType.BBPOS_CARD_READER);
								address.setText(ipNport.substring(0, ipNport.indexOf(":")));
							}

							JPanel selectionPanel = new JPanel(new BorderLayout(3, 3));
							selectionPanel.add(labelPanel, BorderLayout.WEST);
							selectionPanel.add(elementPanel, BorderLayout.CENTER);
							// 0 is JOptionPane.OK_OPTION; Cancel or closing the dialog creates no
							// panel.
							if (0 == JOptionPane.showConfirmDialog(frame, selectionPanel, "BBPOS Reader",
									JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE)) {
								String dataportString = DataPortType.TCPCLIENT.getTag() + "-" + address.getText() + ":"
										+ port.getValue();
								dtp = new DeviceTestPanel(this, devType, dataportString);
								frame.add(dtp, BorderLayout.CENTER);
								LookAndFeel.MAINUI = dtp;
							}
						} else if (devType == DeviceType.IO_BOARD) {
							dtp = new DeviceTestPanel(this, devType, "");
							frame.add(dtp, BorderLayout.CENTER);
							LookAndFeel.MAINUI = dtp;
						} else {
							// Default-enabled devices are given an empty port string; all others
							// take theirs from portSetting.
							if (devType.isDefaultEnabled()) {
								dtp = new DeviceTestPanel(this, devType, "");
							} else {
								dtp = new DeviceTestPanel(this, devType, portSetting.getDeviceDataPortString(devType));
							}
							frame.add(dtp, BorderLayout.CENTER);
							LookAndFeel.MAINUI = dtp;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					frame.validate();
					frame.repaint();
					ChangeCursor.normal(frame);
				} else {
					// Barrier types with a config panel name it as a class that is instantiated by
					// reflection through its public no-argument constructor; a result that is not
					// a JComponent is discarded.
					BarrierType barType = BarrierType.getEnum(((JMenuItem) ae.getSource()).getText());
					if ((null != barType) && (null != barType.getConfigPanel())) {
						if (!remove())
							return;

						ChangeCursor.busy(frame);
						try {
							Object obj = Class.forName(barType.getConfigPanel()).getConstructor().newInstance();
							if (obj instanceof JComponent) {
								brc = (JComponent) obj;
								frame.add(brc, BorderLayout.CENTER);
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						frame.validate();
						frame.repaint();
						ChangeCursor.normal(frame);
					}
				}
			}
		}
	}
}
