/*
 * Holds the keyword texts that reader configuration strings are matched against, plus getParam to
 * pull out the value that follows a keyword. Keywords ending in a colon carry a value after them,
 * while those without one read as bare flags. Several keywords share the same text across reader
 * groups, such as dev:, housekeeping:, mifare and absentdetect, so the text alone does not tell
 * which group a keyword belongs to.
 */
package dksh.card;

public class CardReaderParameter {

	//general
	public static final String ALIVE_CHECK = "alivecheck:";
	public static final String PAYMENT_BLOCK = "paymentblock:";
	
	//octopus
	public static final String OCTOPUS_LOCATION = "location:";
	public static final String OCTOPUS_HOUSEKEEPING = "housekeeping:";
	/**
	 * No colon: this and the other keywords without one are flags, present or absent, with no
	 * value after them for getParam to read.
	 */
	public static final String OCTOPUS_AUTOGENINI = "autogenini";
	public static final String OCTOPUS_POLL_HISTORY = "pollhistory";
	public static final String OCTOPUS_POLL_OLD_CARD = "polloldcard";
	public static final String OCTOPUS_POLL_TIMEOUT = "polltimeout:";
	public static final String OCTOPUS_ERROR_PAUSE = "errorpause:";
	public static final String OCTOPUS_DAYEND = "dayend:";
	public static final String OCTOPUS_USE_SPEAKER = "speaker";
	public static final String OCTOPUS_USE_DISPLAY = "display";
	
	//macaupass
	public static final String MACAUPASS_HOUSEKEEPING = "housekeeping:";
	public static final String MACAUPASS_DAYEND = "dayend:";
	public static final String MACAUPASS_AUTOGENINI = "autogenini";
	public static final String MACAUPASS_LOG_FOLDER = "folder:";
	public static final String MACAUPASS_DEVICE_ID = "dev:";
	public static final String MACAUPASS_MERCHANT = "mer:";
	public static final String MACAUPASS_SUCCESS_DURATION = "success:";
	public static final String MACAUPASS_FAIL_DURATION = "fail:";
	public static final String MACAUPASS_READ_TIMEOUT = "timeout:";
	
	//macaupass quick pass
	public static final String MACAUPASS_MACAUPASS = "macaupass";
	public static final String MACAUPASS_QUICKPASS = "quickpass";

	//quickpass
	public static final String QUICKPASS_HOUSEKEEPING = "housekeeping:";
	public static final String QUICKPASS_AUTOGENINI = "autogenini";
	public static final String QUICKPASS_LOG_FOLDER = "folder:";
	public static final String QUICKPASS_TRANS_FOLDER = "trans:";
	public static final String QUICKPASS_DEVICE_ID = "dev:";
	public static final String QUICKPASS_READ_TIMEOUT = "timeout:";
	public static final String QUICKPASS_TOTAL_TIMEOUT = "totaltimeout:";
	
	/**
	 * QUICKPASS_QUICKPASS equals MACAUPASS_QUICKPASS and QUICKPASS_MIFARE equals OSI_SENSE_MIFARE,
	 * so comparing by text cannot tell these pairs apart.
	 */
	public static final String QUICKPASS_QUICKPASS = "quickpass";
	public static final String QUICKPASS_MIFARE = "mifare";

	//bbpos
	public static final String BBPOS_USER = "user:";
	public static final String BBPOS_PASS = "pass:";

	public static final String OSI_SENSE_XG_TAG = "xgtag";
	public static final String OSI_SENSE_MIFARE = "mifare";

	public static final String TICKET_DRIVER_NONE = "none";
	public static final String TICKET_DRIVER_IOBOARD_NORMAL = "normal";
	public static final String TICKET_DRIVER_IOBOARD_INVERT = "invert";
	public static final String TICKET_DRIVER_KYT2XXX = "kyt2xxx";
	public static final String TICKET_DRIVER_KYT3XXX = "kyt3xxx";
	public static final String TICKET_DRIVER_KHT2XXX = "kht2xxx";

	/**
	 * Takes a value, so maxretry:3 gives 3 from getParam.
	 */
	public static final String TICKET_MAX_RETRY_TIMES = "maxretry:";
	public static final String TICKET_ABSENT_DETECT = "absentdetect";
	public static final String TICKET_SCROLL_TIMEOUT_1 = "scrolltimeout1:";

	public static final String BARCODE_ACCEPT_SECOND = "secondbarcode";
	public static final String BARCODE_REDUNDANT_CHECK = "redundantcheck:";
	public static final String BARCODE_CONTROL_CODESET = "codeset:";

	public static final String CREDITCARD_CHECK_BY_DAT_FILES = "usedatfile";
	public static final String CREDITCARD_ABSENT_DETECT = "absentdetect";
	public static final String CREDITCARD_EJECT_MORE = "ejectmore";
	public static final String DROP_SENSOR_TIMEOUT = "droptimeout:";
	
	public static final String LINK_MIFARE_ZR = "zr:";
	public static final String LINK_MIFARE_FAC = "fac:";
	public static final String LINK_MIFARE_DEV = "dev:";
	
	public static final String EVENT_CARD_TYPE = "eventcardtype:";
	
	public static final String COMM_LOG = "commlog";

	public static final String CREDITCARD_VISA = "visa";
	public static final String CREDITCARD_MASTER = "master";
	public static final String CREDITCARD_UNION = "union";

	public static final String SNB_TICKET = "snbticket";
	
	public static final String KLUB11 = "klub11";
	
	public static final String LINK_NORMAL_MONTHLY = "linkmonthly";
	public static final String LINK_DISTRICT_PASS = "linkdistrict";
	public static final String LINK_ONELINK = "linkonelink";
	public static final String LINK_SPC = "linkspc";
	
	public static final String KYT3374 = "3374";
	public static final String KYT3271 = "3271";
	
	/**
	 * Not final, like the two quickpass lengths below, so other code can change these lengths at
	 * run time and every later reader sees the new value.
	 */
	public static int CREDITCARD_ID_LENGTH = 16;
	
	public static  int QUICKPASS_ID_MIN_LENGTH = 16;
	public static  int QUICKPASS_ID_MAX_LENGTH = 19;

	/**
	 * Returns everything after the first occurrence of prefix up to the end of param, so any text
	 * after the value stays in the result. For example, param polltimeout:30 with prefix
	 * polltimeout: finds the prefix at index 0 and adds its length 12, and substring(12) gives 30.
	 * With param a,dev:5 and prefix dev: the index is 2, the start is 6 and the result is 5. The
	 * returned text is not trimmed or converted.
	 */
	public static String getParam(String param, String prefix){
		int startIndex = param.indexOf(prefix) + prefix.length();
		return param.substring(startIndex);
	}
	
}
