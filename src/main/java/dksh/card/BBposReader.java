/*
 * Drives a networked card terminal through HTTP GET requests to a /pos endpoint on the host taken
 * from the reader's data port string, and reports polled and paid cards as CardEvents through
 * CardReader. The constructor parses the option strings and, when commlog is given, builds a comm
 * log window. init logs in and starts a SubTask worker thread. startPoll, startPaid, stopPoll and
 * stopPaid only switch the worker's task type, and its loop picks alive checking, polling, payment
 * or idle work from that type. Each bbpos* helper sends one request, parses the WAPIResult XML,
 * updates shared fields such as deviceStatus, systemInfo and reader.factID, and adds a row to the
 * comm log. init must run before the start, stop or close calls, because it is the only place that
 * creates task.
 */
package dksh.card;

import dksh.DeviceType;
import dksh.dataport.DataPortType;
import dksh.debug.Debug;
import dksh.debug.DebugItem;
import dksh.guitool.BorderTool;
import dksh.guitool.FileChooserFileFilter;
import dksh.guitool.JCustomScrollPane;
import dksh.guitool.xmlview.XMLEditorKit;
import dksh.util.ThreadTracer;
import dksh.util.TimerThread;
import dksh.util.UtilConstants;
import dksh.util.Watchable;
import dksh.util.Watches;
import dksh.util.Xml;
import dksh.web.RestCall;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.RowSorter;
import javax.swing.ScrollPaneConstants;
import javax.swing.SortOrder;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
import javax.swing.table.DefaultTableModel;

public class BBposReader implements CardDevice, CardReaderDevice, CardPaymentDevice, Watchable {

	/**
	 * Empty option strings are skipped and any unknown option throws with code 200004, so a typo
	 * fails construction. The alivecheck value goes through Integer.parseInt, so a non-numeric
	 * value also fails here; aliveTask later reads the interval as seconds and multiplies it by
	 * 1000. The visa and master options add to reader.acceptTypes, which bbposSale later turns
	 * into payMethod values.
	 */
	public BBposReader(CardReader reader, String[] parameters) throws CardReaderException {
		this.reader = reader;
		for (String ss : parameters) {
			if (!"".equals(ss)) {
				if (ss.startsWith("alivecheck:")) {
					reader.setAliveCheckInterval(Integer.parseInt(CardReaderParameter.getParam(ss, "alivecheck:")));
				} else if (ss.startsWith("user:")) {
					username = CardReaderParameter.getParam(ss, "user:");
				} else if (ss.startsWith("pass:")) {
					password = CardReaderParameter.getParam(ss, "pass:");
				} else if (ss.equals("commlog")) {
					debug = true;
				} else if ("visa".equals(ss)) {
					reader.acceptTypes.add(CardType.VISA_PAYWAVE);
				} else if ("master".equals(ss)) {
					reader.acceptTypes.add(CardType.MASTER_PAYPASS);
				} else {
					throw new CardReaderException(reader.id, reader.devType, CardType.CREDITCARD, 200004);
				}
			}
		}
		// Keeps everything after the first occurrence of the TCP client tag followed by a dash.
		// For a data port string "T-host:8080", where T is the tag, deviceIp becomes "host:8080",
		// and every request URL is built on that value.
		deviceIp = reader.dataportString.substring(reader.dataportString.indexOf(DataPortType.TCPCLIENT.getTag() + "-") + (DataPortType.TCPCLIENT.getTag() + "-").length());
		// The log window exists only in debug mode. When debug is off, commData, showChecking and
		// frame stay null, so addDebugLog returns early and the logging checks test showChecking
		// for null first.
		if (debug) {
			String[] columns = { "Time", "Function", "Request", "Reply", "Duration (ms)" };
			// Cells are read-only because each row is a record of a finished request, not user
			// input.
			commData = new DefaultTableModel(new String[][] {}, columns) {

				@Override
				public boolean isCellEditable(int row, int column) {
					return false;
				}

			};
			JTable commTable = new JTable(commData);
			showChecking = new JCheckBoxMenuItem("Show Alive Checking", true);
			showMessage = new JMenuItem("Show Message");
			clearMessage = new JMenuItem("Clear Message");
			commTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			commTable.getTableHeader().setReorderingAllowed(false);
			// A right click on a header resets that column's sort to UNSORTED. The key list is
			// cleared after each use, so each reset passes exactly one key.
			commTable.getTableHeader().addMouseListener(new MouseAdapter() {

				final List sortKeys = new ArrayList();

				@Override
				public void mouseClicked(MouseEvent e) {
					if (e.getButton() == MouseEvent.BUTTON3) {
						int column = commTable.getTableHeader().columnAtPoint(e.getPoint());
						sortKeys.add(new RowSorter.SortKey(column, SortOrder.UNSORTED));
						commTable.getRowSorter().setSortKeys(sortKeys);
						sortKeys.clear();
					}
				}

			});
			// The header listener looks up the row sorter only when clicked, so it finds the
			// sorter created here even though the listener was registered earlier.
			commTable.setAutoCreateRowSorter(true);
			scroll = new JCustomScrollPane(commTable, Color.GRAY);
			frame = new JFrame("BBPOS Reader Comm Log");
			frame.add(scroll, BorderLayout.CENTER);
			// Reads the five columns of the selected row and shows them in a dialog built by the
			// static showMessage. A row with a null request is ignored. A time that cannot be
			// parsed falls back to the current time, which only affects the suggested file name.
			// Any exception while building the panel is swallowed.
			showMessage.addActionListener(new ActionListener() {

				public void actionPerformed(java.awt.event.ActionEvent e) {
					if (commTable.getSelectedRowCount() == 1) {
						int row = commTable.getSelectedRow();
						String request = (String) commData.getValueAt(row, 2);
						if (null == request) {
							return;
						}
						String function = (String) commData.getValueAt(row, 1);
						Date time;
						try {
							time = UtilConstants.STANDARD_FORMAT.parse((String) commData.getValueAt(row, 0));
						} catch (Exception ex) {
							time = new Date();
						}
						String reply = (String) commData.getValueAt(row, 3);
						String duration = (String) commData.getValueAt(row, 4);
						try {
							JPanel debugPanel = BBposReader.showMessage(deviceIp, function, time, request, reply, duration);
							JOptionPane.showMessageDialog(scroll, debugPanel, "BBPOS - " + function, JOptionPane.PLAIN_MESSAGE);
						} catch (Exception e1) {
						}
					}
				}

			});
			// Removes row 0 until the model is empty, which clears the whole log.
			clearMessage.addActionListener(new ActionListener() {

				public void actionPerformed(java.awt.event.ActionEvent e) {
					while (commData.getRowCount() > 0) {
						commData.removeRow(0);
					}
				}

			});
			// Opens the popup on a right-button press. Show Message is enabled only when exactly
			// one row is selected, and the same three menu items are shared by this table menu and
			// the scroll pane menu.
			commTable.addMouseListener(new MouseListener() {

				public void mouseClicked(MouseEvent e) {
				}

				public void mousePressed(MouseEvent e) {
					if (e.getButton() == MouseEvent.BUTTON3) {
						showMessage.setEnabled(commTable.getSelectedRowCount() == 1);
						JPopupMenu menu = new JPopupMenu();
						menu.add(showChecking);
						menu.addSeparator();
						menu.add(showMessage);
						menu.add(clearMessage);
						menu.show(commTable, e.getX(), e.getY());
					}
				}

				public void mouseReleased(MouseEvent e) {
				}

				public void mouseEntered(MouseEvent e) {
				}

				public void mouseExited(MouseEvent e) {
				}

			});
			// Gives the same popup on the empty area of the scroll pane, so the log can still be
			// cleared or the checkbox toggled when the table is short.
			scroll.addMouseListener(new MouseListener() {

				public void mouseClicked(MouseEvent e) {
				}

				public void mousePressed(MouseEvent e) {
					if (e.getButton() == MouseEvent.BUTTON3) {
						showMessage.setEnabled(commTable.getSelectedRowCount() == 1);
						JPopupMenu menu = new JPopupMenu();
						menu.add(showChecking);
						menu.addSeparator();
						menu.add(showMessage);
						menu.add(clearMessage);
						menu.show(scroll, e.getX(), e.getY());
					}
				}

				public void mouseReleased(MouseEvent e) {
				}

				public void mouseEntered(MouseEvent e) {
				}

				public void mouseExited(MouseEvent e) {
				}

			});
			// Closing only hides the frame, so the scroll pane stays available for
			// getCommLogComponent.
			frame.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
			frame.setSize(640, 480);
			frame.setVisible(true);
		} else {
			commData = null;
		}
	}

	/**
	 * Hides the window and detaches the scroll pane, so a caller can embed the comm log in its own
	 * UI. Returns null when commlog was not given.
	 */
	public JComponent getCommLogComponent() {
		if (null == frame) {
			return null;
		}
		frame.setVisible(false);
		frame.remove(scroll);
		return scroll;
	}

	/**
	 * A failed login marks reader.errorBefore and throws 100001. The finally block still creates
	 * and schedules the worker 500 ms later, so alive checking keeps retrying. Because errorBefore
	 * is set, the first later successful check fires a NORMAL event.
	 */
	public void init() throws CardReaderException {
		try {
			if (bbposLogin() != RESULT_OK) {
				reader.errorBefore = true;
				throw new CardReaderException(reader.id, reader.devType, CardType.CREDITCARD, 100001);
			} else {
				reader.errorBefore = false;
			}
		} finally {
			task = new SubTask();
			task.changeTask(TaskType.ALIVE_DETECT, null, null);
			reader.timer.schedule(task, 500);
		}
	}

	/**
	 * Setting CLOSE makes runTask return. bbposLogout logs in first, and any failure there is
	 * ignored so that the window is still disposed.
	 */
	public void close() {
		task.changeTask(TaskType.CLOSE, null, null);
		try {
			bbposLogout();
		} catch (Exception e) {
		}
		if (null != frame) {
			frame.setVisible(false);
			frame.dispose();
		}
	}

	public void startPoll(CardInfo targetCard) {
		task.changeTask(TaskType.POLL, targetCard, null);
	}

	/**
	 * Switches the worker back to alive checking first, then sends the cancel request on a
	 * throwaway thread so the caller is not held up by the HTTP round trip.
	 */
	public void stopPoll() {
		task.changeTask(TaskType.ALIVE_DETECT, null, null);
		new Thread() {
			@Override
			public void run() {
				bbposCancel(true);
			}
		}.start();
	}

	/**
	 * The amount and card are stored in the worker, and payTask reads them on its next pass.
	 */
	public void startPaid(CardInfo targetCard, BigDecimal amount) {
		task.changeTask(TaskType.PAYMENT, targetCard, amount);
	}

	public void stopPaid() {
		task.changeTask(TaskType.ALIVE_DETECT, null, null);
		new Thread() {
			@Override
			public void run() {
				bbposCancel(true);
			}
		}.start();
	}

	/**
	 * This device creates no day-end files, so an empty array is returned.
	 */
	public File[] dayEndJob() {
		return new File[] {};
	}

	public String getGroup() {
		return "Card Reader";
	}

	/**
	 * The watch counts as ended both before init has created the worker and after the worker
	 * thread has terminated.
	 */
	public boolean isWatchEnded() {
		return null == task || task.getState() == TimerThread.State.TERMINATED;
	}

	public int replyRefreshRate() {
		return 1000;
	}

	/**
	 * Before init there is no worker, so ALIVE_DETECT is reported.
	 */
	public TaskType getTaskType() {
		if (null != task) {
			return task.type;
		}
		return TaskType.ALIVE_DETECT;
	}

	/**
	 * The single worker thread that owns the device conversation. Its type field, set only through
	 * changeTask, chooses which loop body runTask runs next.
	 */
	private class SubTask extends TimerThread {

		private BigDecimal amount;
		private CardInfo targetCard;
		private CreditCard targetCredit = null;
		/**
		 * Starts as NULL, so until init calls changeTask the default branch would run noTask.
		 */
		protected TaskType type = TaskType.NULL;
		/**
		 * Set on every task change so the first poll or pay pass logs in. The pass then clears it,
		 * so later passes skip the login request.
		 */
		boolean loginOnce = true;

		SubTask() {
			super(reader.devType.getTag() + "SubTask", Thread.NORM_PRIORITY + 1);
		}

		/**
		 * A repeated ALIVE_DETECT request returns at once, so repeated stop calls do not reset or
		 * interrupt a running alive check. targetCredit is kept only when the target card holds a
		 * credit card that reports itself contactless; otherwise polling accepts any card. The
		 * method ends by interrupting the worker thread.
		 */
		protected synchronized void changeTask(TaskType type, CardInfo targetCard, BigDecimal amount) {
			if (TaskType.ALIVE_DETECT == this.type && this.type == type) {
				return;
			}
			targetCredit = null;
			this.type = type;
			this.amount = amount;
			this.targetCard = targetCard;
			if (null != targetCard && targetCard.contains(CardType.CREDITCARD)) {
				targetCredit = targetCard.getCreditCard();
			}
			if (null != targetCredit && !targetCredit.isContactless()) {
				targetCredit = null;
			}
			loginOnce = true;
			interrupt();
		}

		/**
		 * One alive cycle. On a good login it waits the interval, then half, sends cancel and
		 * status, then waits the other half. With alivecheck 10 that is 10000 + 5000 + 5000 ms per
		 * cycle. On a failed login the cycle is just the 10000 ms wait. NORMAL and 100001 events
		 * fire only when errorBefore flips, so a steady state raises no repeated events.
		 */
		private boolean aliveTask() {
			if (!sleep(reader.aliveCheckInterval * 1000)) {
				return false;
			}
			if (bbposLogin(false) == RESULT_OK) {
				if (reader.errorBefore) {
					CardReader.fireCardActionEvent(new CardEvent(reader, type, CardEventType.NORMAL, CardType.CREDITCARD, targetCard));
					reader.errorBefore = false;
				}
				if (!sleep(reader.aliveCheckInterval * 1000 / 2)) {
					return false;
				}
				bbposCancel(false);
				bbposStatus();
				return sleep(reader.aliveCheckInterval * 1000 / 2);
			} else {
				if (!reader.errorBefore) {
					reader.errorBefore = true;
					CardReader.fireCardActionEvent(new CardEvent(reader, type, 100001, CardType.CREDITCARD, targetCard));
				}
				return true;
			}
		}

		/**
		 * bbposCardPan can block for up to 60 s waiting for a tap. A masked PAN is accepted only
		 * at CREDITCARD_ID_LENGTH. A first digit of 4 maps to VISA_PAYWAVE and 5 to
		 * MASTER_PAYPASS. Any other first digit fires 100024 and polling goes on. With no target
		 * the card is added to a new or given CardInfo. With a target, the text ID must equal the
		 * PAN, or 100017 is fired.
		 */
		private boolean pollTask() {
			if (!loginOnce || bbposLogin(false) == RESULT_OK) {
				loginOnce = false;
				String maskedPan = bbposCardPan();
				if (null != maskedPan) {
					if (DebugItem.CARD.accept(7)) {
						reader.log(7, "Masked Pan  : " + maskedPan);
					}
					if (maskedPan.length() == CardReaderParameter.CREDITCARD_ID_LENGTH) {
						CardType cardType = CardType.CREDITCARD;
						if (maskedPan.startsWith("4")) { // VISA
							cardType = CardType.VISA_PAYWAVE;
						} else if (maskedPan.startsWith("5")) { // MASTER
							cardType = CardType.MASTER_PAYPASS;
						} else {
							CardReader.fireCardActionEvent(new CardEvent(reader, type, 100024, CardType.CREDITCARD, null));
							return sleep(100);
						}
						ContactlessCreditCard receCard = new ContactlessCreditCard(cardType, maskedPan);
						if (null != receCard) {
							if (null == targetCredit) {
								if (null == targetCard) {
									targetCard = new CardInfo();
								}
								targetCard.addCard(receCard);
								CardEvent event = new CardEvent(reader, type, CardEventType.POLLED, cardType, targetCard);
								// The task is switched to NULL before the event fires. A listener
								// that calls startPoll or startPaid from inside the event handler
								// therefore keeps its new task instead of having it overwritten
								// afterwards.
								changeTask(TaskType.NULL, null, null);
								CardReader.fireCardActionEvent(event);
								return true;
							} else {
								if (targetCredit.getTextID().equals(maskedPan)) {
									CardEvent event = new CardEvent(reader, type, CardEventType.POLLED, cardType, targetCard);
									changeTask(TaskType.NULL, null, null);
									CardReader.fireCardActionEvent(event);
									return true;
								} else {
									CardEvent event = new CardEvent(reader, type, 100017, cardType, targetCard);
									changeTask(TaskType.NULL, null, null);
									CardReader.fireCardActionEvent(event);
									return true;
								}
							}
						}
					}
				}
			}
			return sleep(100);
		}

		/**
		 * A null card, meaning cancelled, no response or swallowed error, leads to another SALE
		 * request after 100 ms. A CardReaderException ends payment with that exception's code.
		 */
		private boolean payTask() {
			if (!loginOnce || bbposLogin(false) == RESULT_OK) {
				loginOnce = false;
				try {
					String sn = null;
					if (null != targetCard) {
						// The invoice number is the first 4 characters of the first Octopus
						// service entry. Any failure, such as a missing array or a shorter string,
						// leaves sn null, and bbposSale then omits invoiceNumber.
						try {
							sn = targetCard.getOctopusServiceInfo()[0].substring(0, 4);
						} catch (Exception e) {
							sn = null;
						}
					}
					Card card = bbposSale(amount, reader.acceptTypes, sn);
					if (null != card) {
						CardInfo cardInfo = new CardInfo();
						cardInfo.addCard(card);
						CardEvent event = new CardEvent(reader, type, CardEventType.PAID, card.getCardType(), cardInfo);
						changeTask(TaskType.NULL, null, null);
						CardReader.fireCardActionEvent(event);
						return true;
					} else {
						System.out.println("null card returned");
					}
				} catch (CardReaderException cre) {
					CardEvent event = new CardEvent(reader, type, cre.getErrorCode(), cre.getCardType(), targetCard);
					changeTask(TaskType.NULL, null, null);
					CardReader.fireCardActionEvent(event);
					return true;
				}
			}
			return sleep(100);
		}

		/**
		 * The idle state after a poll or payment result. It cancels any pending operation on the
		 * device, then waits 60 s.
		 */
		private boolean noTask() {
			if (bbposLogin(false) == RESULT_OK) {
				bbposCancel(false);
			}
			return sleep(60000);
		}

		@Override
		public void runTask() {
			TaskType lastType = TaskType.INIT;
			while (TimerThread.State.EXECUTING.equals(getState())) {
				if (lastType != type) {
					reader.log(5, lastType, "Task Type " + lastType + " -> " + type);
					lastType = type;
				}
				switch (type) {
					case ALIVE_DETECT:
						aliveTask();
						break;
					case POLL:
						pollTask();
						break;
					case PAYMENT:
						payTask();
						break;
					case CLOSE:
						return;
					default:
						noTask();
						break;
				}
			}
		}

	}

	/**
	 * The device result codes used as return values. RESULT_OK is -1, so the error-text prefix
	 * checked in the catch blocks is "-1:".
	 */
	private static final int RESULT_CANCELLED = 0;
	private static final int RESULT_OK = -1;
	private static final int RESULT_FAILED = -2;
	private static final int RESULT_BUSY = -3;
	private static final int RESULT_DEV_ERR = -4;
	private static final int RESULT_NET_ERR = -5;
	private static final int RESULT_UNKNOWN = -6;
	private static final int RESULT_UNKNOWN_MERCHANT = -7;
	private static final int RESULT_NO_RESPONSE = -98;
	private static final int RESULT_EXCEPTION = -99;

	/**
	 * Formats amounts with two decimals, so 12.5 is sent as "12.50".
	 */
	private static final DecimalFormat decFormat = new DecimalFormat("0.00");
	private final CardReader reader;
	private SubTask task;

	final String deviceIp;
	String username = "";
	String password = "";
	/**
	 * Sent as apiVersion with every request.
	 */
	final String apiVersion = "22";
	/**
	 * Sent as QRScanMode whenever WECHAT_PAY is among the accepted types.
	 */
	final int weChatPayMethod = 0;
	String systemInfo = "";
	/**
	 * Set from the login error message, the logout state or the status reply, depending on which
	 * call ran last.
	 */
	String deviceStatus = "unknown";
	boolean debug = false;
	final DefaultTableModel commData;
	JCustomScrollPane scroll;
	JFrame frame;
	JCheckBoxMenuItem showChecking;
	JMenuItem showMessage, clearMessage;

	/**
	 * Trims the bottom rows, which are the oldest since new rows go to row 0, until fewer than 50
	 * remain, then adds the new row at the top, so the table never holds more than 50 rows. Null
	 * request or reply text is stored as an empty string.
	 */
	private void addDebugLog(String function, String request, String reply, long duration) {
		if (!debug) {
			return;
		}
		final int rowLimit = 50;
		while (commData.getRowCount() >= rowLimit) {
			commData.removeRow(commData.getRowCount() - 1);
		}
		if (commData.getRowCount() > 0) {
			commData.insertRow(0, new String[] { UtilConstants.getStandardDateString(), function, null == request ? "" : request, null == reply ? "" : reply, "" + duration });
		} else {
			commData.addRow(new String[] { UtilConstants.getStandardDateString(), function, null == request ? "" : request, null == reply ? "" : reply, "" + duration });
		}
	}

	private int bbposLogin() {
		return bbposLogin(true);
	}

	/**
	 * The credentials are sent in the query string of every login URL. Only a resultCode equal to
	 * RESULT_OK, ignoring case, gives RESULT_OK. A changed serial number moves the old factID into
	 * prevFactID. Any other code throws and is mapped to RESULT_EXCEPTION. When log is true the
	 * reply and any ErrorMessage are also logged, and that message is kept as deviceStatus.
	 */
	private int bbposLogin(boolean log) {
		String request = "http://" + deviceIp + "/pos?UserName=" + username + "&Password=" + password + "&transactionType=LOGIN&isExternal=true&apiVersion=" + apiVersion;
		String entity = "";
		long duration = 0;
		try {
			long start = System.currentTimeMillis();
			entity = RestCall.get(request);
			duration = System.currentTimeMillis() - start;
			if (log) {
				reader.log(9, "HTTP", "bbposLogin : " + entity);
			}
			if (null == entity) {
				return RESULT_NO_RESPONSE;
			}
			String response = Xml.get(entity, "WAPIResult");
			if (null == response) {
				return RESULT_NO_RESPONSE;
			}
			String result = Xml.get(response, "resultCode").toUpperCase();
			if ("RESULT_OK".equals(result)) {
				systemInfo = Xml.get(response, "systemInfo");
				if (null != systemInfo) {
					String readerid = Xml.get(systemInfo, "serialNumber");
					if (null != reader) {
						if (null == reader.factID || !reader.factID.equals(readerid)) {
							reader.prevFactID = reader.factID;
							reader.factID = readerid;
						}
					}
				}
				if (log) {
					String error = Xml.get(response, "ErrorMessage");
					if (null != error && !"".equals(error)) {
						deviceStatus = error;
						reader.log(8, "HTTP", "bbposLogin err msg : " + error);
					}
				}
				return RESULT_OK;
			} else {
				throw new Exception("result not OK : " + result);
			}
		} catch (Exception e) {
			// Every branch returns RESULT_EXCEPTION and differs only in what entity holds for the
			// comm log. A message starting "-1:" keeps the text after that prefix. A colon at
			// index 3 or less keeps the text from the colon on. For "result not OK : X" the colon
			// is at index 14, so the original reply stays in entity.
			if (e.getMessage().startsWith(RESULT_OK + ":")) {
				entity = e.getMessage().substring((RESULT_OK + "").length() + 1);
				return RESULT_EXCEPTION;
			} else if (e.getMessage().indexOf(":") == -1) {
				return RESULT_EXCEPTION;
			} else {
				if (e.getMessage().indexOf(":") <= 3) {
					entity = e.getMessage().substring(e.getMessage().indexOf(":"));
				}
				return RESULT_EXCEPTION;
			}
		} finally {
			// Parses as (showChecking set and ticked and not log) or log. Explicit logins are
			// always recorded, while background logins from the worker are recorded only when Show
			// Alive Checking is ticked.
			if (null != showChecking && showChecking.isSelected() && !log || log) {
				addDebugLog("Login", request, entity, duration);
			}
		}
	}

	/**
	 * Logs in before logging out, so a missing login turns into RESULT_EXCEPTION without the
	 * logout request being sent. Unlike login, success here is a resultCode of SUCCESS, and the
	 * reply's state becomes deviceStatus.
	 */
	private int bbposLogout() {
		String request = "http://" + deviceIp + "/pos?transactionType=LOGOUT&isExternal=true&apiVersion=" + apiVersion;
		String entity = "";
		long duration = 0;
		try {
			if (bbposLogin(false) != RESULT_OK) {
				throw new Exception("unknown login status");
			}
			long start = System.currentTimeMillis();
			entity = RestCall.get(request);
			duration = System.currentTimeMillis() - start;
			reader.log(9, "HTTP", "bbposLogout : " + entity);
			if (null == entity) {
				return RESULT_NO_RESPONSE;
			}
			String response = Xml.get(entity, "WAPIResult");
			if (null == response) {
				return RESULT_NO_RESPONSE;
			}
			String result = Xml.get(response, "resultCode").toUpperCase();
			if ("SUCCESS".equals(result)) {
				deviceStatus = Xml.get(response, "state");
				return RESULT_OK;
			} else {
				throw new Exception("result not OK : " + result);
			}
		} catch (Exception e) {
			if (e.getMessage().startsWith(RESULT_OK + ":")) {
				entity = e.getMessage().substring((RESULT_OK + "").length() + 1);
				return RESULT_EXCEPTION;
			} else if (e.getMessage().indexOf(":") == -1) {
				return RESULT_EXCEPTION;
			} else {
				if (e.getMessage().indexOf(":") <= 3) {
					entity = e.getMessage().substring(e.getMessage().indexOf(":"));
				}
				return RESULT_EXCEPTION;
			}
		} finally {
			addDebugLog("Logout", request, entity, duration);
		}
	}

	/**
	 * Any reply containing WAPIResult counts as RESULT_OK, and its status element becomes
	 * deviceStatus whatever it says. The row is recorded only when Show Alive Checking is ticked,
	 * because this call comes only from the alive loop.
	 */
	private int bbposStatus() {
		String request = "http://" + deviceIp + "/pos?transactionType=STATUS&isExternal=true&apiVersion=" + apiVersion;
		String entity = "";
		long duration = 0;
		try {
			long start = System.currentTimeMillis();
			entity = RestCall.get(request);
			duration = System.currentTimeMillis() - start;
			reader.log(9, "HTTP", "bbposStatus : " + entity);
			if (null == entity) {
				return RESULT_NO_RESPONSE;
			}
			String response = Xml.get(entity, "WAPIResult");
			if (null == response) {
				return RESULT_NO_RESPONSE;
			}
			deviceStatus = Xml.get(response, "status");
			return RESULT_OK;
		} catch (Exception e) {
			if (e.getMessage().startsWith(RESULT_OK + ":")) {
				entity = e.getMessage().substring((RESULT_OK + "").length() + 1);
				return RESULT_EXCEPTION;
			} else if (e.getMessage().indexOf(":") == -1) {
				return RESULT_EXCEPTION;
			} else {
				if (e.getMessage().indexOf(":") <= 3) {
					entity = e.getMessage().substring(e.getMessage().indexOf(":"));
				}
				return RESULT_EXCEPTION;
			}
		} finally {
			if (null != showChecking && showChecking.isSelected()) {
				addDebugLog("Status", request, entity, duration);
			}
		}
	}

	/**
	 * Waits up to 60000 ms for a tap and returns the masked PAN from cardData. A cancelled or busy
	 * reply, a missing cardData and every error all return null, which pollTask treats as "try
	 * again in 100 ms". The serial number is refreshed the same way as in login.
	 */
	private String bbposCardPan() {
		String request = "http://" + deviceIp + "/pos?transactionType=CARD_DETAILS&showReceipt=false&isExternal=true&apiVersion=" + apiVersion;
		String entity = "";
		long duration = 0;
		try {
			long start = System.currentTimeMillis();
			entity = RestCall.get(request, 60000);
			duration = System.currentTimeMillis() - start;
			reader.log(9, "HTTP", "bbposCardPan : " + entity);
			if (null == entity) {
				return null;
			}
			String response = Xml.get(entity, "WAPIResult");
			if (null == response) {
				return null;
			}
			String result = Xml.get(response, "resultCode").toUpperCase();
			if ("RESULT_OK".equals(result)) {
				systemInfo = Xml.get(response, "systemInfo");
				if (null != systemInfo) {
					String readerid = Xml.get(systemInfo, "serialNumber");
					if (null != readerid) {
						if (null == reader.factID || !reader.factID.equals(readerid)) {
							reader.prevFactID = reader.factID;
							reader.factID = readerid;
						}
					}
				}
				String cardData = Xml.get(response, "cardData");
				if (null != cardData) {
					return Xml.get(cardData, "maskedPan");
				} else {
					return null;
				}
			} else if ("RESULT_CANCELED".equals(result)) {
				return null;
			} else if ("RESULT_BUSY".equals(result)) {
				return null;
			} else {
				throw new Exception("result not OK : " + result);
			}
		} catch (Exception e) {
			if (e.getMessage().startsWith(RESULT_OK + ":")) {
				entity = e.getMessage().substring((RESULT_OK + "").length() + 1);
				return null;
			} else if (e.getMessage().indexOf(":") == -1) {
				return null;
			} else {
				if (e.getMessage().indexOf(":") <= 3) {
					entity = e.getMessage().substring(e.getMessage().indexOf(":"));
				}
				return null;
			}
		} finally {
			addDebugLog("CardPan", request, entity, duration);
		}
	}

	// Card Payment / Wechat Payment call URL API
	private Card bbposSale(BigDecimal amount, ArrayList<CardType> types, String receiptSn) throws CardReaderException {
		// Builds the payment part of the query. For accepted types VISA_PAYWAVE and WECHAT_PAY and
		// an amount of 12.5, payParam becomes "amount=12.50&payMethod=CREDIT,WECHAT&QRScanMode=0",
		// with the substring call dropping the trailing comma. With no accepted types, only the
		// amount is sent.
		String payParam;
		if (types.size() > 0) {
			payParam = "amount=" + decFormat.format(amount) + "&payMethod=";
			if (types.contains(CardType.VISA_PAYWAVE) || types.contains(CardType.MASTER_PAYPASS)) {
				payParam += "CREDIT,";
			}
			if (types.contains(CardType.ALI_PAY)) {
				payParam += "ALIPAY,";
			}
			if (types.contains(CardType.WECHAT_PAY)) {
				payParam += "WECHAT,";
			}
			payParam = payParam.substring(0, payParam.length() - 1);
			if (types.contains(CardType.WECHAT_PAY)) {
				payParam += "&QRScanMode=" + weChatPayMethod;
			}
		} else {
			payParam = "amount=" + decFormat.format(amount);
		}
		if (null != receiptSn) {
			payParam += "&invoiceNumber=" + receiptSn;
		}
		String request = "http://" + deviceIp + "/pos?transactionType=SALE&showReceipt=false&isExternal=true&apiVersion=" + apiVersion + "&" + payParam;
		String entity = "";
		long duration = 0;
		try {
			long start = System.currentTimeMillis();
			entity = RestCall.get(request, 60000);
			duration = System.currentTimeMillis() - start;
			reader.log(9, "HTTP", "bbposSale : " + entity);
			if (null == entity) {
				return null;
			}
			String response = Xml.get(entity, "WAPIResult");
			if (null == response) {
				return null;
			}
			// A sale counts only when resultCode is RESULT_OK, state is COMPLETE and status is
			// SUCCESS, all compared in upper case.
			String result = Xml.get(response, "resultCode").toUpperCase();
			String state = Xml.get(response, "state").toUpperCase();
			String status = Xml.get(response, "status").toUpperCase();
			reader.log(7, "HTTP", "bbposSale : " + status + " , " + result + " , " + state);
			if ("RESULT_OK".equals(result) && "COMPLETE".equals(state) && "SUCCESS".equals(status)) {
				systemInfo = Xml.get(response, "systemInfo");
				if (null != systemInfo) {
					String readerid = Xml.get(systemInfo, "serialNumber");
					if (null != readerid) {
						if (null == reader.factID || !reader.factID.equals(readerid)) {
							reader.prevFactID = reader.factID;
							reader.factID = readerid;
						}
					}
				}
				String cardData = Xml.get(response, "cardData");
				if (null == cardData) {
					throw new Exception("result no card data");
				}
				String cardTypeStr = Xml.get(cardData, "cardType");
				// VISA, MASTER and UNIONPAY map to their own CardTypes, and JCB stays as plain
				// CREDITCARD. Any other card type, or a card that cannot be built, throws 300001
				// so payTask reports an error instead of retrying.
				if ("VISA".equals(cardTypeStr) || "MASTER".equals(cardTypeStr) || "JCB".equals(cardTypeStr) || "UNIONPAY".equals(cardTypeStr)) {
					String maskedPan = Xml.get(cardData, "maskedPan");
					CardType cardType = CardType.CREDITCARD;
					if ("VISA".equals(cardTypeStr)) {
						cardType = CardType.VISA_PAYWAVE;
					} else if ("MASTER".equals(cardTypeStr)) {
						cardType = CardType.MASTER_PAYPASS;
					} else if ("JCB".equals(cardTypeStr)) {
						cardType = CardType.CREDITCARD;
					} else if ("UNIONPAY".equals(cardTypeStr)) {
						cardType = CardType.UNION_QUICKPASS;
					}
					try {
						return new ContactlessCreditCard(cardType, maskedPan);
					} catch (Exception e) {
						throw new CardReaderException(reader.devType, CardType.UNKNOWN, 300001);
					}
				} else {
					throw new CardReaderException(reader.devType, CardType.UNKNOWN, 300001);
				}
			} else if ("RESULT_CANCELED".equals(result)) {
				return null;
			} else {
				throw new Exception("result not OK : " + result);
			}
		} catch (CardReaderException cre) {
			throw cre;
		} catch (Exception e) {
			reader.log(e);
			if (e.getMessage().startsWith(RESULT_OK + ":")) {
				entity = e.getMessage().substring((RESULT_OK + "").length() + 1);
				return null;
			} else if (e.getMessage().indexOf(":") == -1) {
				return null;
			} else {
				if (e.getMessage().indexOf(":") <= 3) {
					entity = e.getMessage().substring(e.getMessage().indexOf(":"));
				}
				return null;
			}
		} finally {
			addDebugLog("Sale", request, entity, duration);
		}
	}

	// Cancel polling / payment call URL API
	private int bbposCancel(boolean log) {
		// Any reply containing WAPIResult counts as RESULT_OK, and only the serial number is read
		// from it. Explicit cancels from stopPoll and stopPaid are always recorded, and background
		// cancels only when Show Alive Checking is ticked.
		String request = "http://" + deviceIp + "/pos?transactionType=CANCEL&isExternal=true&apiVersion=" + apiVersion;
		String entity = "";
		long duration = 0;
		try {
			long start = System.currentTimeMillis();
			entity = RestCall.get(request);
			duration = System.currentTimeMillis() - start;
			reader.log(9, "HTTP", "bbposCancel : " + entity);
			if (null == entity) {
				return RESULT_NO_RESPONSE;
			}
			String response = Xml.get(entity, "WAPIResult");
			if (null == response) {
				return RESULT_NO_RESPONSE;
			}
			systemInfo = Xml.get(response, "systemInfo");
			if (null != systemInfo) {
				String readerid = Xml.get(systemInfo, "serialNumber");
				if (null != readerid) {
					if (null == reader.factID || !reader.factID.equals(readerid)) {
						reader.prevFactID = reader.factID;
						reader.factID = readerid;
					}
				}
			}
			return RESULT_OK;
		} catch (Exception e) {
			if (e.getMessage().startsWith(RESULT_OK + ":")) {
				entity = e.getMessage().substring((RESULT_OK + "").length() + 1);
				return RESULT_EXCEPTION;
			} else if (e.getMessage().indexOf(":") == -1) {
				return RESULT_EXCEPTION;
			} else {
				if (e.getMessage().indexOf(":") <= 3) {
					entity = e.getMessage().substring(e.getMessage().indexOf(":"));
				}
				return RESULT_EXCEPTION;
			}
		} finally {
			if (log || (!log && null != showChecking && showChecking.isSelected())) {
				addDebugLog("Cancel", request, entity, duration);
			}
		}
	}

	/**
	 * Builds the detail panel for one comm log row. A reply starting with "<" is shown through the
	 * XML editor kit, any other non-null reply as plain text, and a null reply leaves the centre
	 * empty. The Save button writes the device, function, duration, request and reply to a text
	 * file with CRLF line ends, suggesting a name made from the function and the log time in
	 * yyyyMMdd-HHmmss form.
	 */
	public static JPanel showMessage(String device, String function, Date logTime, String requestMsg, String responseMsg, String duration) throws Exception {
		JPanel messagePanel = new JPanel(new BorderLayout(3, 3));
		messagePanel.setPreferredSize(new Dimension(800, 600));
		JEditorPane requestPane = new JEditorPane();
		requestPane.setText(requestMsg);
		JScrollPane requestScroll = new JScrollPane(requestPane, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		requestScroll.setBorder(new LineBorder(Color.lightGray));
		JPanel requestPanel = new JPanel(new BorderLayout());
		requestPanel.add(requestScroll, BorderLayout.CENTER);
		requestPanel.setBorder(new TitledBorder("Request API:"));
		messagePanel.add(requestPanel, BorderLayout.NORTH);
		if (null != responseMsg && responseMsg.startsWith("<")) {
			JEditorPane responsePane = new JEditorPane();
			responsePane.setEditorKit(new XMLEditorKit());
			responsePane.setText(responseMsg);
			JScrollPane responseScroll = new JScrollPane(responsePane, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
			responseScroll.setBorder(new LineBorder(Color.lightGray));
			JPanel responsePanel = new JPanel(new BorderLayout());
			responsePanel.add(responseScroll, BorderLayout.CENTER);
			responsePanel.setBorder(new TitledBorder("Response Message:"));
			messagePanel.add(responsePanel, BorderLayout.CENTER);
		} else if (null != responseMsg) {
			JEditorPane responsePane = new JEditorPane();
			responsePane.setText(responseMsg);
			JScrollPane responseScroll = new JScrollPane(responsePane, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
			responseScroll.setBorder(new LineBorder(Color.lightGray));
			JPanel responsePanel = new JPanel(new BorderLayout());
			responsePanel.add(responseScroll, BorderLayout.CENTER);
			responsePanel.setBorder(new TitledBorder("Response Message:"));
			messagePanel.add(responsePanel, BorderLayout.CENTER);
		}
		JButton output = new JButton("Save");
		output.setPreferredSize(new Dimension(300, 50));
		output.addActionListener(new ActionListener() {

			public void actionPerformed(java.awt.event.ActionEvent e) {
				JFileChooser chooser = new JFileChooser();
				chooser.setDialogTitle("Save Conversation");
				chooser.setAcceptAllFileFilterUsed(false);
				chooser.setSelectedFile(new File("API-Log " + function + " " + new SimpleDateFormat("yyyyMMdd-HHmmss").format(logTime) + ".txt"));
				chooser.addChoosableFileFilter(new FileChooserFileFilter(".txt", "Text File"));
				if (chooser.showSaveDialog(null) != JFileChooser.APPROVE_OPTION) {
					return;
				}
				if (null == chooser.getSelectedFile()) {
					return;
				}
				try {
					File writeTo = chooser.getSelectedFile();
					if (!writeTo.exists()) {
						writeTo.createNewFile();
					}
					FileOutputStream fos = new FileOutputStream(writeTo);
					fos.write(("Device     : " + device + "\r\n").getBytes());
					fos.write(("Function   : " + function + "\r\n").getBytes());
					fos.write(("Time used  : " + duration + "\r\n").getBytes());
					fos.write("\r\n[Request API]\r\n".getBytes());
					fos.write(requestMsg.getBytes());
					if (null != responseMsg) {
						fos.write("\r\n\r\n[Response Message]\r\n".getBytes());
						fos.write(responseMsg.getBytes());
					}
					fos.close();
					JOptionPane.showMessageDialog(null, "Save completed.", "Result from " + device + " - " + function, JOptionPane.INFORMATION_MESSAGE);
				} catch (Exception ee) {
					JOptionPane.showMessageDialog(null, "Failed to save file.\nException : " + ee, "Result from " + device + " - " + function, JOptionPane.ERROR_MESSAGE);
				}
			}

		});
		JPanel outputPanel = new JPanel(new BorderLayout(5, 5));
		outputPanel.add(messagePanel, BorderLayout.CENTER);
		outputPanel.add(BorderTool.getFixedSizeItem(output), BorderLayout.SOUTH);
		return outputPanel;
	}

	/**
	 * Demo entry point: sets up the tray tools, starts a reader with the visa and master options,
	 * polls for 30 s and then stops polling.
	 */
	public static void main(String[] args) {
		try {
			Watches.commonWatches().enableTrayIcon();
			Debug.enableTrayIcon();
			ThreadTracer.enableTrayIcon();
			CardReader reader = new CardReader(0, DeviceType.BBPOS_CARD_READER, "tcpclient-192.168.1.108:8080", "visa,master");
			Watches.addWatch(reader);
			reader.init();
			reader.startPoll();
			Thread.sleep(30000);
			reader.stopPoll();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
