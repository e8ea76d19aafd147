/*
 * Returns time-format patterns for TextTime. Below API 18 these are TextTime's fixed constants;
 * otherwise the platform picks the best localized pattern for a skeleton of the fields wanted.
 */
package mobi.zalmelin.alarmclock;

import android.content.Context;
import android.os.Build;
import android.text.format.DateFormat;

import java.util.Locale;

import mobi.zalmelin.alarmclock.widget.TextTime;

/**
 * Time patterns in the user's locale for TextTime.
 */
public class ClockUtils {

    public static CharSequence get12HourFormat(Context context, boolean showAmPm) {
        if (Build.VERSION.SDK_INT < 18) {
            return TextTime.TWELVE_HOUR_FORMAT;
        }
        Locale locale = context.getResources().getConfiguration().locale;
        // The skeleton "hma" asks for hour, minute and the am/pm marker, and "hm" leaves the
        // marker out. The 12-hour pattern takes the locale of the resources' configuration, while
        // the 24-hour one uses Locale.getDefault().
        return DateFormat.getBestDateTimePattern(locale, showAmPm ? "hma" : "hm");
    }

    public static CharSequence get24HourFormat() {
        if (Build.VERSION.SDK_INT < 18) {
            return TextTime.TWENTY_FOUR_HOUR_FORMAT;
        }
        return DateFormat.getBestDateTimePattern(Locale.getDefault(), "Hm");
    }
}
