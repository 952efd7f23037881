package dksh.card;

import java.io.File;
import java.math.BigDecimal;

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
public class OctopusReader extends LineCardReaderDevice {
	/**
	 * Goes into the day end file name, e.g. location 3 gives "XFile_3_".
	 */
	private int location = 0;
	/**
	 * In tenths of a second, as the reader takes it: the default 10 is one second.
	 */
	private int pollTimeout = 10;
	private boolean pollHistory = false;
	private boolean pollOldCard = false;

	public OctopusReader(CardReader reader, String[] parameters) throws CardReaderException {
		super(reader, CardType.OCTOPUS);
		parseParameters(parameters);
		reader.acceptTypes.add(CardType.OCTOPUS);
	}

	@Override
	protected boolean parameter(String param) {
		// Every recognised setting returns true, including those the reader keeps itself; false
		// leaves the parameter unhandled. A non-numeric value makes parseInt throw
		// NumberFormatException.
		if (param.startsWith("location:"))
			location = Integer.parseInt(CardReaderParameter.getParam(param, "location:"));
		else if (param.startsWith("polltimeout:"))
			pollTimeout = Integer.parseInt(CardReaderParameter.getParam(param, "polltimeout:"));
		else if (param.startsWith("errorpause:"))
			errorPause = Integer.parseInt(CardReaderParameter.getParam(param, "errorpause:"));
		else if (param.startsWith("dayend:"))
			setDayEnd(param);
		else if ("pollhistory".equals(param))
			pollHistory = true;
		else if ("polloldcard".equals(param))
			pollOldCard = true;
		else if (param.startsWith("housekeeping:") || "speaker".equals(param) || "display".equals(param) || "autogenini".equals(param))
			; // settings kept by the reader itself
		else
			return false;
		return true;
	}

	@Override
	protected SubTask newTask() {
		return new OctopusTask();
	}

	/**
	 * Asks the reader for its exchange data and writes it to
	 * <code>octopus/XFile_location_readerID_yyyyMMddHHmmss.txt</code>.
	 */
	@Override
	public File[] dayEndJob() {
		return writeDayEndFile("octopus", "XFile_" + location + "_");
	}

	private class OctopusTask extends CommandTask {
		@Override
		protected void setTarget(CardInfo targetCard) {
			// Cleared first, so a target card of another type never leaves the target of an
			// earlier call behind.
			target = null;
			if (null != targetCard && targetCard.contains(CardType.OCTOPUS)) target = targetCard.getOctopusCard();
		}

		/** The target may also be named by the card's old ID, when the target card accepts it. */
		@Override
		protected boolean isTarget(Card card) {
			return super.isTarget(card)
					|| (targetCard.isAcceptOldOctopusCardID() && target.getTextID().equals(((OctopusCard) card).getOldCardId()));
		}

		/**
		 * Polls one card. The target card's options choose the old card ID and history; without a
		 * target the reader's parameters do.
		 */
		@Override
		protected Card poll() throws CardReaderException {
			// Without a target card the reader's own parameters decide, because only a target can
			// say it accepts old card IDs.
			boolean useEx = null == targetCard ? pollOldCard : targetCard.isAcceptOldOctopusCardID();
			boolean history = null == targetCard ? pollHistory : targetCard.isPollTransactionHistory();
			// Basic mode 0 is never sent: 1 adds the manufacturer ID, 2 also adds the service log.
			int subCom = history ? 2 : 1;
			// The reader's timeout is in tenths, so times 100 gives milliseconds, plus 2 s for the
			// reply; e.g. 10 waits 3000 ms.
			String reply = command("POLL," + subCom + "," + (useEx ? 1 : 0) + "," + pollTimeout, pollTimeout * 100L + 2000);
			int rv = pollRV(reply);
			// Only the first field is dropped; with no comma, indexOf gives -1 and the whole reply
			// is kept.
			byte[] text = reply.substring(reply.indexOf(',') + 1).getBytes();
			// The card parser takes the data up to a zero byte.
			byte[] pollData = new byte[text.length + 1];
			// The extra last byte keeps Java's zero fill and ends the data for the parser.
			System.arraycopy(text, 0, pollData, 0, text.length);
			OctopusCard card = new OctopusCard(pollData, useEx, subCom, rv, reader.devType);
			if (history) {
				try {
					// Asked only for history polls, after the card has been parsed.
					card.setExtraAddValueInfo(command("AVINFO", 2000));
				} catch (CardReaderException cre) {
					// A failed AVINFO is only logged; the polled card is still returned without
					// add value info.
					reader.log(6, "No add value info : " + CardError.getMessage(cre.getErrorCode()));
				}
			}
			return card;
		}

		@Override
		protected void pay(Card card) throws CardReaderException {
			// The reader counts in tenths of a dollar, e.g. 12.5 becomes 125; intValue drops any
			// finer digits.
			BigDecimal tenths = amount.multiply(BigDecimal.TEN);
			// 32767 tenths is the largest amount sent, so anything over 3276.7 dollars fails with
			// 300003 before a DEDUCT.
			if (tenths.compareTo(new BigDecimal(32767)) > 0)
				throw new CardReaderException(reader.id, reader.devType, CardType.OCTOPUS, 300003);
			// Without a target card the service info and mark of a new CardInfo are used.
			String[] serv = null == targetCard ? new CardInfo().getOctopusServiceInfo() : targetCard.getOctopusServiceInfo();
			((OctopusCard) card).updateRV(deduct("DEDUCT," + tenths.intValue() + "," + serv[0] + "," + serv[1], card));
		}
	}
}
