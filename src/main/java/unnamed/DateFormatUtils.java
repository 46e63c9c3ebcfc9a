/*
 * Holds shared date formats in the default locale and formats the current time with them.
 */
package unnamed;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateFormatUtils {

    public static final SimpleDateFormat DATE_TIME_FORMAT           = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    public static final SimpleDateFormat MINUTE_FORMAT              = new SimpleDateFormat("yyyy/MM/dd HH:mm",Locale.getDefault());
    public static final SimpleDateFormat COMPACT_DATE_TIME_FORMAT   = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
    public static final SimpleDateFormat COMPACT_MILLIS_FORMAT      = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.getDefault());
    /**
     * Two-digit-year variant of the compact format, twelve digits long.
     */
    public static final SimpleDateFormat SHORT_COMPACT_FORMAT       = new SimpleDateFormat("yyMMddHHmmss", Locale.getDefault());
    public static final SimpleDateFormat COMPACT_DATE_FORMAT        = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
    public static final SimpleDateFormat CHINESE_DATE_TIME_FORMAT   = new SimpleDateFormat("yyyy年MM月dd日HH时mm分ss秒", Locale.getDefault());

    public static final SimpleDateFormat CHINESE_MINUTE_FORMAT   = new SimpleDateFormat("yyyy年MM月dd日HH时mm分", Locale.getDefault());


    /**
     * Minutes are the literal text 00, so a time of 14:37 prints as 14:00.
     */
    public static final SimpleDateFormat HOUR_FORMAT                = new SimpleDateFormat("HH:00",Locale.getDefault());


    /**
     * Formats the present moment with whichever shared or custom pattern is passed in.
     */
    public static String formatNow(SimpleDateFormat format) {
        return format.format(new Date());
    }

    /**
     * Same as formatNow with the compact pattern, giving a 14-digit numeric stamp.
     */
    public static String currentTimestamp() {
        return COMPACT_DATE_TIME_FORMAT.format(new Date());
    }


}
