/*
 * Packs and unpacks a 40-bit Octopus service mark, written as 10 hex digits, that holds either a
 * parking record (entry mark or payment record) or a discount coupon. Three constructors fill five
 * generic number fields from values, and the fourth parses a hex string by expanding it to 40 bits
 * and cutting fixed bit ranges. getServicsInfo rebuilds the bit string from the same fields and
 * converts it back to hex. Which getters return real values depends on markType and recordType;
 * the rest return -1 or false.
 */
package dksh.card;

import dksh.debug.Debug;
import dksh.debug.DebugItem;
import dksh.util.StringTool;

public class OctopusMark
{
	//Record layout (40 bits):
	//  1 bit mark type, 3 bits record type, 10 bits car park no., 7 bits FUID,
	//  4 bits vehicle type, 1 bit hourly flag, 14 bits serial
	//
	//Coupon layout (40 bits):
	//  1 bit mark type, 4 bits tariff type, 7 bits percentage discount,
	//  14 bits cash discount, 14 bits minute discount
	
	public static final int MAX_CASH_DISCOUNT = Integer.parseInt("11111111111111",2);
	/**
	 * Both maxima equal 16383, with all 14 bits set.
	 */
	public static final int MAX_MINUTE_DISCOUNT = Integer.parseInt("11111111111111",2);
	
	public final MarkType markType;
	public final RecordType recordType;
	
	/**
	 * Set only by the payment-record constructor; getServicesMark returns null for every other
	 * mark.
	 */
	private String servMark = null;
	
	/**
	 * For records these hold car park, FUID, vehicle type, hourly flag and serial; for coupons
	 * they hold tariff, percent, cash and minute discounts, and number5 is unused.
	 */
	private int number1;
	private int number2;
	private int number3;
	private int number4;
	private int number5;
	
	/**
	 * Values must fit their bit widths (10, 7, 4 and 14 bits) for the packed form to keep its
	 * layout.
	 */
	public OctopusMark(String markAtoG, int cpno, int fuid, int vehicleType, boolean hourly, int receiptNumber){
		
		this.markType = MarkType.RECORD;
		this.recordType = RecordType.PAYMENT_RECORD;
		
		this.servMark = markAtoG;
		this.number1 = cpno;
		this.number2 = fuid;
		this.number3 = vehicleType;
		if(hourly)
			this.number4 = 1;
		else
			this.number4 = 0;
		this.number5 = receiptNumber;
	}
	
	public OctopusMark(int cpno, int fuid, int vehicleType, boolean hourly, int ticketSerial){
		
		this.markType = MarkType.RECORD;
		this.recordType = RecordType.ENTRY_MARK;
		
		this.number1 = cpno;
		this.number2 = fuid;
		this.number3 = vehicleType;
		if(hourly)
			this.number4 = 1;
		else
			this.number4 = 0;
		this.number5 = ticketSerial;
	}
	
	/**
	 * Percent is capped at 100 even though 7 bits allow 127, and cash and minutes are capped at
	 * 16383 (a cash value of 20000 is stored as 16383); the tariff must fit in 4 bits.
	 */
	public OctopusMark(int tariffType, int percentageDiscounted, int cashDiscounted, int minuteDiscounted){
		
		this.markType = MarkType.COUPON;
		this.recordType = null;
		
		this.number1 = tariffType;
		this.number2 = percentageDiscounted;
		this.number3 = cashDiscounted;
		this.number4 = minuteDiscounted;
		
		if(this.number2<0)
			this.number2 = 0;
		
		if(this.number2>100)
			this.number2 = 100;
		
		if(this.number3<0)
			this.number3 = 0;
		
		if(this.number3>MAX_CASH_DISCOUNT)
			this.number3 = MAX_CASH_DISCOUNT;
		
		if(this.number4<0)
			this.number4 = 0;
		
		if(this.number4>MAX_MINUTE_DISCOUNT)
			this.number4 = MAX_MINUTE_DISCOUNT;
	}
	
	public OctopusMark(String octopusMarkString)
	{		
		//Pad to 10 hex digits (40 bits)
		
		octopusMarkString = StringTool.adjustLength(octopusMarkString, 10, "tail", "0");
	
		octopusMarkString = hexToBinaryString(octopusMarkString);
		
		// The first bit selects the mark type; for records, the next three bits select the record
		// type.
		this.markType = MarkType.getEnum(octopusMarkString.substring(0, 1));
		
		switch(this.markType){
			case RECORD:
				this.recordType = RecordType.getEnum(octopusMarkString.substring(1, 4));
				switch(this.recordType){
					case ENTRY_MARK:
					case PAYMENT_RECORD:
						// Bits 4-13 hold the car park, 14-20 the FUID, 21-24 the vehicle type, bit
						// 25 the hourly flag and 26-39 the serial; for other record types the
						// numbers stay 0.
						this.number1 = Integer.parseInt(octopusMarkString.substring(4, 14), 2);
						this.number2 = Integer.parseInt(octopusMarkString.substring(14, 21), 2);
						
						this.number3 = Integer.parseInt(octopusMarkString.substring(21, 25), 2);
						this.number4 = Integer.parseInt(octopusMarkString.substring(25, 26), 2);
						this.number5 = Integer.parseInt(octopusMarkString.substring(26), 2);
						break;
				}
				break;
			case COUPON:
				this.recordType = null;
				
				// Bits 1-4 hold the tariff, 5-11 the percent, 12-25 the cash discount and 26-39
				// the minutes.
				this.number1 = Integer.parseInt(octopusMarkString.substring(1, 5), 2);
				this.number2 = Integer.parseInt(octopusMarkString.substring(5, 12), 2);
		
				this.number3 = Integer.parseInt(octopusMarkString.substring(12, 26), 2);
				this.number4 = Integer.parseInt(octopusMarkString.substring(26), 2);
				
				break;
			default:
				this.recordType = null;
				break;
		}
	}
	
	/*********************************************************************************************************************************/
	
	//Car park no.
	public int getCPNo(){
		// Only entry marks and payment records carry these fields; coupons and other record types
		// give -1 here and in the three getters below.
		if(MarkType.COUPON==this.markType) return -1;
		
		if(RecordType.ENTRY_MARK==this.recordType)
			return this.number1;
		else if(RecordType.PAYMENT_RECORD==this.recordType)
			return this.number1;
		else
			return -1;
	}
	
	//FUID
	public int getFUID(){
		if(MarkType.COUPON==this.markType) return -1;
		
		if(RecordType.ENTRY_MARK==this.recordType)
			return this.number2;
		else if(RecordType.PAYMENT_RECORD==this.recordType)
			return this.number2;
		else
			return  -1;
	}
	
	//Vehicle Type
	public int getVehicleType(){
		if(MarkType.COUPON==this.markType) return -1;
		
		if(RecordType.ENTRY_MARK==this.recordType)
			return this.number3;
		else if(RecordType.PAYMENT_RECORD==this.recordType)
			return this.number3;
		else
			return -1;
	}
	
	//Hourly/Daily charge
	public boolean isHourly(){
		// Hourly when the flag bit is 1; false for coupons and other record types.
		if(MarkType.COUPON==this.markType) return false;
		
		if(RecordType.ENTRY_MARK==this.recordType)
			return 1==this.number4;
		else if(RecordType.PAYMENT_RECORD==this.recordType)
			return 1==this.number4;
		else
			return false;
	}
	
	//Serial
	public int getSerial(){
		if(MarkType.COUPON==this.markType) return -1;
		if(RecordType.ENTRY_MARK==this.recordType)
			return this.number5;
		else if(RecordType.PAYMENT_RECORD==this.recordType)
			return this.number5;
		else
			return -1;
	}
	
	/*********************************************************************************************************************************/
	public int getTariffType(){
		// The coupon getters return -1 for any record mark.
		if(MarkType.COUPON!=this.markType)
			return -1;
		
		return this.number1;
	}
	
	public int getPercentDiscount(){
		if(MarkType.COUPON!=this.markType)
			return -1;
		
		return this.number2;
	}
	
	public int getCashDiscount(){
		if(MarkType.COUPON!=this.markType)
			return -1;
		
		return this.number3;
	}
	
	public int getTimeDiscount(){
		if(MarkType.COUPON!=this.markType)
			return -1;
		
		return this.number4;
	}
	
	/**
	 * The type bits lead, then each field is zero-padded to its width, giving 40 bits and 10 hex
	 * digits in the same layout the parsing constructor reads; for record types other than the two
	 * handled here, the type bits are returned without hex conversion.
	 */
	public String getServicsInfo(){

		String info = this.markType.getValue();
		switch(this.markType){
			case RECORD:
				info += this.recordType.getValue();
				switch(this.recordType){
					case ENTRY_MARK:
					case PAYMENT_RECORD:
						info += StringTool.adjustLength(Integer.toBinaryString(this.number1), 10, "head", "0");
						info += StringTool.adjustLength(Integer.toBinaryString(this.number2), 7, "head", "0");
						info += StringTool.adjustLength(Integer.toBinaryString(this.number3), 4, "head", "0");
						info += StringTool.adjustLength(Integer.toBinaryString(this.number4), 1, "head", "0");
						info += StringTool.adjustLength(Integer.toBinaryString(this.number5), 14, "head", "0");
						
						info = binaryToHexString(info);
						break;
				}
			
				break;
			case COUPON:
				info += StringTool.adjustLength(Integer.toBinaryString(this.number1), 4, "head", "0");
				info += StringTool.adjustLength(Integer.toBinaryString(this.number2), 7, "head", "0");
				info += StringTool.adjustLength(Integer.toBinaryString(this.number3), 14, "head", "0");
				info += StringTool.adjustLength(Integer.toBinaryString(this.number4), 14, "head", "0");
					
				info = binaryToHexString(info);
				break;
		}
		
		return info;
	}

	public String getServicesMark(){
		// Null unless the payment-record constructor set it.
		return this.servMark;
	}
	
	//Convert binary to hex
	//e.g. 111111010101 --> FD5
	private static String binaryToHexString(String binary){
	
		// Reads four bits at a time, so any bits beyond a multiple of four are dropped.
		Debug.setLog(DebugItem.CARD, 8, "ServMark", "Binary : "+binary);
		
		String hex = "";
		int decimalVal;
		
		for(int i=0; i<binary.length()/4; i++){
			decimalVal = Integer.parseInt(binary.substring(i*4,i*4+4), 2);
			hex += Integer.toHexString(decimalVal);
		}
		
		hex = hex.toUpperCase();
		
		Debug.setLog(DebugItem.CARD, 8, "ServMark", "Hex : "+hex);
		
		return hex;
	}

	//Convert hex to binary
	//e.g. 3D5 --> 001111010101
	private static String hexToBinaryString(String hex){
		
		// Each digit becomes four bits, so 10 digits give the 40 bits the parser cuts; a non-hex
		// digit throws NumberFormatException.
		Debug.setLog(DebugItem.CARD, 8, "ServMark", "Hex : "+hex);
		
		String binary = "";
		int decimalVal;
		
		for(int i=0; i<hex.length(); i++){
			decimalVal = Integer.parseInt(hex.substring(i, i+1), 16);
			binary = binary + StringTool.adjustLength(Integer.toBinaryString(decimalVal), 4, "head", "0");
		}
		
		Debug.setLog(DebugItem.CARD, 8, "ServMark", "Binary : "+binary);
		
		return binary;
	}
}
