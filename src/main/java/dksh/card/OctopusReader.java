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
 * Octopus reader/writer reached through its DataPort (serial or TCP).
 * <p>
 * Commands and replies are ASCII lines ended by CR; a reply is <code>OK,...</code> or
 * <code>ERR,code</code> with a {@link CardError} code (100032 = no card present).
 * <ul>
 * <li><code>ID</code> -&gt; <code>OK,readerID</code> : the reader's factory ID
 * <li><code>POLL,subCom,ex,timeout</code> -&gt; <code>OK,rv,pollData</code> : subCom 0 basic, 1 with
 * manufacturer ID, 2 with service log; ex 1 puts the old card ID first; timeout in 0.1 s; rv in
 * tenths of a dollar; pollData as {@link OctopusCard} parses it
 * <li><code>AVINFO</code> -&gt; <code>OK,yyyy-MM-dd,type,machine</code> : last add value of the
 * polled card (type as {@link OctopusAddValueType})
 * <li><code>DEDUCT,amount,servInfo,servMark</code> -&gt; <code>OK,rv</code> : amount and rv in
 * tenths; servInfo is the 10 hex digit {@link OctopusMark}
 * <li><code>XFILE</code> -&gt; <code>OK,data</code> : day end exchange data, written to a file
 * </ul>
 */
public class OctopusReader implements CardDevice, CardReaderDevice, CardPaymentDevice, Watchable {
	private final CardReader reader;
	private SubTask task;
	private int location = 0;
	private int pollTimeout = 10;
	private int errorPause = 3000;
	/** Day end time in minutes of the day, -1 when the day end is not scheduled. */
	private int dayEndMinute = -1;
	private String lastDayEndDate = "";
	private boolean pollHistory = false;
	private boolean pollOldCard = false;
	private boolean firstID = true;

	public OctopusReader(CardReader reader, String[] parameters) throws CardReaderException {
		this.reader = reader;
		try {
			for (String param : parameters) {
				if ("".equals(param)) continue;
				if (param.startsWith("alivecheck:"))
					reader.setAliveCheckInterval(Integer.parseInt(CardReaderParameter.getParam(param, "alivecheck:")));
				else if (param.startsWith("paymentblock:"))
					reader.setPaymentBlockingPeriod(Integer.parseInt(CardReaderParameter.getParam(param, "paymentblock:")));
				else if (param.startsWith("location:"))
					location = Integer.parseInt(CardReaderParameter.getParam(param, "location:"));
				else if (param.startsWith("polltimeout:"))
					pollTimeout = Integer.parseInt(CardReaderParameter.getParam(param, "polltimeout:"));
				else if (param.startsWith("errorpause:"))
					errorPause = Integer.parseInt(CardReaderParameter.getParam(param, "errorpause:"));
				else if (param.startsWith("dayend:")) {
					String[] hm = CardReaderParameter.getParam(param, "dayend:").split(":");
					dayEndMinute = Integer.parseInt(hm[0]) * 60 + Integer.parseInt(hm[1]);
				} else if ("pollhistory".equals(param))
					pollHistory = true;
				else if ("polloldcard".equals(param))
					pollOldCard = true;
				else if (param.startsWith("housekeeping:") || "speaker".equals(param) || "display".equals(param) || "autogenini".equals(param))
					; // settings kept by the reader itself
				else
					throw new CardReaderException(reader.id, reader.devType, CardType.OCTOPUS, 200004);
			}
		} catch (CardReaderException cre) {
			throw cre;
		} catch (Exception e) {
			throw new CardReaderException(reader.id, reader.devType, CardType.OCTOPUS, 200004);
		}
		reader.acceptTypes.add(CardType.OCTOPUS);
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
			throw new CardReaderException(reader.id, reader.devType, CardType.OCTOPUS, 100001);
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
	 * Asks the reader for its exchange data and writes it to
	 * <code>octopus/XFile_location_readerID_yyyyMMddHHmmss.txt</code>.
	 */
	@Override
	public synchronized File[] dayEndJob() {
		try {
			String data = command("XFILE", 5000);
			File file = new File("octopus", "XFile_" + location + "_" + reader.factID + "_"
					+ new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".txt");
			FileOperation.writeFile(file, data);
			reader.lastDayEndFiles = new File[] { file };
			CardReader.fireCardActionEvent(new CardEvent(reader, TaskType.DAY_END, CardEventType.DAY_END, CardType.OCTOPUS, null));
			return reader.lastDayEndFiles;
		} catch (CardReaderException cre) {
			CardReader.fireCardActionEvent(new CardEvent(reader, TaskType.DAY_END, cre.getErrorCode(), CardType.OCTOPUS, null));
		} catch (IOException ioe) {
			reader.log(ioe);
			CardReader.fireCardActionEvent(new CardEvent(reader, TaskType.DAY_END, 100002, CardType.OCTOPUS, null));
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
			throw new CardReaderException(reader.id, reader.devType, CardType.OCTOPUS, 100001);
		long end = VM.upMillis() + timeout;
		boolean interrupted = false;
		try {
			// A task change interrupts the task thread; the reply is still awaited, so the reader
			// and this program stay in step.
			while (!reader.port.crready()) {
				if (VM.upMillis() > end)
					throw new CardReaderException(reader.id, reader.devType, CardType.OCTOPUS, 100005);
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
				throw new CardReaderException(reader.id, reader.devType, CardType.OCTOPUS, code);
			}
		} catch (IOException ioe) {
			throw new CardReaderException(reader.id, reader.devType, CardType.OCTOPUS, 100001);
		} finally {
			if (interrupted) Thread.currentThread().interrupt();
		}
		throw new CardReaderException(reader.id, reader.devType, CardType.OCTOPUS, 100005);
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
				CardReader.fireCardActionEvent(new CardEvent(reader, getTaskType(), 200008, CardType.OCTOPUS, null));
			} else {
				reader.factID = id;
				reader.log(1, "Reader ID : " + id + " connected");
			}
		}
		firstID = false;
	}

	/**
	 * Polls one card. The target card's options choose the old card ID and history; without a
	 * target the reader's parameters do.
	 */
	private OctopusCard poll(CardInfo targetCard) throws CardReaderException {
		boolean useEx = null == targetCard ? pollOldCard : targetCard.isAcceptOldOctopusCardID();
		boolean history = null == targetCard ? pollHistory : targetCard.isPollTransactionHistory();
		int subCom = history ? 2 : 1;
		String reply = command("POLL," + subCom + "," + (useEx ? 1 : 0) + "," + pollTimeout, pollTimeout * 100L + 2000);
		int comma = reply.indexOf(',');
		if (comma < 0) throw new CardReaderException(reader.id, reader.devType, CardType.OCTOPUS, 100005);
		int rv;
		try {
			rv = Integer.parseInt(reply.substring(0, comma).trim());
		} catch (NumberFormatException nfe) {
			throw new CardReaderException(reader.id, reader.devType, CardType.OCTOPUS, 300001);
		}
		byte[] text = reply.substring(comma + 1).getBytes();
		// The card parser takes the data up to a zero byte.
		byte[] pollData = new byte[text.length + 1];
		System.arraycopy(text, 0, pollData, 0, text.length);
		OctopusCard card = new OctopusCard(pollData, useEx, subCom, rv, reader.devType);
		if (history) {
			try {
				card.setExtraAddValueInfo(command("AVINFO", 2000));
			} catch (CardReaderException cre) {
				reader.log(6, "No add value info : " + CardError.getMessage(cre.getErrorCode()));
			}
		}
		return card;
	}

	private class SubTask extends TimerThread implements Watchable {
		private CardInfo targetCard;
		private OctopusCard targetOctopus = null;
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
			targetOctopus = null;
			if (null != targetCard && targetCard.contains(CardType.OCTOPUS)) targetOctopus = targetCard.getOctopusCard();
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

		/** Reports a port or reader failure once and reopens the port. */
		private void portError(int code) {
			if (!reader.errorBefore) {
				reader.errorBefore = true;
				CardReader.fireCardActionEvent(new CardEvent(reader, type, code, CardType.OCTOPUS, targetCard));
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
				CardReader.fireCardActionEvent(new CardEvent(reader, type, CardEventType.NORMAL, CardType.OCTOPUS, targetCard));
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
			checkDayEnd();
			return true;
		}

		private void checkDayEnd() {
			if (dayEndMinute < 0) return;
			Calendar now = Calendar.getInstance();
			String today = new SimpleDateFormat("yyyy-MM-dd").format(now.getTime());
			int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
			if (minute >= dayEndMinute && !today.equals(lastDayEndDate)) {
				lastDayEndDate = today;
				dayEndJob();
			}
		}

		private boolean cardTask() {
			TaskType runningTask = type;
			OctopusCard card = null;
			try {
				card = poll(targetCard);
				normal();
				if (null != targetOctopus && !targetOctopus.getTextID().equals(card.getTextID())
						&& !(targetCard.isAcceptOldOctopusCardID() && targetOctopus.getTextID().equals(card.getOldCardId())))
					throw new CardReaderException(reader.id, reader.devType, CardType.OCTOPUS, 100017);
				CardEventType eventType = CardEventType.POLLED;
				if (TaskType.PAYMENT == runningTask) {
					if (!reader.checkThisIDPayable(card.getTextID()))
						throw new CardReaderException(reader.id, reader.devType, CardType.OCTOPUS, 300002);
					BigDecimal tenths = amount.multiply(BigDecimal.TEN);
					if (tenths.compareTo(new BigDecimal(32767)) > 0)
						throw new CardReaderException(reader.id, reader.devType, CardType.OCTOPUS, 300003);
					String[] serv = null == targetCard ? new CardInfo().getOctopusServiceInfo() : targetCard.getOctopusServiceInfo();
					String reply = command("DEDUCT," + tenths.intValue() + "," + serv[0] + "," + serv[1], 5000);
					try {
						card.updateRV(Integer.parseInt(reply.split(",")[0].trim()));
					} catch (NumberFormatException nfe) {
						throw new CardReaderException(reader.id, reader.devType, CardType.OCTOPUS, 100005);
					}
					eventType = CardEventType.PAID;
				}
				CardInfo info = null == targetCard ? new CardInfo() : targetCard;
				if (null != targetOctopus) info.removeCard(targetOctopus);
				info.addCard(card);
				CardEvent event = new CardEvent(reader, runningTask, eventType, CardType.OCTOPUS, info);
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
				CardReader.fireCardActionEvent(new CardEvent(reader, runningTask, code, CardType.OCTOPUS, info));
				return sleep(errorPause);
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
