/*
 * Holds constants shared by the tariff classes: the version lookup, the second count of a day,
 * BigDecimal division and rounding settings, fixed-pattern date formats for profiles, dates and
 * periods, and the data folder and file-name markers. Every member is static, so each value is
 * shared by all callers.
 */
package dksh.tariff;

import dksh.util.Version;

import java.io.File;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Global constants of the tariff classes
 */
public class TariffConstants {

    static public String getVersion() {
        // Passes the "dksh/tariff" key to Version and returns its result unchanged.
        return Version.getVersion("dksh/tariff");
    }

    final static public int MAX_SECOND_IN_DAY = 3600 * 24; // 86400
    final static public int DIVIDE_SCALE = 30;
    final static public RoundingMode DIVIDE_MODE = RoundingMode.HALF_UP;
    /**
     * Rounds to five significant digits with HALF_UP, so 12.3456 becomes 12.346.
     */
    final static public MathContext ROUND_MODE = new MathContext(5, RoundingMode.HALF_UP);
    final static public int MAX_DROPPED_NODE_KEPT = 2048;
    /**
     * Locale.ENGLISH keeps formatting the same whatever the default locale is. This pattern gives
     * year, month, day, hour and minute as twelve digits with no separators.
     */
    final static public SimpleDateFormat PROFILE_DATE_FORMAT = new SimpleDateFormat("yyyyMMddHHmm", Locale.ENGLISH);
    final static public SimpleDateFormat PROFILE_DATE_ONLY_FORMAT = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
    final static public SimpleDateFormat PROFILE_TIME_ONLY_FORMAT = new SimpleDateFormat("HHmm", Locale.ENGLISH);
    final static public SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
    final static public SimpleDateFormat PERIOD_FORMAT = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);
    final static public SimpleDateFormat PERIOD_SHORT_FORMAT = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
    final static public SimpleDateFormat PERIOD_LONG_FORMAT = new SimpleDateFormat("d.HH:mm:ss", Locale.ENGLISH);
    final static public SimpleDateFormat ICS_DATE_FORMAT = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
    /**
     * This is a relative path, resolved against the process working directory. It is not final,
     * but the two files below are built from its value when the class loads, so reassigning it
     * later does not move them.
     */
    static public File TARIFF_PROFILE_FOLDER = new File("tariffdata");
    static public File TARIFF_PRESETS_FOLDER = new File(TARIFF_PROFILE_FOLDER, "presets");
    static public File TARIFF_SPECIAL_DAY_XML = new File(TARIFF_PROFILE_FOLDER, "specialday.xml");
    final static public String CAR_PARK_SEPARATOR = "-CP";
    final static public String EFFECTIVE_DATE_SEPARATOR = "-ED";
    final static public String CLASS_SEPARATOR = "-CL";
    final static public String TARIFF_PROFILE_FILE_EXTENSION = ".tp2";
    final static public String TARIFF_TIMESLOT_PRESETS_FILE_EXTENSION = ".ttp";
    final static public String TARIFF_LOGICSLOT_PRESETS_FILE_EXTENSION = ".tlp";

}
