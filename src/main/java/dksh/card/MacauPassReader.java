package dksh.card;

import java.io.File;
import java.math.BigDecimal;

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
public class MacauPassReader extends LineCardReaderDevice {
	/**
	 * Folder of the settlement files.
	 */
	private String folder = "MP";
	/**
	 * Milliseconds the reader itself waits for a card in POLL.
	 */
	private int readTimeout = 500;

	public MacauPassReader(CardReader reader, String[] parameters) throws CardReaderException {
		super(reader, CardType.MACAUPASS);
		parseParameters(parameters);
	}

	@Override
	protected boolean parameter(String param) {
		if (param.startsWith("dayend:"))
			setDayEnd(param);
		else if (param.startsWith("folder:"))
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
			return false;
		return true;
	}

	@Override
	protected SubTask newTask() {
		return new MacauPassTask();
	}

	/**
	 * Asks the reader for its settlement data and writes it to
	 * <code>folder/Settle_readerID_yyyyMMddHHmmss.txt</code>.
	 */
	@Override
	public File[] dayEndJob() {
		return writeDayEndFile(folder, "Settle_");
	}

	private class MacauPassTask extends CommandTask {
		@Override
		protected void setTarget(CardInfo targetCard) {
			target = null;
			if (null != targetCard && targetCard.contains(CardType.MACAUPASS)) target = targetCard.getMacauPass();
			else if (null != targetCard && targetCard.contains(CardType.UNION_QUICKPASS)) target = targetCard.getQuickPass();
		}

		/**
		 * Polls one card: a MacauPass, or a QuickPass when the logical card ID is FFFFFFFF.
		 * 
		 * @throws CardReaderException 100024 when the card's type is not accepted
		 */
		@Override
		protected Card poll() throws CardReaderException {
			// The command timeout is 2 s longer than the reader's own, so the reader answers
			// first. For example, 500 gives 2500.
			String reply = command("POLL," + readTimeout, readTimeout + 2000L);
			int rv = pollRV(reply);
			// The reader pads its fields with '<', which also ends the data for the card parsers.
			byte[] pollData = (reply.substring(reply.indexOf(',') + 1) + "<").getBytes();
			// The card is parsed as a MacauPass first to learn its logical card ID.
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

		@Override
		protected void pay(Card card) throws CardReaderException {
			// The amount is sent in tenths. For example, 12.30 gives 123; intValue drops any finer
			// fraction.
			int rv = deduct("DEDUCT," + amount.multiply(BigDecimal.TEN).intValue(), card);
			// poll only returns a MacauPass or a QuickPass.
			if (card instanceof MacauPass) ((MacauPass) card).updateRV(rv);
			else ((QuickPass) card).updateRV(rv);
		}
	}
}
