/*
 * Decodes a Mifare stored-point card from a text record of 18 fields and exposes them. Amounts
 * (present value, negative limit, last-use amount) are stored as integers in tenths and returned
 * as BigDecimal divided by 10. Their string forms always show a decimal point. A session
 * difference is kept by pairing presentRV with originalRV: setRV sets both, and updateRV moves the
 * present value into originalRV before storing the new one.
 */
package dksh.card;

import dksh.DeviceType;

import java.math.BigDecimal;
import java.util.Calendar;

/**
 * Need 18 Items <br/>
 * |0.InternalCardID| 1.Master Fac|2.Present R.V.|3.Negative Limit|4.valid Date|5.S.P. type|6.reg|7.blk|8.act|9.use date
 * |10.use hour|11.use minute|12.use second|13.Usage Fac|14.Usage Dev|15.Deduct|16.in/out|17.?
 */
public class StoredPointCard extends MifareCard {

	private int internalCardId = 0;
	private int masterFac = 0;
	private int presentRV = 0;
	private int negLimit = 0;
	private Calendar expiryDate; // 4.valid Date
	private int spcType = 0; // 5.S.P. type
	private boolean regBit = false; // 6.reg
	private boolean blkBit = false; // 7.blk
	private boolean actBit = false; // 8.act
	private Calendar lastUse; // 9.use date 10.use hour 11.use minute 12.use second
	private int lastUseFac = 0; // 13.Usage Fac
	private int lastUseDev = 0; // 14.Usage Dev
	private int lastUseDeduct = 0; // 15.Deduct
	private int lastUseType = 0; // 16.in/out
	private int originalRV; // logic about session increase or decrease RV

	public StoredPointCard(String hexID, String cardInfo, DeviceType readerType) throws CardReaderException {
		this(hexID, cardInfo, readerType, true);
	}

	public StoredPointCard(String readId, String cardInfo, DeviceType readerType, boolean useHex) throws CardReaderException {
		super(readId, readerType, useHex, CardType.STORED_POINT);
		try {
			// Every '-' and every ',' is a separator. split drops trailing empty fields, so an
			// empty last field leaves fewer than 18 and the record is rejected. Field 17 is
			// counted but not read.
			String[] params = cardInfo.split("-|,");
			if (params.length != 18) {
				throw new CardReaderException(readerType, CardType.STORED_POINT, 300001);
			}
			this.internalCardId = Integer.parseInt(params[0]);
			this.masterFac = Integer.parseInt(params[1]);
			this.setRV(Integer.parseInt(params[2])); // Keep original value to calculate different
			this.negLimit = Integer.parseInt(params[3]);
			// Expiry is 1 Jan 2000 23:59:59.999 in the default time zone plus the field's day
			// count: 31 gives 1 Feb 2000 23:59:59.999.
			expiryDate = Calendar.getInstance();
			expiryDate.set(Calendar.MILLISECOND, 999);
			expiryDate.set(2000, Calendar.JANUARY, 1, 23, 59, 59);
			expiryDate.add(Calendar.DAY_OF_YEAR, Integer.parseInt(params[4]));
			this.spcType = Integer.parseInt(params[5]);
			this.regBit = ("1".equals(params[6]));
			this.blkBit = ("1".equals(params[7]));
			this.actBit = ("1".equals(params[8]));
			// Last use starts at midnight on 1 Jan 2000, and the day, hour, minute and second
			// fields are added in turn, so any overflow carries over: 1, 2, 3, 4 give 2 Jan 2000
			// 02:03:04.
			lastUse = Calendar.getInstance();
			lastUse.set(Calendar.MILLISECOND, 0);
			lastUse.set(2000, Calendar.JANUARY, 1, 0, 0, 0);
			lastUse.add(Calendar.DAY_OF_YEAR, Integer.parseInt(params[9]));
			lastUse.add(Calendar.HOUR_OF_DAY, Integer.parseInt(params[10]));
			lastUse.add(Calendar.MINUTE, Integer.parseInt(params[11]));
			lastUse.add(Calendar.SECOND, Integer.parseInt(params[12]));
			lastUseFac = Integer.parseInt(params[13]);
			lastUseDev = Integer.parseInt(params[14]);
			lastUseDeduct = Integer.parseInt(params[15]);
			lastUseType = Integer.parseInt(params[16]);
		} catch (Exception e) {
			throw new CardReaderException(readerType, CardType.STORED_POINT, 300001);
		}
	}

	public int getInternalCardID() {
		return internalCardId;
	}

	public int getMasterFac() {
		return masterFac;
	}

	protected void setRV(int rv) {
		presentRV = rv;
		originalRV = rv;
	}

	protected void updateRV(int rv) {
		originalRV = presentRV;
		presentRV = rv;
	}

	/**
	 * Dividing by 10 is always exact: 125 gives 12.5, and 120 gives 12 with scale 0, which is why
	 * the string forms append ".0".
	 */
	public BigDecimal getRV() {
		return new BigDecimal(presentRV).divide(new BigDecimal(10));
	}

	public String getRVString() {
		String str = getRV().toString();
		if (str.contains(".")) {
			return str;
		} else {
			return str + ".0";
		}
	}

	public BigDecimal getOriginalRV() {
		return new BigDecimal(originalRV).divide(new BigDecimal(10));
	}

	public String getOriginalRVString() {
		String str = new BigDecimal(originalRV).divide(new BigDecimal(10)).toString();
		if (str.contains(".")) {
			return str;
		} else {
			return str + ".0";
		}
	}

	/**
	 * Positive when the value went down: original 100 and present 75 give 10 - 7.5 = 2.5.
	 */
	public BigDecimal getDifferentRV() {
		return getOriginalRV().subtract(getRV());
	}

	public String getDifferentRVString() {
		String str = getDifferentRV().toString();
		if (str.contains(".")) {
			return str;
		} else {
			return str + ".0";
		}
	}

	public BigDecimal getNegativeLimit() {
		return new BigDecimal(negLimit).divide(new BigDecimal(10));
	}

	public String getNegativeLimitString() {
		String str = getNegativeLimit().toString();
		if (str.contains(".")) {
			return str;
		} else {
			return str + ".0";
		}
	}

	public Calendar getExpiryDate() {
		return expiryDate;
	}

	public boolean isExpired() {
		return (expiryDate.getTime().getTime() < System.currentTimeMillis());
	}

	public int getType() {
		return spcType;
	}

	public boolean getRegisterBit() {
		return regBit;
	}

	public boolean getBlockBit() {
		return blkBit;
	}

	public boolean getActivationBit() {
		return actBit;
	}

	public Calendar getLastUseTime() {
		return lastUse;
	}

	public int getLastUseFac() {
		return lastUseFac;
	}

	public int getLastUseDev() {
		return lastUseDev;
	}

	/**
	 * if lastUseType =1 then minus point else add point
	 */
	public int getLastUseType() {
		return lastUseType;
	}

	/**
	 * last use amount, without sign
	 */
	public BigDecimal getLastUseAmount() {
		return new BigDecimal(lastUseDeduct).divide(new BigDecimal(10));
	}

	/**
	 * with "+" or "-" sign
	 */
	public String getLastUseAmountString() {
		// Type 1 gives a "-" prefix and any other type "+": a deduct of 30 with type 1 gives
		// "-3.0".
		String str = getLastUseAmount().toString();
		if (str.contains(".")) {
			if (this.getLastUseType() == 1) {
				return "-" + str;
			} else {
				return "+" + str;
			}
		} else {
			if (this.getLastUseType() == 1) {
				return "-" + str + ".0";
			} else {
				return "+" + str + ".0";
			}
		}
	}
}
