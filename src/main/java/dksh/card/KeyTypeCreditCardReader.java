package dksh.card;

import dksh.debug.DebugItem;
import dksh.util.StringTool;

import java.awt.CheckboxMenuItem;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Menu;
import java.awt.event.KeyEvent;
import java.io.File;

/**
 * Magnetic stripe reader of the keyboard type: it has no command set and only sends what it read
 * from a swiped card, one swipe per line, as the tracks with their sentinels, e.g.
 * <code>%B4111111111111111^DOE/JOHN^2512101?;4111111111111111=2512101?</code> followed by Enter.
 * The line arrives as keystrokes typed into this program (the card reader manager gives this
 * reader no port). It is decoded by {@link MagneticTapeAnalyser}, so the reader takes credit cards
 * and Klub.11 cards.
 */
public class KeyTypeCreditCardReader extends LineCardReaderDevice {
	/** Keystrokes of the swipe being typed. */
	private final StringBuffer keyed = new StringBuffer();
	/**
	 * Dispatcher registered with the focus manager; null while the keyboard is not taken.
	 */
	private KeyEventDispatcher keyboard;

	public KeyTypeCreditCardReader(CardReader reader, String[] parameters) throws CardReaderException {
		super(reader, CardType.CREDITCARD);
		parseParameters(parameters);
		// Visa and Master are checked against the BIN/HOT/BLK lists, as on the other stripe readers.
		if (reader.acceptTypes.contains(CardType.VISA_CREDITCARD) && !CreditCard.checkVisaFiles()) {
			throw new CardReaderException(reader.id, reader.devType, CardType.VISA_CREDITCARD, 200005);
		}
		if (reader.acceptTypes.contains(CardType.MASTER_CREDITCARD) && !CreditCard.checkMasterFiles()) {
			throw new CardReaderException(reader.id, reader.devType, CardType.MASTER_CREDITCARD, 200005);
		}
		// The simulator menu is only built when a card menu exists and the CARD debug level allows
		// it.
		if (null != CardReader.cardMenu && DebugItem.CARD.accept(6)) {
			Menu readerMenu = new Menu(reader.devType.getTag());
			reader.simulator = new CheckboxMenuItem("Card Simulate");
			readerMenu.add(reader.simulator);
			CardReader.cardMenu.add(readerMenu);
			CardReader.cardMenu.setEnabled(true);
		}
	}

	@Override
	protected boolean parameter(String param) {
		if ("visa".equals(param)) {
			reader.acceptTypes.add(CardType.VISA_CREDITCARD);
		} else if ("master".equals(param)) {
			reader.acceptTypes.add(CardType.MASTER_CREDITCARD);
		} else if ("union".equals(param)) {
			reader.acceptTypes.add(CardType.UNION_CREDITCARD);
		} else if ("klub11".equals(param)) {
			reader.acceptTypes.add(CardType.KLUB11);
		} else {
			return false;
		}
		return true;
	}

	@Override
	protected SubTask newTask() {
		return new SwipeTask();
	}

	/** Takes the keyboard; the reader has no port and no ID to read. */
	@Override
	protected void open() {
		listenKeyboard();
	}

	@Override
	public void close() {
		super.close();
		// After this, keystrokes reach the focused components again.
		if (null != keyboard) KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(keyboard);
		keyboard = null;
	}

	/**
	 * Takes the keystrokes of a swipe, from a start sentinel ('%' or ';') up to Enter, away from
	 * the focused component.
	 */
	private void listenKeyboard() {
		// A second open keeps the one dispatcher, so keystrokes are not taken twice.
		if (null != keyboard) return;
		keyboard = new KeyEventDispatcher() {
			public boolean dispatchKeyEvent(KeyEvent e) {
				// Only KEY_TYPED carries the character. Pressed and released events go on to the
				// focused component.
				if (e.getID() != KeyEvent.KEY_TYPED) return false;
				char c = e.getKeyChar();
				synchronized (keyed) {
					// Typing that does not start with a sentinel goes on to the component. Once a
					// swipe has started, every typed key is taken until the buffer is emptied.
					if (keyed.length() == 0 && c != '%' && c != ';') return false;
					// Enter is stored as '\r', the line end that readSwipe looks for.
					keyed.append(c == '\n' ? '\r' : c);
				}
				// True consumes the event, so the swipe never reaches the focused component.
				return true;
			}
		};
		KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(keyboard);
	}

	private void clearInput() {
		synchronized (keyed) {
			keyed.setLength(0);
		}
	}

	@Override
	public File[] dayEndJob() {
		return null;
	}

	/**
	 * Splits one swipe line into its three tracks without sentinels. Track 1 starts with '%',
	 * track 2 with ';' and track 3 with ';' or '+' after track 2; each ends with '?'. A track that
	 * is not there is an empty string.
	 */
	static String[] splitTracks(String line) {
		// Missing tracks stay "" rather than null.
		String[] tracks = new String[] { "", "", "" };
		// The first ';' opens track 2 and any later ';' opens track 3.
		boolean track2Seen = false;
		int pos = 0;
		while (pos < line.length()) {
			char c = line.charAt(pos);
			int track;
			if (c == '%') track = 0;
			else if (c == ';' && !track2Seen) track = 1;
			else if (c == ';' || c == '+') track = 2;
			else {
				// Characters outside a track are skipped.
				pos++;
				continue;
			}
			if (track == 1) track2Seen = true;
			int end = line.indexOf('?', pos + 1);
			// A track without '?' runs to the end of the line. For example, "%AB?;12" gives {
			// "AB", "12", "" }.
			if (end < 0) end = line.length();
			tracks[track] = line.substring(pos + 1, end);
			pos = end + 1;
		}
		return tracks;
	}

	private class SwipeTask extends SubTask {
		private CreditCard targetCreditCard = null;
		private Klub11Card targetKlubCard = null;

		@Override
		protected void setTarget(CardInfo targetCard) {
			targetCreditCard = null;
			targetKlubCard = null;
			if (null != targetCard && targetCard.contains(CardType.CREDITCARD)) targetCreditCard = targetCard.getCreditCard();
			if (null != targetCard && targetCard.contains(CardType.KLUB11)) targetKlubCard = targetCard.getKlub11Card();
			// A swipe made before the task started is not taken as this task's card.
			if (TaskType.POLL == type || TaskType.PAYMENT == type) clearInput();
		}

		@Override
		protected boolean aliveTask() {
			// Swipes made while nobody asks for a card are dropped.
			clearInput();
			// aliveCheckInterval is in seconds.
			return sleep(reader.aliveCheckInterval * 1000);
		}

		/** The next swipe line typed up to Enter, or null. */
		private String readSwipe() {
			synchronized (keyed) {
				int end = keyed.indexOf("\r");
				if (end < 0) return null;
				String line = keyed.substring(0, end);
				keyed.delete(0, end + 1);
				// A line with nothing before Enter counts as no swipe.
				return "".equals(line) ? null : line;
			}
		}

		/** Takes one swipe, if one came, as the task's card. */
		@Override
		protected boolean cardTask() {
			String line = readSwipe();
			// With no swipe waiting, the buffer is checked again every 50 ms.
			if (null == line) return sleep(50);
			reader.log(9, "Rx", StringTool.getMaskedString(line));
			// The task type is copied because changeTask from another thread may replace it while
			// the card is handled.
			TaskType runningTask = type;
			try {
				Card card = MagneticTapeAnalyser.getCard(reader, splitTracks(line));
				if (TaskType.PAYMENT == runningTask) checkPayable(card);
				// A swipe of a card other than the target fails with 100017, and the task keeps
				// running for the next swipe.
				if (card instanceof CreditCard && null != targetCreditCard
						&& !targetCreditCard.getTextID().equals(card.getTextID()))
					throw new CardReaderException(reader.id, reader.devType, card.getCardType(), 100017);
				if (card instanceof Klub11Card && null != targetKlubCard
						&& !targetKlubCard.getTextID().equals(card.getTextID()))
					throw new CardReaderException(reader.id, reader.devType, card.getCardType(), 100017);
				// The target CardInfo itself gets the card added.
				CardInfo info = targetCard;
				if (null == info) info = new CardInfo();
				info.addCard(card);
				CardEvent event = new CardEvent(reader, runningTask,
						TaskType.PAYMENT == runningTask ? CardEventType.PAID : CardEventType.POLLED, card.getCardType(), info);
				// Idle before the event, so a listener that starts a new task is not overwritten.
				changeTask(TaskType.NULL, null, null);
				CardReader.fireCardActionEvent(event);
			} catch (CardReaderException cre) {
				// Errors without a card type are reported as CREDITCARD.
				CardReader.fireCardActionEvent(new CardEvent(reader, runningTask, cre.getErrorCode(),
						null == cre.getCardType() ? CardType.CREDITCARD : cre.getCardType(), targetCard));
			}
			return true;
		}

		private void checkPayable(Card card) throws CardReaderException {
			if (!(card instanceof CreditCard))
				throw new CardReaderException(reader.id, reader.devType, card.getCardType(), 100024);
			CreditCard credit = (CreditCard) card;
			if (!reader.checkThisIDPayable(credit.getTextID()))
				throw new CardReaderException(reader.id, reader.devType, credit.getCardType(), 300002);
			if (credit.isExpired())
				throw new CardReaderException(reader.id, reader.devType, credit.getCardType(), 300011);
			if (null != amount && null != credit.getCardLimit() && amount.compareTo(credit.getCardLimit()) > 0)
				throw new CardReaderException(reader.id, reader.devType, credit.getCardType(), 100048);
		}
	}
}
