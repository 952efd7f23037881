/*
 * Builds a Mifare card of type ONE_LINK that also holds fields parsed from cardInfo: a master
 * facility, the last-used ZR code and facility, and an original card ID.
 */
package dksh.card;

import dksh.DeviceType;

public class OneLinkCard extends MifareCard {
	private int lastUseZR = 0 , lastUseFac = 0 , masterFac = 0;
	private String oriCardId = "0";

	public OneLinkCard(String hexID, String cardInfo, DeviceType readerType) throws CardReaderException {
		this(hexID,cardInfo,readerType,true);
	}
	
	public OneLinkCard(String readId, String cardInfo, DeviceType readerType, boolean useHex) throws CardReaderException {
		super(readId,readerType,useHex,CardType.ONE_LINK);
		try {
			// The fields are split on '-' or ','. Exactly five are required and the fifth is
			// unused, e.g. "12-3-45-9876,0" gives masterFac 12, ZR 3, facility 45, ID "9876". Any
			// failure becomes error 300001.
			String params[] = cardInfo.split("-|,");
			if ( params.length != 5 ) throw new CardReaderException(readerType,CardType.ONE_LINK,300001);
			masterFac = Integer.parseInt(params[0]);
			lastUseZR = Integer.parseInt(params[1]);
			lastUseFac = Integer.parseInt(params[2]);
			oriCardId = params[3];
		} catch (Exception e) {
			throw new CardReaderException(readerType,CardType.ONE_LINK,300001);
		}
	}
	
	/**
	 * Records the ZR code and facility of the latest use, replacing the values parsed at
	 * construction.
	 */
	void setUpdated(int zrCode , int facKey) {
		lastUseZR = zrCode;
		lastUseFac = facKey;
	}
	
	public int getMasterFac() {
		return masterFac;
	}
	
	public int getLastUseZR() {
		return lastUseZR;
	}
	
	public int getLastUseFac() {
		return lastUseFac;
	}
	
	public String getOriginalCardID() {
		return oriCardId;
	}

}
