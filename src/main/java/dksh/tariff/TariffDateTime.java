/*
 * Wraps an instant cut down to whole seconds and caches its second of the day in the default time
 * zone, so tariff code can order instants and test them against day periods given as seconds from
 * midnight. One static Calendar serves every instance for conversions, and each use of it is
 * inside a lock on that Calendar. shiftSeconds moves the instant and recomputes the cache.
 * Day-type checks read the weekday from the calendar, or the special-day list for bank holidays.
 */
package dksh.tariff;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date and time truncated to whole seconds, with the second of day cached
 */
public class TariffDateTime implements Comparable<TariffDateTime> {

    /**
     * Calendar keeps state between setTime and get, so every access to this shared instance is
     * synchronized on it.
     */
    private static final Calendar convert = Calendar.getInstance();

    private long timeInMillis;
    /**
     * Ranges from 0 to 86399 and follows the default-zone clock time. It must be recomputed
     * whenever timeInMillis changes, as the constructor and shiftSeconds do.
     */
    private int secondOfDay;

    public TariffDateTime() {
        this(System.currentTimeMillis());
    }

    public TariffDateTime(Date dateAndTime) {
        this(dateAndTime.getTime());
    }

    public TariffDateTime(long dateAndTime) {
        //Chopping millisecond portion
        dateAndTime /= 1000;
        timeInMillis = dateAndTime * 1000;

        synchronized (convert) {
            convert.clear();
            convert.setTime(new Date(timeInMillis));
            // For example, 13:05:07 gives 13*3600 + 5*60 + 7 = 47107.
            secondOfDay =
                    convert.get(Calendar.HOUR_OF_DAY) * 3600
                    + convert.get(Calendar.MINUTE) * 60
                    + convert.get(Calendar.SECOND);
        }
    }

    @Override
    public int compareTo(TariffDateTime anotherDate) {
        // Compares milliseconds, which after truncation is the same as comparing whole seconds.
        if (this.getTime() < anotherDate.getTime()) {
            return -1;
        } else if (this.getTime() > anotherDate.getTime()) {
            return 1;
        } else {
            return 0;
        }
    }

    public Date getDate() {
        return new Date(timeInMillis);
    }

    public long getTime() {
        return timeInMillis;
    }

    public int getSecondOfDay() {
        return secondOfDay;
    }

    public boolean isSameDay(TariffDateTime compareDate) {
        // Formats both instants with the shared yyyy-MM-dd format and compares the strings, so
        // only the calendar date in the default zone matters.
        return TariffConstants.DATE_FORMAT.format(new Date(timeInMillis)).equals(TariffConstants.DATE_FORMAT.format(compareDate.getDate()));
    }

    public boolean isInPeriod(TariffPeriod period) {
        // The start is inclusive and the end exclusive, in seconds of day; a period ending at
        // 86400 covers up to 23:59:59.
        return period.getStart() <= getSecondOfDay() && period.getEnd() > getSecondOfDay();
    }

    public boolean isInPeriod(TariffDateTime dateTime, TariffPeriod period) {
        // Builds the window on the calendar day of dateTime, not of this instant, by adding the
        // period offsets to that day's midnight. The Calendar is local to the call, so no lock is
        // taken.
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.setTime(new Date(dateTime.timeInMillis));
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.add(Calendar.SECOND, period.getStart());
        Date compareStart = cal.getTime();

        cal.clear();
        cal.setTime(new Date(dateTime.timeInMillis));
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.add(Calendar.SECOND, period.getEnd());
        Date compareEnd = cal.getTime();

        return this.timeInMillis >= compareStart.getTime() && this.timeInMillis < compareEnd.getTime();
    }

    public void shiftSeconds(long seconds) {
        // A negative count moves the instant earlier.
        timeInMillis += seconds * 1000;
        synchronized (convert) {
            convert.clear();
            convert.setTime(new Date(timeInMillis));
            secondOfDay =
                    convert.get(Calendar.HOUR_OF_DAY) * 3600
                    + convert.get(Calendar.MINUTE) * 60
                    + convert.get(Calendar.SECOND);
        }
    }

    public String toString(String format) {
        return new SimpleDateFormat(format, Locale.ENGLISH).format(new Date(timeInMillis));
    }

    public String toString(SimpleDateFormat format) {
        return format.format(new Date(timeInMillis));
    }

    @Override
    public String toString() {
        return toString("yyyy-MM-dd HH:mm:ss");
    }

    public boolean isType(TariffDayType type) {
        // Calls the full form with no custom text and simulate set to true.
        return isType(type, null, true);
    }

    public boolean isType(TariffDayType type, String customText, boolean simulate) {
        boolean result;
        synchronized (convert) {
            convert.clear();
            convert.setTime(new Date(timeInMillis));
            switch (type) {
                case DAILY:
                    // DAILY matches every date.
                    result = true;
                    break;
                case MONDAY:
                    result = Calendar.MONDAY == convert.get(Calendar.DAY_OF_WEEK);
                    break;
                case TUESDAY:
                    result = Calendar.TUESDAY == convert.get(Calendar.DAY_OF_WEEK);
                    break;
                case WEDNESDAY:
                    result = Calendar.WEDNESDAY == convert.get(Calendar.DAY_OF_WEEK);
                    break;
                case THURSDAY:
                    result = Calendar.THURSDAY == convert.get(Calendar.DAY_OF_WEEK);
                    break;
                case FRIDAY:
                    result = Calendar.FRIDAY == convert.get(Calendar.DAY_OF_WEEK);
                    break;
                case SATURDAY:
                    result = Calendar.SATURDAY == convert.get(Calendar.DAY_OF_WEEK);
                    break;
                case SUNDAY:
                    result = Calendar.SUNDAY == convert.get(Calendar.DAY_OF_WEEK);
                    break;
                case BANK_HOLIDAY:
                    // Bank holidays come from TariffSpecialDayList, not from the calendar, and
                    // this call runs while the shared Calendar is locked.
                    result = TariffSpecialDayList.contains(this, TariffDayType.BANK_HOLIDAY);
                    break;
                default:
                    result = false;
            }
        }
        return result;
    }
}
