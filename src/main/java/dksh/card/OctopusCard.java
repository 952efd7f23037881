/*
 * Builds an Octopus card either from a reader's poll reply or from a known id and value. It keeps
 * the remaining value, customer details, transfer and add-value info, and a ten-entry service log.
 * The poll constructor cuts the reply at its terminator, splits it on commas and reads the card id
 * from a field chosen by useEx and subCom. setHistory then parses the same bytes again for
 * customer data, transfer ids and, for subCom 2, the log. Values are held as integer tenths and
 * returned as BigDecimal dollars, while log entries are stored as comma-joined strings that the
 * three history views split again.
 */
package dksh.card;

import dksh.DeviceType;
import dksh.debug.Debug;
import dksh.debug.DebugItem;
import dksh.util.FileOperation;
import dksh.util.StringTool;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class OctopusCard extends dksh.card.Card{
	
    /**
     * Old card id, set by setHistory only when the reply carries a non-zero one; isTransferred
     * reports whether it is set.
     */
    private String exCardId = null;

	private String exManuId = null;
	
	/**
	 * Filled only by setExtraAddValueInfo, together with the type and machine below.
	 */
	private Date lastAddValueDate = null;
	
	private OctopusAddValueType lastAddValueType = null;
	
	private String lastAddValueMachine = null;
	
	private String alertMessage = null;
	
	/**
	 * Values are in tenths; originalRV holds the value before the last updateRV, so the two differ
	 * by the amount just charged.
	 */
	private int presentRV;
	private int originalRV;
	private int cardClass;
	private int language;
	/**
	 * Each available autopay adds 50 to getMaxRV.
	 */
	private int availableAutopayCount;
	private String octopusType;
	private String avMach;
	private String manuId = "";
	
	/**
	 * Ten log slots, each "terminal,amount,time,machine,servInfo"; slots that are never filled
	 * keep this empty five-field form.
	 */
	private final String[] history = new String[]{",,,,",
												  ",,,,",
												  ",,,,",
												  ",,,,",
												  ",,,,",
												  ",,,,",
												  ",,,,",
												  ",,,,",
												  ",,,,",
												  ",,,,"};
	
	/**
	 * Reply bytes up to the terminator; set by the poll constructor and again by setHistory, and
	 * left null for cards built from an id.
	 */
	private byte[] cardData;
	
	private String cardString;
	
	public OctopusCard(byte[] pollData, boolean useEx, int subCom, int remainsValue, DeviceType readerType)
		throws CardReaderException{
		
		boolean withErr = false;
		
		try{
			this.type = CardType.OCTOPUS;
		
			// The reply ends at the first zero byte, or just before the first 0x3C byte, which
			// also drops the byte in front of it; with neither, the last byte is dropped. For
			// example, the bytes 'a','b',0x3C give the one-byte payload "a".
			int nullIndex = pollData.length-1;
			for(int i=0; i<pollData.length; i++){
				if(pollData[i]==0){
					nullIndex = i;
					break;
				}
				if(pollData[i]==(byte)0x3C){
					nullIndex = i-1;
					break;
				}
			}
			
			this.cardData = new byte[nullIndex];
			System.arraycopy(pollData, 0, this.cardData, 0, this.cardData.length);
			
			this.cardString = new String(this.cardData);
			
			String[] data = this.cardString.split(",");
			
			// With useEx, subCom 0 lays out oldId,cardId,customer and subCom 1 and 2 lay out
			// oldId,oldManuId,cardId,customer,manuId,...; without useEx the id comes first.
			if(useEx){
				switch(subCom){
					case 0:
						//Card id is the second field
						this.textid = data[1];
						break;
					case 1:
						//Card id follows the old card id and old manufacturer id
						this.textid = data[2];
						break;
					case 2:
						//Card id follows the old card id and old manufacturer id
						this.textid = data[2];
						break;
				}
			}else{
				//Card id is the first field
				this.textid = data[0];
			}
			
			// An empty id field is rejected with the same code as any other parse failure.
			if("".equals(this.textid))
				throw new CardReaderException(readerType, CardType.OCTOPUS, 300001);
			
			// A non-numeric id falls into the generic catch below, which dumps the raw reply
			// before rethrowing.
			this.id = Long.parseLong(this.textid,10);
			
			// remainsValue is in tenths; setting both values makes getDifferentRV start at zero.
			this.setRV(remainsValue);
		}catch(CardReaderException cre){
			// Rethrown with the caller's reader type, keeping the original error code.
			throw new CardReaderException(readerType, CardType.OCTOPUS, cre.getErrorCode());
		}catch(Exception e){
			logRawData(pollData);
			Debug.setLog(DebugItem.CARD, e);
			throw new CardReaderException(readerType, CardType.OCTOPUS, 300001);
		}
		
		// Customer data and the log are parsed separately, so a fault there does not reject a card
		// whose id and value have already parsed.
		try{
			this.setHistory(pollData,useEx,subCom);
		}catch(Exception e){
			withErr = true;
			logRawData(pollData);
			Debug.setLog(DebugItem.CARD, e);
			
			//Use default value
			if(-1==cardClass) 				cardClass = 0;
			if(-1==language) 				language = 0;
			if(-1==availableAutopayCount)	availableAutopayCount = 0;
			if(null==octopusType) 			octopusType = "0";
			if(null==avMach) 				avMach = "";
			if(null==manuId) 				manuId = "";
		}
		
		// A card built after a fallback is logged at level 4, a clean one at level 8.
		if(withErr)
			Debug.setLog(DebugItem.CARD, 4, "Octopus Card created with error : "+this.textid+" , rv = "+remainsValue);
		else
			Debug.setLog(DebugItem.CARD, 8, "Octopus Card created : "+this.textid+" , rv = "+remainsValue);
	}
	
	/**
	 * Builds a card without a poll reply: ids under eight digits are left-padded with zeros
	 * ("1234" becomes "00001234"), and remainsValue in dollars is truncated to tenths (12.34
	 * becomes 123).
	 */
	public OctopusCard(String cardid, double remainsValue, boolean smart){
		this.type = CardType.OCTOPUS;
		
		this.textid = cardid;
		
		if(this.textid.length()<8)
			this.textid = StringTool.adjustLength(this.textid,8,"head","0");
		
		this.id = Long.parseLong(this.textid);
		
		this.setRV((int)(remainsValue*10));
		
		this.cardClass = 0;
		this.language = 0;
		this.availableAutopayCount = 0;
		this.octopusType = smart?"1":"0";
		this.avMach = "";
		this.manuId = "";
	}
	
	/**
	 * Writes the reply as text and as a hex dump, 15 bytes to a line, to a timestamped file in the
	 * log directory; a write failure is only logged.
	 */
	private static void logRawData(byte[] pollData){
		
		try{
			String filename = "OctopusRaw "+(new SimpleDateFormat("yyyy-MM-dd HHmmss")).format(new Date())+".dat";
			String data = "--------------- Poll Data ---------------\r\n"+new String(pollData)+
							"\r\n\r\n--------------- Hex Data ---------------\r\n";
			
			//log hex value
			int i = 0;
			for(byte pollDat:pollData){
				data += StringTool.adjustLength(Integer.toHexString((int)pollDat).toUpperCase(),2,"head","0");
				i++;
				if(i==15){
					data += "\r\n";
					i=0;
				}
			}
			
			dksh.util.FileOperation.writeFile(new File("log",filename),data);
		}catch(IOException ioe){
			Debug.setLog(DebugItem.CARD, ioe);
		}
		
	}
	
	protected void setRV(int remainsValue){
		this.presentRV = remainsValue;
		this.originalRV = remainsValue;
	}
	
	/**
	 * The previous present value becomes the original; for example, 1000 followed by updateRV(850)
	 * makes getDifferentRV 15.
	 */
	protected void updateRV(int newValue){
		this.originalRV = this.presentRV;
		this.presentRV = newValue;
	}
	
	/**
	 * Exact division keeps scale 0 for whole amounts, so 120 tenths gives 12 and 123 gives 12.3;
	 * this is why the string getters append ".0".
	 */
	public BigDecimal getRV(){
		return new BigDecimal(this.presentRV).divide(BigDecimal.TEN);
	}
	
	public BigDecimal getMaxRV(){
		// For example, an RV of 12.3 with an autopay count of 2 gives 112.3.
		return this.getRV().add(new BigDecimal(this.availableAutopayCount*50));
	}
	
	public String getRVString(){
		String str = this.getRV().toString();
		if(str.contains(".")) return str;
		return str+".0";
	}
	
	public BigDecimal getOriginalRV(){
		return new BigDecimal(this.originalRV).divide(BigDecimal.TEN);
	}

	public String getOriginalRVString(){
		String str = (new BigDecimal(this.originalRV)).divide(BigDecimal.TEN).toString();
		if(str.contains(".")) return str;
		return str+".0";
	}
	
	public BigDecimal getDifferentRV(){
		// Positive when value was taken off the card, negative when value was added.
		return this.getOriginalRV().subtract(this.getRV());
	}
	
	public String getDifferentRVString(){
		String str = this.getDifferentRV().toString();
		// A whole result such as -2 becomes "-2.0".
		if(str.contains(".")) return str;
		return str+".0";
	}
	
	public int getCardClass(){
		return this.cardClass;
	}
	
	public int getLanguage(){
		return this.language;
	}
	
	public int getAvailableAutopayCount(){
		return this.availableAutopayCount;
	}
	
	public String getOctopusType(){
		return this.octopusType;
	}
	
	public boolean isSmartOctopus(){
		// Only the type code "1" counts as smart; the id constructor sets it from its smart flag.
		return "1".equals(this.octopusType);
	}
	
	public String getAvMach(){
		return this.avMach;
	}
	
	public String getManuID(){
		return this.manuId;
	}
	
	public boolean isTransferred(){
		return null!=this.exCardId;
	}
	
	public String getOldCardId(){
		return this.exCardId;
	}
	
	public String getOldManuId(){
		return this.exManuId;
	}
	
	public void setExtraAddValueInfo(String info){
		// Expects "yyyy-MM-dd,typeCode,machine". An empty string or a different field count leaves
		// earlier info untouched, while any parse failure clears all three fields.
		try{
			if(!"".equals(info)){
				String[] data = info.split(",");
				if(data.length==3){
					
					this.lastAddValueDate = addValueDateFormat.parse(data[0]);
					
					this.lastAddValueType = OctopusAddValueType.getEnum(Integer.parseInt(data[1]));
					
					this.lastAddValueMachine = data[2];
					
				}
			}
		}catch(Exception e){
			this.lastAddValueDate = null;
			this.lastAddValueType = null;
			this.lastAddValueMachine = null;
		}
	}
	
	public boolean anyLastAddValueInfo(){
		// True only when all three add-value fields are set.
		return null!=lastAddValueDate&&null!=lastAddValueType&&null!=lastAddValueMachine;
	}
	
	public Date getLastAddValueDate(){
		return this.lastAddValueDate;
	}
	
	public OctopusAddValueType getLastAddValueType(){
		return this.lastAddValueType;
	}
	
	public String getLastAddValueMachine(){
		return this.lastAddValueMachine;
	}
	
	public void setAlertMessage(String alertMessage){
		// Null or empty input is ignored, so this method cannot clear a message once it is set.
		if(null==alertMessage||alertMessage.length()==0)
			return;
		this.alertMessage = alertMessage;
	}
	
	public String getAlertMessage(){
		return this.alertMessage;
	}
	
	public boolean anyAlertMessage(){
		return null!=this.alertMessage;
	}
	
	/**
	 * Re-reads the reply for transfer ids, manufacturer id, the dash-separated customer data and,
	 * for subCom 2 only, the service log; any failure is turned into one CardReaderException.
	 */
	protected void setHistory(byte[] pollData, boolean useEx, int subCom)
		throws CardReaderException{
		
		try{
			// Uses the same terminator rule as the constructor.
			int nullIndex = pollData.length-1;
			for(int i=0; i<pollData.length; i++){
				if(pollData[i]==0){
					nullIndex = i;
					Debug.setLog(DebugItem.CARD, 8, "Octopus Null Index : "+nullIndex);
					break;
				}
				if(pollData[i]==(byte)0x3C){
					nullIndex = i-1;
					Debug.setLog(DebugItem.CARD, 8, "Octopus Null Index : "+nullIndex);
					break;
				}
			}
			
			this.cardData = new byte[nullIndex];
			System.arraycopy(pollData, 0, this.cardData, 0, this.cardData.length);
			
			this.cardString = new String(this.cardData);
			
			Debug.setLog(DebugItem.CARD, 8, "Octopus Raw String : "+this.cardString);
			
			String[] data = this.cardString.split(",");
			
			//Customer data: type-avMach-class-language-autopayCount
			String[] customerInfo = null;
			int dataPointer;
			int historyPointer = 0;
			
			if(useEx){
				switch(subCom){
					case 0:
						//A non-zero old card id means the card was transferred
						try{
							// An unparsable old id is ignored, and the card then counts as not
							// transferred.
							if(Long.parseLong(data[0])!=0){
								this.exCardId = data[0];
								// This layout carries no old manufacturer id.
								this.exManuId = "";
							}
						}catch(Exception e){}
						
						customerInfo = data[2].split("-");
						
						break;
					case 1:
						//A non-zero old card id means the card was transferred
						try{
							if(Long.parseLong(data[0])!=0){
								this.exCardId = data[0];
								this.exManuId = data[1];
							}
						}catch(Exception e){}
						
						customerInfo = data[3].split("-");
						this.manuId = data[4];
						
						break;
					case 2:
						//A non-zero old card id means the card was transferred
						try{
							if(Long.parseLong(data[0])!=0){
								this.exCardId = data[0];
								this.exManuId = data[1];
							}
						}catch(Exception e){}
						
						customerInfo = data[3].split("-");
						this.manuId = data[4];
						
						// The log starts after the five header fields; the loop stops at ten
						// entries or when fewer than five fields remain, leaving later slots
						// empty.
						dataPointer = 5;
						//Get Service Log, 5 fields per entry
						while(historyPointer<this.history.length
								&& dataPointer+5<=data.length){
							
							this.history[historyPointer]  = data[dataPointer++]+",";// Terminal ID
							
							//Transaction amount
							BigDecimal transAmount = new BigDecimal(Integer.parseInt(data[dataPointer++]));
							transAmount = transAmount.divide(BigDecimal.TEN);
							String rv = OctopusCard.rvFormat.format(transAmount);
							
							// Zero is shown unsigned and credits get a "+", so 35 gives "+3.5" and
							// -120 gives "-12.0".
							if(!"0.0".equals(rv) && !rv.startsWith("-"))
								rv = "+"+rv;
							
							
							this.history[historyPointer] += rv+",";
							
							//Seconds since 2000-01-01 00:00:00 GMT
							long secondsSince20000101MidNightGMT = Long.parseLong(data[dataPointer++]);
							
							secondsSince20000101MidNightGMT *= 1000;
							
							Date date = new Date();
							// 946684800000 ms is 2000-01-01 00:00 GMT; the time is printed in the
							// JVM's default time zone.
							date.setTime(946684800000L+secondsSince20000101MidNightGMT);
							Calendar cal = Calendar.getInstance();
							cal.setTime(date);
							
							this.history[historyPointer] += dateFormat.format(cal.getTime())+","; //DateTime
							// The machine id integer is passed to getHexString with width 4.
							this.history[historyPointer] += StringTool.getHexString(Integer.parseInt(data[dataPointer++]),4)+","; //Machine ID
							this.history[historyPointer] += data[dataPointer++]; //ServInfo
							
							historyPointer++;
						}
						
						break;
				}
			}else{
				// Without useEx, the layouts are cardId,customer for subCom 0, with manuId added
				// for subCom 1 and the log added after that for subCom 2.
				switch(subCom){
					case 0:
						customerInfo = data[1].split("-");
						
						break;
					case 1:
						customerInfo = data[1].split("-");
						this.manuId = data[2];
						
						break;
					case 2:
						customerInfo = data[1].split("-");
						this.manuId = data[2];
						
						// Here the log starts after three header fields; amount and time are
						// handled exactly as in the useEx branch.
						dataPointer = 3;
						//Get Service Log, 5 fields per entry
						while(historyPointer<this.history.length
								&& dataPointer+5<=data.length){
							
							this.history[historyPointer]  = data[dataPointer++]+",";// Terminal ID
							
							//Transaction amount
							BigDecimal transAmount = new BigDecimal(Integer.parseInt(data[dataPointer++]));
							transAmount = transAmount.divide(BigDecimal.TEN);
							String rv = OctopusCard.rvFormat.format(transAmount);
							
							if(!"0.0".equals(rv) && !rv.startsWith("-"))
								rv = "+"+rv;
								
							this.history[historyPointer] += rv+",";
							
							//Seconds since 2000-01-01 00:00:00 GMT
							long secondsSince20000101MidNightGMT = Long.parseLong(data[dataPointer++]);
							
							secondsSince20000101MidNightGMT *= 1000;
							
							Date date = new Date();
							date.setTime(946684800000L+secondsSince20000101MidNightGMT);
							Calendar cal = Calendar.getInstance();
							cal.setTime(date);
							
							this.history[historyPointer] += dateFormat.format(cal.getTime())+","; //DateTime
							this.history[historyPointer] += StringTool.getHexString(Integer.parseInt(data[dataPointer++]),4)+","; //Machine ID
							this.history[historyPointer] += data[dataPointer++]; //ServInfo
							
							historyPointer++;
						}
						
						break;
				}
			}
			
			// Missing trailing customer parts fall back to defaults; here language defaults to 1,
			// while the id constructor uses 0.
			if(null!=customerInfo){
				if(customerInfo.length>=1)
					this.octopusType = customerInfo[0];
				else
					this.octopusType = "0";
				
				if(customerInfo.length>=2)
					this.avMach = customerInfo[1];
				else
					this.avMach = "";
				
				if(customerInfo.length>=3)
					this.cardClass = Integer.parseInt(customerInfo[2]);
				else
					this.cardClass = 0;
				
				if(customerInfo.length>=4)
					this.language = Integer.parseInt(customerInfo[3]);
				else
					this.language = 1;
				
				if(customerInfo.length>=5)
					this.availableAutopayCount = Integer.parseInt(customerInfo[4]);
				else
					this.availableAutopayCount = 0;
			}
		}catch(Exception e){
			// Every failure, including a missing field, is reported with DeviceType.OCTOPUS_READER
			// rather than the caller's reader type.
			throw new CardReaderException(DeviceType.OCTOPUS_READER, CardType.OCTOPUS, 300001);
		}
	}
	
	public byte[] getPollData(){
		return this.cardData;
	}
	
	public String[][] getHistory(){
		// split drops trailing empty strings, so unfilled slots give zero-length rows and an entry
		// with empty service info gives a four-element row.
		String[][] historyTable = new String[this.history.length][];
		for(int i=0; i<this.history.length; i++)
			historyTable[i] = this.history[i].split(",");
		return historyTable;
	}
	
	/**
	 * An unfilled entry gives a row of empty strings. A machine id
	 * that is a suffix of readerHex is marked with "*".
	 */
	public String[][] getAllHistory(String readerHex){
		// Rows are reordered into the getColumn order: time, terminal, machine, amount, service
		// info.
		String[][] historyTable = new String[this.history.length][dksh.card.OctopusCard.getColumn().length];
		String mach;
		for(int i=0; i<this.history.length; i++){
			// The limit -1 keeps empty fields, so every row has all five columns.
			String[] data = this.history[i].split(",", -1);
			
			historyTable[i][0] = data[2]; //DateTime
			historyTable[i][1] = data[0]; //Terminal ID
			mach = data[3];
			if(!mach.isEmpty() && readerHex.endsWith(mach))
				mach = "*"+mach;
			historyTable[i][2] = mach; 		  //Machine ID
			historyTable[i][3] = data[1]; //Amount
			historyTable[i][4] = data[4]; //Service Info
		}
		return historyTable;
	}
	
	public String[][] getShortHistory(int maxLength, String readerHex){
		// Takes at most maxLength slots, in order. The number column is 1-based and gets " #" when
		// the machine id ends readerHex; for example, readerHex "00AB12" with machine "AB12" gives
		// "1 #".
		int len = this.history.length;
		if(len>maxLength)
			len = maxLength;
		// Columns follow the getShortColumn order: number, time, amount, machine.
		String[][] historyTable = new String[len][dksh.card.OctopusCard.getShortColumn().length];
		for(int i=0; i<len; i++){
			String[] data = this.history[i].split(",", -1);
			
			historyTable[i][1] = data[2]; //DateTime
			
			String mach = data[3];
			
			if(!mach.isEmpty() && readerHex.endsWith(mach))
				historyTable[i][0] = ""+(i+1)+" #";
			else
				historyTable[i][0] = ""+(i+1);
			
			historyTable[i][3] = mach; //DeviceID
			historyTable[i][2] = data[1]; //Amount
		}
		return historyTable;
	}

	public static String[] getColumn(){
		return new String[]{"Time",
							"Provider",
							"Mach ID",
							"Amount",
							"Serv. Info"};
	}
	
	public static String[] getShortColumn(){
		return new String[]{"No.",
							"Date Time",
							"Amount",
							"Device no."};
	}
	
	/**
	 * Formats shared by every card: history timestamps, the add-value date, and amounts with
	 * exactly one decimal.
	 */
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private static final SimpleDateFormat addValueDateFormat = new SimpleDateFormat("yyyy-MM-dd");
	private final static DecimalFormat rvFormat = new DecimalFormat("0.0");
	
}
