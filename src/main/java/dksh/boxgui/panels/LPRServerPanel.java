/*
 * Builds the license-plate recognition screen: a history list with detail views of recognition
 * results, and an editable table of watched plate numbers. The recognition server, history list
 * and detail views exist only when the encoded server config file is present; the alert table is
 * always built from a plain XML file. Results arrive through addHistory, lpnDiscovered and leaved.
 * addHistory fills the "last" view and appends to the history. Selecting an entry in the history
 * shows it in the "view" pane. The two alert methods share one lock and mark watched plates as
 * found at a place or gone from it. Edits to the alert table are written back to the XML file and
 * sent to registered listeners as one comma-joined string. Field-net commands are passed to the
 * server only when a server exists.
 */
package dksh.boxgui.panels;

import dksh.boxgui.elements.PActionEvent;
import dksh.boxgui.elements.PBackPane;
import dksh.boxgui.elements.PChannelButton;
import dksh.boxgui.elements.PDockButton;
import dksh.boxgui.elements.PFunction;
import dksh.boxgui.elements.PLang;
import dksh.debug.Debug;
import dksh.fieldnet.FieldNetCommand;
import dksh.fieldnet.FieldNetListener;
import dksh.fieldnet.FieldNetMember;
import dksh.fieldnet.FieldNetMessage;
import dksh.guitool.BorderTool;
import dksh.guitool.ImageTool;
import dksh.guitool.JCustomScrollPane;
import dksh.guitool.JDbTextField;
import dksh.guitool.tree.JSearchTreeListener;
import dksh.guitool.tree.JTreeResource;
import dksh.lpr.LPRServer;
import dksh.lpr.LPRTask;
import dksh.util.FileOperation;
import dksh.util.UtilConstants;
import dksh.util.Watches;
import dksh.util.Xml;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

/**
 * Unchecked warnings come from the raw DefaultListModel and JList used for the history.
 */
@SuppressWarnings("unchecked")
public class LPRServerPanel extends AbstractPanel implements JSearchTreeListener, ListSelectionListener, FieldNetListener {

	/**
	 * A relative path, so it resolves against the process working directory; it is read once at
	 * construction and rewritten after each alert edit.
	 */
	private static final File LICENSE_ALERT_CONFIG = new File("config", "lpn_alert.xml");
	
	/**
	 * May stay null; every use in this class checks for null first.
	 */
	PChannelButton channelButton = null;
	
	/**
	 * Null when the encoded config file is missing. That decides the initial page, whether the
	 * history list reacts to selection, and whether field-net calls are forwarded.
	 */
	LPRServer lprServer;
	
	/**
	 * Maximum number of history entries kept. It is overridden by the History tag and also passed
	 * to the server.
	 */
	private int historyKeep = 30;
	/**
	 * When false, the "last" panel and its labels are never created, so the last* fields stay
	 * null; addHistory checks this flag before touching them.
	 */
	private boolean showLast = true;
	
	/**
	 * Notified after every save of the alert list; addListener keeps entries unique.
	 */
	final ArrayList<LPRServerPanelListener> listeners = new ArrayList<>();
	
	/**
	 * Two-column grid holding the "last" pane and the "view" pane; with showLast off only the
	 * "view" pane is added.
	 */
	final JPanel lprPanel = new JPanel(new GridLayout(1,2,5,5));
	JPanel lastPanel;
	JLabel  lastImage;
	JLabel  lastFile;
	JLabel  lastTime;
	JLabel  lastFrom;
	JLabel  lastLpn;
	JLabel  lastCon;
	JLabel  lastTimeUsed;
	
	/**
	 * Created only when the server exists. showLprRecord reaches it only through history
	 * selection, which is wired only in that case.
	 */
	JPanel viewPanel;
	JLabel  viewImage;
	JLabel  viewFile;
	JLabel  viewTime;
	JLabel  viewFrom;
	JLabel  viewLpn;
	JLabel  viewCon;
	JLabel  viewTimeUsed;
	
	/**
	 * Holds LPRHistory objects in arrival order, with the oldest at index 0, so trimming removes
	 * from the front.
	 */
	final DefaultListModel lprHistDb = new DefaultListModel();
	final JList lprHistList = new JList(lprHistDb);
	final JPanel treePanel = new JPanel(new BorderLayout(5,5));
	
	final JPanel alertPanel = new JPanel(new BorderLayout(5,5));
	
	/**
	 * Column order is fixed: 0 plate number, 1 reason, 2 last bay, 3 last time, 4 image. Every
	 * getValueAt and setValueAt in this class uses these indices.
	 */
	final String[] columns = new String[] {
			PLang.LPR_PANEL_ALERT_NUMBER, 
			PLang.LPR_PANEL_ALERT_REASON, 
			PLang.LPR_PANEL_ALERT_LAST_FOUND_BAY, 
			PLang.LPR_PANEL_ALERT_LAST_FOUND_TIME, 
			PLang.LPR_PANEL_ALERT_LAST_FOUND_IMAGE
	};
	/**
	 * Preferred widths matched to columns by index; both arrays have five entries.
	 */
	final int[] columnWidth = new int[] {50, 220, 50, 100, 330};
	/**
	 * Starts with zero rows; rows come from loadLpnAlertConfig and the edit dialog.
	 */
	DefaultTableModel alertData = new DefaultTableModel(new String[0][columns.length], columns) {
		@Override
		public boolean isCellEditable(int row, int column) {
			// Cells are never edited in place; all changes go through the button dialogs.
			return false;
		}
		
		// Declaring column 4 as ImageIcon makes JTable draw the icon instead of its toString text.
		@Override
		public Class<?> getColumnClass(int columnIndex) {
			if(columnIndex == 4) {
				return ImageIcon.class;
			}else {
				return String.class;
			}
		}
	};
	JTable alertTable = new JTable(alertData);
	/**
	 * Index 0 creates, 1 edits and 2 deletes, as both actionPerformed and panelSwitching assume.
	 */
	JButton[] buttons = new JButton[3];
	
	JPanel ctrlPanel = new JPanel(new BorderLayout(5,5));
	
	/**
	 * Last function chosen through pActionPerformed; panelSwitched reads it to decide whether to
	 * clear alert badges.
	 */
	PFunction lastFunc = null;
	
	/**
	 * Its badge counts plates found while the alert table was not showing.
	 */
	PDockButton alertButton = new PDockButton(PFunction.LICENSE_ALERT, null);
	
	/**
	 * Throws when the encoded config exists but reads empty or lacks an LPR element. When the file
	 * is absent, only the alert page is built.
	 */
	public LPRServerPanel(PBackPane back) throws Exception {
		super(back);
		
		String data = "";
		if(LPRServer.ENCODED_CONFIG.exists()) {
			data = Xml.readEncoded(LPRServer.ENCODED_CONFIG, (byte)-20);
			if(null == data || "".equals(data)) {
				throw new Exception("LPR config file not found");
			}
			data = Xml.get(data, "LPR");
			if(null == data || "".equals(data)) {
				throw new Exception("LPR config file tag not match");
			}
			lprServer = new LPRServer();
			// A missing ImageFolder tag still goes straight into new File, so construction depends
			// on Xml.get's result here.
			lprServer.setReferenceFolder(new File(Xml.get(data, "ImageFolder")));
			try{
				// A missing or non-numeric ImageKeepDays is ignored, leaving the server's own
				// housekeeping setting.
				lprServer.setReferenceFolderHouseKeeping(Integer.parseInt(Xml.get(data, "ImageKeepDays")));
			}catch(Exception e){}
			Watches.addWatch(lprServer);
			
			lprPanel.setOpaque(false);
			try{
				// A missing or non-numeric History value makes parseInt throw, which falls back to
				// 30.
				historyKeep = Integer.parseInt(Xml.get(data, "History"));
			}catch(Exception ignore){
				historyKeep = 30;
			}
			try{
				// parseBoolean returns false for null or any text other than "true" (ignoring
				// case), so an absent ShowLast tag turns the last view off. The catch restores
				// true only if Xml.get itself throws.
				showLast = Boolean.parseBoolean(Xml.get(data, "ShowLast"));
			}catch(Exception ignore){
				showLast = true;
			}
			// The server receives the same limit as the panel's own list.
			lprServer.setHistoryKeep(historyKeep);
			lprServer.setChannelPanel(this);
			lprHistList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			JScrollPane lprHistScroll = new JScrollPane(lprHistList, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
			setPreferredSize(lprHistScroll, BorderLayout.WEST);
			lprHistScroll.setFocusable(false);
			
			treePanel.setOpaque(false);
			// The titled history list is placed on the west side of treePanel.
			treePanel.add(BorderTool.addTitledBorder(lprHistScroll, PLang.LPR_PANEL_HISTORY), BorderLayout.WEST);
			
			// "Last" pane: the newest result, with the image in the centre and six label/value
			// rows below it.
			if(showLast) {
				lastPanel = new JPanel(new BorderLayout(5,5));
				lastPanel.setOpaque(false);
				lastImage = new JLabel("");
				lastImage.setHorizontalAlignment(JLabel.CENTER);
				lastImage.setVerticalAlignment(JLabel.CENTER);
				lastPanel.add(lastImage, BorderLayout.CENTER);
				
				JPanel lastRightPanel = new JPanel(new GridBagLayout());
				lastRightPanel.setOpaque(false);
				// Labels sit in column 0 and values span columns 1 to 3, one row for each field,
				// rows 0 through 5.
				lastRightPanel.add(new JLabel(PLang.LPR_PANEL_LABEL1 + " : ", JLabel.RIGHT), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, 0, new Insets(0, 0, 0, 0), 0, 0));
				lastRightPanel.add(lastFile = new JLabel(""), new GridBagConstraints(1, 0, 3, 1, 0.0, 0.0, GridBagConstraints.WEST, 0, new Insets(0, 0, 0, 0), 0, 0));
				lastRightPanel.add(new JLabel(PLang.LPR_PANEL_LABEL2 + " : ", JLabel.RIGHT), new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, 0, new Insets(0, 0, 0, 0), 0, 0));
				lastRightPanel.add(lastTime = new JLabel(""), new GridBagConstraints(1, 1, 3, 1, 0.0, 0.0, GridBagConstraints.WEST, 0, new Insets(0, 0, 0, 0), 0, 0));
				lastRightPanel.add(new JLabel(PLang.LPR_PANEL_LABEL3 + " : ", JLabel.RIGHT), new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, 0, new Insets(0, 0, 0, 0), 0, 0));
				lastRightPanel.add(lastFrom = new JLabel(""), new GridBagConstraints(1, 2, 3, 1, 0.0, 0.0, GridBagConstraints.WEST, 0, new Insets(0, 0, 0, 0), 0, 0));
				lastRightPanel.add(new JLabel(PLang.LPR_PANEL_LABEL4 + " : ", JLabel.RIGHT), new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, 0, new Insets(0, 0, 0, 0), 0, 0));
				lastRightPanel.add(lastLpn = new JLabel(""), new GridBagConstraints(1, 3, 3, 1, 0.0, 0.0, GridBagConstraints.WEST, 0, new Insets(0, 0, 0, 0), 0, 0));
				lastRightPanel.add(new JLabel(PLang.LPR_PANEL_LABEL5 + " : ", JLabel.RIGHT), new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, 0, new Insets(0, 0, 0, 0), 0, 0));
				lastRightPanel.add(lastCon = new JLabel(""), new GridBagConstraints(1, 4, 3, 1, 0.0, 0.0, GridBagConstraints.WEST, 0, new Insets(0, 0, 0, 0), 0, 0));
				lastRightPanel.add(new JLabel(PLang.LPR_PANEL_LABEL6 + " : ", JLabel.RIGHT), new GridBagConstraints(0, 5, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, 0, new Insets(0, 0, 0, 0), 0, 0));
				lastRightPanel.add(lastTimeUsed = new JLabel(""), new GridBagConstraints(1, 5, 3, 1, 0.0, 0.0, GridBagConstraints.WEST, 0, new Insets(0, 0, 0, 0), 0, 0));
				lastPanel.add(lastRightPanel, BorderLayout.SOUTH);
				
				lprPanel.add(BorderTool.addTitledBorder(lastPanel, PLang.LPR_PANEL_LAST_LABEL));
			}
			
			viewPanel = new JPanel(new BorderLayout(5,5));
			viewPanel.setOpaque(false);
			viewImage = new JLabel("");
			viewImage.setHorizontalAlignment(JLabel.CENTER);
			viewImage.setVerticalAlignment(JLabel.CENTER);
			viewPanel.add(viewImage, BorderLayout.CENTER);
			
			// With the last pane shown, the view pane copies its six stacked rows. Without it, a
			// compact layout pairs fields side by side: from/plate and confidence/time on rows 2
			// and 3.
			if(showLast) {
				JPanel viewRightPanel = new JPanel(new GridBagLayout());
				viewRightPanel.setOpaque(false);
				viewRightPanel.add(new JLabel(PLang.LPR_PANEL_LABEL1 + " : ", JLabel.RIGHT), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, 0, new Insets(0, 0, 0, 0), 0, 0));
				viewRightPanel.add(viewFile = new JLabel(""), new GridBagConstraints(1, 0, 3, 1, 0.0, 0.0, GridBagConstraints.WEST, 0, new Insets(0, 0, 0, 0), 0, 0));
				viewRightPanel.add(new JLabel(PLang.LPR_PANEL_LABEL2 + " : ", JLabel.RIGHT), new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, 0, new Insets(0, 0, 0, 0), 0, 0));
				viewRightPanel.add(viewTime = new JLabel(""), new GridBagConstraints(1, 1, 3, 1, 0.0, 0.0, GridBagConstraints.WEST, 0, new Insets(0, 0, 0, 0), 0, 0));
				viewRightPanel.add(new JLabel(PLang.LPR_PANEL_LABEL3 + " : ", JLabel.RIGHT), new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, 0, new Insets(0, 0, 0, 0), 0, 0));
				viewRightPanel.add(viewFrom = new JLabel(""), new GridBagConstraints(1, 2, 3, 1, 0.0, 0.0, GridBagConstraints.WEST, 0, new Insets(0, 0, 0, 0), 0, 0));
				viewRightPanel.add(new JLabel(PLang.LPR_PANEL_LABEL4 + " : ", JLabel.RIGHT), new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, 0, new Insets(0, 0, 0, 0), 0, 0));
				viewRightPanel.add(viewLpn = new JLabel(""), new GridBagConstraints(1, 3, 3, 1, 0.0, 0.0, GridBagConstraints.WEST, 0, new Insets(0, 0, 0, 0), 0, 0));
				viewRightPanel.add(new JLabel(PLang.LPR_PANEL_LABEL5 + " : ", JLabel.RIGHT), new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, 0, new Insets(0, 0, 0, 0), 0, 0));
				viewRightPanel.add(viewCon = new JLabel(""), new GridBagConstraints(1, 4, 3, 1, 0.0, 0.0, GridBagConstraints.WEST, 0, new Insets(0, 0, 0, 0), 0, 0));
				viewRightPanel.add(new JLabel(PLang.LPR_PANEL_LABEL6 + " : ", JLabel.RIGHT), new GridBagConstraints(0, 5, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, 0, new Insets(0, 0, 0, 0), 0, 0));
				viewRightPanel.add(viewTimeUsed = new JLabel(""), new GridBagConstraints(1, 5, 3, 1, 0.0, 0.0, GridBagConstraints.WEST, 0, new Insets(0, 0, 0, 0), 0, 0));
				viewPanel.add(viewRightPanel, BorderLayout.SOUTH);
			}else {
				JPanel viewRightPanel = new JPanel(new GridBagLayout());
				viewRightPanel.setOpaque(false);
				viewRightPanel.add(new JLabel(PLang.LPR_PANEL_LABEL1 + " : ", JLabel.RIGHT), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, 0, new Insets(0, 0, 0, 0), 0, 0));
				// A single-space text gives each empty value label a text height, so the rows keep
				// their size before any record is shown.
				viewRightPanel.add(viewFile = new JLabel(" "), new GridBagConstraints(1, 0, 12, 1, 0.0, 0.0, GridBagConstraints.WEST, 0, new Insets(0, 0, 0, 0), 0, 0));
				viewRightPanel.add(new JLabel(PLang.LPR_PANEL_LABEL2 + " : ", JLabel.RIGHT), new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, 0, new Insets(0, 0, 0, 0), 0, 0));
				viewRightPanel.add(viewTime = new JLabel(" "), new GridBagConstraints(1, 1, 12, 1, 0.0, 0.0, GridBagConstraints.WEST, 0, new Insets(0, 0, 0, 0), 0, 0));
				viewRightPanel.add(new JLabel(PLang.LPR_PANEL_LABEL3 + " : ", JLabel.RIGHT), new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, 0, new Insets(0, 0, 0, 0), 0, 0));
				// The 100-pixel right inset separates the left pair from the pair that starts at
				// column 7.
				viewRightPanel.add(viewFrom = new JLabel(" "), new GridBagConstraints(1, 2, 5, 1, 0.0, 0.0, GridBagConstraints.WEST, 0, new Insets(0, 0, 0, 100), 0, 0));
				viewRightPanel.add(new JLabel(PLang.LPR_PANEL_LABEL4 + " : ", JLabel.RIGHT), new GridBagConstraints(7, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, 0, new Insets(0, 0, 0, 0), 0, 0));
				viewRightPanel.add(viewLpn = new JLabel(" "), new GridBagConstraints(8, 2, 5, 1, 0.0, 0.0, GridBagConstraints.WEST, 0, new Insets(0, 0, 0, 0), 0, 0));
				viewRightPanel.add(new JLabel(PLang.LPR_PANEL_LABEL5 + " : ", JLabel.RIGHT), new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, 0, new Insets(0, 0, 0, 0), 0, 0));
				viewRightPanel.add(viewCon = new JLabel(" "), new GridBagConstraints(1, 3, 5, 1, 0.0, 0.0, GridBagConstraints.WEST, 0, new Insets(0, 0, 0, 100), 0, 0));
				viewRightPanel.add(new JLabel(PLang.LPR_PANEL_LABEL6 + " : ", JLabel.RIGHT), new GridBagConstraints(7, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, 0, new Insets(0, 0, 0, 0), 0, 0));
				viewRightPanel.add(viewTimeUsed = new JLabel(" "), new GridBagConstraints(8, 3, 5, 1, 0.0, 0.0, GridBagConstraints.WEST, 0, new Insets(0, 0, 0, 0), 0, 0));
				viewPanel.add(viewRightPanel, BorderLayout.SOUTH);
			}
			
			lprPanel.add(BorderTool.addTitledBorder(viewPanel, PLang.LPR_PANEL_VIEW_LABEL));
			
			// The history dock button exists only together with the server.
			backPane.addLeftDockButton(dock, new PDockButton(PFunction.LICENSE_HISTORY, null));
		}
		
		// The alert page is built whether or not a server exists.
		alertTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		alertPanel.setOpaque(false);
		alertPanel.add(BorderTool.addTitledBorder(new JCustomScrollPane(alertTable, Color.GRAY), 
				PLang.LPR_PANEL_ALERT_TABLE_TITLE), BorderLayout.CENTER);
		for(int i=0; i<columnWidth.length; i++) {
			// Columns are looked up by header text, so columns and columnWidth must stay aligned
			// index by index.
			alertTable.getColumn(columns[i]).setPreferredWidth(columnWidth[i]);
		}
	
		buttons[0] = new JButton(PLang.LPR_PANEL_ALERT_BUTTON_1);
		buttons[1] = new JButton(PLang.LPR_PANEL_ALERT_BUTTON_2);
		buttons[2] = new JButton(PLang.LPR_PANEL_ALERT_BUTTON_3);
		JPanel buttonPanel = new JPanel(new GridLayout(3,1,5,5));
		buttonPanel.setOpaque(false);
		for(int i=0; i<buttons.length; i++) {
			buttonPanel.add(buttons[i]);
			// This panel handles the clicks; actionPerformed tells the three buttons apart by
			// source.
			buttons[i].addActionListener(this);
		}
		ctrlPanel.setOpaque(false);
		ctrlPanel.add(buttonPanel, BorderLayout.SOUTH);
		setPreferredSize(ctrlPanel, BorderLayout.EAST);
		alertPanel.add(ctrlPanel, BorderLayout.EAST);
		
		backPane.addLeftDockButton(dock, alertButton);
		
		// The starting page is history when a server exists, otherwise the alert table. History
		// selection is wired only in the first case.
		if(null != lprServer) {
			showTitle(PFunction.LICENSE_HISTORY.getTag());
			add(treePanel, BorderLayout.WEST);
			setPanel(lprPanel);
			lprHistList.addListSelectionListener(this);
		}else {
			showTitle(PFunction.LICENSE_ALERT.getTag());
			setPanel(alertPanel);
		}
		
		// Runs after the table is built, because it adds rows and reads the row height.
		loadLpnAlertConfig();
	}
	
	public void setChannelButton(PChannelButton channelButton) {
		this.channelButton = channelButton;
	}
	
	public PChannelButton getChannelButton() {
		return this.channelButton;
	}
	
	public void addListener(LPRServerPanelListener listener) {
		// Uses equals, so the same listener registered twice is called once.
		if(!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}
	
	/**
	 * Appends one row per Alert element that has both LPN and Reason; elements missing either are
	 * skipped. Any exception is logged and leaves the rows added so far.
	 */
	protected void loadLpnAlertConfig() {
		try {
			String xmlData = Xml.read(LICENSE_ALERT_CONFIG);
			xmlData = Xml.get(xmlData, "LicenseAlert");
			// With no LicenseAlert element, nothing is loaded and rowHeight keeps its default.
			if(null == xmlData) {
				return;
			}
			ArrayList<String> alerts = Xml.get(xmlData, "Alert", -1);
			for(String alert : alerts) {
				String lpn = Xml.get(alert, "LPN");
				String reason = Xml.get(alert, "Reason");
				if(null != lpn && null != reason) {
					alertData.addRow(new String[] {lpn, reason, "", "", null});
				}
			}
			// Captures the table's default row height after loading, so leaved can shrink rows
			// back after an image was shown.
			rowHeight = alertTable.getRowHeight();
		} catch (Exception e) {
			Debug.setLog(e);
		}
	}
	
	/**
	 * Rebuilds the whole file from the model, persisting only columns 0 and 1; bay, time and image
	 * are runtime-only. Example: rows "AB1" and "CD2" give the listener string "AB1,CD2".
	 */
	protected void saveLpnAlertConfig() {
		try {
			String xmlData = "";
			String lpnString = "";
			String alert;
			for(int i=0; i<alertData.getRowCount(); i++) {
				alert = "";
				alert += Xml.add((String)alertData.getValueAt(i, 0), "LPN");
				alert += Xml.add((String)alertData.getValueAt(i, 1), "Reason");
				xmlData += Xml.add(alert, "Alert");
				// A comma goes before every number except the first.
				if(i > 0) {
					lpnString += ",";
				}
				lpnString += (String)alertData.getValueAt(i, 0);
			}
			xmlData = Xml.add(xmlData, "LicenseAlert");
			// The file is written before listeners run, so a write failure skips to the outer
			// catch and no listener is told.
			FileOperation.writeFile(LICENSE_ALERT_CONFIG, xmlData);
			
			for(LPRServerPanelListener listener : listeners) {
				// Each listener has its own try, so one failure does not stop the rest.
				try {
					listener.alertListEdited(lpnString);
				} catch (Exception e) {
					Debug.setLog(e);
				}
			}
			
		} catch (Exception e) {
			Debug.setLog(e);
		}
	}
	
	/**
	 * Guards the alert-model updates in leaved and lpnDiscovered. rowHeight is 10 until
	 * loadLpnAlertConfig reads the table's real height.
	 */
	final Object lock = new Object();
	int rowHeight = 10;
	/**
	 * Clears the bay and image of every row whose last bay equals place, and restores its row
	 * height. The last-found time in column 3 is kept. A null place throws and is logged.
	 */
	public void leaved(String place) {
		synchronized(lock) {
			try {
				for(int i=0; i<alertData.getRowCount(); i++) {
					if(place.equals(alertData.getValueAt(i, 2))) {
						alertData.setValueAt("", i, 2);
						alertData.setValueAt(null, i, 4);
						alertTable.setRowHeight(i, rowHeight);
					}
				}
			} catch (Exception e) {
				Debug.setLog(e);
			}
		}
	}
	
	/**
	 * lpnstr is a comma-separated list of plate numbers. The first listed number that matches an
	 * alert row updates that row and returns at once. Example: with both "X1" and "Y2" watched,
	 * "X1,Y2" updates only the X1 row.
	 */
	public void lpnDiscovered(String lpnstr, String place, Date time, String photo) {
		synchronized(lock) {
			try {
				String[] lpns = lpnstr.split(",");
				for(String lpn : lpns) {
					for(int i=0; i<alertData.getRowCount(); i++) {
						if(lpn.equals(alertData.getValueAt(i, 0))) {
							// The same bay as before refreshes only the image. A different bay
							// also records the new place and time.
							if(!place.equals(alertData.getValueAt(i, 2))) {
								// The badge and the channel-button reason are raised only when the
								// plate had no bay, that is, newly found while the table is
								// hidden. A move from one bay to another does not raise them.
								if("".equals(alertData.getValueAt(i, 2))) {
									if(!alertTable.isShowing()) {
										alertButton.setAlert(alertButton.getAlert() + 1);
										if(null != channelButton) {
											channelButton.setAlert((String)alertData.getValueAt(i, 1));
										}
									}
								}
								alertData.setValueAt(place, i, 2);
								alertData.setValueAt(UtilConstants.STANDARD_FORMAT.format(time), i, 3);
								// The photo string must be a URL; a malformed one throws after the
								// bay and time are already set. The image is scaled to 320x240,
								// and the 250-pixel row height fits it.
								alertData.setValueAt(ImageTool.getImageIcon(new URL(photo), 320, 240), i, 4);
								alertTable.setRowHeight(i, 250);
								return;
							}else {
								alertData.setValueAt(ImageTool.getImageIcon(new URL(photo), 320, 240), i, 4);
								alertTable.setRowHeight(i, 250);
								return;
							}
						}
					}
				}
			} catch (Exception e) {
				Debug.setLog(e);
			}
		}
		// Reached when no alert row matched or an exception was logged; revalidates the parent if
		// there is one, else this panel.
		if(null != getParent()){
			getParent().validate();
			getParent().repaint();
		}else{
			validate();
			repaint();
		}
	}
	
	@Override
	public void actionPerformed(ActionEvent ae){
		for(int i=0; i<buttons.length; i++){
			if(ae.getSource().equals(buttons[i])){
				LprAlertPanel panel = null;
				switch(i){
				case 0:
					// An empty dialog with row -1, so processUpdate appends a new row.
					panel = new LprAlertPanel("", "");
					break;
				case 1:
					if(alertTable.getSelectedRows().length > 0){
						// Single selection mode means the first selected index is the only one.
						// The index is passed on as the model row to overwrite.
						int selectedRow = alertTable.getSelectedRows()[0];
						panel = new LprAlertPanel(
								alertData.getValueAt(selectedRow, 0)+"", 
								alertData.getValueAt(selectedRow, 1)+"", selectedRow);
					}
					break;
				case 2:
					if(alertTable.getSelectedRows().length > 0){
						int selectedRow = alertTable.getSelectedRows()[0];
						// Asks for confirmation, showing the plate number; only YES removes the
						// row and saves, which also notifies listeners.
						int action = JOptionPane.showConfirmDialog(backPane, 
								PLang.LPR_PANEL_ALERT_DELETE_MAPPING + "\n\n" +
								PLang.LPR_PANEL_ALERT_NUMBER + " : " + alertTable.getValueAt(selectedRow, 0), 
								PLang.LPR_PANEL_ALERT_TABLE_TITLE, 
								JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
						if(action != JOptionPane.YES_OPTION) {
							return;
						}
						alertData.removeRow(selectedRow);
						saveLpnAlertConfig();
					}
					return;
				default:
					break;
				}
				if(null != panel) {
					// Embeds the edit panel in an OK/Cancel dialog; only OK writes the fields into
					// the model, and the save follows.
					int action = JOptionPane.showConfirmDialog(backPane, panel, PLang.LPR_PANEL_ALERT_TABLE_TITLE, 
							JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
					if(action != JOptionPane.OK_OPTION) {
						return;
					}else {
						if(panel.processUpdate()) {
							saveLpnAlertConfig();
						}
					}
				}
				return;
			}
		}
		super.actionPerformed(ae);
	}
	
	/**
	 * Edit form for one alert. row -1 means a new entry; any other value is the model row to
	 * overwrite.
	 */
	class LprAlertPanel extends JPanel{
		JDbTextField lpn;
		JDbTextField reason;
		int row = -1;
		LprAlertPanel(String licenseNumber, String reasonText, int row){
			super(new GridLayout(3,1,5,5));
			lpn = new JDbTextField(50, licenseNumber, PLang.LPR_PANEL_ALERT_UNACCEPTED_CHARACTERS, true);
			reason = new JDbTextField(50, reasonText, PLang.LPR_PANEL_ALERT_UNACCEPTED_CHARACTERS, true);
			this.row = row;
			add(BorderTool.addTitledBorder(lpn, PLang.LPR_PANEL_ALERT_NUMBER));
			add(BorderTool.addTitledBorder(reason, PLang.LPR_PANEL_ALERT_REASON));
			// An empty label fills the third grid cell so both fields keep a third of the height
			// each.
			add(new JLabel());
		}
		LprAlertPanel(String licenseNumber, String reasonText){
			super(new GridLayout(3,1,5,5));
			lpn = new JDbTextField(50, licenseNumber, PLang.LPR_PANEL_ALERT_UNACCEPTED_CHARACTERS, true);
			reason = new JDbTextField(50, reasonText, PLang.LPR_PANEL_ALERT_UNACCEPTED_CHARACTERS, true);
			add(BorderTool.addTitledBorder(lpn, PLang.LPR_PANEL_ALERT_NUMBER));
			add(BorderTool.addTitledBorder(reason, PLang.LPR_PANEL_ALERT_REASON));
			add(new JLabel());
		}
		
		/**
		 * Always returns true. A new row starts with empty bay and time and no image; an edit
		 * replaces only number and reason. Empty text is accepted as is.
		 */
		boolean processUpdate() {
			if(-1 == row) {
				alertData.addRow(new String[] {lpn.getText(), reason.getText(), "", "", null});
			}else {
				alertData.setValueAt(lpn.getText(), row, 0);
				alertData.setValueAt(reason.getText(), row, 1);
			}
			return true;
		}
	}
	
	@Override
	public void panelSwitching() {
		buttons[0].setEnabled(backPane.isPermitted(PFunction.LICENSE_ALERT, "AlertList", "CREATE"));
		buttons[1].setEnabled(backPane.isPermitted(PFunction.LICENSE_ALERT, "AlertList", "UPDATE"));
		buttons[2].setEnabled(backPane.isPermitted(PFunction.LICENSE_ALERT, "AlertList", "DELETE"));
		if(!buttons[0].isEnabled() && !buttons[1].isEnabled() && !buttons[2].isEnabled()) {
			alertPanel.remove(ctrlPanel);
		}else {
			alertPanel.add(ctrlPanel, BorderLayout.EAST);
		}
	}
	
	@Override
	public void panelSwitched() {
		if(null != lastFunc) {
			if(lastFunc == PFunction.LICENSE_ALERT) {
				if(null != channelButton) {
					channelButton.setAlert(null);
				}
				alertButton.setAlert(0);
			}
		}
	}
	
	@Override
	public void pActionPerformed(PActionEvent pae) {
		switch (pae.funcBtn.getFunction()) {
		// treePanel is removed before the title change and added again, so it appears once and
		// stays on the west.
		case LICENSE_HISTORY:
			lastFunc = pae.funcBtn.getFunction();
			remove(treePanel);
			showTitle(pae.funcBtn.getFunction().getTag());
			add(treePanel, BorderLayout.WEST);
			setPanel(lprPanel);
			break;
		case LICENSE_ALERT:
			lastFunc = pae.funcBtn.getFunction();
			// The alert page has no history list. Opening it clears the badges, since the alerts
			// are now visible.
			remove(treePanel);
			showTitle(pae.funcBtn.getFunction().getTag());
			setPanel(alertPanel);
			if(null != channelButton) {
				channelButton.setAlert(null);
			}
			alertButton.setAlert(0);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Appends one entry, updates the last pane when shown, then trims from the front. Example:
	 * with historyKeep 30, the 31st entry removes index 0; a limit of 0 or less empties the list
	 * on every call.
	 */
	public void addHistory(LPRTask task, String lpn) {
		LPRHistory lprHist = new LPRHistory(task, lpn);
		final int[] framePoints = lprHist.framePoints;
		final Point[] points = lprHist.points;
		if(showLast) {
			// The icon subclass paints the photo and then draws overlays shifted by the icon's x
			// and y offsets.
			lastImage.setIcon(new ImageIcon(lprHist.filePath) {
				@Override
				public synchronized void paintIcon(Component c, Graphics g, int x, int y) {
					super.paintIcon(c, g, x, y);
					if(null != framePoints) {
						Graphics2D g2d = (Graphics2D)g.create();
						g2d.setColor(new Color(0, 0, 255));
						g2d.setStroke(new BasicStroke(2.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
						// framePoints is read as left, top, right, bottom: 10,20,110,60 draws a
						// blue 100x40 rectangle from (10,20) to (110,60).
						g2d.drawLine(framePoints[0]+x, framePoints[1]+y, framePoints[2]+x, framePoints[1]+y);
						g2d.drawLine(framePoints[0]+x, framePoints[1]+y, framePoints[0]+x, framePoints[3]+y);
						g2d.drawLine(framePoints[2]+x, framePoints[3]+y, framePoints[2]+x, framePoints[1]+y);
						g2d.drawLine(framePoints[2]+x, framePoints[3]+y, framePoints[0]+x, framePoints[3]+y);
						g2d.dispose();
					}
					if(null != points) {
						try{
							Graphics2D g2d = (Graphics2D)g.create();
							// Draws a translucent green quadrilateral through points 0 to 3 in
							// order. Fewer than four points throws at the first missing index, and
							// the empty catch keeps the lines already drawn.
							g2d.setColor(new Color(0, 255, 0, 192));
							g2d.setStroke(new BasicStroke(2.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
							g2d.drawLine(points[0].x + x, points[0].y + y, points[1].x + x, points[1].y + y);
							g2d.drawLine(points[1].x + x, points[1].y + y, points[2].x + x, points[2].y + y);
							g2d.drawLine(points[2].x + x, points[2].y + y, points[3].x + x, points[3].y + y);
							g2d.drawLine(points[3].x + x, points[3].y + y, points[0].x + x, points[0].y + y);
							g2d.dispose();
						}catch(Exception e){}
					}
				}
			});
			lastFile.setText(lprHist.fileName);
			lastTime.setText(lprHist.timeReg);
			lastFrom.setText(lprHist.requestFrom);
			lastLpn.setText(lprHist.lpn);
			// Confidence is shown as a percent, and a timeUsed of -1 is shown as "-".
			lastCon.setText(lprHist.con + " %");
			if(lprHist.timeUsed == -1) {
				lastTimeUsed.setText("-");
			}else {
				lastTimeUsed.setText(lprHist.timeUsed + " ms");
			}
		}
		// Appending at size() keeps the oldest entry at index 0, matching the trim below.
		lprHistDb.add(lprHistDb.size(), lprHist);
		while(lprHistDb.size()>historyKeep){
			lprHistDb.remove(0);
		}
	}
	
	/**
	 * Shows one history entry in the view pane, with the same overlay drawing as the last pane.
	 */
	public void showLprRecord(LPRHistory lprHist) {
		final int[] framePoints = lprHist.framePoints;
		final Point[] points = lprHist.points;
		viewImage.setIcon(new ImageIcon(lprHist.filePath) {
			@Override
			public synchronized void paintIcon(Component c, Graphics g, int x, int y) {
				super.paintIcon(c, g, x, y);
				if(null != framePoints) {
					Graphics2D g2d = (Graphics2D)g.create();
					g2d.setColor(new Color(0, 0, 255));
					g2d.setStroke(new BasicStroke(2.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
					g2d.drawLine(framePoints[0]+x, framePoints[1]+y, framePoints[2]+x, framePoints[1]+y);
					g2d.drawLine(framePoints[0]+x, framePoints[1]+y, framePoints[0]+x, framePoints[3]+y);
					g2d.drawLine(framePoints[2]+x, framePoints[3]+y, framePoints[2]+x, framePoints[1]+y);
					g2d.drawLine(framePoints[2]+x, framePoints[3]+y, framePoints[0]+x, framePoints[3]+y);
					g2d.dispose();
				}
				if(null != points) {
					try{
						Graphics2D g2d = (Graphics2D)g.create();
						g2d.setColor(new Color(0, 255, 0, 192));
						g2d.setStroke(new BasicStroke(2.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
						g2d.drawLine(points[0].x + x, points[0].y + y, points[1].x + x, points[1].y + y);
						g2d.drawLine(points[1].x + x, points[1].y + y, points[2].x + x, points[2].y + y);
						g2d.drawLine(points[2].x + x, points[2].y + y, points[3].x + x, points[3].y + y);
						g2d.drawLine(points[3].x + x, points[3].y + y, points[0].x + x, points[0].y + y);
						g2d.dispose();
					}catch(Exception e){}
				}
			}
		});
		viewFile.setText(lprHist.fileName);
		viewTime.setText(lprHist.timeReg);
		viewFrom.setText(lprHist.requestFrom);
		viewLpn.setText(lprHist.lpn);
		viewCon.setText(lprHist.con + " %");
		if(lprHist.timeUsed == -1) {
			viewTimeUsed.setText("-");
		}else {
			viewTimeUsed.setText(lprHist.timeUsed + " ms");
		}
	}
	
	@Override
	public void valueChanged(ListSelectionEvent listSelectionEvent) {
		int selectedIndex = lprHistList.getSelectedIndex();
		// selection is cleared when the selected entry is dropped from the history
		if(selectedIndex < 0) {
			return;
		}
		showLprRecord((LPRHistory)lprHistDb.getElementAt(selectedIndex));
	}
	
	@Override
	public void resourceSelected(JTreeResource resource) {
		if(resource instanceof LPRHistory) {
			showLprRecord((LPRHistory)resource);
		}
	}
	
	@Override
	public boolean acceptCommand(FieldNetMember fromMember, FieldNetCommand cmd) {
		if(null == lprServer) {
			return false;
		}
		return lprServer.acceptCommand(fromMember, cmd);
	}
	
	@Override
	public void commandArrived(FieldNetMember fromMember, FieldNetMessage message, 
			FieldNetCommand cmd, String[] cmdPara) {
		if(null != lprServer) {
			lprServer.commandArrived(fromMember, message, cmd, cmdPara);
		}
	}
	
	@Override
	public void resultArrived(FieldNetMember fromMember, FieldNetMessage message, 
			FieldNetCommand cmd, String[] cmdPara) {
		if(null != lprServer) {
			lprServer.resultArrived(fromMember, message, cmd, cmdPara);
		}
	}
	
	/**
	 * Snapshot of one recognition task taken when addHistory creates it; the list shows it through
	 * toString.
	 */
	class LPRHistory extends JTreeResource{
		final String filePath;
		final String fileName;
		final String requestFrom;
		final String timeReg;
		final String lpn;
		final int    con;
		final int    timeUsed;
		
		public  Point[] points; 
		public final int[] framePoints;
		
		public LPRHistory(LPRTask task, String _lpn){
			filePath = task.getPhoto().getAbsolutePath();
			fileName = task.getPhoto().getName();
			con = task.confidence;
			timeUsed = task.timeUsed;
			// Copies the task's point collection into an array for painting.
			points = task.points.toArray(new Point[task.points.size()]);
			
			// Normalizes the plate text: null becomes empty, and field separators become commas;
			// replaceAll treats the separator as a regex. Text made only of commas becomes empty,
			// which later shows as "-".
			if(null == _lpn){
				_lpn = "";
			}		
			if(_lpn.contains(FieldNetMessage.FIELD_SEPARATOR)){
				_lpn = _lpn.replaceAll(FieldNetMessage.FIELD_SEPARATOR, ",");
			}
			if("".equals(_lpn.replaceAll(",", ""))){
				_lpn = "";
			}
			
			// The frame string must hold at least four comma-separated integers. Fewer fields or
			// non-numeric ones make this constructor throw.
			String frames = task.getFrame();
			if(null == frames || "".equals(frames)){
				framePoints = null;
			}else{
				framePoints = new int[4];
				String[] framePointStr = frames.split(",");
				for(int j=0; j<4; j++){
					framePoints[j] = Integer.parseInt(framePointStr[j]);
				}
			}
			if(null == task.member){
				requestFrom = PLang.LPR_HISTORY_REQUEST_FROM_NO_ONE;
			}else{
				requestFrom = task.member.toString();
			}
			// Holds the time the entry was created here, not a time taken from the task.
			timeReg = UtilConstants.getStandardDateString();
			if(null != _lpn && !"".equals(_lpn)){
				lpn = _lpn;
			}else{
				lpn = "-";
			}
		}
		
		@Override
		public String toString(){
			if(lpn.toString().equals("-")){
				return fileName;
			}else{
				return lpn.toString();
			}
		}
	}
}
