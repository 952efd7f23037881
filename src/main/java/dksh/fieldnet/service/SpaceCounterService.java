/*
 * Keeps parking space counters, each keyed by a car park number and a type, in step across a field
 * network, and shows them in an editable Swing panel. Local changes go through inc, dec and set.
 * In server mode they are stamped with the current time and pushed out at once. In client mode
 * they are sent as increment or decrement commands, and any step a system monitor misses is kept
 * as an unsynced delta that a later ping pushes. Incoming commands and GET replies update the
 * matching counter and notify the registered SpaceCounterListeners. The panel must be built with
 * getControlPanel before update and calc do anything, and its arrays are sized from the counters
 * present at that moment.
 */
package dksh.fieldnet.service;

import dksh.debug.Debug;
import dksh.debug.DebugItem;
import dksh.fieldnet.FieldNetCommand;
import dksh.fieldnet.FieldNetListener;
import dksh.fieldnet.FieldNetMember;
import dksh.fieldnet.FieldNetMessage;
import dksh.fieldnet.FieldNetMonitor;
import dksh.fieldnet.FieldNetNakType;
import dksh.fieldnet.FieldNetServer;
import dksh.guitool.BorderTool;
import dksh.guitool.JIntegerChooser;
import dksh.guitool.JIntegerField;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

public class SpaceCounterService implements FieldNetListener, FieldNetMonitor, ActionListener {
	/**
	 * Pixel widths of the five columns in order: name, maximum, present, free and occupancy
	 * percentage. The header row makes one label per entry and pads with blanks when fewer headers
	 * are given.
	 */
	public static int[] ITEM_WIDTH = {180, 100, 100, 80, 80};
	public static String TOTAL = "Total";
	/**
	 * Green marks rows with space left and red marks full or overfull rows; both the free count
	 * and the percentage use these colours.
	 */
	public static final Color freeColor = new Color(0, 191, 0);
	public static final Color fullColor = Color.RED;
	
	private final Debug debug = new Debug(DebugItem.FIELDNET, "SpaceCounter", "Service");
	
	/**
	 * Chooses between the two roles: true stamps changes with the local clock and syncs them out,
	 * false forwards changes as commands and accepts no SYNC command.
	 */
	private final boolean isServer;
	public final FieldNetServer server;
	private String displayName = "";
	
	/**
	 * Counters in display order. Index i in the panel arrays below belongs to counters.get(i), and
	 * the extra last slot of each array holds the total row.
	 */
	private final ArrayList<SpaceCounter> counters = new ArrayList<SpaceCounter>();
	private final ArrayList<SpaceCounterListener> listeners = new ArrayList<SpaceCounterListener>();
	
	/**
	 * Built lazily by getControlPanel; while it is null, update and calc return at once.
	 */
	private JPanel controlPanel;
	private JIntegerChooser totalSpace;
	private JIntegerField totalPresent;
	private JLabel totalFree;
	private JLabel totalOccupied;
	private JIntegerChooser maxs[];
	private JIntegerChooser presents[];
	private JLabel names[];
	private JLabel frees[];
	private JLabel occupieds[];
	
	/**
	 * Registers with the server both as a monitor for member and delivery events and as a listener
	 * for counter commands, so it takes part as soon as it is built. The display name defaults to
	 * the server's port.
	 */
	public SpaceCounterService(FieldNetServer server, boolean isServer) {
		this.server = server;
		this.isServer = isServer;
		displayName = "Port " + server.usePort;
		server.addFieldNetMonitor(this);
		server.addFieldNetListener(this);
	}
	
	public void setDisplayName(String name) {
		displayName = name;
	}
	
	@Override
	public String toString() {
		return displayName;
	}
	
	public ArrayList<SpaceCounter> getCounters() {
		return counters;
	}
	
	/**
	 * Fires when a maximum or present field is edited. After recomputing the panel, each row whose
	 * shown present or free value no longer matches the stored counter gets a fresh delayed writer
	 * thread. Any pending thread is first interrupted and awaited for up to a second, so rapid
	 * edits collapse into one write two seconds after the last.
	 */
	public void actionPerformed(ActionEvent ae) {
		calc();
		for (int i = 0; i < counters.size(); i++) {
			if (presents[i].getValue() != occupied(counters.get(i).myCpno, counters.get(i).myType) || Integer.parseInt(frees[i].getText()) != available(counters.get(i).myCpno, counters.get(i).myType)) {
    			if (null != counters.get(i).thread) {
    				counters.get(i).thread.interrupt();
    				try {
    					counters.get(i).thread.join(1000);
    				} catch (Exception ex) {}
    				counters.get(i).thread = null;
    			}
    			if (null == counters.get(i).thread) {
    				final int index = i;
	    			// update checks this thread name, so listener callbacks made from this thread
	    			// do not overwrite the fields being edited.
	    			counters.get(i).thread = new Thread("Space Counter Update Thread") {
	    				public void run() {
	    					try {
	        					// Interrupting the sleep jumps to the catch, so a replaced thread
	        					// writes nothing. set only changes anything in server mode, while
	        					// listeners are told in both modes.
	        					sleep(2000);
	        					set(counters.get(index).myCpno, counters.get(index).myType, presents[index].getValue(), Integer.parseInt(frees[index].getText()));
	        					for (SpaceCounterListener listener : listeners) {
	        						try {
	        							listener.spaceCounterChanged(server, counters.get(index).myCpno, counters.get(index).myType, presents[index].getValue(), Integer.parseInt(frees[index].getText()));
	        						} catch (Exception ex) {}
	        					}
	    					} catch (Exception ex) {}
	        				counters.get(index).thread = null;
	    				}
	    			};
	    			counters.get(i).thread.start();
    			}
			}
		}
	}
	
	/**
	 * Builds the panel only on the first call; later calls ignore the header arguments and just
	 * recompute. The grid has counters.size() + 2 rows: a header, one row per counter and a total.
	 */
	public JPanel getControlPanel(String[] columnHeader, String spaceHeader, String totalName, String logHeader) {
		if (null == controlPanel) {
			controlPanel = new JPanel(new BorderLayout(5, 5));
			controlPanel.setOpaque(false);
			
			JPanel spacePanel = new JPanel(new GridLayout(counters.size() + 2, 1, 5, 5));
			spacePanel.setOpaque(false);
			JPanel header = new JPanel(new FlowLayout(FlowLayout.CENTER, 25, 0));
			header.setOpaque(false);
			JLabel headerLabel[] = new JLabel[ITEM_WIDTH.length];
			for (int i = 0; i < headerLabel.length; i++) {
				if (i < columnHeader.length) {
					headerLabel[i] = new JLabel(columnHeader[i]);
				} else {
					headerLabel[i] = new JLabel(" ");
				}
				if (i == 0) {
					header.add(BorderTool.addUnderLineBorderFixed(new JLabel(headerLabel[i].getText(), SwingConstants.CENTER), new Color(0, 0, 0, 0), ITEM_WIDTH[i]));
				} else {
					header.add(BorderTool.addUnderLineBorderFixed(new JLabel(headerLabel[i].getText(), SwingConstants.CENTER), Color.LIGHT_GRAY, ITEM_WIDTH[i]));
				}
			}
			spacePanel.add(header);
			// One extra slot per array holds the total row at index counters.size().
			maxs = new JIntegerChooser[counters.size() + 1];
			presents = new JIntegerChooser[counters.size() + 1];
			frees = new JLabel[counters.size() + 1];
			occupieds = new JLabel[counters.size() + 1];
			names = new JLabel[counters.size() + 1];
			int max = 0;
			int present = 0;
			int free = 0;
			for (int i = 0; i < counters.size(); i++) {
				JPanel counterPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 25, 0));
				counterPanel.setOpaque(false);
				names[i] = new JLabel(counters.get(i).toString(), SwingConstants.RIGHT);
				names[i].setPreferredSize(new Dimension(ITEM_WIDTH[0], names[i].getPreferredSize().height));
				counterPanel.add(names[i]);
				// A row's maximum starts as occupied plus available, so 40 occupied and 10
				// available gives 50.
				maxs[i] = new JIntegerChooser(counters.get(i).occupied + counters.get(i).available, 0, 99999, 1);
				max += maxs[i].getValue();
				// The first row's maximum is read-only because calc derives it from the total
				// minus the other rows.
				if (i == 0) {
					maxs[i].getField().setPreferredSize(new Dimension(ITEM_WIDTH[1], maxs[i].getField().getPreferredSize().height));
					maxs[i].getField().setEnabled(false);
					counterPanel.add(maxs[i].getField());
				} else {
					maxs[i].setPreferredSize(new Dimension(ITEM_WIDTH[1], maxs[i].getPreferredSize().height));
					counterPanel.add(maxs[i]);
					maxs[i].getField().addActionListener(this);
				}
				presents[i] = new JIntegerChooser(counters.get(i).occupied, 0, 99999, 1);
				presents[i].getField().addActionListener(this);
				presents[i].setPreferredSize(new Dimension(ITEM_WIDTH[2], presents[i].getPreferredSize().height));
				counterPanel.add(presents[i]);
				present += presents[i].getValue();
				frees[i] = new JLabel("" + counters.get(i).available, SwingConstants.CENTER);
				frees[i].setPreferredSize(new Dimension(ITEM_WIDTH[3], frees[i].getPreferredSize().height));
				counterPanel.add(frees[i]);
				free += counters.get(i).available;
				occupieds[i] = new JLabel(" ", SwingConstants.CENTER);
				occupieds[i].setPreferredSize(new Dimension(ITEM_WIDTH[4], occupieds[i].getPreferredSize().height));
				counterPanel.add(occupieds[i]);
				spacePanel.add(counterPanel);
			}
			// In the total row the maximum is editable and starts as the sum of the rows. Its
			// present value is a disabled field that calc fills with the sum of the rows.
			int i = maxs.length - 1;
			JPanel counterPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 25, 0));
			counterPanel.setOpaque(false);
			names[i] = new JLabel(totalName, SwingConstants.RIGHT);
			names[i].setPreferredSize(new Dimension(ITEM_WIDTH[0], names[i].getPreferredSize().height));
			counterPanel.add(names[i]);
			maxs[i] = new JIntegerChooser(max, 0, 99999, 1);
			maxs[i].setPreferredSize(new Dimension(ITEM_WIDTH[1], maxs[i].getPreferredSize().height));
			counterPanel.add(maxs[i]);
			maxs[i].getField().addActionListener(this);
			presents[i] = new JIntegerChooser(present, 0, 99999, 1);
			presents[i].getField().setPreferredSize(new Dimension(ITEM_WIDTH[2], presents[i].getField().getPreferredSize().height));
			presents[i].getField().setEnabled(false);
			counterPanel.add(presents[i].getField());
			frees[i] = new JLabel("" + free, SwingConstants.CENTER);
			frees[i].setPreferredSize(new Dimension(ITEM_WIDTH[3], frees[i].getPreferredSize().height));
			counterPanel.add(frees[i]);
			occupieds[i] = new JLabel(" ", SwingConstants.CENTER);
			occupieds[i].setPreferredSize(new Dimension(ITEM_WIDTH[4], occupieds[i].getPreferredSize().height));
			counterPanel.add(occupieds[i]);
			spacePanel.add(counterPanel);
			
			spacePanel.setBorder(new EmptyBorder(10, 0, 10, 0));
			controlPanel.add(BorderTool.addTitledBorder(spacePanel, spaceHeader), BorderLayout.NORTH);
			controlPanel.setBorder(new EmptyBorder(10, 10, 0, 10));
			
			// Each counter's daily log gets its own tab, created on demand if it was not enabled
			// earlier.
			JTabbedPane tab = new JTabbedPane();
			for (i = 0; i < counters.size(); i++) {
				if (null == counters.get(i).dailyLog) {
					counters.get(i).prepareLog();
				}
				tab.addTab(counters.get(i).toString(), counters.get(i).dailyLog);
			}
			controlPanel.add(BorderTool.addTitledBorder(tab, logHeader), BorderLayout.CENTER);
		}
		calc();
		return controlPanel;
	}
	
	/**
	 * Copies the stored occupied and available values back into the row fields without firing
	 * action events, so no writer thread is started, then recomputes the totals.
	 */
	public void update() {
		if (null == controlPanel) {
			return;
		}
		// Skipped on the delayed writer thread, which notifies listeners that may call back here.
		if ("Space Counter Update Thread".equals(Thread.currentThread().getName())) {
			return;
		}
		for (int i = 0; i < counters.size(); i++) {
			presents[i].setValueWithoutEvent(counters.get(i).occupied);
			frees[i].setText("" + counters.get(i).available);
		}
		calc();
	}
	
	/**
	 * Derives everything that is not typed in. The total present is the sum of the rows, and the
	 * first row's maximum is the total maximum less the others. Each row's free count and
	 * percentage follow from its maximum and present value.
	 */
	public void calc() {
		if (null == controlPanel) {
			return;
		}
		
		int present = 0;
		for (int i = 0; i < counters.size(); i++) {
			present += presents[i].getValue();
		}
		presents[counters.size()].setValueWithoutEvent(present);
		int max = maxs[counters.size()].getValue();
		// For example, a total of 500 with the other two rows at 100 and 150 leaves 250 for the
		// first row.
		for (int i = counters.size() - 1; i > 0; i--) {
			max -= maxs[i].getValue();
		}
		maxs[0].setValueWithoutEvent(max);
		// frees.length is counters.size() + 1, so the total row is computed and coloured too.
		for (int i = 0; i < frees.length; i++) {
			int freespace = maxs[i].getValue() - presents[i].getValue();
			frees[i].setText("" + (freespace));
			
			if (maxs[i].getValue() > 0) {
				// The percentage is capped at 100 and cut to its whole part by keeping the text
				// before the decimal point. For example, 1 of 3 gives 33.33... and shows 33 %.
				double occ = (double)presents[i].getValue() / (double)maxs[i].getValue();
				occ *= 100;
				if (occ > 100) {
					occ = 100;
				}
				String occStr = "" + occ;
				int index = occStr.indexOf(".");
				if (index != -1) {
					occStr = occStr.substring(0, index);
				}
				occupieds[i].setText(occStr + " %");
				// With a positive maximum, a row's percentage turns red once it reaches 100 %, and
				// its free count turns red from zero down.
				if (occ >= 100) {
					occupieds[i].setForeground(fullColor);
				} else {
					occupieds[i].setForeground(freeColor);
				}
				if (freespace > 0) {
					frees[i].setForeground(freeColor);
				} else {
					frees[i].setForeground(fullColor);
				}
			} else {
				// With no positive maximum, a row whose free count is zero reads 0 % in green; any
				// other free count reads 100 % in red.
				if (freespace == 0) {
					occupieds[i].setText("0 %");
					occupieds[i].setForeground(freeColor);
				} else {
					occupieds[i].setText("100 %");
					occupieds[i].setForeground(fullColor);
				}
				if (freespace >= 0) {
					frees[i].setForeground(freeColor);
				} else {
					frees[i].setForeground(fullColor);
				}
			}
		}
	}
	
	/**
	 * Ignores a listener that is already registered, so each listener is notified once per change.
	 */
	public void addSpaceCounterListener(SpaceCounterListener listener) {
		if (listeners.contains(listener)) {
			return;
		}
		listeners.add(listener);
	}
	
	/**
	 * Prepares the daily log of every counter that lacks one, the same step getControlPanel takes
	 * for each tab.
	 */
	public void enableDailyLog() {
		for (int i = 0; i < counters.size(); i++) {
			if (null == counters.get(i).dailyLog) {
				counters.get(i).prepareLog();
			}
		}
	}
	
	/**
	 * Lists, as strings and without duplicates, the car park numbers of counters whose occupied
	 * and available values are both zero.
	 */
	public String[] getNewCarPark() {
		ArrayList<String> newPark = new ArrayList<String>();
		for (int i = 0; i < counters.size(); i++) {
			if (counters.get(i).occupied == 0 && counters.get(i).available == 0 && !newPark.contains("" + counters.get(i).myCpno)) {
				newPark.add("" + counters.get(i).myCpno);
			}
		}
		return newPark.toArray(new String[newPark.size()]);
	}
	
	/**
	 * Appends a counter and tells every listener its starting values; a listener that throws does
	 * not stop the rest.
	 */
	public void addCarPark(int cpno, int type) {
		SpaceCounter counter = new SpaceCounter(cpno, type);
		counters.add(counter);
		long count[] = counter.getCounter();
		for (SpaceCounterListener listener : listeners) {
			try {
				listener.spaceCounterChanged(server, cpno, type, (int)count[0], (int)count[1]);
			} catch (Exception e) {}
		}
	}
	
	public void addCarPark(int cpno, int type, String name) {
		SpaceCounter counter = new SpaceCounter(cpno, type, name);
		counters.add(counter);
		long count[] = counter.getCounter();
		for (SpaceCounterListener listener : listeners) {
			try {
				listener.spaceCounterChanged(server, cpno, type, (int)count[0], (int)count[1]);
			} catch (Exception e) {}
		}
	}
	
	/**
	 * In server mode the counter is stamped with the current time, pushed to members at once and
	 * saved. In client mode it is changed unstamped and the increment goes to every connected
	 * member that is not a system monitor. It then goes to the first system monitor found; if that
	 * monitor is offline, the step is kept as an unsynced delta instead.
	 */
	public void inc(int cpno, int type) {
		for (SpaceCounter counter : counters) {
			if (counter.match(cpno, type)) {
				if (isServer) {
					counter.inc(1, System.currentTimeMillis());
					counter.instantSync(server);
					counter.save();
				} else {
					counter.inc(1, -1);
					for (FieldNetMember member : server.getMembers()) {
						if (member.isConnected() && !member.isSystemMonitor()) {
							member.sendCommand(FieldNetCommand.SPACE_COUNTER_INCREMENT, "" + cpno, "" + type, "1");
						}
					}
					// The first system monitor found ends the whole update
					for (FieldNetMember member : server.getMembers()) {
						if (member.isSystemMonitor()) {
							if (member.isConnected()) {
								member.sendCommand(FieldNetCommand.SPACE_COUNTER_INCREMENT, "" + cpno, "" + type, "1");
							} else {
								counter.incUnSync();
							}
							return;
						}
					}
					// Reached only when no member is a system monitor.
					counter.save();
				}
			}
		}
	}
	
	/**
	 * Mirrors inc, with decrement commands and the unsynced delta lowered instead of raised.
	 */
	public void dec(int cpno, int type) {
		for (SpaceCounter counter : counters) {
			if (counter.match(cpno, type)) {
				if (isServer) {
					counter.dec(1, System.currentTimeMillis());
					counter.instantSync(server);
					counter.save();
				} else {
					counter.dec(1, -1);
					for (FieldNetMember member : server.getMembers()) {
						if (member.isConnected() && !member.isSystemMonitor()) {
							member.sendCommand(FieldNetCommand.SPACE_COUNTER_DECREMENT, "" + cpno, "" + type, "1");
						}
					}
					// The first system monitor found ends the whole update
					for (FieldNetMember member : server.getMembers()) {
						if (member.isSystemMonitor()) {
							if (member.isConnected()) {
								member.sendCommand(FieldNetCommand.SPACE_COUNTER_DECREMENT, "" + cpno, "" + type, "1");
							} else {
								counter.decUnSync();
							}
							return;
						}
					}
					counter.save();
				}
			}
		}
	}
	
	/**
	 * Only the server writes absolute values; in client mode the call does nothing, so a client's
	 * panel edits reach listeners only. Every matching counter is set, stamped, pushed and saved.
	 */
	public void set(int cpno, int type, int occupied, int available) {
		if (!isServer) {
			return;
		}
		for (SpaceCounter counter : counters) {
			if (counter.match(cpno, type)) {
				counter.set(occupied, available, System.currentTimeMillis(), true);
				counter.instantSync(server);
				counter.save();
			}
		}
	}
	
	/**
	 * These lookups read the counter's array as occupied, available and version at indices 0, 1
	 * and 2. An unknown key returns 0, which cannot be told apart from a real zero.
	 */
	public synchronized int available(int cpno, int type){
		for (SpaceCounter counter : counters) {
			if (counter.match(cpno, type)) {
				return (int)counter.getCounter()[1];
			}
		}
		return 0;
	}
	
	public synchronized int occupied(int cpno, int type){
		for (SpaceCounter counter : counters) {
			if (counter.match(cpno, type)) {
				return (int)counter.getCounter()[0];
			}
		}
		return 0;
	}
	
	public synchronized long version(int cpno, int type){
		for (SpaceCounter counter : counters) {
			if (counter.match(cpno, type)) {
				return counter.getCounter()[2];
			}
		}
		return 0;
	}
	
	@Override
	public void memberStatusChanged(FieldNetMember member, boolean online) {
		if (!isServer) {
			if (member.isSystemMonitor() && online) {
				// Counters with unsynced data are handled during PING
				for (SpaceCounter counter : counters) {
					if (counter.unSyncValue() == 0) {
						member.sendCommand(FieldNetCommand.SPACE_COUNTER_GET, "" + counter.myCpno, "" + counter.myType);
					}
				}
			} else if (!member.isSystemMonitor() && online) {
				for (SpaceCounter counter : counters) {
					member.sendCommand(FieldNetCommand.SPACE_COUNTER_GET, "" + counter.myCpno, "" + counter.myType);
				}
			}
		}
	}
	
	@Override
	public void memberPingSuccess(FieldNetMember member) {
		if (!isServer) {
			if (member.isSystemMonitor()) {
				for (SpaceCounter counter : counters) {
					if (counter.unSyncValue() != 0) {
						member.sendCommand(FieldNetCommand.SPACE_COUNTER_SYNC, "" + counter.myCpno, "" + counter.myType, "" + counter.unSyncValue());
						counter.clearUnSync();
					}
				}
			}
		}
	}
	
	@Override
	public void messageSendSuccess(FieldNetMember member, FieldNetMessage sourceMessage, FieldNetMessage ackMessage) {
		
	}
	
	@Override
	public void messageSendFailure(FieldNetMember member, FieldNetMessage message, FieldNetNakType nakType) {
		// An increment, decrement or sync that the system monitor did not take is stored as an unsynced
		// delta, negative for a decrement, so the next ping retries it.
		if (member.isSystemMonitor()) {
			int incDec;
			switch(message.getCommand()) {
				case SPACE_COUNTER_DECREMENT:
					incDec = -1;
					break;
				case SPACE_COUNTER_INCREMENT:
				case SPACE_COUNTER_SYNC:
					incDec = 1;
					break;
				default :
					return;
			}
			
			try {
				int cpno = Integer.parseInt(message.getParameter()[0]);
				int type = Integer.parseInt(message.getParameter()[1]);
				// For example, a failed decrement of 1 stores -1 and a failed sync of 3 stores 3.
				// Only the first matching counter takes the delta.
				int value = Integer.parseInt(message.getParameter()[2]) * incDec;
				for (SpaceCounter counter : counters) {
					if (counter.match(cpno, type)) {
						counter.incUnSync(value);
						counter.save();
						break;
					}
				}
			} catch (Exception e) {
				debug.log(e);
			}
		}
	}

	@Override
	public boolean acceptCommand(FieldNetMember fromMember, FieldNetCommand cmd) {
		switch(cmd) {
			case SPACE_COUNTER_DECREMENT:
			case SPACE_COUNTER_INCREMENT:
			case SPACE_COUNTER_SET:
			case SPACE_COUNTER_GET:
				return true;
			case SPACE_COUNTER_SYNC:
				return isServer;
		}
		return false;
	}

	@Override
	public void commandArrived(FieldNetMember fromMember, FieldNetMessage message, FieldNetCommand cmd, String[] cmdPara) {
		int cpno;
		int type;
		int value;
		long sync;
		
		switch(cmd) {
			case SPACE_COUNTER_DECREMENT:
				try {
					cpno = Integer.parseInt(cmdPara[0]);
					type = Integer.parseInt(cmdPara[1]);
					value = Integer.parseInt(cmdPara[2]);
					for (SpaceCounter counter : counters) {
						if (counter.match(cpno, type)) {
							if (isServer) {
								// The server stamps the change and schedules the push for 500 ms
								// later instead of sending it at once; clients apply it unstamped.
								counter.dec(value, System.currentTimeMillis());
								counter.scheduleSync(500, server, null);
								counter.save();
							} else {
								counter.dec(value, -1);
								counter.save();
							}
							long count[] = counter.getCounter();
							for (SpaceCounterListener listener : listeners) {
								try {
									listener.spaceCounterChanged(server, cpno, type, (int)count[0], (int)count[1]);
								} catch (Exception e) {}
							}
							break;
						}
					}
				} catch (Exception e) {
					debug.log(e);
				}
				break;
				
			case SPACE_COUNTER_INCREMENT:
				try {
					cpno = Integer.parseInt(cmdPara[0]);
					type = Integer.parseInt(cmdPara[1]);
					value = Integer.parseInt(cmdPara[2]);
					for (SpaceCounter counter : counters) {
						if (counter.match(cpno, type)) {
							if (isServer) {
								counter.inc(value, System.currentTimeMillis());
								counter.scheduleSync(500, server, null);
								counter.save();
							} else {
								counter.inc(value, -1);
								counter.save();
							}
							long count[] = counter.getCounter();
							for (SpaceCounterListener listener : listeners) {
								try {
									listener.spaceCounterChanged(server, cpno, type, (int)count[0], (int)count[1]);
								} catch (Exception e) {}
							}
							break;
						}
					}
				} catch (Exception e) {
					debug.log(e);
				}
				break;
				
			case SPACE_COUNTER_SYNC:
				try {
					cpno = Integer.parseInt(cmdPara[0]);
					type = Integer.parseInt(cmdPara[1]);
					value = Integer.parseInt(cmdPara[2]);
					for (SpaceCounter counter : counters) {
						if (counter.match(cpno, type)) {
//							Apply the pushed difference to the current value, then sync it to the other members
							counter.inc(value, System.currentTimeMillis());
							counter.save();
							long count[] = counter.getCounter();
							for (SpaceCounterListener listener : listeners) {
								try {
									listener.spaceCounterChanged(server, cpno, type, (int)count[0], (int)count[1]);
								} catch (Exception e) {}
							}
							// The push is scheduled after 15 seconds, a longer delay than the 500
							// ms used for single steps.
							counter.scheduleSync(15000, server, null);
							break;
						}
					}
				} catch (Exception e) {
					debug.log(e);
				}
				break;
				
			// The parameters are occupied, available and the sender's version. Any pending delta
			// is dropped because the absolute value replaces it. The server rebroadcasts without
			// notifying listeners, while clients notify them.
			case SPACE_COUNTER_SET:
				try {
					cpno = Integer.parseInt(cmdPara[0]);
					type = Integer.parseInt(cmdPara[1]);
					int occ = Integer.parseInt(cmdPara[2]);
					int ava = Integer.parseInt(cmdPara[3]);
					sync = Long.parseLong(cmdPara[4]);
					for (SpaceCounter counter : counters) {
						if (counter.match(cpno, type)) {
							if (isServer) {
								counter.clearUnSync();
								counter.set(occ, ava, sync, true);
								counter.instantSync(server);
								counter.save();
							} else {
								counter.clearUnSync();
								counter.set(occ, ava, sync, true);
								long count[] = counter.getCounter();
								for (SpaceCounterListener listener : listeners) {
									try {
										listener.spaceCounterChanged(server, cpno, type, (int)count[0], (int)count[1]);
									} catch (Exception e) {}
								}
								counter.save();
							}
							break;
						}
					}
				} catch (Exception e) {
					debug.log(e);
				}
				break;
				
			// Replies with occupied, available and version for every matching counter, in the
			// order that resultArrived parses them.
			case SPACE_COUNTER_GET:
				try {
					cpno = Integer.parseInt(cmdPara[0]);
					type = Integer.parseInt(cmdPara[1]);
					for (SpaceCounter counter : counters) {
						if (counter.match(cpno, type)) {
							long count[] = counter.getCounter();
							fromMember.replyResult(message, "" + cpno, "" + type, "" + count[0], "" + count[1], "" + count[2]);
						}
					}
				} catch (Exception e) {
					debug.log(e);
				}
				break;
		}
	}

	@Override
	public void resultArrived(FieldNetMember fromMember, FieldNetMessage message, FieldNetCommand cmd, String[] cmdPara) {
		int cpno;
		int type;
		long sync;
		
		switch(cmd) {
			case SPACE_COUNTER_GET:
				try {
					cpno = Integer.parseInt(cmdPara[0]);
					type = Integer.parseInt(cmdPara[1]);
					int occ = Integer.parseInt(cmdPara[2]);
					int ava = Integer.parseInt(cmdPara[3]);
					sync = Long.parseLong(cmdPara[4]);
					for (SpaceCounter counter : counters) {
						if (counter.match(cpno, type)) {
							counter.set(occ, ava, sync, false);
							long count[] = counter.getCounter();
							for (SpaceCounterListener listener : listeners) {
								try {
									listener.spaceCounterChanged(server, cpno, type, (int)count[0], (int)count[1]);
								} catch (Exception e) {}
							}
							break;
						}
					}
				} catch (Exception e) {
					debug.log(e);
				}
				break;
		}
	}
}
