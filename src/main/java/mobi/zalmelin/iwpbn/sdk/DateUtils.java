/*
 * Date helpers: whole days between two dates, and today's date in the default time zone as an
 * eight-digit year-month-day string.
 */
package mobi.zalmelin.iwpbn.sdk;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {
    public static int daysBetween(Date d1, Date d2) {
        // The millisecond gap is divided by 86,400,000 and truncated toward zero: 36 hours gives
        // 1, and minus 36 hours gives -1.
        return (int) ((d2.getTime() - d1.getTime())/(1000 * 60 * 60 * 24));
    }

    public static String todayDateString() {
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf=new SimpleDateFormat("yyyyMMdd");
        return sdf.format(cal.getTime());
    }
}
