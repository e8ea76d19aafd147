/*
 * Checks the alarm scheduler's date arithmetic and what the alarm service does when an alarm
 * fires. day() builds fixed calendars and alarm() builds alarms with a repeat-day bit set; both
 * feed nextOccurrence. The firing test adds two alarms through AlarmService, then has ring() start
 * the service with each alarm's content URI. It reads back the vibrator, the stored enabled flag
 * and the AlarmManager shadow's list of scheduled alarms. Order matters: the daily alarm rings
 * first, while both are pending, so the count falls from two to one only when the one-shot alarm
 * rings.
 */
package mobi.zalmelin.alarmclock.alarms;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;

import mobi.zalmelin.alarmclock.provider.AlarmRecord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AlarmSchedulerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * clear() first zeroes every field, seconds and milliseconds included, so the result equals
     * the scheduler's exact-minute calendar and carries no part of the current time.
     */
    private static Calendar day(int dayOfMonth, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2024, Calendar.JUNE, dayOfMonth, hour, minute); // June 2024: the 7th is a Friday
        return c;
    }

    /**
     * Bit 0 of the days set is Monday, as the provider's summary test shows: 0x1F is Monday to
     * Friday, 0x40 is Sunday alone, and 0 means the alarm does not repeat.
     */
    private static AlarmRecord alarm(int hour, int minutes, int days) {
        AlarmRecord alarm = new AlarmRecord(hour, minutes);
        alarm.daysOfWeek.setBitSet(days);
        return alarm;
    }

    /**
     * Friday the 7th at 23:00 with 0x1F skips Saturday and Sunday, giving 7:30 on the 10th. Sunday
     * the 9th at 10:00 with 0x40 is past that day's 9:00, so the answer is seven days on, the
     * 16th.
     */
    @Test
    public void nextOccurrenceFollowsTheRepeatDaysAcrossTheWeekEnd() {
        // Weekdays, asked on Friday night: Monday.
        assertEquals(day(10, 7, 30), AlarmScheduler.nextOccurrence(alarm(7, 30, 0x1F), day(7, 23, 0)));
        // Sundays only, asked on Sunday after the time: the next Sunday.
        assertEquals(day(16, 9, 0), AlarmScheduler.nextOccurrence(alarm(9, 0, 0x40), day(9, 10, 0)));
        // Once: later today, or tomorrow when the time has passed (at the very minute too).
        assertEquals(day(7, 9, 0), AlarmScheduler.nextOccurrence(alarm(9, 0, 0), day(7, 8, 0)));
        assertEquals(day(8, 8, 0), AlarmScheduler.nextOccurrence(alarm(8, 0, 0), day(7, 8, 0)));
    }

    @Test
    public void firingVibratesAndSetsOnlyARepeatingAlarmAgain() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        AlarmRecord daily = alarm(6, 0, 0x7F);
        AlarmRecord once = alarm(6, 0, 0);
        once.vibrate = false;
        AlarmService.addAlarm(app, daily);
        AlarmService.addAlarm(app, once);

        ring(daily);
        assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        assertTrue(AlarmRecord.getAlarm(app.getContentResolver(), daily.id).enabled);
        // Two pending alarms after the daily one fires: it has been set again for its next day,
        // and the one-shot alarm is still waiting.
        assertEquals(2, alarms.getScheduledAlarms().size());

        ring(once);
        // Firing the one-shot alarm clears its stored enabled flag and removes it from the
        // schedule, leaving only the daily entry.
        assertFalse(AlarmRecord.getAlarm(app.getContentResolver(), once.id).enabled);
        assertEquals(1, alarms.getScheduledAlarms().size());
    }

    /**
     * Sends the intent an alarm delivery carries, an AlarmService start whose data is the row's
     * content URI, then creates the service and starts it once with flags 0 and start id 1.
     */
    private void ring(AlarmRecord alarm) {
        Intent intent = new Intent(app, AlarmService.class).setData(ContentUris.withAppendedId(AlarmRecord.CONTENT_URI, alarm.id));
        Robolectric.buildService(AlarmService.class, intent).create().startCommand(0, 1);
    }
}
