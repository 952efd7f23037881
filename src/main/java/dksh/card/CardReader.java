/*
 * Wraps one card device, chosen from the DeviceType in the constructor, and routes poll, pay,
 * value-add, write, dispense, capture and day-end requests to it only when the device implements
 * the matching capability interface. Before starting a task, most start methods fill pollTheseType
 * with requested card types, usually narrowed to those in acceptTypes. Devices report results
 * through the static fireCardActionEvent. That method logs each event, updates per-reader state
 * such as lastCard and the repeat-payment block, and notifies the reader's listeners. The expected
 * call order is construct, init, start and stop tasks, then close; init can be called again after
 * close.
 */
package dksh.card;

import dksh.DeviceType;
import dksh.dataport.DataPort;
import dksh.debug.Debug;
import dksh.debug.DebugItem;
import dksh.devmon.CountLogger;
import dksh.devmon.MonitorLogger;
import dksh.devmon.Monitorable;
import dksh.util.SysTray;
import dksh.util.TaskScheduler;
import dksh.util.VM;
import dksh.util.Watchable;

import java.awt.CheckboxMenuItem;
import java.awt.Color;
import java.awt.Menu;
import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * Front end for a card device. This class plays the medium across components in this package.
 * <p>
 * Typical usage:
 * <ul>
 * <li>Initiate a reader with correct parameters
 * <li>init()
 * <li>Start desired action
 * <li>Add your handler (see CardReaderListener.cardActionPerformed)
 * <li>Stop action
 * <li>close()
 * </ul>
 */
public class CardReader implements Watchable, Monitorable {

	/**
	 * Shared by every reader in the JVM. It is created at most once by enableTrayIcon and added to
	 * the tray disabled.
	 */
	protected static Menu cardMenu;
	protected final Debug debug;

	protected final int id;
	protected final DeviceType devType;
	/**
	 * Card types this reader may handle. The filtering overloads of startPoll, startPay and
	 * startDispense keep only requested types found here.
	 */
	protected final ArrayList<CardType> acceptTypes = new ArrayList<CardType>();
	/**
	 * Card types for the current task. The no-argument start methods and both startAdd and
	 * startWrite overloads append to it without clearing first. The other start methods, stopPoll
	 * and stopPay clear it.
	 */
	protected final ArrayList<CardType> pollTheseType = new ArrayList<CardType>();
	/**
	 * Set to an empty string in the constructor only for Octopus, MacauPass and QuickPass readers;
	 * any other value must come from elsewhere.
	 */
	public String factID;
	public String prevFactID;
	/**
	 * Set true in init's finally block, so it is true even when init threw. close resets it first.
	 */
	protected boolean initJobDone = false;
	
	private final CardDevice device;

	/**
	 * Created in the constructor from the device tag; close shuts it and ignores any failure.
	 */
	protected DataPort port;
	protected final String dataportString;
	/**
	 * Defaults to 15 seconds. In this class it is only stored and returned.
	 */
	protected int aliveCheckInterval = 15; // second(s)
	/**
	 * True after a failed init and false after a successful one; isInError reports it.
	 */
	protected boolean errorBefore = false;
	/**
	 * Seconds during which a just-paid card ID is blocked from paying again. Zero or less means
	 * fireCardActionEvent records no paid card.
	 */
	private int paymentTimeout = 0;
	/**
	 * Text ID of the last paid card while the block lasts; an empty string means nothing is
	 * blocked. init resets it for payment devices.
	 */
	protected String lastPayment;
	/**
	 * VM.upMillis() at the PAID event, compared with paymentTimeout in checkLastPayment.
	 */
	protected long lastPaymentTime;
	/**
	 * Returned by getLastDayEndFile; it is not assigned in this class.
	 */
	protected File[] lastDayEndFiles;
	private ArrayList<CardReaderListener> listeners = new ArrayList<CardReaderListener>();
	/**
	 * Created by init only when null and discarded by close, so a reopened reader gets a fresh
	 * scheduler.
	 */
	protected TaskScheduler timer;
	/**
	 * Overwritten by every event that carries a card and cleared on TAKEN.
	 */
	public CardInfo lastCard;
	protected CheckboxMenuItem simulator;

	// Error codes counted by the monitor logger
	private static final String[] logErrorType = new String[] { "100001",
			"100016", "100022", "100034", "100048" };
	/**
	 * Parallel to logErrorType: index i gives the colour of the counter for code i.
	 */
	private static final Color[] logErrorColor = new Color[] { Color.RED,
			Color.DARK_GRAY, Color.MAGENTA, MonitorLogger.LOG_GREEN,
			MonitorLogger.LOG_ORANGE };
	/**
	 * Stays null until getLoggers runs; until then error events are not counted.
	 */
	private CountLogger logger;

	/**
	 * Creates the corresponding {@link CardDevice} for the given device type.
	 * <p>
	 * First step to create a card reader object.
	 * 
	 * @param readerID
	 *            ID for you to recognise this reader
	 * @param devType
	 *            {@link DeviceType} of your card reader. (eg.
	 *            DeviceType.MIFARE_READER)
	 * @param dataportString
	 *            {@linkplain dksh.dataport.DataPort}'s string, indicate which
	 *            port
	 * @param parameter
	 *            Comma separated parameters passed to the device
	 */
	public CardReader(int readerID, DeviceType devType, String dataportString,
			String parameter) throws CardReaderException {
		this.id = readerID;
		this.devType = devType;
		this.dataportString = dataportString;
		// The debug tag has the form tag(ID:n), the same name init gives the scheduler.
		this.debug = new Debug(DebugItem.CARD, devType.getTag() + "(ID:" + id
				+ ")");

		this.port = new DataPort(devType.getTag());
		// The parameter string is split on commas, so "a,b" becomes ["a","b"]. Each device
		// constructor receives this reader and that array.
		String[] parameters = parameter.split(",");

		// Decide which reader to initialize:
		switch (devType) {
		// Octopus, MacauPass and QuickPass readers start with empty current and previous factory
		// IDs.
		case OCTOPUS_READER:
			this.factID = "";
			this.prevFactID = "";
			device = new OctopusReader(this, parameters);
			break;
		case BARCODE_READER:
			device = new BarcodeReader(this, parameters);
			break;
		case MAGTEK_CREDIT_CARD_READER:
			device = new MagtekCreditCardReader(this, parameters);
			break;
		case MIFARE_READER:
			device = new MifareReader(this, parameters);
			break;
		case RECYCLE_MIFARE_READER:
			device = new RecycleMifareReader(this, parameters);
			break;
		case IPASS_READER:
			device = new IPassReader(this, parameters);
			break;
		case QR_READER:
			device = new QRReader(this, parameters);
			break;
		case TAGMASTER_PASSMAN:
			device = new PassmanReader(this, parameters);
			break;
		case INFRARED_READER:
			device = new InfraredReader(this, parameters);
			break;
		case KYT3XXX:
			device = new KYT3XXXReader(this, parameters);
			break;
		case KHT2XXX_DISPENSER:
			device = new KHT22XXDispenser(this, parameters);
			break;
		case LINK_MIFARE_READER:
			device = new LinkMifareReader(this, parameters);
			break;
		case MACAUPASS_READER:
			this.factID = "";
			this.prevFactID = "";
			device = new MacauPassReader(this, parameters);
			break;
		case QUICKPASS_READER:
			this.factID = "";
			this.prevFactID = "";
			device = new QuickPassReader(this, parameters);
			break;
		case OSI_SENSE_XG:
			device = new OsiSenseXGReader(this, parameters);
			break;
		case UMF_ICODE_READER:
			device = new UMFIcodeReader(this, parameters);
			break;
		case KEYTYPE_CREDIT_CARD_READER:
			device = new KeyTypeCreditCardReader(this, parameters);
			break;
		case VIRTUAL_READER:
			device = new VirtualReader(this, parameters);
			break;
		case SERIAL_PLAINTEXT_READER:
			device = new SerialPlainTextReader(this, parameters);
			break;
		case BBPOS_CARD_READER:
			device = new BBposReader(this, parameters);
			break;
		// A device type with no case here fails with error 200003, carrying no device or card
		// type, and no reader is built.
		default:
			throw new CardReaderException(null, null, 200003);
		}

	}

	public static void enableTrayIcon() {
		// Runs at most once per JVM and does nothing when the system tray is unsupported.
		if (SysTray.isSupported() && null == cardMenu) {
			cardMenu = new Menu("Card Reader");
			cardMenu.setEnabled(false);
			SysTray.add(cardMenu);
		}
	}

	public CardDevice getDevice() {
		return device;
	}

	/**
	 * Block paying process of last success payment for a period of time. A
	 * value of zero or less clears the last payment card info.
	 * 
	 * @param seconds
	 *            Time in seconds for blocking payment
	 */
	public void setPaymentBlockingPeriod(int seconds) {
		this.paymentTimeout = seconds;
		// A period of zero or less also drops the recorded card, so the next payment check passes
		// immediately.
		if (seconds <= 0) {
			log(6, "Clear last payment...");
			lastPayment = "";
		}
	}

	public int getPaymentBlockingPeriod() {
		return this.paymentTimeout;
	}

	/**
	 * Set card reader's alive asking interval for reader does not reply
	 * 
	 * @param seconds
	 *            Time in second of card reader alive asking period
	 */
	public void setAliveCheckInterval(int seconds) {
		this.aliveCheckInterval = seconds;
	}

	public int getAliveCheckInterval() {
		return this.aliveCheckInterval;
	}

	/**
	 * Capture the card, for devices that support capturing.
	 * 
	 * @return result of the device's capture, false if the device cannot capture
	 */
	public boolean capture() {
		// Only devices implementing CardCaptureDevice can capture; every other device reports
		// false.
		if (device instanceof CardCaptureDevice) {
			return ((CardCaptureDevice) device).capture();
		}
		return false;
	}

	/**
	 * Eject the card, for devices that support capturing.
	 * 
	 * @return result of the device's eject, false if the device cannot capture
	 */
	public boolean eject() {
		if (device instanceof CardCaptureDevice) {
			return ((CardCaptureDevice) device).eject();
		}
		return false;
	}

	public int getReaderID() {
		return this.id;
	}

	public DeviceType getDeviceType() {
		// A virtual reader reports the device type it emulates, as supplied by VirtualReader, not
		// VIRTUAL_READER.
		if (DeviceType.VIRTUAL_READER != this.devType)
			return this.devType;
		return ((VirtualReader) this.device).getReaderDeviceType();
	}

	public TaskType getTaskType() {
		return this.device.getTaskType();
	}

	/**
	 * Init port and reader, check if reader is alive
	 */
	public void init() throws CardReaderException {
		if (null == timer) {
			timer = new TaskScheduler(devType.getTag() + "(ID:" + id + ")");
			timer.disableTrace();
		}

		try {
			// Any payment block left over from a previous session is dropped before the device
			// starts.
			if (device instanceof CardPaymentDevice)
				lastPayment = "";

			device.init();
			log(3, "Reader Init OK");

			this.errorBefore = false;
		} catch (CardReaderException e) {
			this.errorBefore = true;
			throw e;
		} finally {
			// Runs on success and on failure, so callers cannot use initJobDone to tell whether
			// init succeeded.
			initJobDone = true;
		}
	}

	public void close() throws CardReaderException {
		this.initJobDone = false;

		device.close();

		if (null != timer) {
			timer.cancel();
			timer = null;
		}

		// Port close failures are swallowed so that close still logs completion.
		try {
			this.port.closePort();
		} catch (Exception e) {
		}

		log(3, "Reader Closed");

	}

	public boolean isInError() {
		return errorBefore;
	}

	public void startPoll() {
		if (device instanceof CardReaderDevice) {
			// Appends every accepted type and starts the device with no target card. If
			// acceptTypes is empty, nothing starts.
			pollTheseType.addAll(acceptTypes);

			if (pollTheseType.size() > 0)
				((CardReaderDevice) device).startPoll(null);
		}
	}

	public void startPoll(ArrayList<CardType> pollTargetType,
			CardInfo targetCard) {
		if (device instanceof CardReaderDevice) {
			// Keeps the intersection of the requested and accepted types. For example, requesting
			// [A,B] with accepted [B,C] leaves [B], and the device starts with targetCard.
			pollTheseType.clear();
			for (CardType pollThisType : pollTargetType) {
				if (acceptTypes.contains(pollThisType)) {
					pollTheseType.add(pollThisType);
				}
			}

			if (pollTheseType.size() > 0)
				((CardReaderDevice) device).startPoll(targetCard);
		}
	}

	public void startPoll(CardInfo targetCard) {

		if (device instanceof CardReaderDevice) {
			// A null target falls back to the no-argument overload, which polls every accepted
			// type.
			if (null == targetCard) {
				startPoll();
			} else {
				pollTheseType.clear();
				for (CardType pollThisType : targetCard.getCardTypes()) {
					if (acceptTypes.contains(pollThisType)) {
						pollTheseType.add(pollThisType);
					}
				}

				if (pollTheseType.size() > 0)
					((CardReaderDevice) device).startPoll(targetCard);
			}
		}
	}

	public void stopPoll() {
		if (device instanceof CardReaderDevice) {
			pollTheseType.clear();
			((CardReaderDevice) device).stopPoll();
		}
	}

	public void startPay(BigDecimal amount) {
		if (device instanceof CardPaymentDevice) {
			pollTheseType.addAll(acceptTypes);
			// An expired payment block is cleared before the device starts, so the device sees the
			// current lastPayment.
			checkLastPayment();

			if (pollTheseType.size() > 0)
				((CardPaymentDevice) device).startPaid(null, amount);
		}
	}

	public void startPay(ArrayList<CardType> payByTheseTypes,
			CardInfo targetCard, BigDecimal amount) {
		if (device instanceof CardPaymentDevice) {
			pollTheseType.clear();
			for (CardType pollThisType : payByTheseTypes) {
				// Keeps types that are both PAYABLE and accepted. A barcode reader also keeps
				// accepted COUPONABLE types, so a type that is both is added twice.
				if (CardType.getSupportedTypes(CardSupportedAction.PAYABLE)
						.contains(pollThisType)
						&& acceptTypes.contains(pollThisType)) {
					pollTheseType.add(pollThisType);
				}

				if (devType == DeviceType.BARCODE_READER)
					if (CardType.getSupportedTypes(
							CardSupportedAction.COUPONABLE).contains(
							pollThisType)
							&& acceptTypes.contains(pollThisType)) {
						pollTheseType.add(pollThisType);
					}
			}

			if (pollTheseType.size() > 0) {
				// A barcode reader is started as a poll through startPoll(null), which appends all
				// accepted types and never receives amount or targetCard. Other devices check the
				// payment block and start the paid task.
				switch (devType) {
				case BARCODE_READER:
					startPoll(null);
					break;
				default:
					checkLastPayment();
					((CardPaymentDevice) device).startPaid(targetCard, amount);
					break;
				}
			}
		}
	}

	public void startPay(CardInfo targetCard, BigDecimal amount) {
		if (device instanceof CardPaymentDevice) {
			// Unlike the other overloads, this one starts the device even when no target type
			// survives the filter. A null targetCard throws at the loop.
			pollTheseType.clear();
			for (CardType pollThisType : targetCard.getCardTypes()) {
				if (CardType.getSupportedTypes(CardSupportedAction.PAYABLE)
						.contains(pollThisType)
						&& acceptTypes.contains(pollThisType)) {
					pollTheseType.add(pollThisType);
				}
			}

			checkLastPayment();
			((CardPaymentDevice) device).startPaid(targetCard, amount);
		}
	}

	public void stopPay() {
		pollTheseType.clear();
		if (device instanceof CardPaymentDevice) {
			((CardPaymentDevice) device).stopPaid();
		}
	}

	/**
	 * The block expires once more than paymentTimeout seconds pass after payment. For example,
	 * with 10 s and payment at 5000 ms, a check at 16000 ms gives 11000 > 10000 and clears it,
	 * while a check at 14000 ms keeps it. The 1000L factor keeps the product in long arithmetic.
	 */
	private void checkLastPayment() {
		if ("".equals(lastPayment))
			return;
		if (VM.upMillis() - lastPaymentTime > paymentTimeout * 1000L) {
			lastPayment = "";
			log(6, "Last payment card expired");
		}
	}

	/**
	 * Returns false only when ID equals an unexpired last-paid ID. With no active block, every ID
	 * is payable.
	 */
	protected boolean checkThisIDPayable(String ID) {
		checkLastPayment();
		if ("".equals(lastPayment))
			return true;

		log(6, "Checking payable for " + ID);

		if (lastPayment.equals(ID))
			return false;

		return true;
	}

	/**
	 * Instruct CardReader of type CardValueAddDevice to do at value adding task
	 * 
	 * @param addAmount
	 *            amount to add
	 */
	public void startAdd(BigDecimal addAmount) {
		if (device instanceof CardValueAddDevice) {
			// No emptiness check here: the device starts even when no types are accepted.
			pollTheseType.addAll(acceptTypes);

			((CardValueAddDevice) device).startAdd(null, addAmount);
		}
	}

	/**
	 * Instruct CardReader of type CardValueAddDevice to do at value adding task
	 * 
	 * @param targetCard
	 *            card to add value to
	 * @param addAmount
	 *            amount to add
	 */
	public void startAdd(CardInfo targetCard, BigDecimal addAmount) {
		if (device instanceof CardValueAddDevice) {
			// The target's card types are appended without filtering against acceptTypes.
			pollTheseType.addAll(targetCard.getCardTypes());

			((CardValueAddDevice) device).startAdd(targetCard, addAmount);
		}
	}

	/**
	 * Ask CardReader of type CardValueAddDevice to stop adding task
	 */
	public void stopAdd() {
		if (device instanceof CardValueAddDevice) {
			((CardValueAddDevice) device).stopAdd();
		}
	}

	/**
	 * Do Day End job for device that supports, otherwise it is simply give null
	 * as return value.
	 * 
	 * @return files returned by the device's day end job, or null
	 * @see #getLastDayEndFile()
	 */
	public File[] dayEndJob() {
		// Payment is checked first, so a device that is both a payment and a value-add device runs
		// its payment day-end job.
		if (device instanceof CardPaymentDevice) {
			return ((CardPaymentDevice) device).dayEndJob();
		} else if (device instanceof CardValueAddDevice) {
			return ((CardValueAddDevice) device).dayEndJob();
		}
		return null;
	}

	/**
	 * Returns the files recorded from the last day end job.
	 * 
	 * @return last day end files, may be null
	 * @see #dayEndJob()
	 */
	public File[] getLastDayEndFile() {
		return this.lastDayEndFiles;
	}

	public void startWrite(int param, byte[][] data) {
		if (device instanceof CardWriterDevice) {
			pollTheseType.addAll(acceptTypes);

			((CardWriterDevice) device).startWrite(null, param, data);
		}
	}

	public void startWrite(CardInfo targetCard, int param, byte[][] data) {
		if (device instanceof CardWriterDevice) {
			pollTheseType.addAll(targetCard.getCardTypes());
			((CardWriterDevice) device).startWrite(targetCard, param, data);
		}
	}

	public void stopWrite() {
		if (device instanceof CardWriterDevice) {
			((CardWriterDevice) device).stopWrite();
		}
	}

	public void startDispense(CardInfo targetCard) {
		if (device instanceof CardDispenserDevice) {
			// With no target, every accepted type is appended and the device dispenses with a null
			// target. With a target, it starts only if an accepted type remains.
			if (null == targetCard) {
				pollTheseType.addAll(acceptTypes);
				((CardDispenserDevice) device).startDispense(targetCard);
			} else {
				pollTheseType.clear();
				for (CardType pollThisType : targetCard.getCardTypes()) {
					if (acceptTypes.contains(pollThisType)) {
						pollTheseType.add(pollThisType);
					}
				}

				if (pollTheseType.size() > 0)
					((CardDispenserDevice) device).startDispense(targetCard);
			}
		}
	}

	public void stopDispense() {
		if (device instanceof CardDispenserDevice) {
			((CardDispenserDevice) device).stopDispense();
		}
	}

	/**
	 * Static and synchronized, so events from all readers are handled one at a time under the
	 * class lock. Per-reader state is reached through ce.reader.
	 */
	protected synchronized static void fireCardActionEvent(CardEvent ce) {

		if (null != ce.card)
			ce.reader.lastCard = ce.card;

		// Debugging
		switch (ce.eventType) {
		case NORMAL:
			ce.reader.log(3, ce.taskType,
					"Normal : " + CardError.getMessage(ce.errorCode));
			break;
		case ERROR:
			ce.reader.log(4, ce.taskType, "Error : (" + ce.errorCode + ") "
					+ CardError.getMessage(ce.errorCode));
			// The numeric error code is compared as a string with logErrorType, and the matching
			// index's counter grows by one. For example, 100022 increments counter 2.
			if (null != ce.reader.logger)
				for (int i = 0; i < logErrorType.length; i++)
					if (("" + ce.errorCode).equals(logErrorType[i])) {
						ce.reader.logger.incCount(i, 1.0);
						break;
					}
			break;
		case POLLED:
			// Octopus entries add the old card ID when the card was transferred, then the
			// remaining value. MacauPass entries add the logical card ID and the remaining value.
			if (ce.cardType == CardType.OCTOPUS)
				ce.reader.log(
						3,
						ce.taskType,
						"Polled : "
								+ ce.card.getTextID(ce.cardType)
								+ (ce.card.getOctopusCard().isTransferred() ? " , "
										+ ce.card.getOctopusCard()
												.getOldCardId()
										: "")
								+ ", $"
								+ ce.card.getOctopusCard().getRVString());
			else if (ce.cardType == CardType.MACAUPASS)
				ce.reader.log(
						3,
						ce.taskType,
						"Polled : "
								+ ce.card.getTextID(ce.cardType)
								+ " ("
								+ ce.card.getMacauPass().getLogicCardID()
								+ "), $"
								+ ce.card.getMacauPass().getRVString());
			else
				ce.reader.log(3, ce.taskType,
						"Polled : " + ce.card.getTextID(ce.cardType));
			break;
		case PAID:
			// Paid entries for Octopus and MacauPass show the value before and after as "$old ->
			// $new".
			if (ce.cardType == CardType.OCTOPUS)
				ce.reader.log(
						1,
						ce.taskType,
						"Paid : "
								+ ce.card.getTextID(ce.cardType)
								+ (ce.card.getOctopusCard().isTransferred() ? " , "
										+ ce.card.getOctopusCard()
												.getOldCardId()
										: "")
								+ ", $"
								+ ce.card.getOctopusCard()
										.getOriginalRVString() + " -> $"
								+ ce.card.getOctopusCard().getRVString());
			else if (ce.cardType == CardType.MACAUPASS)
				ce.reader.log(
						1,
						ce.taskType,
						"Paid : "
								+ ce.card.getTextID(ce.cardType)
								+ " ("
								+ ce.card.getMacauPass().getLogicCardID()
								+ "), $"
								+ ce.card.getMacauPass()
										.getOriginalRVString() + " -> $"
								+ ce.card.getMacauPass().getRVString());
			else
				ce.reader.log(1, ce.taskType,
						"Paid : " + ce.card.getTextID(ce.cardType));
			// Recording the card ID and time here is what makes checkThisIDPayable refuse the same
			// card until the period expires.
			if (0 < ce.reader.paymentTimeout) {
				ce.reader.lastPayment = ce.card.getTextID(ce.cardType);
				ce.reader.lastPaymentTime = VM.upMillis();
				ce.reader.log(6,
						"Counting payment timeout period of : "
								+ ce.reader.lastPayment);
			}
			break;
		case ADDED:
			ce.reader.log(1, ce.taskType,
					"Added : " + ce.card.getTextID(ce.cardType));
			break;
		case WROTE:
			ce.reader.log(1, ce.taskType,
					"Wrote : " + ce.card.getTextID(ce.cardType));
			break;
		case DISPENSED:
			ce.reader.log(1, ce.taskType,
					"Dispensed : " + ce.card.getTextID(ce.cardType));
			break;
		case POLLING:
			ce.reader.log(3, ce.taskType, "Polling...");
			break;
		case DISPENSING:
			ce.reader.log(3, ce.taskType, "Dispensing...");
			break;
		case TAKEN:
			// Logs the first card ID of the last seen card, if any, and then forgets that card.
			if (null != ce.reader.lastCard && ce.reader.lastCard.cards.size() > 0)
				ce.reader.log(3, ce.taskType, "Taken : "
						+ ce.reader.lastCard.cards.get(0).getTextID());
			else
				ce.reader.log(3, ce.taskType, "Taken");
			ce.reader.lastCard = null;
			break;
		case DAY_END:
			ce.reader.log(1, ce.taskType,
					"DayEndJob : " + CardError.getMessage(ce.errorCode));
			break;
		default:
			break;
		}

		// TicketDrivingDevice listeners are notified synchronously
		for (CardReaderListener listener : ce.reader.listeners) {
			if (null == listener
					|| !(listener instanceof TicketDrivingDevice))
				continue;
			listener.cardActionPerformed(ce);
		}
		
		// Only a scheduling hint before the other listeners are started.
		Thread.yield();

		// Other listeners are notified on their own threads
		for (CardReaderListener listener : ce.reader.listeners) {
			if (null == listener || listener instanceof TicketDrivingDevice)
				continue;
			new Thread("Reader Listener Thread") {
				@Override
				public void run() {
					listener.cardActionPerformed(ce);
				}
			}.start();
		}
	}

	public void addCardReaderListener(CardReaderListener listener) {
		// Null listeners and listeners already present, by equals, are ignored, so each is
		// notified once per event.
		if (null != listener && !listeners.contains(listener))
			this.listeners.add(listener);
	}

	public void removeCardReaderListener(CardReaderListener listener) {
		if (listeners.contains(listener)) {
			listeners.remove(listener);
			// Shrinks the backing array after each removal.
			listeners.trimToSize();
		}
	}

	public String getFactoryID() {
		return this.factID;
	}

	public String getPreviousFactoryID() {
		return this.prevFactID;
	}

	protected boolean isSimulating() {
		// Simulation is off when no simulator menu item is attached; otherwise it follows the
		// item's checkbox state.
		if (null == this.simulator)
			return false;
		else
			return simulator.getState();
	}

	protected void log(int debugLevel, Object message) {
		debug.log(debugLevel, message);
	}

	protected void log(int debugLevel, TaskType task, Object message) {
		// Task-based overloads pass TaskType.toString() as the debug process name.
		debug.log(debugLevel, task.toString(), message);
	}

	protected void log(int debugLevel, String process, Object message) {
		debug.log(debugLevel, process, message);
	}

	protected void log(Exception e) {
		debug.log(e);
	}

	protected void log(TaskType task, Exception e) {
		debug.log(task.toString(), e);
	}

	@Override
	public String getGroup() {
		return "Card Reader";
	}

	@Override
	public boolean isWatchEnded() {
		// Monitoring ends once the device's current task type is CLOSE.
		return this.getTaskType() == TaskType.CLOSE;
	}

	@Override
	public int replyRefreshRate() {
		return 1000;
	}

	@Override
	public MonitorLogger[] getLoggers() {
		// A single CountLogger is created on first call, named after the device tag, with one
		// counter per entry in logErrorType. Later calls wrap the same instance in a new array.
		if (null == logger)
			logger = new CountLogger(devType.getTag() + " Error", logErrorType,
					logErrorColor, 1, null);
		return new MonitorLogger[] { logger };
	}

}
