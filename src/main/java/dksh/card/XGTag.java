/*
 * Builds an XG tag card whose id is the reader's id passed to StringTool.adjustLength with target
 * 16 and fill "0"; any failure becomes CardReaderException 300001.
 */
package dksh.card;

import dksh.DeviceType;
import dksh.util.StringTool;

/**
 * XG Tag
 * 
 */

public class XGTag extends Card {
	
	private final String hexTextid;
	
	protected XGTag(String readId, DeviceType readerType) throws CardReaderException {
		try {
			this.type = CardType.XG_TAG;
			this.hexTextid = StringTool.adjustLength(readId, 16, 0, "0");
			this.textid = this.hexTextid;
		}
		catch (Exception e) {
			throw new CardReaderException(readerType, CardType.XG_TAG, 300001);
		}
	}
	
	public String getHexID() {
		return this.hexTextid;
	}

}
