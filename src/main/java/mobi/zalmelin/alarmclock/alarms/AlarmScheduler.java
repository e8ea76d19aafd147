package mobi.zalmelin.alarmclock.alarms;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.Calendar;

import mobi.zalmelin.alarmclock.provider.AlarmRecord;

/**
 * Keeps AlarmManager holding the next occurrence of each enabled alarm; AlarmService rings it.
 */
public class AlarmScheduler {

    /**
     * Reads the alarm and sets its next occurrence, or cancels it when it is disabled or gone.
     */
    public static void rescheduleAlarm(Context context, long id) {
        AlarmRecord alarm = AlarmRecord.getAlarm(context.getContentResolver(), id);
        if (alarm == null) {
            getAlarmManager(context).cancel(createOperation(context, id));
        } else {
            schedule(context, alarm);
        }
    }

    /**
     * Returns the time it is set for, or 0 when the alarm is disabled and was cancelled.
     */
    static long schedule(Context context, AlarmRecord alarm) {
        AlarmManager am = getAlarmManager(context);
        PendingIntent operation = createOperation(context, alarm.id);
        if (!alarm.enabled) {
            am.cancel(operation);
            return 0;
        }
        long time = nextOccurrence(alarm, Calendar.getInstance()).getTimeInMillis();
        if (Build.VERSION.SDK_INT >= 21) {
            am.setAlarmClock(new AlarmManager.AlarmClockInfo(time, null), operation);
        } else {
            am.set(AlarmManager.RTC_WAKEUP, time, operation);
        }
        return time;
    }

    /**
     * The first time after now at the alarm's hour and minute that falls on one of its days
     * (any day when it does not repeat).
     */
    static Calendar nextOccurrence(AlarmRecord alarm, Calendar now) {
        Calendar next = (Calendar) now.clone();
        next.set(Calendar.HOUR_OF_DAY, alarm.hour);
        next.set(Calendar.MINUTE, alarm.minutes);
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MILLISECOND, 0);
        if (!next.after(now)) {
            next.add(Calendar.DAY_OF_YEAR, 1);
        }
        if (alarm.daysOfWeek.getBitSet() != 0) {
            // Calendar counts from Sunday = 1; bit 0 is Monday.
            while (!alarm.daysOfWeek.isSet((next.get(Calendar.DAY_OF_WEEK) + 5) % 7)) {
                next.add(Calendar.DAY_OF_YEAR, 1);
            }
        }
        return next;
    }

    private static AlarmManager getAlarmManager(Context context) {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    private static PendingIntent createOperation(Context context, long id) {
        Intent intent = new Intent(context, AlarmService.class)
                .setData(ContentUris.withAppendedId(AlarmRecord.CONTENT_URI, id));
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        return Build.VERSION.SDK_INT >= 26 ? PendingIntent.getForegroundService(context, 0, intent, flags)
                : PendingIntent.getService(context, 0, intent, flags);
    }
}
