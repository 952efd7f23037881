package dksh.card;

import dksh.DeviceType;
import dksh.debug.Debug;
import dksh.debug.DebugItem;
import dksh.util.FileOperation;
import dksh.util.StringTool;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The <code>MacauPass</code> object that stores data about a Macau Pass.
 * <p>
 * One MacauPass contains a card ID, a logical card ID, value information, and
 * transaction history.
 */
public class MacauPass extends Card {
	/** The value of the logical card ID for a QuickPass. */
	final static String LOGIC_CARD_ID_FOR_QUICKPASS = "FFFFFFFF";
	/** The remaining value of the MacauPass. */
	private int presentRV;
	/** The remaining value of the MacauPass before transaction. */
	private int originalRV;
	/** The logical card ID of the MacauPass. */
	private String logicCardID = "00000000";
	/**
	 * The transaction history data. Each string is filled with information of
	 * one transaction, separated by commas.
	 */
	private String[] history;
	/**
	 * Raw source data of the polled card, filled when the card is created after
	 * a card is polled, as opposed to being un-polled.
	 */
	byte[] pollData;

	/**
	 * Creates a MacauPass from poll data.
	 * <p>
	 * The poll data are separated with commas:<br>
	 * <ul>
	 * <li>element 0 ➜ textID<br>
	 * <li>element 1 ➜ logic card ID<br>
	 * </ul>
	 * Any "&lt;" characters in these elements are removed.
	 * 
	 * @param pollData
	 *            Raw poll data.
	 * @param remainsValue
	 *            Remain value of the card.
	 * @param readerType
	 *            Device type.
	 * @throws CardReaderException
	 *             If poll data can't be parsed.
	 */
	public MacauPass(byte[] pollData, int remainsValue, DeviceType readerType)
			throws CardReaderException {
		boolean withErr = false;
		try {
			this.type = CardType.MACAUPASS;
			// Poll data is split on commas; element 0 is the text ID and element 1 the logical
			// card ID. Fewer than two elements throws an index exception, which is caught below
			// and reported as error 300001.
			String data[] = (new String(pollData)).split(",");
			this.textid = data[0].replaceAll("<", "");
			if ("".equals(this.textid)) {
				throw new CardReaderException(readerType, CardType.MACAUPASS,
						300001);
			}
			// The text ID must be a decimal number after "<" removal; anything else fails parsing
			// here and ends in error 300001.
			this.id = Long.parseLong(this.textid, 10);

			this.logicCardID = data[1].replaceAll("<", "");
			if ("".equals(this.logicCardID)) {
				throw new CardReaderException(readerType, CardType.MACAUPASS,
						300001);
			}
			// The logical ID is upper-cased and padded at the head with "0" to 8 characters, so
			// that a short ID compares equal in form to LOGIC_CARD_ID_FOR_QUICKPASS.
			this.logicCardID = StringTool.adjustLength(
					this.logicCardID.toUpperCase(), 8,
					"head", "0");
			// Both presentRV and originalRV start at the polled value, so getDifferentRV() is zero
			// for a freshly polled card.
			setRV(remainsValue);
		} catch (CardReaderException cre) {
			// Rethrown so the reported device type is readerType even when the inner exception was
			// raised with another one.
			throw new CardReaderException(readerType, CardType.MACAUPASS,
					cre.getErrorCode());
		} catch (Exception e) {
			logRawData(pollData);
			Debug.setLog(DebugItem.CARD, e);
			throw new CardReaderException(readerType, CardType.MACAUPASS,
					300001);
		}
		// History parsing runs separately so that a malformed history only logs an error and still
		// leaves a usable card; the ID and RV parse above are mandatory.
		try {
			setHistory(pollData);
		} catch (Exception e) {
			withErr = true;
			logRawData(pollData);
			Debug.setLog(DebugItem.CARD, e);
		}
		
		if (withErr) {
			Debug.setLog(DebugItem.CARD, 4,
					"MacauPass created from poll with error : " + this.textid
							+ " , " + this.logicCardID + " , rv = "
							+ remainsValue);
		} else {
			Debug.setLog(DebugItem.CARD, 8,
					"MacauPass created from poll : " + this.textid + " , "
							+ this.logicCardID + " , rv = " + remainsValue);
		}
	}

	/**
	 * Create a MacauPass object from an add/deduct/activate transaction.
	 * <p>
	 * The <code>presentRV</code> is initialized with the new RV, and the
	 * <code>originalRV</code> is initialized with the new RV minus the signed
	 * transaction value.
	 * 
	 * @param remainsValue
	 *            New RV value after transaction.
	 * @param lastTransValue
	 *            Value of transaction.
	 * @param textId
	 *            Card ID.
	 * @param logicID
	 *            Logic card ID.
	 * @param readerType
	 *            Device type.
	 * @throws CardReaderException
	 *             If the data can't be parsed.
	 */
	MacauPass(int remainsValue, String lastTransValue, String textId,
			String logicID, DeviceType readerType) throws CardReaderException {
		try {
			this.type = CardType.MACAUPASS;
			this.textid = textId.replaceAll("<", "");
			if ("".equals(this.textid)) {
				throw new CardReaderException(readerType, CardType.MACAUPASS,
						300001);
			}
			this.id = Long.parseLong(this.textid, 10);

			this.logicCardID = logicID.replaceAll("<", "");
			if ("".equals(this.logicCardID)) {
				throw new CardReaderException(readerType, CardType.MACAUPASS,
						300001);
			}
			this.logicCardID = this.logicCardID.toUpperCase();
			// The value before the transaction is derived as remainsValue minus the signed
			// lastTransValue. For example, "-100" and 200 give 300, which becomes originalRV,
			// while presentRV becomes 200.
			BigDecimal oriValue = new BigDecimal(lastTransValue);
			oriValue = new BigDecimal(remainsValue).subtract(oriValue);
			// setRV must come before updateRV, because updateRV moves the current presentRV into
			// originalRV.
			setRV(oriValue.intValue());
			updateRV(remainsValue);
		} catch (CardReaderException cre) {
			throw new CardReaderException(readerType, CardType.MACAUPASS,
					cre.getErrorCode());
		} catch (Exception e) {
			Debug.setLog(DebugItem.CARD, e);
			throw new CardReaderException(readerType, CardType.MACAUPASS,
					300001);
		}
		
		Debug.setLog(DebugItem.CARD, 8,
				"MacauPass created from add/deduct/activate : " + this.textid
						+ " , " + this.logicCardID + " , rv = " + remainsValue);
	}

	/**
	 * Log poll data to a file as guard against corrupted poll data. The file is
	 * named as "log/MacauPassRaw yyyy-MM-dd HHmmss.dat". Data in string and
	 * hex form are all logged.
	 * 
	 * @param pollData
	 *            Raw poll data.
	 */
	private static void logRawData(byte[] pollData) {
		try {
			String filename = 
				"MacauPassRaw " + (new SimpleDateFormat("yyyy-MM-dd HHmmss")).format(new Date()) + ".dat";
			String data = "--------------- Poll Data ---------------\r\n";
			data += new String(pollData);
			data += "\r\n\r\n--------------- Hex Data ---------------\r\n";
			int i = 0;
			// Integer.toHexString sign-extends negative bytes, so a byte such as 0x9A prints as
			// "FFFFFF9A" rather than two digits; padding only affects values below 0x10.
			for (byte pollDat : pollData) {
				data += StringTool.adjustLength(Integer.toHexString(pollDat)
						.toUpperCase(), 2, "head", "0");
				// A line break is inserted after every 15 bytes.
				if (++i == 15) {
					data += "\r\n";
					i = 0;
				}
			}
			FileOperation.writeFile(new File("log", filename), data);
		} catch (IOException ioe) {
			Debug.setLog(DebugItem.CARD, ioe);
		}
	}

	/**
	 * Set the original remain value of the MacauPass.
	 * 
	 * @param remainsValue
	 *            The original remain value.
	 */
	protected void setRV(int remainsValue) {
		this.presentRV = remainsValue;
		this.originalRV = remainsValue;
	}

	/**
	 * Update remain value of the card. The <code>presentRV</code> gets updated
	 * with <code>newValue</code>. And <code>presentRV</code> gets archieved in
	 * <code>originalRV</code>.
	 * 
	 * @param newValue
	 *            The new RV value of the card.
	 */
	protected void updateRV(int newValue) {
		this.originalRV = this.presentRV;
		this.presentRV = newValue;
	}

	/**
	 * Inquiry logical card ID of the card.
	 * 
	 * @return The logical card ID of the card.
	 */
	public String getLogicCardID() {
		return this.logicCardID;
	}

	/**
	 * Inquiry the remain value of the card. The stored value is divided by 10
	 * to return the recognized amount.
	 * 
	 * @return The remain value of the card.
	 */
	public BigDecimal getRV() {
		// Stored values are in tenths; 1234 returns 123.4.
		return new BigDecimal(this.presentRV).divide(new BigDecimal(10));
	}

	/**
	 * Inquiry the max. possible value of the card. It is the same as
	 * <code>getRV()</code>.
	 * 
	 * @return The max possible value of the card.
	 */
	public BigDecimal getMaxRV() {
		return getRV();
	}

	/*
	 * Convenience methods.
	 */
	/**
	 * Inquiry the remain value of the card, as string.
	 * <p>
	 * This function ensures a "XX.0" style string is returned if the amount is
	 * round.
	 * 
	 * @return The remain value string.
	 */
	public String getRVString() {
		// BigDecimal.toString of a whole division result has no decimal point, so 1230 gives "123"
		// and is turned into "123.0" below.
		String str = getRV().toString();
		if (str.contains(".")) {
			return str;
		}
		return str + ".0";
	}

	/**
	 * Inquiry the original remain value, before card was used for the
	 * transaction.
	 * 
	 * @return The original remain value.
	 */
	public BigDecimal getOriginalRV() {
		return new BigDecimal(this.originalRV).divide(BigDecimal.TEN);
	}

	/**
	 * Inquiry the original remain value, as string.
	 * <p>
	 * This function ensures a "XX.0" style string is returned if the amount is
	 * round.
	 * 
	 * @return The original remain value.
	 */
	public String getOriginalRVString() {
		String str = (new BigDecimal(this.originalRV)).divide(BigDecimal.TEN)
				.toString();
		if (str.contains(".")) {
			return str;
		}
		return str + ".0";
	}

	/**
	 * Inquiry the amount just deducted from the card.
	 * 
	 * @return Amount just deducted from the card.
	 */
	public BigDecimal getDifferentRV() {
		// Positive when the card was debited and negative when value was added.
		return getOriginalRV().subtract(getRV());
	}

	/**
	 * Inquiry the amount just deducted from the card as string.
	 * <p>
	 * This function ensures a "XX.0" style string is returned if the amount is
	 * round.
	 * 
	 * @return Amount just deducted from the card.
	 */
	public String getDifferentRVString() {
		String str = getDifferentRV().toString();
		if (str.contains(".")) {
			return str;
		}
		return str + ".0";
	}

	/**
	 * Set the transaction history data of the MacauPass.
	 * 
	 * @param _pollData
	 *            The raw data polled from the card.
	 * @throws CardReaderException
	 *             If the data can't be parsed.
	 */
	protected void setHistory(byte[] _pollData) throws CardReaderException {
		try {
			// Defaults to length - 1 when no terminator is found, so the last byte is dropped.
			int nullIndex = _pollData.length - 1;
			for (int i = 0; i < _pollData.length; i++) {
				// A 0x00 byte ends the data at its own index, so bytes before it are kept.
				if (_pollData[i] == 0x0) {
					nullIndex = i;
					Debug.setLog(DebugItem.CARD, 8,
							"MacauPass Null Index : " + nullIndex);
					break;
				}
				// A '<' (0x3C) byte also ends the data, keeping every byte before it.
				if (_pollData[i] == 0x3C) {
					nullIndex = i;
					Debug.setLog(DebugItem.CARD, 8,
							"MacauPass Null Index : " + nullIndex);
					break;
				}
			}
			pollData = new byte[nullIndex];
			System.arraycopy(_pollData, 0, pollData, 0, pollData.length);
			String pollString = new String(pollData);
			Debug.setLog(DebugItem.CARD, 8,
					"MacauPass Raw String : " + pollString);
			// The split result is discarded, so history is never filled here and getHistory()
			// returns null.
			pollString.split(",");
		} catch (Exception e) {
			throw new CardReaderException(DeviceType.MACAUPASS_READER,
					CardType.MACAUPASS, 300001);
		}
	}

	/**
	 * Inquiry the raw poll data.
	 * 
	 * @return The raw poll data.
	 */
	public byte[] getPollData() {
		return this.pollData;
	}

	/**
	 * Get the transaction history data in the MacauPass.
	 * 
	 * @return A <code>String</code> array of history data of every
	 *         transaction, or <code>null</code> if there is no history.
	 */
	public String[][] getHistory() {
		// history stays null unless it is set elsewhere.
		if (null == this.history) {
			return (String[][]) null;
		}
		String[][] historyTable = new String[history.length][];
		for (int i = 0; i < history.length; i++) {
			// Each entry splits into the columns given by getColumn().
			historyTable[i] = history[i].split(",");
		}
		return historyTable;
	}

	/**
	 * Get column names for the table displaying history data. 0 - Provider 1 -
	 * Amount 2 - Time 3 - Mach ID 4 - Service Info
	 * 
	 * @return Column names for a MacauPass table.
	 */
	public static String[] getColumn() {
		return new String[] { "Provider", "Amount", "Time", "Mach ID",
				"Serv. Info" };
	}
}
