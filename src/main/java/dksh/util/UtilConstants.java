/*
 * Holds shared SimpleDateFormat patterns with an English locale for log times, scheduler stamps,
 * compact archive names and general date or date-time text. getStandardDateString formats the
 * current time with STANDARD_FORMAT, giving 19 characters. The two log formats are not final, so
 * other code may replace them.
 */
package dksh.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class UtilConstants {

	public static SimpleDateFormat LOG_DATE_FORMAT = new SimpleDateFormat("HH:mm:ss.SSS", Locale.ENGLISH);
	public static SimpleDateFormat LOG_TIME_DATE_FORMAT = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);
	
	public static final SimpleDateFormat TASKSCH_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH);
	
	public static final SimpleDateFormat CARPARK_CONFIG_ZIP_DATE_FORMAT = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);

	/** General standard date and time format */
	public static final SimpleDateFormat STANDARD_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
	
	/** General standard DateFormat for date-only output */
	public static final SimpleDateFormat STANDARD_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
	
	/** @return String of date & time in STANDARD_FORMAT */
	public static String getStandardDateString() {
		return STANDARD_FORMAT.format(new Date());
	}
}
