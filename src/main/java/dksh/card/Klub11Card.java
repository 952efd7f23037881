package dksh.card;

import dksh.DeviceType;
import dksh.debug.Debug;
import dksh.debug.DebugItem;

/**
 * Klub.11 membership card read from a magnetic stripe.
 * <p>
 * The card data has six fields: zone (2 digits), card type (2), member number (8), check digit
 * (1, the Luhn digit of the member number), level (1) and issue number (2). The old cards carry
 * them on track 1 separated by "-", e.g. <code>01-01-00001234-4-2-01</code>; the new cards carry
 * them on track 2 separated by "=", e.g. <code>01=01=00001234=4=2=01</code>. Start and end
 * sentinels (%, ; and ?) may be present on either track.
 */
public class Klub11Card extends Card {

	private final String zone;
	private final String cardClass;
	private final String memberNumber;
	private final int level;
	private final int issue;

	/**
	 * @param cardData old (track 1) or new (track 2) card data
	 * @param readerType reader that read the card, for the error report
	 * @throws CardReaderException 300001 when the data is not a valid Klub.11 card
	 */
	public Klub11Card(String cardData, DeviceType readerType) throws CardReaderException {
		this.type = CardType.KLUB11;
		String[] fields = split(cardData);
		if (null == fields) {
			Debug.setLog(DebugItem.CARD, 4, "Klub11 card data invalid");
			throw new CardReaderException(readerType, CardType.KLUB11, 300001);
		}
		zone = fields[0];
		cardClass = fields[1];
		memberNumber = fields[2];
		// split has already checked that these fields are all digits, so the parse cannot fail.
		level = Integer.parseInt(fields[4]);
		issue = Integer.parseInt(fields[5]);
		this.textid = memberNumber;
		// The eight-digit member number is both the text ID and the numeric ID.
		this.id = Long.parseLong(memberNumber);
	}

	/**
	 * Old card format on track 1: fields separated by "-".
	 */
	public static boolean isKlub11Card(String track1) {
		// split accepts either separator. The "-" test is what limits this check to the old
		// format.
		return null != track1 && strip(track1).contains("-") && null != split(track1);
	}

	/**
	 * New card format on track 2: fields separated by "=".
	 */
	public static boolean isNewKlub11Card(String track2) {
		return null != track2 && strip(track2).contains("=") && null != split(track2);
	}

	private static String strip(String data) {
		String s = data.trim();
		if (s.startsWith("%") || s.startsWith(";")) s = s.substring(1);
		if (s.endsWith("?")) s = s.substring(0, s.length() - 1);
		return s;
	}

	/**
	 * Returns the six fields, or null when the lengths, digits or check digit do not match.
	 */
	private static String[] split(String data) {
		if (null == data) return null;
		// A limit of -1 keeps trailing empty fields, so a missing last field fails the length
		// check.
		String[] f = strip(data).replace('=', '-').split("-", -1);
		if (f.length != 6) return null;
		int[] lengths = { 2, 2, 8, 1, 1, 2 };
		for (int i = 0; i < 6; i++) {
			if (f[i].length() != lengths[i] || !f[i].matches("[0-9]+")) return null;
		}
		// The check digit covers the member number only.
		if (luhnDigit(f[2]) != f[3].charAt(0) - '0') return null;
		return f;
	}

	/**
	 * Luhn check digit of a number, e.g. 4 for 00001234.
	 */
	private static int luhnDigit(String number) {
		int sum = 0;
		// Doubling starts at the rightmost digit because the check digit is kept apart. For
		// 00001234, 4→8, 3, 2→4, 1 gives a sum of 16, so the digit is 4.
		boolean dbl = true;
		for (int i = number.length() - 1; i >= 0; i--) {
			int d = number.charAt(i) - '0';
			if (dbl) {
				d *= 2;
				if (d > 9) d -= 9;
			}
			sum += d;
			dbl = !dbl;
		}
		// The outer % 10 makes a sum that is a multiple of 10 give 0, not 10.
		return (10 - sum % 10) % 10;
	}

	void printDetails(CardReader reader) {
		reader.log(7, "Klub Zone    : " + zone);
		reader.log(7, "Klub Class   : " + cardClass);
		reader.log(7, "Member No.   : " + memberNumber);
		reader.log(7, "Level        : " + level);
		reader.log(7, "Issue No.    : " + issue);
	}
}
