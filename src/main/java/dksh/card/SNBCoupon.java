/*
 * Recognizes and decodes a three-track magnetic coupon. The static isCoupon method checks track
 * prefixes, lengths and a type code. The constructor then reads fixed character positions from
 * track 1 and track 3 into final fields. Single-character fields are decoded as base-36 digits
 * through getValue, and two-, four- and five-digit fields are parsed as decimal. Any parse failure
 * in the constructor becomes a CardReaderException, so every constructed coupon has all of its
 * fields set.
 */
package dksh.card;

import dksh.DeviceType;
import dksh.debug.Debug;
import dksh.debug.DebugItem;
import dksh.util.StringTool;

import java.util.Calendar;

/**
 * S&B Coupon
 */
public class SNBCoupon extends Card {

	/**
	 * Base year for one-character year fields: getYear('A') gives 1990 + 10 = 2000.
	 */
	private static final int REF_YEAR = 1990;
	/**
	 * Target length passed to StringTool.adjustLength for the text id; "02" plus 21 track-3
	 * characters comes to 23 characters before adjustment.
	 */
	private static final int COUPON_EPAN_LENGTH = 27;

	private final Calendar expiryDate;
	private final Calendar lastActionDate;
	private final int present;
	private final int fac;
	private final int fackey;
	private final int company;
	private final int owner;
	private final int profile;
	private final int subType;
	private final int couponValueInSeconds;
	private final boolean used;
	private final String[] trackData;

	/**
	 * Needs at least three non-null tracks. The checks run in this order: track 2 prefix, track 1
	 * prefix, track 1 length 36, track 3 length 50, then "06" at track-3 positions 17 and 18. Only
	 * the first failing check is logged, at level 8.
	 */
	public static boolean isCoupon(String[] trackData) {
		if (!trackData[1].startsWith("N")) {
			Debug.setLog(DebugItem.CARD, 8, "S&B Coupon Checking : Track 2 not blank");
			return false;
		}
		if (!trackData[0].startsWith("P")) {
			Debug.setLog(DebugItem.CARD, 8, "S&B Coupon Checking : Track 1 not starts with P");
			return false;
		}
		if (trackData[0].length() != 36) {
			Debug.setLog(DebugItem.CARD, 8, "S&B Coupon Checking : Track 1 length not match");
			return false;
		}
		if (trackData[2].length() != 50) {
			Debug.setLog(DebugItem.CARD, 8, "S&B Coupon Checking : Track 3 length not match");
			return false;
		}
		if (!"06".equals(trackData[2].substring(17, 19))) {
			Debug.setLog(DebugItem.CARD, 8, "S&B Coupon Checking : Track 3 not coupon type");
			return false;
		}
		return true;
	}

	/**
	 * Reads one base-36 digit. '0'..'9' give 0..9, and 'A'..'Z' give 10..35 because '7' is ten
	 * code points below 'A' ('C' - '7' = 12); lowercase and any other character throw.
	 */
	public static int getValue(char data) throws Exception {
		if (data >= '0' && data <= '9') {
			return (data - '0');
		} else if (data >= 'A' && data <= 'Z') {
			return data - '7';
		} else {
			throw new Exception();
		}
	}

	public static int getYear(char data) throws Exception {
		return REF_YEAR + getValue(data);
	}

	/**
	 * parse the coupon from the three tracks
	 */
	public SNBCoupon(String[] trackData, DeviceType readerType) throws CardReaderException {
		this.type = CardType.SNBCOUPON;
		this.trackData = trackData;
		try {
			this.textid = StringTool.adjustLength("02" + trackData[2].substring(8, 29), COUPON_EPAN_LENGTH, "tail", "?");
			this.id = Long.parseLong(trackData[2].substring(24, 29));

			// Day 1 is set first so the calendar sits in the target month before getActualMaximum
			// is asked; keeping today's day of month could roll a 31st into the next month.
			// Example: track-1 characters 'A','C' give year 2000 and month index 11, so expiry is
			// 31 Dec 2000 23:59:59.999.
			expiryDate = Calendar.getInstance();
			expiryDate.set(Calendar.MILLISECOND, 999);
			expiryDate.set(getYear(trackData[0].charAt(1)), getValue(trackData[0].charAt(2)) - 1, 1, 23, 59, 59);
			int maxDay = expiryDate.getActualMaximum(Calendar.DAY_OF_MONTH);
			expiryDate.set(getYear(trackData[0].charAt(1)), getValue(trackData[0].charAt(2)) - 1, maxDay, 23, 59, 59);

			// Year, month, day and hour are single base-36 characters (day 31 is 'V', hour 23 is
			// 'N'), while minutes are two decimal digits. Seconds are zeroed, but milliseconds
			// keep the current clock value.
			lastActionDate = Calendar.getInstance();
			lastActionDate.set(getYear(trackData[0].charAt(3)), getValue(trackData[0].charAt(4)) - 1, getValue(trackData[0].charAt(5)),
					getValue(trackData[0].charAt(6)), Integer.parseInt(trackData[0].substring(7, 9)), 0);

			present = Integer.parseInt(trackData[0].substring(9, 13));
			fac = Integer.parseInt(trackData[0].substring(13, 17));
			// Duration built from days (two digits), hours (one base-36 character) and minutes
			// (two digits): "01", '2', "30" give 86400 + 7200 + 1800 = 95400 seconds.
			int value = 0;
			value += (86400 * Integer.parseInt(trackData[0].substring(25, 27)));
			value += (3600 * getValue(trackData[0].charAt(27)));
			value += (60 * Integer.parseInt(trackData[0].substring(28, 30)));
			couponValueInSeconds = value;
			used = ('1' == trackData[0].charAt(31));

			// Track-3 fields. The id above comes from positions 24 to 28, which also fall inside
			// the text id slice.
			owner = Integer.parseInt(trackData[2].substring(13, 17));
			company = Integer.parseInt(trackData[2].substring(19, 24));
			fackey = Integer.parseInt(trackData[2].substring(31, 35));
			profile = Integer.parseInt(trackData[2].substring(35, 40));
			subType = Integer.parseInt(trackData[2].substring(40, 42));
		} catch (Exception e) {
			Debug.setLog(DebugItem.CARD, e);
			throw new CardReaderException(readerType, this.type, 300001);
		}
	}

	/**
	 * Out-of-range track numbers are clamped: 0 or less returns track 1, and 3 or more returns
	 * track 3.
	 */
	public String getTrackData(int track1to3) {
		if (track1to3 <= 1) {
			return trackData[0];
		} else if (track1to3 >= 3) {
			return trackData[2];
		} else {
			return trackData[1];
		}
	}

	public byte[][] getTrackData() {
		// Each track is encoded with the platform default charset.
		byte[][] data = new byte[3][];
		data[0] = trackData[0].getBytes();
		data[1] = trackData[1].getBytes();
		data[2] = trackData[2].getBytes();
		return data;
	}

	void printDetails(CardReader reader) {
		reader.log(7, "Expiry       : " + expiryDate.getTime());
		reader.log(7, "Last Action  : " + lastActionDate.getTime());
		reader.log(7, "Coupon Epan  : " + this.textid);
		reader.log(7, "Coupon No.   : " + this.id);
		reader.log(7, "Coupon Value : " + couponValueInSeconds);
		reader.log(7, "Coupon Used  : " + used);
		reader.log(7, "Company      : " + company);
		reader.log(7, "Profile      : " + profile);
		reader.log(7, "Sub-Type     : " + subType);
		reader.log(7, "Owner        : " + owner);
		reader.log(7, "Present      : " + present);
		reader.log(7, "Fac.         : " + fac);
		reader.log(7, "Fac. Key     : " + fackey);
	}

	/**
	 * Returns the stored Calendar itself, so a caller that changes it also changes this coupon's
	 * expiry and the result of isExpired.
	 */
	public Calendar getExpiryDate() {
		return expiryDate;
	}

	public boolean isExpired() {
		return (expiryDate.getTime().getTime() < System.currentTimeMillis());
	}

	public Calendar getLastAction() {
		return lastActionDate;
	}

	public int getPresent() {
		return present;
	}

	public int getFac() {
		return fac;
	}

	public int getFacKey() {
		return fackey;
	}

	public int getCompany() {
		return company;
	}

	public int getCouponValue() {
		return couponValueInSeconds;
	}

	public boolean isUsed() {
		return used;
	}
}
