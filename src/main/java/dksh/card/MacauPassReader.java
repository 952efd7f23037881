package dksh.card;

import dksh.dataport.DataPortException;
import dksh.util.FileOperation;
import dksh.util.TimerThread;
import dksh.util.VM;
import dksh.util.Watchable;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * MacauPass reader reached through its DataPort (serial or TCP); it also takes QuickPass cards,
 * which it reports with the logical card ID FFFFFFFF.
 * <p>
 * Commands and replies are ASCII lines ended by CR; a reply is <code>OK,...</code> or
 * <code>ERR,code</code> with a {@link CardError} code (100032 = no card present).
 * <ul>
 * <li><code>ID</code> -&gt; <code>OK,readerID</code>
 * <li><code>POLL,timeout</code> -&gt; <code>OK,rv,cardID,logicCardID[,currency]</code> : rv in tenths,
 * timeout in ms
 * <li><code>DEDUCT,amount</code> -&gt; <code>OK,rv</code> : amount and rv in tenths
 * <li><code>XFILE</code> -&gt; <code>OK,data</code> : day end settlement data, written to a file
 * </ul>
 */
public class MacauPassReader implements CardDevice, CardReaderDevice, CardPaymentDevice, Watchable {
	private final CardReader reader;
	private SubTask task;
	private String folder = "MP";
	private int readTimeout = 500;
	/** Day end time in minutes of the day, -1 when the day end is not scheduled. */
	private int dayEndMinute = -1;
	private String lastDayEndDate = "";
	private boolean firstID = true;

	public MacauPassReader(CardReader reader, String[] parameters) throws CardReaderException {
		this.reader = reader;
		try {
			for (String param : parameters) {
				if ("".equals(param)) continue;
				if (param.startsWith("alivecheck:"))
					reader.setAliveCheckInterval(Integer.parseInt(CardReaderParameter.getParam(param, "alivecheck:")));
				else if (param.startsWith("paymentblock:"))
					reader.setPaymentBlockingPeriod(Integer.parseInt(CardReaderParameter.getParam(param, "paymentblock:")));
				else if (param.startsWith("dayend:")) {
					String[] hm = CardReaderParameter.getParam(param, "dayend:").split(":");
					dayEndMinute = Integer.parseInt(hm[0]) * 60 + Integer.parseInt(hm[1]);
				} else if (param.startsWith("folder:"))
					folder = CardReaderParameter.getParam(param, "folder:");
				else if (param.startsWith("timeout:"))
					readTimeout = Integer.parseInt(CardReaderParameter.getParam(param, "timeout:"));
				else if (param.startsWith("housekeeping:") || param.startsWith("dev:") || param.startsWith("mer:") || param.startsWith("success:")
						|| param.startsWith("fail:") || "autogenini".equals(param))
					; // settings kept by the reader itself
				else if ("macaupass".equals(param))
					reader.acceptTypes.add(CardType.MACAUPASS);
				else if ("quickpass".equals(param))
					reader.acceptTypes.add(CardType.UNION_QUICKPASS);
				else
					throw new CardReaderException(reader.id, reader.devType, CardType.MACAUPASS, 200004);
			}
		} catch (CardReaderException cre) {
			throw cre;
		} catch (Exception e) {
			throw new CardReaderException(reader.id, reader.devType, CardType.MACAUPASS, 200004);
		}
	}

	@Override
	public void init() throws CardReaderException {
		try {
			reader.port.openPort(reader.dataportString);
			readReaderID();
			reader.errorBefore = false;
		} catch (DataPortException dpe) {
			reader.errorBefore = true;
			reader.log(dpe);
			throw new CardReaderException(reader.id, reader.devType, CardType.MACAUPASS, 100001);
		} catch (CardReaderException cre) {
			reader.errorBefore = true;
			throw cre;
		} finally {
			task = new SubTask();
			task.changeTask(TaskType.ALIVE_DETECT, null, null);
			reader.timer.schedule(task, 500L);
		}
	}

	@Override
	public void close() {
		task.changeTask(TaskType.CLOSE, null, null);
	}

	@Override
	public void startPoll(CardInfo targetCard) {
		task.changeTask(TaskType.POLL, targetCard, null);
	}

	@Override
	public void stopPoll() {
		task.changeTask(TaskType.ALIVE_DETECT, null, null);
	}

	@Override
	public void startPaid(CardInfo targetCard, BigDecimal amount) {
		task.changeTask(TaskType.PAYMENT, targetCard, amount);
	}

	@Override
	public void stopPaid() {
		stopPoll();
	}

	/**
	 * Asks the reader for its settlement data and writes it to
	 * <code>folder/Settle_readerID_yyyyMMddHHmmss.txt</code>.
	 */
	@Override
	public synchronized File[] dayEndJob() {
		try {
			String data = command("XFILE", 5000);
			File file = new File(folder, "Settle_" + reader.factID + "_"
					+ new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".txt");
			FileOperation.writeFile(file, data);
			reader.lastDayEndFiles = new File[] { file };
			CardReader.fireCardActionEvent(new CardEvent(reader, TaskType.DAY_END, CardEventType.DAY_END, CardType.MACAUPASS, null));
			return reader.lastDayEndFiles;
		} catch (CardReaderException cre) {
			CardReader.fireCardActionEvent(new CardEvent(reader, TaskType.DAY_END, cre.getErrorCode(), CardType.MACAUPASS, null));
		} catch (IOException ioe) {
			reader.log(ioe);
			CardReader.fireCardActionEvent(new CardEvent(reader, TaskType.DAY_END, 100002, CardType.MACAUPASS, null));
		}
		return null;
	}

	@Override
	public TaskType getTaskType() {
		if (null != task) return task.type;
		return TaskType.ALIVE_DETECT;
	}

	@Override
	public String getGroup() {
		return "Card Reader";
	}

	@Override
	public boolean isWatchEnded() {
		return null == task || task.getState() == TimerThread.State.TERMINATED;
	}

	@Override
	public int replyRefreshRate() {
		return 1000;
	}

	/**
	 * Sends one command line and returns what follows "OK," in the reply.
	 * 
	 * @throws CardReaderException 100001 when the port fails, 100005 on no or a bad reply, the
	 *             reader's code on ERR
	 */
	private synchronized String command(String cmd, long timeout) throws CardReaderException {
		reader.port.clearRx();
		reader.log(9, "Tx", cmd);
		if (!reader.port.txString(cmd + "\r") || !reader.port.flush())
			throw new CardReaderException(reader.id, reader.devType, CardType.MACAUPASS, 100001);
		long end = VM.upMillis() + timeout;
		boolean interrupted = false;
		try {
			// A task change interrupts the task thread; the reply is still awaited, so the reader
			// and this program stay in step.
			while (!reader.port.crready()) {
				if (VM.upMillis() > end)
					throw new CardReaderException(reader.id, reader.devType, CardType.MACAUPASS, 100005);
				try {
					Thread.sleep(10);
				} catch (InterruptedException ie) {
					interrupted = true;
				}
			}
			String reply = reader.port.rxStringCR().replaceAll("[\r\n]", "");
			reader.log(9, "Rx", reply);
			if (reply.startsWith("OK,")) return reply.substring(3);
			if ("OK".equals(reply)) return "";
			if (reply.startsWith("ERR,")) {
				int code;
				try {
					code = Integer.parseInt(reply.substring(4).trim());
				} catch (NumberFormatException nfe) {
					code = 100005;
				}
				throw new CardReaderException(reader.id, reader.devType, CardType.MACAUPASS, code);
			}
		} catch (IOException ioe) {
			throw new CardReaderException(reader.id, reader.devType, CardType.MACAUPASS, 100001);
		} finally {
			if (interrupted) Thread.currentThread().interrupt();
		}
		throw new CardReaderException(reader.id, reader.devType, CardType.MACAUPASS, 100005);
	}

	/**
	 * Reads the reader's factory ID; a change after the first reading is reported as 200008.
	 */
	private void readReaderID() throws CardReaderException {
		String id = command("ID", 2000).trim();
		if (!id.equals(reader.factID)) {
			if (!firstID) {
				reader.prevFactID = reader.factID;
				reader.factID = id;
				reader.log(1, "Reader ID changed " + reader.prevFactID + " --> " + id);
				CardReader.fireCardActionEvent(new CardEvent(reader, getTaskType(), 200008, CardType.MACAUPASS, null));
			} else {
				reader.factID = id;
				reader.log(1, "Reader ID : " + id + " connected");
			}
		}
		firstID = false;
	}

	/**
	 * Polls one card: a MacauPass, or a QuickPass when the logical card ID is FFFFFFFF.
	 * 
	 * @throws CardReaderException 100024 when the card's type is not accepted
	 */
	private Card poll() throws CardReaderException {
		String reply = command("POLL," + readTimeout, readTimeout + 2000L);
		int comma = reply.indexOf(',');
		if (comma < 0) throw new CardReaderException(reader.id, reader.devType, CardType.MACAUPASS, 100005);
		int rv;
		try {
			rv = Integer.parseInt(reply.substring(0, comma).trim());
		} catch (NumberFormatException nfe) {
			throw new CardReaderException(reader.id, reader.devType, CardType.MACAUPASS, 300001);
		}
		// The reader pads its fields with '<', which also ends the data for the card parsers.
		byte[] pollData = (reply.substring(comma + 1) + "<").getBytes();
		MacauPass pass = new MacauPass(pollData, rv, reader.devType);
		if (MacauPass.LOGIC_CARD_ID_FOR_QUICKPASS.equals(pass.getLogicCardID())) {
			if (!reader.pollTheseType.contains(CardType.UNION_QUICKPASS))
				throw new CardReaderException(reader.id, reader.devType, CardType.UNION_QUICKPASS, 100024);
			return new QuickPass(pollData, rv, reader.devType);
		}
		if (!reader.pollTheseType.contains(CardType.MACAUPASS))
			throw new CardReaderException(reader.id, reader.devType, CardType.MACAUPASS, 100024);
		return pass;
	}

	private class SubTask extends TimerThread implements Watchable {
		private CardInfo targetCard;
		private Card targetPass = null;
		protected TaskType type = TaskType.NULL;
		private BigDecimal amount;

		SubTask() {
			super(reader.devType.getTag() + "SubTask", 6);
		}

		protected synchronized void changeTask(TaskType type, CardInfo targetCard, BigDecimal amount) {
			if (TaskType.ALIVE_DETECT == this.type && this.type == type) return;
			this.type = type;
			this.targetCard = targetCard;
			this.amount = amount;
			targetPass = null;
			if (null != targetCard && targetCard.contains(CardType.MACAUPASS)) targetPass = targetCard.getMacauPass();
			else if (null != targetCard && targetCard.contains(CardType.UNION_QUICKPASS)) targetPass = targetCard.getQuickPass();
			interrupt();
		}

		@Override
		public String getGroup() {
			return "Card Reader SubTask";
		}

		@Override
		public boolean isWatchEnded() {
			return getState() == TimerThread.State.TERMINATED;
		}

		@Override
		public int replyRefreshRate() {
			return TaskType.ALIVE_DETECT == type ? 1000 : 100;
		}

		private void portError(int code) {
			if (!reader.errorBefore) {
				reader.errorBefore = true;
				CardReader.fireCardActionEvent(new CardEvent(reader, type, code, CardType.MACAUPASS, targetCard));
			}
			try {
				reader.port.reOpenPort();
			} catch (DataPortException dpe) {
				reader.log(4, type, "Port Error : " + dpe.getMessage());
			}
		}

		private void normal() {
			if (reader.errorBefore) {
				reader.errorBefore = false;
				CardReader.fireCardActionEvent(new CardEvent(reader, type, CardEventType.NORMAL, CardType.MACAUPASS, targetCard));
			}
		}

		private boolean aliveTask() {
			if (!reader.errorBefore && !sleep(reader.aliveCheckInterval * 1000)) return false;
			if (TaskType.ALIVE_DETECT != type) return true;
			try {
				readReaderID();
				normal();
			} catch (CardReaderException cre) {
				portError(cre.getErrorCode());
				return sleep(100);
			}
			if (dayEndMinute >= 0) {
				Calendar now = Calendar.getInstance();
				String today = new SimpleDateFormat("yyyy-MM-dd").format(now.getTime());
				if (now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE) >= dayEndMinute && !today.equals(lastDayEndDate)) {
					lastDayEndDate = today;
					dayEndJob();
				}
			}
			return true;
		}

		private boolean cardTask() {
			TaskType runningTask = type;
			Card card = null;
			try {
				card = poll();
				normal();
				if (null != targetPass && !targetPass.getTextID().equals(card.getTextID()))
					throw new CardReaderException(reader.id, reader.devType, card.getCardType(), 100017);
				CardEventType eventType = CardEventType.POLLED;
				if (TaskType.PAYMENT == runningTask) {
					if (!reader.checkThisIDPayable(card.getTextID()))
						throw new CardReaderException(reader.id, reader.devType, card.getCardType(), 300002);
					String reply = command("DEDUCT," + amount.multiply(BigDecimal.TEN).intValue(), 5000);
					int rv;
					try {
						rv = Integer.parseInt(reply.split(",")[0].trim());
					} catch (NumberFormatException nfe) {
						throw new CardReaderException(reader.id, reader.devType, card.getCardType(), 100005);
					}
					if (card instanceof MacauPass) ((MacauPass) card).updateRV(rv);
					else ((QuickPass) card).updateRV(rv);
					eventType = CardEventType.PAID;
				}
				CardInfo info = null == targetCard ? new CardInfo() : targetCard;
				if (null != targetPass) info.removeCard(targetPass);
				info.addCard(card);
				CardEvent event = new CardEvent(reader, runningTask, eventType, card.getCardType(), info);
				changeTask(TaskType.NULL, null, null);
				CardReader.fireCardActionEvent(event);
				return true;
			} catch (CardReaderException cre) {
				int code = cre.getErrorCode();
				if (100032 == code) return sleep(50); // no card yet
				if (100001 == code || 100005 == code) {
					portError(code);
					return sleep(100);
				}
				CardInfo info = targetCard;
				if (null != card) {
					info = new CardInfo();
					info.addCard(card);
				}
				CardReader.fireCardActionEvent(new CardEvent(reader, runningTask, code,
						null == cre.getCardType() ? CardType.MACAUPASS : cre.getCardType(), info));
				return sleep(3000);
			}
		}

		@Override
		public void runTask() {
			TaskType lastType = TaskType.INIT;
			while (State.EXECUTING.equals(getState())) {
				if (lastType != type) {
					reader.log(5, lastType, "Task Type " + lastType + " -> " + type);
					lastType = type;
				}
				switch (type) {
				case CLOSE:
					return;
				case ALIVE_DETECT:
					aliveTask();
					break;
				case POLL:
				case PAYMENT:
					cardTask();
					break;
				default:
					sleep(500);
					break;
				}
			}
		}
	}
}
