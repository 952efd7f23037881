/*
 * Swing list of reports defined in an XML file under the config folder. The constructor reads the
 * Reporter section, and for each Report of type JASPER it builds a JasperReporter, maps the title
 * to that reporter and to its description, and shows the title. Tooltips look up the description
 * of the row under the mouse, and getReporter returns the reporter for the selected title. main is
 * a demo frame that shows the selected reporter's condition panel, with buttons that render its
 * report panel or produce a scheduled report file.
 */
package dksh.report;

import dksh.debug.Debug;
import dksh.debug.DebugItem;
import dksh.report.jasper.JasperReporter;
import dksh.util.Xml;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.ToolTipManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class ReportList extends JList {

	/**
	 * Both maps are keyed by title, so a repeated title replaces the earlier reporter while the
	 * list shows the title twice.
	 */
	private final HashMap<String, Reporter> reportList = new HashMap<String, Reporter>();
	private final HashMap<String, String> reportToolTipText = new HashMap<String, String>();
	private final Debug debug = new Debug(DebugItem.REPORT, "Reporter");
	private final DefaultListModel listModel;

	@SuppressWarnings("unchecked")
	public ReportList(String configFile) {
		super(new DefaultListModel());
		// The model passed to super is kept so entries can be added during parsing.
		listModel = (DefaultListModel) getModel();

		setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		try {
			String xmlData = Xml.read(new File("config", configFile));
			// A missing or empty file skips parsing, and any exception while reading is swallowed,
			// which leaves an empty list.
			if (null != xmlData && !"".equals(xmlData)) {
				xmlData = Xml.get(xmlData, "Reporter");
			}
			if (null != xmlData && !"".equals(xmlData)) {
				ArrayList<String> reportXmls = Xml.get(xmlData, "Report", -1);
				for (String reportXml : reportXmls) {
					try {
						String title = Xml.get(reportXml, "Title");
						String desc = Xml.get(reportXml, "Description");
						String type = Xml.get(reportXml, "Type");

						// Type is compared case-insensitively; a missing Type throws inside the
						// inner try, so only that entry is skipped. Other types are ignored
						// without a message.
						if ("JASPER".equals(type.toUpperCase())) {

							String parameter = Xml.get(reportXml, "Parameter");
							JasperReporter reporter = new JasperReporter(title, parameter);

							reportList.put(title, reporter);
							reportToolTipText.put(title, desc);
							listModel.addElement(title);

						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} catch (Exception e) {
		}

		setModel(listModel);

		// registers this list as a component that has tool tip text.
		ToolTipManager.sharedInstance().registerComponent(this);
	}

	@Override
	public String getToolTipText(MouseEvent event) {
		try {
			Point p = event.getPoint();
			// On an empty list locationToIndex gives -1, getElementAt then throws, and the catch
			// returns null, so no tooltip appears.
			int location = locationToIndex(p);
			String tip = (String) getModel().getElementAt(location);
			return reportToolTipText.get(tip);
		} catch (Exception e) {
			return null;
		}
	}

	public Reporter getReporter() {
		// Returns null when nothing is selected.
		return reportList.get(getSelectedValue());
	}

	public static void main(String[] args) {
		// setting
		final JFrame frame = new JFrame("Reporter List");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		final JPanel left = new JPanel(new BorderLayout(5, 5));
		final JPanel center = new JPanel(new BorderLayout(5, 5));
		final JPanel overallPanel = new JPanel(new BorderLayout(5, 5));

		final JPanel buttonPanel = new JPanel(new BorderLayout(5, 5));
		final JButton genButton = new JButton("Generate");
		final JButton testScheduler = new JButton("Scheduler");
		buttonPanel.add(genButton, BorderLayout.NORTH);
		buttonPanel.add(testScheduler, BorderLayout.SOUTH);

		final ReportList list = new ReportList("evms_reporter.xml");
		final JScrollPane scrollPane = new JScrollPane(list);
		left.add(scrollPane, BorderLayout.NORTH);
		left.setPreferredSize(new Dimension(250, 600));

		// event handler
		list.addListSelectionListener(new ListSelectionListener() {

			Reporter reporter;
			JPanel result;
			JComponent selectionPanel;

			@Override
			public void valueChanged(ListSelectionEvent e) {
				// Skips intermediate events fired while the selection is still changing.
				if (!e.getValueIsAdjusting()) {
					// Removes the previous reporter's condition panel before the new one takes the
					// CENTER slot.
					if (null != reporter) {
						if (null != selectionPanel) {
							left.remove(selectionPanel);
						}
						left.remove(genButton);
						reporter = null;
					}
					reporter = list.getReporter();
					if (null == reporter) {
						return;
					}
					selectionPanel = reporter.getConditionPanel();
					left.add(selectionPanel, BorderLayout.CENTER);
					left.add(buttonPanel, BorderLayout.SOUTH);
					frame.validate();
					frame.repaint();
				}
			}
		});

		genButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				center.removeAll();
				// Needs a selection; setReportRatio runs only after the frame has been validated
				// and repainted with the new panel.
				center.add(list.getReporter().getReportPanel(), BorderLayout.CENTER);
				frame.validate();
				frame.repaint();
				list.getReporter().setReportRatio();
				frame.validate();
				frame.repaint();
			}
		});

		testScheduler.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Runs the scheduled path with an empty parameter and shows either the file path
				// or a failure message.
				Reporter.ReportResult result = list.getReporter().getScheduleReport("");
				if (null != result.reportFile) {
					JOptionPane.showMessageDialog(frame, "File : " + result.reportFile.getAbsolutePath(), "Report", JOptionPane.INFORMATION_MESSAGE);
				} else {
					JOptionPane.showMessageDialog(frame, "Failed to get report file", "Report", JOptionPane.INFORMATION_MESSAGE);

				}
			}
		});

		overallPanel.add(left, BorderLayout.WEST);
		overallPanel.add(center, BorderLayout.CENTER);
		frame.add(overallPanel, BorderLayout.CENTER);
		frame.setSize(1920, 1080);
		frame.setVisible(true);
	}

}
