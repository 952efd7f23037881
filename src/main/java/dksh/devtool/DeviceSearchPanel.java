/*
 * Builds one check box per search task and, on Search, starts a background thread that runs each
 * ticked task in turn through runTask. runTask blocks until its task ends, then adds any device it
 * found to the table on the event thread. The table and foundTypes grow together row by row, so
 * Save can pair each type with the data port string in column 1. usedPorts reads that same column,
 * so each later task is made with the serial ports that earlier tasks already found. The Search
 * and Save buttons stay disabled until the thread's finally block turns them back on.
 */
package dksh.devtool;

import dksh.DeviceType;
import dksh.dataport.PortSetting;
import dksh.debug.Debug;
import dksh.debug.DebugItem;
import dksh.devtool.search.*;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

/**
 * Runs the chosen devtool.search tasks one after another over the ports, lists every device that
 * answers with its data port string, and saves the list as the port setting. While a search runs,
 * ended is false and DeviceToolAction keeps this panel in place.
 */
public class DeviceSearchPanel extends JPanel implements ActionListener {

	/** The search tasks offered, in the order they run. */
	interface TaskMaker {
		/**
		 * A fresh task is made for each run. portExcluded is the usedPorts() result, which is null
		 * when no serial port is taken yet. The component passed in is the progress bar.
		 */
		SearchTask make(String[] portExcluded, JComponent component);
	}

	/**
	 * Entry i names TASKS[i]. The constructor indexes both arrays with the same i up to
	 * TASKS.length, so the order must match. A shorter name array throws, and extra names are
	 * ignored.
	 */
	static final String[] TASK_NAMES = new String[] {
		"IO Board", "Printer", "EpsonBAT500", "KYT3xxx", "KHT22xx Dispenser", "Mifare", "Mifare Reader/Writer",
		"Recycle Mifare", "Octopus", "Macau Pass", "Quick Pass", "Barcode", "QR Reader", "Magtek", "iPass",
		"Infrared", "Passman", "OsiSense XG", "UMF Reader", "Serial Plain Text", "SNP42x Lock Plate",
		"SonBest Sensor", "Text4 LCD", "WD-304 LCD"
	};
	static final TaskMaker[] TASKS = new TaskMaker[] {
		SearchIOBoard::new, SearchPrinter::new, SearchBAT500::new, SearchKYT3xxx::new, SearchKHT22xx::new,
		SearchMifare::new, SearchMifareReaderWriter::new, SearchRecycleMifare::new, SearchOctopus::new,
		SearchMacauPass::new, SearchQuickPass::new, SearchBarcode::new, SearchQRReader::new, SearchMagtek::new,
		SearchIPass::new, SearchInfrared::new, SearchPassman::new, SearchOsiSenseXG::new, SearchUmfReader::new,
		SearchSerialPlainTextReader::new, SearchSNP42xLockPlate::new, SearchSonBest::new, SearchText4LCD::new,
		SearchWD304::new
	};

	private final Debug debug = new Debug(DebugItem.GENERAL, "DeviceSearch");
	private final DeviceToolAction action;
	private final DeviceTool frame;
	final JCheckBox[] choices = new JCheckBox[TASKS.length];
	final JButton search = new JButton("Search");
	final JButton save = new JButton("Save Port Setting");
	final JProgressBar progress = new JProgressBar(0, 100);
	final DefaultTableModel found = new DefaultTableModel(new String[] {"Device", "Data Port", "Information"}, 0);
	/**
	 * Entry i is the device type of row i of found. It is only added to together with that row,
	 * inside the same event-thread Runnable.
	 */
	final ArrayList<DeviceType> foundTypes = new ArrayList<DeviceType>();
	/**
	 * Set by the search thread and read outside it, hence volatile. It is true before any search
	 * and after each search ends.
	 */
	volatile boolean ended = true;

	public DeviceSearchPanel(DeviceToolAction action, DeviceTool frame) {
		super(new BorderLayout(5, 5));
		this.action = action;
		this.frame = frame;
		JPanel choicePanel = new JPanel(new GridLayout(0, 4, 3, 3));
		for (int i = 0; i < TASKS.length; i++) {
			choices[i] = new JCheckBox(TASK_NAMES[i]);
			choicePanel.add(choices[i]);
		}
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 3, 3));
		buttonPanel.add(search);
		buttonPanel.add(save);
		buttonPanel.add(progress);
		progress.setStringPainted(true);
		search.addActionListener(this);
		save.addActionListener(this);
		add(choicePanel, BorderLayout.NORTH);
		add(new JScrollPane(new JTable(found)), BorderLayout.CENTER);
		add(buttonPanel, BorderLayout.SOUTH);
	}

	@Override
	public void actionPerformed(ActionEvent ae) {
		if (ae.getSource() == search) {
			final ArrayList<Integer> chosen = new ArrayList<Integer>();
			for (int i = 0; i < choices.length; i++) {
				if (choices[i].isSelected()) chosen.add(i);
			}
			// When nothing is ticked, no thread starts and ended stays true.
			if (chosen.isEmpty()) return;
			ended = false;
			search.setEnabled(false);
			save.setEnabled(false);
			// Each task blocks in runTask, so the run is moved off the event thread. The chosen
			// indices are collected first, so ticking boxes during a search does not change it.
			new Thread("Device Search") {
				public void run() {
					try {
						for (int index : chosen) {
							runTask(TASKS[index]);
						}
					} finally {
						ended = true;
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								search.setEnabled(true);
								save.setEnabled(true);
							}
						});
					}
				}
			}.start();
		} else if (ae.getSource() == save) {
			PortSetting setting = new PortSetting();
			// Row i and foundTypes entry i describe the same device, and column 1 holds its data
			// port string. With no rows, an empty PortSetting is still saved.
			for (int i = 0; i < foundTypes.size(); i++) {
				setting.addDevice(foundTypes.get(i), (String) found.getValueAt(i, 1));
			}
			try {
				setting.saveSetting();
				// The new setting is handed to the action, and devices are enabled from it, only
				// after saveSetting returns. On failure the action keeps its old setting.
				action.portSetting = setting;
				action.enableDeviceByPortSetting();
				JOptionPane.showMessageDialog(frame, "Port setting saved.", "Device Search", JOptionPane.INFORMATION_MESSAGE);
			} catch (Exception e) {
				JOptionPane.showMessageDialog(frame, "Failed to save port setting.\n" + e.getMessage(), "Device Search",
						JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	/**
	 * Runs one search task to its end, skipping the serial ports where a device was already found,
	 * and lists what it found.
	 */
	void runTask(TaskMaker maker) {
		// Built with the serial ports already found by this panel, so a port claimed by an earlier
		// task is skipped by this one.
		final SearchTask task = maker.make(usedPorts(), progress);
		task.setMotherDialog(frame);
		task.addPropertyChangeListener(e -> {
			if ("progress".equals(e.getPropertyName())) progress.setValue((Integer) e.getNewValue());
		});
		task.execute();
		try {
			// Waits for the task to finish. A failure or interruption is only logged, and the data
			// port string is still read below.
			task.get();
		} catch (Exception e) {
			debug.log(e);
		}
		final String dataport = task.getDataPortString();
		// Null, an empty string and the "No Useable Port" text all mean nothing was found, so no
		// row is added.
		if (null != dataport && !"".equals(dataport) && !"No Useable Port".equals(dataport)) {
			try {
				// invokeAndWait keeps foundTypes and the table in step. It also makes the new row
				// present before usedPorts is read for the next task.
				SwingUtilities.invokeAndWait(new Runnable() {
					public void run() {
						foundTypes.add(task.getType());
						found.addRow(new Object[] {task.getType().getTag(), dataport, task.getInformation()});
					}
				});
			} catch (Exception e) {
				debug.log(e);
			}
		}
	}

	/** The serial ports of the devices found so far, from "serial-PORT,..." strings. */
	String[] usedPorts() {
		ArrayList<String> ports = new ArrayList<String>();
		for (int i = 0; i < found.getRowCount(); i++) {
			String dataport = (String) found.getValueAt(i, 1);
			// Only serial entries are excluded. The port is the text after the 7-character
			// "serial-" prefix up to the first comma, so "serial-COM3,9600" gives "COM3".
			if (dataport.startsWith("serial-")) {
				ports.add(dataport.substring(7).split(",")[0]);
			}
		}
		// Returns null, not an empty array, when no serial port is in use.
		return ports.isEmpty() ? null : ports.toArray(new String[ports.size()]);
	}

}
