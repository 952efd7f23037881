/*
 * Reads plain-text scans from a serial data port through a background SubTask thread; each reader
 * handles one type, QR code or TagMaster. The constructor fixes the card type and alive-check
 * interval, and init opens the port and starts the thread in alive-detect mode. startPoll,
 * stopPoll and close only switch the thread's mode through changeTask, which also interrupts its
 * current sleep. Each loop of runTask runs one step of the current mode: a port probe, a probe
 * plus a read, or an idle sleep. Port health is shared with the reader through reader.errorBefore,
 * so error and recovery events fire only when that state changes.
 */
package dksh.card;

import dksh.dataport.DataPortException;
import dksh.util.TimerThread;
import dksh.util.Watchable;

public class SerialPlainTextReader implements CardDevice, CardReaderDevice, Watchable {

	public static final CardType[] AVAILABLE_TYPES = { CardType.QR_CODE, CardType.TAGMASTER };

	private final CardReader reader;
	private SubTask task;
	private CardType textCardType = AVAILABLE_TYPES[0];

	/**
	 * Empty parameters are skipped, and any unknown one fails with 200004. If eventcardtype
	 * appears more than once, the last one wins, because the accepted type is added only after the
	 * loop.
	 */
	public SerialPlainTextReader(CardReader reader, String[] parameters) throws CardReaderException {
		this.reader = reader;
		for (String param : parameters) {
			if ("".equals(param)) {
				continue;
			} else if (param.startsWith("alivecheck:")) {
				reader.setAliveCheckInterval(Integer.parseInt(CardReaderParameter.getParam(param, "alivecheck:")));
			} else if (param.startsWith("eventcardtype:")) {
				textCardType = CardType.getEnum(CardReaderParameter.getParam(param, "eventcardtype:"));
			} else {
				throw new CardReaderException(reader.id, reader.devType, textCardType, 200004);
			}
		}
		reader.acceptTypes.add(textCardType);
	}

	/**
	 * start Task
	 *
	 * @throws CardReaderException
	 */
	@Override
	public void init() throws CardReaderException {
		// The finally block creates and schedules the task even when the port fails to open, so
		// the alive loop keeps retrying through reOpenPort. Setting errorBefore to true makes the
		// first good probe report recovery.
		try {
			reader.port.openPort(reader.dataportString);
			reader.errorBefore = false;
		} catch (DataPortException dpe) {
			reader.errorBefore = true;
			reader.log(dpe);
			throw new CardReaderException(reader.id, reader.devType, textCardType, 100001);
		} finally {
			task = new SubTask();
			task.changeTask(TaskType.ALIVE_DETECT, null);
			reader.timer.schedule(task, 500);
		}
	}

	@Override
	public void close() {
		// task exists only after init, so this method and the poll methods must be called after
		// init.
		task.changeTask(TaskType.CLOSE, null);
	}

	@Override
	public void startPoll(CardInfo targetCard) {
		task.changeTask(TaskType.POLL, targetCard);
	}

	@Override
	public void stopPoll() {
		task.changeTask(TaskType.ALIVE_DETECT, null);
	}

	@Override
	public String getGroup() {
		return "Card Reader";
	}

	@Override
	public boolean isWatchEnded() {
		// Counts as ended before init as well as after the thread terminates.
		return ((null == task) || (task.getState() == TimerThread.State.TERMINATED));
	}

	@Override
	public int replyRefreshRate() {
		return 1000;
	}

	@Override
	public TaskType getTaskType() {
		if (null != task) {
			return task.type;
		} else {
			return TaskType.ALIVE_DETECT;
		}
	}

	private class SubTask extends TimerThread implements Watchable {

		/**
		 * targetCard is the CardInfo being polled for. targetcard is the card of the configured
		 * type inside it; when it is set, a scan must match its text id.
		 */
		private CardInfo targetCard;
		private Card targetcard = null;

		protected TaskType type = TaskType.NULL;

		SubTask() {
			super(reader.devType.getTag() + "SubTask", 6);
		}

		/**
		 * when changes the task state , the SubTask thread task state variable is only changed when it real un-exected state
		 */
		protected synchronized void changeTask(TaskType type, CardInfo targetCard) {
			// A repeated alive-detect request returns early, so it neither clears received data
			// nor cuts short the alive-check sleep. Otherwise the receive buffer is cleared so
			// stale data is not taken as a new scan, and interrupt wakes the loop so the new mode
			// takes effect at once.
			if ((TaskType.ALIVE_DETECT == this.type) && (this.type == type)) {
				return;
			}
			targetcard = null;
			this.type = type;
			this.targetCard = targetCard;
			if ((null != targetCard) && targetCard.contains(textCardType)) {
				targetcard = targetCard.getCard(textCardType);
			}

			reader.port.clearRx();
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
			return (type == TaskType.ALIVE_DETECT) ? 1000 : 100;
		}

		private boolean aliveTask() {
			// A zero byte that is sent and flushed serves as the liveness probe.
			if (reader.port.txData(0) && reader.port.flush()) {
				if (reader.errorBefore) {
					CardReader.fireCardActionEvent(new CardEvent(reader, type, CardEventType.NORMAL, textCardType, targetCard));
					reader.errorBefore = false;
				}
			} else {
				reader.log(6, type, "Port Tx failed , re-open port now");
				try {
					// A successful reopen still reports the failure once; the next successful
					// probe then reports NORMAL.
					reader.port.reOpenPort();
				} catch (DataPortException dpe) {
					reader.log(4, type, "Port Error : " + dpe.getMessage());
					if (!reader.errorBefore) {
						reader.errorBefore = true;
						CardReader.fireCardActionEvent(new CardEvent(reader, type, 100001, textCardType, targetCard));
					}
					// While the port cannot be reopened, the loop retries after 100 instead of the
					// full alive interval.
					return sleep(100);
				}
				if (!reader.errorBefore) {
					reader.errorBefore = true;
					CardReader.fireCardActionEvent(new CardEvent(reader, type, 100001, textCardType, targetCard));
				}
			}
			// Data arriving in alive mode is discarded. The sleep is the configured interval times
			// 1000.
			reader.port.clearRx();
			return sleep(reader.aliveCheckInterval * 1000);
		}

		private boolean pollTask() {
			String receData;
			if (reader.port.txData(0) && reader.port.flush()) {
				if (reader.errorBefore) {
					reader.errorBefore = false;
					CardReader.fireCardActionEvent(new CardEvent(reader, type, CardEventType.NORMAL, textCardType, targetCard));
				}
				try {
					receData = null;
					// A complete line is preferred over a carriage-return-terminated read. CR and
					// LF are stripped so the text can be compared with a card's text id.
					if (reader.port.lineready()) {
						receData = reader.port.rxString(true);
					} else if (reader.port.crready()) {
						receData = reader.port.rxStringCR();
					}
					if (null != receData) {
						receData = receData.replaceAll("\r", "");
						receData = receData.replaceAll("\n", "");
						reader.log(9, "Rx", receData);
					}

					if ((null != receData) && !"".equals(receData)) {
						switch (textCardType) {
							case TAGMASTER:
								TagMasterCard receCard = null;
								// Text that the card class rejects is ignored, and polling goes
								// on.
								try {
									receCard = new TagMasterCard(receData, reader.devType);
								} catch (Exception e) {
									receCard = null;
								}
								if (null != receCard) {
									// With no expected card, any valid scan is accepted and added
									// to the CardInfo, which is created if none was given. With an
									// expected card, the raw text must equal its text id, or code
									// 100017 is fired. The event is built before changeTask
									// because changeTask nulls targetCard, and the mode goes to
									// NULL so the loop idles until polling is started again.
									if (null == targetcard) {
										if (null == targetCard) {
											targetCard = new CardInfo();
										}
										targetCard.addCard(receCard);
										CardEvent event = new CardEvent(reader, type, CardEventType.POLLED, textCardType, targetCard);
										changeTask(TaskType.NULL, null);
										CardReader.fireCardActionEvent(event);
										return true;
									} else if (targetcard.getTextID().equals(receData)) {
										CardEvent event = new CardEvent(reader, type, CardEventType.POLLED, textCardType, targetCard);
										changeTask(TaskType.NULL, null);
										CardReader.fireCardActionEvent(event);
										return true;
									} else {
										CardEvent event = new CardEvent(reader, type, 100017, textCardType, targetCard);
										changeTask(TaskType.NULL, null);
										CardReader.fireCardActionEvent(event);
										return true;
									}
								}
								break;
							case QR_CODE:
								QRCode receCode = null;
								try {
									receCode = new QRCode(receData, reader.devType);
								} catch (Exception e) {
									receCode = null;
								}
								if (null != receCode) {
									if (null == targetcard) {
										if (null == targetCard) {
											targetCard = new CardInfo();
										}
										targetCard.addCard(receCode);
										CardEvent event = new CardEvent(reader, type, CardEventType.POLLED, textCardType, targetCard);
										changeTask(TaskType.NULL, null);
										CardReader.fireCardActionEvent(event);
										return true;
									} else if (targetcard.getTextID().equals(receData)) {
										CardEvent event = new CardEvent(reader, type, CardEventType.POLLED, textCardType, targetCard);
										changeTask(TaskType.NULL, null);
										CardReader.fireCardActionEvent(event);
										return true;
									} else {
										CardEvent event = new CardEvent(reader, type, 100017, textCardType, targetCard);
										changeTask(TaskType.NULL, null);
										CardReader.fireCardActionEvent(event);
										return true;
									}
								}
								break;
						}
					}
				} catch (Exception e) {
					// Read or parse errors are reported with 100016, and polling continues on the
					// next cycle.
					reader.log(e);
					CardReader.fireCardActionEvent(new CardEvent(reader, type, 100016, textCardType, targetCard));
				}
			} else {
				reader.log(6, type, "Port Tx failed , re-open port now");
				try {
					reader.port.reOpenPort();
				} catch (DataPortException dpe) {
					reader.log(4, type, "Port Error : " + dpe.getMessage());
					if (!reader.errorBefore) {
						reader.errorBefore = true;
						CardReader.fireCardActionEvent(new CardEvent(reader, type, 100001, textCardType, targetCard));
					}
					return sleep(100);
				}
				if (!reader.errorBefore) {
					reader.errorBefore = true;
					CardReader.fireCardActionEvent(new CardEvent(reader, type, 100001, textCardType, targetCard));
				}
			}
			return sleep(100);
		}

		/**
		 * NULL, INIT and any mode without its own case wait here between checks of the mode.
		 */
		private boolean noTask() {
			return sleep(500);
		}

		@Override
		public void runTask() {
			TaskType lastType = TaskType.INIT;
			// Runs until the thread leaves EXECUTING or a CLOSE request returns. lastType starts
			// at INIT so the first mode gets logged. The boolean results of the step methods are
			// not used.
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
					case CLOSE:
						return;
					default:
						noTask();
				}
			}
		}
	}

}
