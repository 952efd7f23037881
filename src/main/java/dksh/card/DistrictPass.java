/*
 * Mifare card that also keeps its last-use ZR and Fac values, parsed from a card info string.
 */
package dksh.card;

import dksh.DeviceType;

public class DistrictPass extends MifareCard{

	private int lastUseZR = 0;
	private int lastUseFac = 0;
	
	
	public DistrictPass(String hexID, String cardInfo, DeviceType readerType) throws CardReaderException {
		this(hexID,cardInfo,readerType,true);
	}
	
	public DistrictPass(String readId, String cardInfo, DeviceType readerType, boolean useHex) throws CardReaderException {
		super(readId, readerType,useHex,CardType.DISTRICT_PASS);
		try{
			
			// Splits on - or , and needs exactly three parts. For example, 12-34,56 gives ZR 12
			// and Fac 34, and the third part is ignored. Any other count, or a part that is not a
			// number, throws the same CardReaderException.
			String[] params = cardInfo.split("-|,");
			if(params.length == 3){
				lastUseZR = Integer.parseInt(params[0]);
				lastUseFac = Integer.parseInt(params[1]);
			}else{
				throw new CardReaderException(readerType, CardType.DISTRICT_PASS, 300001);
			}
		}
		catch(Exception e){
			throw new CardReaderException(readerType, CardType.DISTRICT_PASS, 300001);
		}
	}
	
	void setUpdated(int zrCode, int facKey){
		lastUseZR = zrCode;
		lastUseFac = facKey;
	}
	
	public int getLastUseZR(){
		return lastUseZR;
	}
	
	public int getLastUseFac(){
		return lastUseFac;
	}
	
}
