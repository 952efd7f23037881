/*
 * A Swing panel that gathers four developer tools, each opened from a left dock button: per-item
 * debug levels with a message log, a thread tracer, watches and a FieldNet server monitor.
 * pActionPerformed swaps the side panel in the WEST region and hands the main content area to
 * setPanel. The two list selection listeners and the two combo item listeners all route back to
 * this object. The tracer and the debug text area with its scroll pane are static, so every
 * instance shares them and they are built only once. close() asks before stopping any tool that is
 * still running.
 */
package dksh.boxgui.panels;

import dksh.boxgui.elements.PActionEvent;
import dksh.boxgui.elements.PBackPane;
import dksh.boxgui.elements.PDialog;
import dksh.boxgui.elements.PDockButton;
import dksh.boxgui.elements.PFunction;
import dksh.boxgui.elements.PLang;
import dksh.debug.DebugItem;
import dksh.debug.DebugTextArea;
import dksh.fieldnet.FieldNetServer;
import dksh.guitool.BorderTool;
import dksh.util.ThreadTracer;
import dksh.util.Watches;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class DeveloperToolPanel extends AbstractPanel implements ListSelectionListener, ItemListener {
	/**
	 * A null value in these static fields means that tool has not been started; close() checks
	 * them to decide whether to ask the user.
	 */
	private static ThreadTracer tracer;
	private static JTextArea debugMsg;
	private static JScrollPane debugScroll;
	
	private final JPanel debugPanel = new JPanel(new BorderLayout(5, 5));
	private final JPanel debugItemPanel = new JPanel(new BorderLayout(5, 5));
	private final JPanel debugItemLevelPanel = new JPanel(new GridLayout(2, 1, 5, 5));
	private final JList debugItemList;
	/**
	 * Levels are offered as the strings "1" to "9", so itemStateChanged can parse the chosen entry
	 * back to an int without failing.
	 */
	private final JComboBox debugShowLevel = new JComboBox(new String[]{"1", "2", "3", "4", "5", "6", "7", "8", "9"});
	private final JComboBox debugLogLevel = new JComboBox(new String[]{"1", "2", "3", "4", "5", "6", "7", "8", "9"});
	
	private final JPanel fieldnetPanel = new JPanel(new BorderLayout(5, 5));
	private final JList fieldnetServerList;
	private final DefaultListModel fieldnetServerModel = new DefaultListModel();
	/**
	 * Wrapped GUI of the FieldNet server currently in the main area, or null when none is shown;
	 * close() also treats a non-null value as an active monitor.
	 */
	private JPanel finalUsedFieldnet;
	
	private final JPanel watchPanel = new JPanel(new BorderLayout(5, 5));
	
	public DeveloperToolPanel(PBackPane backPane) {
		super(backPane);
		
		this.fieldnetServerList = new JList(this.fieldnetServerModel);
		this.fieldnetServerList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		
		JScrollPane fieldnetdebugScroll = new JScrollPane(this.fieldnetServerList, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		this.setPreferredSize(fieldnetdebugScroll, BorderLayout.WEST);
		fieldnetdebugScroll.setFocusable(false);
		this.fieldnetPanel.setOpaque(false);
		this.fieldnetPanel.add(BorderTool.addTitledBorder(fieldnetdebugScroll, PLang.DEVELOPMENT_FIELDNET_SERVER), BorderLayout.WEST);
		
		this.debugItemLevelPanel.setOpaque(false);
		this.debugItemLevelPanel.add(BorderTool.addTitledBorder(this.debugShowLevel, PLang.DEVELOPMENT_DEBUG_SHOW));
		this.debugItemLevelPanel.add(BorderTool.addTitledBorder(this.debugLogLevel, PLang.DEVELOPMENT_DEBUG_LOG));
		// The list rows are DebugItem tag strings, and DebugItem.getEnum maps a selected row back
		// to its item.
		this.debugItemList = new JList(DebugItem.getTags());
		this.debugItemPanel.setOpaque(false);
		JScrollPane debugItemScroll;
		this.debugItemPanel.add(debugItemScroll = new JScrollPane(this.debugItemList, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER), BorderLayout.CENTER);
		debugItemScroll.setFocusable(false);
		this.setPreferredSize(debugItemScroll, BorderLayout.WEST);
		this.debugItemPanel.add(this.debugItemLevelPanel, BorderLayout.SOUTH);
		this.debugPanel.setOpaque(false);
		this.debugPanel.add(BorderTool.addTitledBorder(this.debugItemPanel, PLang.DEVELOPMENT_DEBUG_ITEM), BorderLayout.WEST);
		
		// The left component from Watches.commonWatches() loses its border and goes into
		// watchPanel; the right component fills the main area when DEVELOP_WATCHES is chosen.
		this.setPreferredSize(Watches.commonWatches().getLeftComponent(), BorderLayout.WEST);
		Watches.commonWatches().getLeftComponent().setBorder(BorderFactory.createEmptyBorder());
		this.watchPanel.setOpaque(false);
		this.watchPanel.add(BorderTool.addTitledBorder(Watches.commonWatches().getLeftComponent(), PLang.DEVELOPMENT_WATCHES_GROUP), BorderLayout.WEST);
		
		// Each dock button carries a PFunction that pActionPerformed switches on to pick the tool.
		backPane.addLeftDockButton(dock, new PDockButton(PFunction.DEVELOP_DEBUGGER, null));
		backPane.addLeftDockButton(dock, new PDockButton(PFunction.DEVELOP_THREAD_TRACER, null));
		backPane.addLeftDockButton(dock, new PDockButton(PFunction.DEVELOP_WATCHES, null));
		backPane.addLeftDockButton(dock, new PDockButton(PFunction.DEVELOP_FIELDNET_MONITOR, null));
		
		// Listeners are attached only after every component exists, so no event reaches a
		// half-built panel.
		this.fieldnetServerList.addListSelectionListener(this);
		this.debugItemList.addListSelectionListener(this);
		this.debugShowLevel.addItemListener(this);
		this.debugLogLevel.addItemListener(this);
	}
	
	@Override
	public boolean close() {
		// Watches are paused while closing is decided and resumed further down if the user
		// declines.
		Watches.commonWatches().setPause(true);
		// When no tool was ever started, the panel closes at once without a dialog.
		if(null == DeveloperToolPanel.debugMsg && null == DeveloperToolPanel.tracer && null == this.finalUsedFieldnet) {
			this.setPanel(null);
			return  true;
		}
		PDialog dia = new PDialog(backPane, 1);
		dia.setComponent(PLang.DEVELOPMENT_STOP_MONITORING);
		dia.setIcon(4);
		dia.setVisible(true);
		// Only option value 2 tears everything down and returns true; any other answer keeps the
		// tools running, resumes the watches and returns false.
		if(dia.getOption() == 2) {
			this.setPanel(null);
			if(null != DeveloperToolPanel.debugMsg) {
				// Both statics are cleared so the next DEVELOP_DEBUGGER press builds a new text
				// area and scroll pane.
				DeveloperToolPanel.debugScroll = null;
				DeveloperToolPanel.debugMsg.setEnabled(false);
				DeveloperToolPanel.debugMsg = null;
			}
			if(null != DeveloperToolPanel.tracer) {
				// The tracer's panel is detached from this container before the tracer ends, and
				// the field is nulled so a new tracer is created on next use.
				this.remove(DeveloperToolPanel.tracer.getGUI().getPanel());
				DeveloperToolPanel.tracer.end();
				DeveloperToolPanel.tracer = null;
			}
			// Every server's GUI is hidden, not only the one that was shown.
			for(FieldNetServer server : FieldNetServer.getServers()) {
				server.hideGui();
			}
			this.finalUsedFieldnet = null;
			return true;
		}
		Watches.commonWatches().setPause(false);
		return false;
	}
	
	@Override
	public void itemStateChanged(ItemEvent e) {
		// A combo change fires one event for the deselected item and one for the selected item, so
		// only SELECTED is handled and each change is written once.
		if(e.getStateChange() == ItemEvent.SELECTED) {
			// The new level goes to whichever debug item is selected in the list; with no
			// selection nothing changes.
			DebugItem item = DebugItem.getEnum((String) this.debugItemList.getSelectedValue());
			if(null != item) {
				if(e.getSource().equals(this.debugShowLevel)) {
					item.setShowLevel(Integer.parseInt((String) e.getItem()));
					DebugItem.saveLevel();
				} else if(e.getSource().equals(this.debugLogLevel)) {
					item.setLogLevel(Integer.parseInt((String) e.getItem()));
					DebugItem.saveLevel();
				}
			}
		}
	}
	
	@Override
	public void valueChanged(ListSelectionEvent e) {
		// The FieldNet server list and the debug item list both report here and are told apart by
		// source.
		if(e.getSource().equals(this.fieldnetServerList)) {
			int selected = this.fieldnetServerList.getSelectedIndex();
			// The previous server's GUI is removed first, so at most one server view is in the
			// panel.
			if(null != finalUsedFieldnet) {
				this.remove(finalUsedFieldnet);
				finalUsedFieldnet = null;
			}
			// An index of -1 means the selection was cleared, so the default monitor title is
			// restored.
			if(selected == -1) {
				this.showTitle(PFunction.DEVELOP_FIELDNET_MONITOR.getTag());
				this.validate();
				this.repaint();
			} else {
				// The row index matches a getServers() position because DEVELOP_FIELDNET_MONITOR
				// fills the model in that order.
				FieldNetServer server = FieldNetServer.getServers().get(selected);
				this.finalUsedFieldnet = BorderTool.addTitledBorderDummy(server.getGui());
				this.setPanel(this.finalUsedFieldnet);
				this.showTitle(PLang.DEVELOPMENT_FIELDNET_MONITOR + server.usePort);
			}
		} else if(e.getSource().equals(this.debugItemList)) {
			DebugItem item = DebugItem.getEnum((String) this.debugItemList.getSelectedValue());
			if(null != item) {
				// Item listeners are detached while the combos are synced; otherwise
				// setSelectedItem would fire itemStateChanged and save the levels again.
				this.debugShowLevel.removeItemListener(this);
				this.debugLogLevel.removeItemListener(this);
				this.debugShowLevel.setEnabled(true);
				this.debugLogLevel.setEnabled(true);
				// Adding an int to "" gives the string entry that matches, e.g. level 3 selects
				// "3".
				this.debugShowLevel.setSelectedItem(""+item.getShowLevel());
				this.debugLogLevel.setSelectedItem(""+item.getLogLevel());
				this.debugShowLevel.addItemListener(this);
				this.debugLogLevel.addItemListener(this);
			} else {
				// With no item selected, the combos are disabled so no level can be changed.
				this.debugShowLevel.setEnabled(false);
				this.debugLogLevel.setEnabled(false);
			}
		}
	}
	
	@Override
	public void pActionPerformed(PActionEvent pae) {
		switch(pae.funcBtn.getFunction()) {
			case DEVELOP_THREAD_TRACER:
				// The thread tracer takes the whole area, so all three side panels are removed.
				this.remove(this.fieldnetPanel);
				this.remove(this.debugPanel);
				this.remove(this.watchPanel);
				this.setPanel(null);
				if(null == DeveloperToolPanel.tracer) {
					// The tracer is started only once; later presses reuse the static instance.
					DeveloperToolPanel.tracer = new ThreadTracer(false);
					DeveloperToolPanel.tracer.start();
					// wait until the tracer thread has built its window
					try {
						// Polls every 100 ms until getGUI() returns a window.
						while(null == DeveloperToolPanel.tracer.getGUI()) {
							Thread.sleep(100);
						}
					} catch(Exception x) {}
					// The tracer's own window is hidden and its panel detached so the panel can be
					// embedded here.
					DeveloperToolPanel.tracer.getGUI().setVisible(false);
					DeveloperToolPanel.tracer.getGUI().setAlwaysOnTop(false);
					DeveloperToolPanel.tracer.getGUI().remove(DeveloperToolPanel.tracer.getGUI().getPanel());
				}
				this.showTitle(pae.funcBtn.getFunction().getTag());
				// These steps run again on every press, including when an existing tracer is
				// reused.
				DeveloperToolPanel.tracer.getGUI().setVisible(false);
				DeveloperToolPanel.tracer.getGUI().setAlwaysOnTop(false);
				DeveloperToolPanel.tracer.getGUI().remove(DeveloperToolPanel.tracer.getGUI().getPanel());
				this.setPanel(BorderTool.addTitledBorderDummy(DeveloperToolPanel.tracer.getGUI().getPanel()));
				break;
			case DEVELOP_FIELDNET_MONITOR:
				this.remove(this.debugPanel);
				this.remove(this.watchPanel);
				this.showTitle(pae.funcBtn.getFunction().getTag());
				this.setPanel(null);
				// The model is rebuilt from the current servers on each press, one "Port N" row
				// per server.
				this.fieldnetServerModel.clear();
				for(FieldNetServer server : FieldNetServer.getServers()) {
					this.fieldnetServerModel.addElement("Port " + server.usePort);
				}
				this.add(this.fieldnetPanel, BorderLayout.WEST);
				this.validate();
				this.repaint();
				break;
			case DEVELOP_DEBUGGER:
				this.remove(this.fieldnetPanel);
				this.remove(this.watchPanel);
				this.add(this.debugPanel, BorderLayout.WEST);
				this.showTitle(pae.funcBtn.getFunction().getTag());
				// The message area is built only once, transparent with black text, and kept in
				// the static fields.
				if(null == DeveloperToolPanel.debugMsg) {
					DeveloperToolPanel.debugMsg = new DebugTextArea(true);
					DeveloperToolPanel.debugMsg.setForeground(Color.BLACK);
					DeveloperToolPanel.debugMsg.setBackground(new Color(0, 0, 0, 0));
					DeveloperToolPanel.debugMsg.setOpaque(false);
					DeveloperToolPanel.debugMsg.setBorder(BorderFactory.createEmptyBorder());
					DeveloperToolPanel.debugScroll = new JScrollPane(DeveloperToolPanel.debugMsg, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
					DeveloperToolPanel.debugScroll.setFocusable(false);
					DeveloperToolPanel.debugScroll.setOpaque(false);
					DeveloperToolPanel.debugScroll.getViewport().setOpaque(false);
					DeveloperToolPanel.debugScroll.setViewportBorder(BorderFactory.createEmptyBorder());
					DeveloperToolPanel.debugScroll.setBorder(new EmptyBorder(0, 10, 10, 10));
					DeveloperToolPanel.debugScroll.addMouseWheelListener(new MouseWheelListener() {
						public void mouseWheelMoved(MouseWheelEvent mwe) {
							if(DeveloperToolPanel.debugScroll.getVerticalScrollBar().isVisible()) {
								JScrollBar bar = DeveloperToolPanel.debugScroll.getVerticalScrollBar();
								// Each wheel notch moves 20 units, minus 1; e.g. value 100 with
								// rotation 1 gives 119, and rotation -1 gives 79.
								bar.setValue(bar.getValue() + 20 * mwe.getWheelRotation() - 1);
							}
						}
					});
				}
				this.setPanel(DeveloperToolPanel.debugScroll);
				break;
			case DEVELOP_WATCHES:
				this.remove(this.fieldnetPanel);
				this.remove(this.debugPanel);
				this.showTitle(pae.funcBtn.getFunction().getTag());
				this.add(this.watchPanel, BorderLayout.WEST);
				this.setPanel(Watches.commonWatches().getRightComponent());
				break;
		}
	}
}
