package dksh.card;

import dksh.dataport.DataPortException;
import dksh.util.FileOperation;
import dksh.util.TimerThread;
import dksh.util.VM;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * What the readers that talk in ASCII lines through their DataPort share: the common
 * parameters, opening and closing, the task thread that idles in ALIVE_DETECT and polls or pays
 * on demand, and for the readers with a command set the command/reply exchange, the reader ID and
 * the day end.
 * <p>
 * Commands and replies are lines ended by CR; a reply is <code>OK,...</code> or
 * <code>ERR,code</code> with a {@link CardError} code (100032 = no card present). Every reader
 * answers <code>ID</code> with <code>OK,readerID</code> and <code>XFILE</code> with
 * <code>OK,data</code>, its day end data. A reader without a command set (one that only sends
 * what it reads) brings its own {@link SubTask}.
 */
abstract class LineCardReaderDevice implements CardDevice, CardReaderDevice, CardPaymentDevice {
	protected final CardReader reader;
	/** Card type of the errors and events that concern no particular card. */
	protected final CardType cardType;
	/**
	 * Null until init.
	 */
	protected SubTask task;
	/** Pause after a card error (ms). */
	protected int errorPause = 3000;
	/** Day end time in minutes of the day, -1 when the day end is not scheduled. */
	private int dayEndMinute = -1;
	/**
	 * Date of the last day end run. The empty start lets the first scheduled time run.
	 */
	private String lastDayEndDate = "";
	/**
	 * The first ID read is logged as a connection, not reported as a change.
	 */
	private boolean firstID = true;

	LineCardReaderDevice(CardReader reader, CardType cardType) {
		this.reader = reader;
		this.cardType = cardType;
	}

	/** @return the reader's task, not scheduled yet */
	protected abstract SubTask newTask();

	/**
	 * Takes one parameter of this reader.
	 * 
	 * @return false when the reader does not know it
	 */
	protected abstract boolean parameter(String param);

	/**
	 * Takes the parameters every reader has (<code>alivecheck:s</code>, <code>paymentblock:s</code>)
	 * and hands the others to {@link #parameter(String)}; empty ones are skipped.
	 * 
	 * @throws CardReaderException 200004 for a parameter the reader does not know or a value that
	 *             does not parse
	 */
	protected void parseParameters(String[] parameters) throws CardReaderException {
		try {
			for (String param : parameters) {
				if ("".equals(param)) continue;
				if (param.startsWith("alivecheck:"))
					reader.setAliveCheckInterval(Integer.parseInt(CardReaderParameter.getParam(param, "alivecheck:")));
				else if (param.startsWith("paymentblock:"))
					reader.setPaymentBlockingPeriod(Integer.parseInt(CardReaderParameter.getParam(param, "paymentblock:")));
				else if (!parameter(param))
					throw new CardReaderException(reader.id, reader.devType, cardType, 200004);
			}
		} catch (RuntimeException e) {
			throw new CardReaderException(reader.id, reader.devType, cardType, 200004);
		}
	}

	/** Takes <code>dayend:HH:mm</code>, the time of the daily {@link #dayEndJob()}. */
	protected void setDayEnd(String param) {
		String[] hm = CardReaderParameter.getParam(param, "dayend:").split(":");
		// For example, "dayend:23:30" gives 1410. A malformed value throws a runtime exception.
		dayEndMinute = Integer.parseInt(hm[0]) * 60 + Integer.parseInt(hm[1]);
	}

	@Override
	public void init() throws CardReaderException {
		try {
			open();
		} catch (DataPortException dpe) {
			reader.log(dpe);
			throw new CardReaderException(reader.id, reader.devType, cardType, 100001);
		} finally {
			// Scheduled even when the port fails, so the alive task keeps reopening it.
			task = newTask();
			task.changeTask(TaskType.ALIVE_DETECT, null, null);
			// The first turn of the task comes 500 ms after init.
			reader.timer.schedule(task, 500L);
		}
	}

	/** Opens the reader's port and reads the reader's ID. */
	protected void open() throws DataPortException, CardReaderException {
		reader.port.openPort(reader.dataportString);
		readReaderID();
	}

	@Override
	public void close() {
		// Only sets CLOSE. The loop returns at its next turn.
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
		// Stopping a payment returns to idling, the same as stopping a poll.
		stopPoll();
	}

	@Override
	public TaskType getTaskType() {
		if (null != task) return task.type;
		// Before init the reader counts as idle.
		return TaskType.ALIVE_DETECT;
	}

	/**
	 * Asks the reader for its day end data and writes it to
	 * <code>folder/prefix + readerID_yyyyMMddHHmmss.txt</code>.
	 * 
	 * @return the file, or null when the reader or the file failed (reported as a DAY_END event)
	 */
	protected synchronized File[] writeDayEndFile(String folder, String prefix) {
		try {
			String data = command("XFILE", 5000);
			// The file name uses the reader ID held from the last ID reading.
			File file = new File(folder, prefix + reader.factID + "_"
					+ new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".txt");
			FileOperation.writeFile(file, data);
			// lastDayEndFiles only changes when the file was written.
			reader.lastDayEndFiles = new File[] { file };
			CardReader.fireCardActionEvent(new CardEvent(reader, TaskType.DAY_END, CardEventType.DAY_END, cardType, null));
			return reader.lastDayEndFiles;
		} catch (CardReaderException cre) {
			CardReader.fireCardActionEvent(new CardEvent(reader, TaskType.DAY_END, cre.getErrorCode(), cardType, null));
		} catch (IOException ioe) {
			reader.log(ioe);
			CardReader.fireCardActionEvent(new CardEvent(reader, TaskType.DAY_END, 100002, cardType, null));
		}
		return null;
	}

	/**
	 * Sends one command line and returns what follows "OK," in the reply.
	 * 
	 * @throws CardReaderException 100001 when the port fails, 100005 on no or a bad reply, the
	 *             reader's code on ERR
	 */
	protected synchronized String command(String cmd, long timeout) throws CardReaderException {
		// Unread input is dropped so the reply read below belongs to this command.
		reader.port.clearRx();
		reader.log(9, "Tx", cmd);
		if (!reader.port.txString(cmd + "\r") || !reader.port.flush())
			throw new CardReaderException(reader.id, reader.devType, cardType, 100001);
		long end = VM.upMillis() + timeout;
		boolean interrupted = false;
		try {
			// A task change interrupts the task thread; the reply is still awaited, so the reader
			// and this program stay in step.
			while (!reader.port.crready()) {
				if (VM.upMillis() > end)
					throw new CardReaderException(reader.id, reader.devType, cardType, 100005);
				try {
					Thread.sleep(10);
				} catch (InterruptedException ie) {
					interrupted = true;
				}
			}
			// CR and LF are removed before the reply is matched.
			String reply = reader.port.rxStringCR().replaceAll("[\r\n]", "");
			reader.log(9, "Rx", reply);
			if (reply.startsWith("OK,")) return reply.substring(3);
			// A bare OK gives "".
			if ("OK".equals(reply)) return "";
			if (reply.startsWith("ERR,")) {
				int code;
				try {
					code = Integer.parseInt(reply.substring(4).trim());
				} catch (NumberFormatException nfe) {
					// An ERR code that does not parse becomes 100005.
					code = 100005;
				}
				throw new CardReaderException(reader.id, reader.devType, cardType, code);
			}
		} catch (IOException ioe) {
			throw new CardReaderException(reader.id, reader.devType, cardType, 100001);
		} finally {
			// The interrupt flag is set again so the caller still sees the task change.
			if (interrupted) Thread.currentThread().interrupt();
		}
		// A reply that is neither OK nor ERR is a bad reply.
		throw new CardReaderException(reader.id, reader.devType, cardType, 100005);
	}

	/**
	 * Sends a deduct command and returns the remaining value that the reply starts with.
	 * 
	 * @throws CardReaderException 100005 (of the card's type) when the reply holds no number
	 */
	protected int deduct(String cmd, Card card) throws CardReaderException {
		String reply = command(cmd, 5000);
		try {
			// For example, a reply "123,..." gives 123. An empty reply does not parse and gives
			// 100005.
			return Integer.parseInt(reply.split(",")[0].trim());
		} catch (NumberFormatException nfe) {
			throw new CardReaderException(reader.id, reader.devType, card.getCardType(), 100005);
		}
	}

	/**
	 * Reads the remaining value that starts a poll reply <code>rv,cardData</code>.
	 * 
	 * @throws CardReaderException 100005 when the card data is missing, 300001 when rv is no number
	 */
	protected int pollRV(String reply) throws CardReaderException {
		int comma = reply.indexOf(',');
		if (comma < 0) throw new CardReaderException(reader.id, reader.devType, cardType, 100005);
		try {
			// For example, "150,cardData" gives 150.
			return Integer.parseInt(reply.substring(0, comma).trim());
		} catch (NumberFormatException nfe) {
			throw new CardReaderException(reader.id, reader.devType, cardType, 300001);
		}
	}

	/**
	 * Reads the reader's factory ID; a change after the first reading is reported as 200008.
	 */
	protected void readReaderID() throws CardReaderException {
		String id = command("ID", 2000).trim();
		if (!id.equals(reader.factID)) {
			if (!firstID) {
				reader.prevFactID = reader.factID;
				reader.factID = id;
				reader.log(1, "Reader ID changed " + reader.prevFactID + " --> " + id);
				CardReader.fireCardActionEvent(new CardEvent(reader, getTaskType(), 200008, cardType, null));
			} else {
				reader.factID = id;
				reader.log(1, "Reader ID : " + id + " connected");
			}
		}
		firstID = false;
	}

	/** The reader's task thread; its loop runs the task that {@link #changeTask} set. */
	abstract class SubTask extends TimerThread {
		protected CardInfo targetCard;
		protected TaskType type = TaskType.NULL;
		protected BigDecimal amount;

		SubTask() {
			super(reader.devType.getTag() + "SubTask", 6);
		}

		protected synchronized void changeTask(TaskType type, CardInfo targetCard, BigDecimal amount) {
			// A repeated ALIVE_DETECT keeps the current sleep.
			if (TaskType.ALIVE_DETECT == this.type && this.type == type) return;
			this.type = type;
			this.targetCard = targetCard;
			this.amount = amount;
			// The target is set before the interrupt, so the woken thread sees the new card.
			setTarget(targetCard);
			interrupt();
		}

		/** Takes the cards of this reader's kind out of the new task's target card (may be null). */
		protected abstract void setTarget(CardInfo targetCard);

		/** One turn of the ALIVE_DETECT task. */
		protected abstract boolean aliveTask();

		/** One turn of the POLL and PAYMENT tasks. */
		protected abstract boolean cardTask();

		/** Reports a port or reader failure once and reopens the port. */
		protected void portError(int code) {
			// errorBefore is held on the reader, so only the first failure is reported until
			// normal() clears it.
			if (!reader.errorBefore) {
				reader.errorBefore = true;
				CardReader.fireCardActionEvent(new CardEvent(reader, type, code, cardType, targetCard));
			}
			try {
				reader.port.reOpenPort();
			} catch (DataPortException dpe) {
				reader.log(4, type, "Port Error : " + dpe.getMessage());
			}
		}

		/** Reports the end of a failure. */
		protected void normal() {
			if (reader.errorBefore) {
				reader.errorBefore = false;
				CardReader.fireCardActionEvent(new CardEvent(reader, type, CardEventType.NORMAL, cardType, targetCard));
			}
		}

		@Override
		public void runTask() {
			TaskType lastType = TaskType.INIT;
			// The loop runs until the thread leaves EXECUTING or the task is CLOSE.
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
					// NULL and other types wait here until the next changeTask.
					sleep(500);
					break;
				}
			}
		}
	}

	/**
	 * Task of a reader with a command set: it reads the reader ID while idle (and runs the day
	 * end at its time), and polls a card, then deducts from it for a payment.
	 */
	abstract class CommandTask extends SubTask {
		/** The card of this reader's kind in the target card, or null. */
		protected Card target = null;

		/** Polls one card. */
		protected abstract Card poll() throws CardReaderException;

		/** Deducts {@link #amount} from the polled card and updates its remaining value. */
		protected abstract void pay(Card card) throws CardReaderException;

		/** @return whether the polled card is the {@link #target} */
		protected boolean isTarget(Card card) {
			return target.getTextID().equals(card.getTextID());
		}

		@Override
		protected boolean aliveTask() {
			// While a failure is pending the interval wait is skipped, so the reader is retried
			// every 100 ms.
			if (!reader.errorBefore && !sleep(reader.aliveCheckInterval * 1000)) return false;
			// The task may have changed during the wait.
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
			// Runs once per date, at the first idle turn at or after the set time. A start after
			// that time still runs it the same day.
			if (minute >= dayEndMinute && !today.equals(lastDayEndDate)) {
				lastDayEndDate = today;
				dayEndJob();
			}
		}

		@Override
		protected boolean cardTask() {
			TaskType runningTask = type;
			Card card = null;
			try {
				card = poll();
				normal();
				if (null != target && !isTarget(card))
					throw new CardReaderException(reader.id, reader.devType, card.getCardType(), 100017);
				CardEventType eventType = CardEventType.POLLED;
				if (TaskType.PAYMENT == runningTask) {
					if (!reader.checkThisIDPayable(card.getTextID()))
						throw new CardReaderException(reader.id, reader.devType, card.getCardType(), 300002);
					pay(card);
					eventType = CardEventType.PAID;
				}
				CardInfo info = null == targetCard ? new CardInfo() : targetCard;
				// The target's card of this kind is replaced by the polled card.
				if (null != target) info.removeCard(target);
				info.addCard(card);
				CardEvent event = new CardEvent(reader, runningTask, eventType, card.getCardType(), info);
				// If this task is still current, the device goes idle before the event. If another
				// task came in, a poll result is dropped, but a payment already made is still
				// reported.
				synchronized (this) {
					if (runningTask == type) changeTask(TaskType.NULL, null, null);
					else if (CardEventType.POLLED == eventType) return true;
				}
				CardReader.fireCardActionEvent(event);
				return true;
			} catch (CardReaderException cre) {
				int code = cre.getErrorCode();
				// No card yet: poll again after 50 ms without an event.
				if (100032 == code) return sleep(50); // no card yet
				// Port failures and bad replies are reported once and the port is reopened.
				if (100001 == code || 100005 == code) {
					portError(code);
					return sleep(100);
				}
				CardInfo info = targetCard;
				// An error after a card was read carries that card alone.
				if (null != card) {
					info = new CardInfo();
					info.addCard(card);
				}
				CardReader.fireCardActionEvent(new CardEvent(reader, runningTask, code,
						null == cre.getCardType() ? cardType : cre.getCardType(), info));
				// errorPause ms pass before the next poll.
				return sleep(errorPause);
			}
		}
	}
}
