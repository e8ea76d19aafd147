/*
 * Serves two roles. Static helpers used by the screens write alarm rows through the provider and
 * hand them to AlarmScheduler; the time it returns decides whether a confirmation toast appears.
 * As a service, it is started by the scheduler's PendingIntent with the alarm's content Uri as
 * data. It loads the record, goes foreground with a notification, plays the alert on the alarm
 * stream and vibrates. Then it saves the record again, so a repeating alarm is set for its next
 * day and a one-shot alarm is disabled. The ringtone and vibrator fields carry what is playing
 * from one start to the next.
 */
package mobi.zalmelin.alarmclock.alarms;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.widget.Toast;

import java.util.Calendar;

import mobi.zalmelin.alarmclock.provider.AlarmRecord;
import mobi.zalmelin.iwp.R;
import mobi.zalmelin.iwpbn.sdk.model.IwpPackage;

/**
 * Stores alarms and has them scheduled; as a service it rings an alarm when AlarmManager fires it:
 * the ringtone and vibration its record asks for, until the notification is tapped.
 */
public class AlarmService extends Service {
    /**
     * onStartCommand never checks this action. The stop intent carries no data, so the alarm
     * lookup yields null and the service stops right after stopRinging.
     */
    private static final String ACTION_STOP = "mobi.zalmelin.alarmclock.STOP_ALARM";

    /**
     * Set while an alarm rings and cleared by stopRinging, so that a later start or onDestroy can
     * silence an earlier one.
     */
    private Ringtone ringtone;
    private Vibrator vibrator;

    /**
     * The extras that open SetAlarmActivity on a new alarm at the current time with this avatar.
     */
    public static Bundle createAlarmBundle(String iwpUid) {
        Calendar now = Calendar.getInstance();
        // The new alarm takes the current hour and minute; seconds are dropped.
        AlarmRecord alarm = new AlarmRecord(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
        alarm.iwpUid = iwpUid;
        Bundle bundle = new Bundle();
        bundle.putParcelable("ALARM_BUNDLE", alarm);
        return bundle;
    }

    /**
     * Sets (or, for a disabled alarm, cancels) its next occurrence; popToast tells the user when.
     */
    public static void scheduleAlarm(Context context, AlarmRecord alarm, boolean popToast) {
        // schedule returns 0 for a disabled alarm it just cancelled, so a disabled alarm never
        // shows a toast.
        long time = AlarmScheduler.schedule(context, alarm);
        if (popToast && time != 0) {
            // Shows an abbreviated weekday with the time, formatted for the user's locale and
            // clock setting.
            String when = DateUtils.formatDateTime(context, time, DateUtils.FORMAT_SHOW_TIME
                    | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_WEEKDAY);
            Toast.makeText(context, context.getString(R.string.alarm_set, when), Toast.LENGTH_LONG).show();
        }
    }

    public static void addAlarm(Context context, AlarmRecord alarm) {
        // insert returns the new row's Uri with its id appended. The id must be stored before
        // scheduling, because the PendingIntent's data Uri is built from it.
        Uri uri = context.getContentResolver().insert(AlarmRecord.CONTENT_URI, alarm.toContentValues());
        alarm.id = ContentUris.parseId(uri);
        scheduleAlarm(context, alarm, true);
    }

    public static void updateAlarm(Context context, AlarmRecord alarm, boolean popToast) {
        // Every field is written, then the alarm is rescheduled, so a changed time, day set or
        // enabled flag moves or cancels the AlarmManager entry.
        context.getContentResolver().update(ContentUris.withAppendedId(AlarmRecord.CONTENT_URI, alarm.id),
                alarm.toContentValues(), null, null);
        scheduleAlarm(context, alarm, popToast);
    }

    /**
     * Asks before deleting the alarm; on OK it is deleted, unscheduled and the activity closes.
     */
    public static Dialog createDeleteDialog(final Activity activity, final AlarmRecord alarm, String title, String message) {
        return new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The row is deleted before rescheduling. rescheduleAlarm then finds no
                        // row and cancels this id's pending intent; in the reverse order it would
                        // set the alarm again.
                        activity.getContentResolver().delete(
                                ContentUris.withAppendedId(AlarmRecord.CONTENT_URI, alarm.id), null, null);
                        AlarmScheduler.rescheduleAlarm(activity, alarm.id);
                        activity.finish();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    /**
     * An alarm needs an avatar that supports the alarm clock; otherwise the user is told so.
     */
    public static boolean isAlarmValid(Context context, AlarmRecord alarm, IwpPackage iwp) {
        // A missing package, a package without alarm clock support and an empty uid all show the
        // same toast and return false.
        if (iwp == null || !iwp.show_support_alarmclock || TextUtils.isEmpty(alarm.iwpUid)) {
            Toast.makeText(context, R.string.alarm_avatar_picker_no_select, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    public static CharSequence getRingtoneTitle(Context context, Uri uri) {
        // A null Uri, NO_RINGTONE_URI, or a Uri that RingtoneManager cannot resolve all give the
        // silent title.
        Ringtone r = uri == null || AlarmRecord.NO_RINGTONE_URI.equals(uri) ? null
                : RingtoneManager.getRingtone(context, uri);
        return r == null ? context.getString(R.string.alarm_ringtone_silent) : r.getTitle(context);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start, including the notification's stop intent, first ends the sound and
        // vibration left by an earlier start.
        stopRinging();
        // A null intent, or one without a data Uri, or an id with no stored row, all end the
        // service without ringing.
        AlarmRecord alarm = intent == null || intent.getData() == null ? null
                : AlarmRecord.getAlarm(getContentResolver(), ContentUris.parseId(intent.getData()));
        if (alarm == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // Goes foreground before playing anything. On API 26 and up the scheduler starts this
        // service through getForegroundService, which requires startForeground to be called
        // promptly.
        startForeground(1, createNotification(alarm));
        if (alarm.alert != null && !AlarmRecord.NO_RINGTONE_URI.equals(alarm.alert)) {
            ringtone = RingtoneManager.getRingtone(this, alarm.alert);
            if (ringtone != null) {
                ringtone.setStreamType(AudioManager.STREAM_ALARM);
                ringtone.play();
            }
        }
        if (alarm.vibrate) {
            vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            // The pattern waits 500 ms, then vibrates 500 ms. Repeat index 0 loops it from the
            // start until cancel is called.
            vibrator.vibrate(new long[]{500, 500}, 0);
        }
        // A repeating alarm is set for its next day; one that rings once is now done.
        alarm.enabled = alarm.daysOfWeek.getBitSet() != 0;
        // The rescheduled alarm gets no toast, since this runs while it rings rather than on a
        // user's request.
        updateAlarm(this, alarm, false);
        return START_NOT_STICKY;
    }

    private android.app.Notification createNotification(AlarmRecord alarm) {
        String channel = "alarm";
        // A notification channel is required from API 26. Creating a channel that already exists
        // keeps it, so doing this on every ring is harmless.
        if (Build.VERSION.SDK_INT >= 26) {
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(channel, getString(R.string.alarm_list_page_title), NotificationManager.IMPORTANCE_HIGH));
        }
        // A tap on the notification restarts this service with ACTION_STOP. Request code 1 keeps
        // this PendingIntent apart from the scheduler's, which uses 0.
        Intent stop = new Intent(this, AlarmService.class).setAction(ACTION_STOP);
        return new NotificationCompat.Builder(this, channel)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(TextUtils.isEmpty(alarm.label) ? getString(R.string.alarm_list_page_title) : alarm.label)
                .setContentText(getString(R.string.alarm_stop))
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setContentIntent(PendingIntent.getService(this, 1, stop,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .build();
    }

    /**
     * Stops whatever is playing and nulls the fields, so a second call does nothing.
     */
    private void stopRinging() {
        if (ringtone != null) {
            ringtone.stop();
            ringtone = null;
        }
        if (vibrator != null) {
            vibrator.cancel();
            vibrator = null;
        }
    }

    @Override
    public void onDestroy() {
        stopRinging();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }
}
