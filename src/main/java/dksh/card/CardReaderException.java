package dksh.card;

import dksh.DeviceType;

/**
 * Exception raised by card readers. Errors from a reader, including
 * threading jobs, are delivered through this <code>CardReaderException</code>
 * class.
 * <p>
 * The message is taken from {@link CardError#getMessage(int)} for the error code.
 */
public class CardReaderException extends Exception {

	private final int id;
	private final DeviceType devType;
	private final CardType cardType; // MIFARE / OCTOPUS etc...
	private final int errorCode;

	/**
	 * Create exception without reader ID.
	 */
	public CardReaderException(DeviceType devType, CardType cardType,
			int errorCode) {
		// -1 marks the reader ID as unknown.
		this(-1, devType, cardType, errorCode);
	}

	/**
	 * Create exception with reader ID.
	 */
	public CardReaderException(int readerID, DeviceType devType,
			CardType cardType, int errorCode) {
		// The message comes from the error code, so the same code always gives the same text.
		super(CardError.getMessage(errorCode));

		this.id = readerID;
		this.devType = devType;
		this.cardType = cardType;
		this.errorCode = errorCode;
	}

	public int getID() {
		return this.id;
	}

	public DeviceType getDeviceType() {
		return this.devType;
	}

	public CardType getCardType() {
		return this.cardType;
	}

	public int getErrorCode() {
		return this.errorCode;
	}

}
