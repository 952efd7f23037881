package dksh.card;

import dksh.DeviceType;
import dksh.debug.Debug;
import dksh.debug.DebugItem;
import dksh.util.StringTool;

/**
 * A simple Mifare card identified by its hardware card ID.
 * <p>
 * <code>MifareCard</code> does not contain an RV.
 */
public class MifareCard extends Card {
	/** Hex representation of card ID. */
	private final String hexTextid;

	/**
	 * Construct a <code>MifareCard</code> with a full card ID.
	 * 
	 * @param hexID
	 *            The card ID in hexadecimal form, padded to a hexadecimal
	 *            string of length 8.
	 */
	public MifareCard(String hexID, DeviceType readerType)
			throws CardReaderException {
		this(hexID, readerType, true);
	}

	/**
	 * Construct a <code>MifareCard</code> with card ID.
	 * 
	 * @param readId
	 *            The card ID that has been returned by a card reader.
	 * @param useHex
	 *            True if the readId is in hexadecimal form, false if it is in
	 *            decimal form
	 */
	public MifareCard(String readId, DeviceType readerType, boolean useHex)
			throws CardReaderException {
		this(readId, readerType, useHex, CardType.MIFARE);
	}

	protected MifareCard(String readId, DeviceType readerType, boolean useHex,
			CardType sonType) throws CardReaderException {
		try {
			this.type = sonType;
			if (useHex) {
				// The hex ID is padded to 8 characters with "0". The decimal text ID is taken from
				// the byte-swapped value, so the hex input and textid are in opposite byte orders.
				this.hexTextid = StringTool.adjustLength(readId, 8,
						0, "0");
				this.textid = getSwapTextID();
				this.id = Long.parseLong(this.textid);
			} else {
				// In decimal mode the hex ID is derived from the unswapped number, so textid and
				// hexTextid describe the same order. This differs from hex mode.
				this.id = Long.parseLong(readId);
				this.hexTextid = StringTool.adjustLength(Long.toString(
						this.id, 16).toUpperCase(), 8, 0,
						"0");
				this.textid = readId;
			}
		} catch (Exception e) {
			throw new CardReaderException(readerType, sonType,
					300001);
		}
	}

	/**
	 * Retrieve hexadecimal representation of the hardware card ID.
	 * 
	 * @return Hexadecimal card ID.
	 */
	public String getHexID() {
		return hexTextid;
	}

	/**
	 * Retrieve hexadecimal representation of the swapped hardware card ID.
	 * 
	 * @return Hexadecimal swapped card ID.
	 */
	public String getSwapHexID() {
		// Reverses byte pairs; "12345678" becomes "78563412". This requires hexTextid to be at
		// least 8 characters.
		return hexTextid.substring(6, 8) + hexTextid.substring(4, 6)
				+ hexTextid.substring(2, 4) + hexTextid.substring(0, 2);
	}

	/**
	 * The card ID with its byte order reversed.
	 */
	public long getSwapID() {
		return (Long.parseLong(getSwapHexID(), 16));
	}

	public String getSwapTextID() {
		return (StringTool.adjustLength(Long.toString(getSwapID()), 10,
				0, "0"));
	}

	/**
	 * Get SNB styled text ID, i.e. the last 9 digits of the <i>swapped</i> text
	 * ID, trimmed at <i>trim</i> head, and <i>padded</i> at tail with 0s.
	 * 
	 * @return SNB styled text ID.
	 */
	public String getSNBTextID() {
		String snbid = getSwapTextID();
		if (snbid.length() > 9) {
			snbid = snbid.substring(snbid.length() - 9);
		}
		// If the value is zero, this loop runs past the end and throws.
		while (snbid.charAt(0) == '0') {
			snbid = snbid.substring(1);
		}
		// Right-pads with zeros until the value is at least 9999999; "1234" becomes "12340000".
		while (Long.parseLong(snbid) < 9999999) {
			snbid = snbid + "0";
		}
		return snbid;
	}

	/**
	 * Get length of raw source data used to construct a Mifare card. This
	 * length can be used to discern what kind of Mifare card the source data
	 * represent.
	 * 
	 * @return Length of raw source data used to construct a Mifare card.
	 */
	public static int getCardDataLength() {
		return 12;
	}

	/**
	 * Check if the source data suits construction of a MifareCard object.
	 * 
	 * @param byteData
	 *            Raw source data of the card.
	 * @return True if the source data suits construction of a
	 *         <code>MifareCard</code> object.
	 */
	public static boolean isValidCard(byte[] byteData) {
		// Framing is byte 0 = STX (2), bytes 1 to 8 = 8 hex ID characters, then CR LF ETX.
		return (byteData.length == MifareCard.getCardDataLength()
				&& byteData[0] == 2 && byteData[9] == 13 && byteData[10] == 10 && byteData[11] == 3);
	}

	/**
	 * Get a <code>MifareCard</code> object from raw source data. The source
	 * data is polled off the card by a <code>CardReader</code> and forwarded
	 * to here.
	 * 
	 * @param byteData
	 *            Raw source data of the card.
	 * @param readerType
	 *            Device type.
	 * @return A <code>MifareCard</code> object. <code>null</code> if any
	 *         exception occurs.
	 */
	public static MifareCard getCard(byte[] byteData, DeviceType readerType) {
		return getCard(byteData, readerType, CardType.MIFARE);
	}

	public static MifareCard getCard(byte[] byteData, DeviceType readerType,
			CardType targetCardType) {
		try {
			String card = "";
			// Only bytes 1 to 8 are taken as ID characters. A shorter array throws, and null is
			// returned.
			for (int i = 1; i < 9; i++) {
				card = card + new Character((char) byteData[i]).toString();
			}
			MifareCard mifareCard;
			switch (targetCardType) {
			case RECYCLE_MIFARE:
				mifareCard = new RecycleMifareCard(card, readerType);
				break;
			case MIFARE:
			default:
				mifareCard = new MifareCard(card, readerType);
				break;
			}
			return mifareCard;
		} catch (Exception e) {
			Debug.setLog(DebugItem.CARD, e);
			return null;
		}
	}
}
