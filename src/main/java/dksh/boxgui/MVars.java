package dksh.boxgui;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
* Global MVars for box GUI use
**/
public class MVars{

	public static String DB_CONNECTION_CONFIG_FILE = "i8000_database.xml";
	public static int DB_INIT_WAIT = 5;
	
	// Max string length cap
	public static int STAFF_NAME_MAX_LENGTH = 100;
	public static int STAFF_PASSWORD_MAX_LENGTH = 20;
	public static int STAFF_LEVEL_MAX_ID = 255;
	public static int STAFF_LEVEL_MAX_LENGTH = 20;
	
	/**
	 * Staff at this level number are the lowest editable level.
	 */
	public static int STAFF_MIN_EDITABLE_LEVEL = 4;

	/**
	 * Preset amounts should stay at or below MAX_RELOAD_VALUE.
	 */
	public static int[] RELOAD_VALUES = new int[]{50, 100, 200, 500}; //Frequent levels of charges
	public static int MAX_RELOAD_VALUE = 1000; //Cap of charge value

	public static String SHIFT_COUNTER_NAME = "Shift";

	/**
	 * SimpleDateFormat is not thread safe, so sharing this static instance across threads needs
	 * external synchronisation.
	 */
	public static SimpleDateFormat COMMON_DATE_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
	
}
