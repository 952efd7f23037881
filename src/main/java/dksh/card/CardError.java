/*
 * Turns numeric status codes from card readers and related devices into display text. getMessage
 * gives a general description for each listed code and "Unknown Error : " plus the code otherwise.
 * getOctopusMessage gives shorter Octopus wording for a subset and "Error " plus the code
 * otherwise. getOctopusKioskMessage folds codes into a few lines addressed to the card holder and
 * sends everything else to an out-of-order line. The three methods are independent and hold no
 * state.
 */
package dksh.card;

public class CardError {
	
	/**
	 * Looks the code up in one switch. Case order has no effect, so 101710 sitting after 101805
	 * changes nothing, and a new code only needs its own case.
	 */
	public static String getMessage(int errorCode){
		String errorMessage;
		switch(errorCode){
			// Zero is the only code reported as success; CardEvent gives it to every event that is
			// not NORMAL and not built with an explicit error code.
			case 0:errorMessage = "Successful";break;
			case 100001:errorMessage = "Failed to open port or device not connected";break;
			case 100002:errorMessage = "File open error";break;
			case 100003:errorMessage = "Invalid parameters";break;
			case 100005:errorMessage = "Invalid response from device";break;
			case 100006:errorMessage = "port already closed";break;
			case 100016:errorMessage = "Card read error";break;
			case 100017:errorMessage = "Card is not on the target";break;
			case 100019:errorMessage = "Card is blocked";break;
			case 100020:errorMessage = "Card has not been polled before or not card present";break;
			case 100021:errorMessage = "The last add value date of card is greater than 1000 days";break;
			case 100022:errorMessage = "Incomplete transaction";break;
			case 100023:errorMessage = "Transaction log full";break;
			case 100024:errorMessage = "Card is not accepted";break;
			// Shares its text with 100022, so the message alone can't tell the caller which of the
			// two codes came in.
			case 100025:errorMessage = "Incomplete transaction";break;
			case 100032:errorMessage = "No card present";break;
			case 100034:errorMessage = "Card authentication error";break;
			case 100035:errorMessage = "Card recover error";break;
			case 100048:errorMessage = "Insufficient fund";break;
			case 100049:errorMessage = "Remaining value exceeds limit";break;
			case 100050:errorMessage = "Add value quota exceeded";break;
			case 100051:errorMessage = "Invalid controller ID";break;
			case 100054:errorMessage = "Write ID failed";break;
			case 100055:errorMessage = "Purse go negative";break;
			case 100056:errorMessage = "Invalid DeferDeduct state sequence";break;
			case 100057:errorMessage = "Deduct value too large";break;
			case 100066:errorMessage = "System time error";break;
			case 100088:errorMessage = "Blacklist expired";break;
			case 100099:errorMessage = "Firmware upgrade has performed";break;
			case 100101:errorMessage = "Failed to create AR (SaveLog)";break;
			case 100102:errorMessage = "Failed to create UD (SaveLog)";break;
			case 101701:errorMessage = "Missing config file";break;
			case 101702:errorMessage = "POS ID mismatch";break;
			case 101703:errorMessage = "POS invalid status response";break;
			case 101704:errorMessage = "POS validation failed";break;
			case 101705:errorMessage = "Housekeeping can't delete file";break;
			case 101706:errorMessage = "Validation failed";break;
			case 101707:errorMessage = "CSV write failed";break;
			case 101708:errorMessage = "TranFiles reveice timeout";break;
			case 101709:errorMessage = "Failed to read INI";break;
			case 101749:errorMessage = "Network error";break;
			case 101802:errorMessage = "Currency not supported";break;
			case 101803:errorMessage = "Reader is in polling status";break;
			case 101804:errorMessage = "Reader is in payment status";break;
			case 101805:errorMessage = "Mifare found";break;
			case 101710:errorMessage = "Network disconnected with EFTPOS";break;
			// The 2000xx block covers library loading, reader configuration and check-list
			// problems, going by the text of its messages.
			case 200001:errorMessage = "Unable to load DLL";break;
			case 200002:errorMessage = "Unable to find DLL function";break;
			case 200003:errorMessage = "Card reader type not found";break;
			case 200004:errorMessage = "Invalid card reader parameter";break;
			case 200005:errorMessage = "Checking list not found";break;
			case 200006:errorMessage = "Error when reading check list";break;
			case 200007:errorMessage = "Invalid card length in check list";break;
			case 200008:errorMessage = "Reader factory ID changed";break;
			case 200009:errorMessage = "MacauPass DLL function failed";break;
			case 200010:errorMessage = "QuickPass DLL function failed";break;
			case 200011:errorMessage = "External DayEnd process error";break;
			case 300001:errorMessage = "Data retrieve error";break;
			case 300002:errorMessage = "Card not acceptable within a period of time";break;
			case 300003:errorMessage = "Deduct value overflow (>32767)";break;
			case 300011:errorMessage = "Card expired";break;
			// Each case ends with its own break; dropping one would fall through and overwrite
			// this message with the next case's text.
			case 400001:errorMessage = "Command Not Define"; break;
			case 400002:errorMessage = "No Card"; break;
			case 400003:errorMessage = "Fail Card"; break;
			case 400004:errorMessage = "Card JAM Error"; break;
			case 400005:errorMessage = "Data Fail"; break;
			case 400006:errorMessage = "Time Out"; break;
			case 400007:errorMessage = "Write Error"; break;
			case 400008:errorMessage = "Blank Error"; break;
			case 400009:errorMessage = "Pre Amble Error"; break;
			case 400010:errorMessage = "Parity Error"; break;
			case 400011:errorMessage = "Post Amble Error"; break;
			case 400012:errorMessage = "LRC Error"; break;
			case 400014:errorMessage = "IC Card Contact Error"; break;
			case 400015:errorMessage = "IC Card Control Error"; break;
			case 400016:errorMessage = "IC Read Error"; break;
			case 400017:errorMessage = "IC Write Error"; break;
			case 400018:errorMessage = "Not Define"; break;
			case 400019:errorMessage = "RF Power On Error"; break;
			case 400020:errorMessage = "RF Card Authentic Error"; break;
			case 400021:errorMessage = "RF Card Select Error"; break;
			case 400022:errorMessage = "RF Card Anticollsion Error"; break;
			case 400023:errorMessage = "RF Card Read Error"; break;
			case 400024:errorMessage = "RF Card Write Error"; break;
			case 400025:errorMessage = "RF Card Inc Error"; break;
			case 400026:errorMessage = "RF Card Dec Error"; break;
			case 400027:errorMessage = "RF Card Value Error"; break;
			case 400028:errorMessage = "Sector or Block Error"; break;
			case 400029:errorMessage = "RC500 Init Error"; break;
			case 400030:errorMessage = "Warning sensor detected";break;
			// Codes below 100000, such as 50001, 70001 and the 9000x block, are matched like any
			// other, since a switch needs no ordering by size.
			case 50001:errorMessage = "Card absent";break;
			case 70001:errorMessage = "Communication error";break;
			// CardEvent sets this code for a NORMAL event, so that event prints as a restore
			// notice.
			case 999999:errorMessage = "Device or connection restore normal";break;
			
			// The messages from 90001 to 90008 each name one failing step of an XFile run: getting
			// AR, writing it, version, signing, end marker, file header, UD block header, and
			// purging UD.
			case 90001:errorMessage = "Error in obtaining AR from R/W during XFile"; break;
			case 90002:errorMessage = "Error in writing AR to File during XFile"; break;
			case 90003:errorMessage = "Failure to write the RWLI Version value to file during XFile"; break;
			case 90004:errorMessage = "Failure to sign the File during XFile"; break;
			case 90005:errorMessage = "Failure to write the End Of File marker to file during XFile"; break;
			case 90006:errorMessage = "Failure to update/Write file header to file during XFile"; break;
			case 90007:errorMessage = "Failure to update/Write UD Blk header to file during XFile"; break;
			case 90008:errorMessage = "Failure to purge UD in device during XFile"; break;
			
			// These return only short labels as stored, with no further text.
			case 150002:errorMessage = "WB0";break;
			case 150003:errorMessage = "WB1";break;
			case 150004:errorMessage = "WB2";break;
			case 150005:errorMessage = "Backup trans";break;
			// Repeats the "Invalid parameters" text of 100003, so the two codes read the same.
			case 160001:errorMessage = "Invalid parameters";break;
			case 160002:errorMessage = "Blocked";break;
			case 160003:errorMessage = "Invalid card";break;
			case 160004:errorMessage = "Insufficient point";break;
			case 160005:errorMessage = "Exceed limit";break;
			case 160006:errorMessage = "Expired";break;
			case 160007:errorMessage = "Read error";break;
			case 160008:errorMessage = "Wrong facility";break;
			case 160009:errorMessage = "Incorrect card";break;
			// Any unlisted code, negative ones included, yields the prefix plus the number; for
			// example, 12345 gives "Unknown Error : 12345". The method never returns null.
			default:errorMessage= "Unknown Error : " + errorCode;
		}
		return errorMessage;
	}
	
	/**
	 * Covers a subset of the 1000xx codes with shorter wording, and several codes share one line;
	 * for example, 100016, 100017 and 100034 all ask for a retry, and 100001 and 100005 both
	 * report a MOP connection failure.
	 */
	public static String getOctopusMessage(int errorCode){
		String errorMessage;
		switch(errorCode){
			case 100001:errorMessage = "MOP connection failure";break;
			case 100005:errorMessage = "MOP connection failure";break;
			case 100016:errorMessage = "Read card error, retry please";break;
			case 100017:errorMessage = "Read card error, retry please";break;
			case 100019:errorMessage = "Invalid card";break;
			case 100020:errorMessage = "Present card again";break;
			case 100021:errorMessage = "Invalid Octopus, please contact MTR Customer Service Centre";break;
			case 100022:errorMessage = "Transaction Incomplete, Please request customer to present the same card again to complete the transaction";break;
			case 100024:errorMessage = "Invalid card";break;
			case 100025:errorMessage = "Incomplete transaction, retry please";break;
			case 100032:errorMessage = "Present card again";break;
			case 100034:errorMessage = "Read card error, retry please";break;
			case 100048:errorMessage = "Insufficient value";break;
			case 100049:errorMessage = "Stored value exceeds limit";break;
			case 100051:errorMessage = "Invalid POS controller ID";break;
			// Unlisted codes, including 0 and 999999, give "Error " and the number; for example, 0
			// gives "Error 0".
			default:errorMessage= "Error " + errorCode;
		}
		return errorMessage;
	}
	
	/**
	 * Groups codes with stacked case labels that fall through to one assignment, so a label added
	 * above 100034 joins the "present again" group.
	 */
	public static String getOctopusKioskMessage(int errorCode){
		String errorMessage;
		switch(errorCode){
			case 100016:
			case 100017:
			case 100020:
			case 100032:
			case 100034:errorMessage = "Present tap card again";break;
			// These four labels fall through to the invalid-Octopus line.
			case 100019:
			case 100021:
			case 100024:
			case 100035:errorMessage = "Invalid Octopus. Please use another Octopus";break;
			case 100022:errorMessage = "Incomplete transaction.  Please retry with the same Octopus";break;
			case 100048:errorMessage = "Insufficient value on card. Transaction cancelled.  Please add value first";break;
			case 100049:errorMessage = "Stored value on card exceeds limit. Please use another Octopus";break;
			// Every unlisted code, 0 and 999999 included, shows the out-of-order line, so this
			// method can't tell success from failure by itself.
			default:errorMessage= "Machine out of order.  Please contact staff for assistance";
		}
		return errorMessage;
	}
}
