/*
 * Runs the alarm clock end to end under Robolectric: the list screen, the alarm editor, the avatar
 * and ringtone pickers, the alarm manager and the boot receiver. AsyncTasks run inline and start
 * idles the main looper, so each step's effects are visible right after the call. The first test
 * takes one alarm through add, edit, disable, re-enable, reboot and delete. The second checks that
 * a voice switched off stays off across saves and that an alarm whose avatar the backend lacks can
 * still be disabled.
 */
package mobi.zalmelin.alarmclock;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import mobi.zalmelin.alarmclock.alarms.AlarmService;
import mobi.zalmelin.alarmclock.provider.AlarmRecord;
import mobi.zalmelin.alarmclock.settings.SettingsActivity;
import mobi.zalmelin.iwp.R;
import mobi.zalmelin.iwpbn.sdk.model.IwpPackage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The alarm clock as a user runs it, from the list screen, on the seeded backend. */
@RunWith(RobolectricTestRunner.class)
public class AlarmListActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadowed alarm manager records scheduled alarms, so tests can peek at the next one or
     * pop it.
     */
    private final ShadowAlarmManager alarmManager = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    /**
     * Set by each test before row or openRow is used, since row reads the recycler view from it.
     */
    private AlarmListActivity list;

    @Before
    public void runLoadersInPlace() {
        // Runs AsyncTask work on the calling thread, so loaders finish before the next line of the
        // test.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private static void idle() {
        // Runs every message pending on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup takes the activity through create, start and resume before the looper is idled.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private View row(int position) {
        // A RecyclerView has no child views until measured and laid out, so a fixed 480×800 pass
        // is forced first; position then counts attached children.
        RecyclerView rows = (RecyclerView) list.findViewById(R.id.alarms_recycler_view);
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 800);
        return rows.getChildAt(position);
    }

    private SetAlarmActivity openRow(int position) {
        row(position).performClick();
        // The started intent is taken from the application's shadow and replayed into a real
        // SetAlarmActivity.
        return start(SetAlarmActivity.class, shadowOf(app).getNextStartedActivity());
    }

    private static void clickOk() {
        // Confirms the newest dialog and idles so the work its button posts has run.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void addEditDisableDeleteAndBoot() {
        list = start(AlarmListActivity.class, null);
        // With no alarms stored, the empty-list text shows.
        assertEquals(View.VISIBLE, list.findViewById(R.id.alarm_list_no_alarm_textview).getVisibility());
        shadowOf(list).clickMenuItem(0); // the settings item, which has no id
        // The intent is only recorded by the shadow; the settings screen is not started.
        assertEquals(SettingsActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());

        // Add opens the editor with the default avatar.
        shadowOf(list).clickMenuItem(R.id.action_add);
        SetAlarmActivity editor = start(SetAlarmActivity.class, shadowOf(list).getNextStartedActivity());
        // Hana is the default avatar's name in the seeded backend.
        assertEquals("Hana", text(editor.getWindow().getDecorView(), R.id.avatar_picker_title));

        // An avatar without alarm support is refused with its message; the picker lists only
        // the IWPs that support the alarm clock.
        editor.findViewById(R.id.alarm_avatar_picker_rl).performClick();
        Intent forAvatar = shadowOf(editor).getNextStartedActivityForResult().intent;
        // The picker result is faked as iwp_kuro under the ALARMCLOCK_AVATR_PICKER extra.
        shadowOf(editor).receiveResult(forAvatar, Activity.RESULT_OK, new Intent().putExtra("ALARMCLOCK_AVATR_PICKER", "iwp_kuro"));
        editor.findViewById(R.id.set_alarm_complete).performClick();
        // Saving with that avatar is refused with this toast, and the editor stays open.
        assertEquals("No avatar chosen", ShadowToast.getTextOfLatestToast());
        // The real picker is then started with the same request intent.
        AlarmClockAvatarPickerActivity picker = start(AlarmClockAvatarPickerActivity.class, forAvatar);
        RecyclerView avatars = (RecyclerView) picker.findViewById(R.id.avatar_picker_recyclerview);
        // Only one seeded IWP supports the alarm clock, so the picker lists a single row.
        assertEquals(1, avatars.getAdapter().getItemCount());
        avatars.getChildAt(0).performClick();
        // Feeding the picker's result code and intent back restores Hana.
        shadowOf(editor).receiveResult(forAvatar, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals("Hana", text(editor.getWindow().getDecorView(), R.id.avatar_picker_title));

        TimePicker time = (TimePicker) editor.findViewById(R.id.timerPicker);
        time.setHour(7);
        time.setMinute(30);
        editor.findViewById(R.id.alarm_repeat_rl).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // Monday to Friday
        ((EditText) editor.findViewById(R.id.edit_description)).setText("Work");
        // Toggles vibrate; its stored value is not checked later.
        editor.findViewById(R.id.vibrate_rl).performClick();

        // The ringtone comes from the system picker through RingtonePickerActivity; none is silence.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        editor.findViewById(R.id.alarm_ringtone_rl).performClick();
        Intent forRingtone = shadowOf(editor).getNextStartedActivityForResult().intent;
        // RingtonePickerActivity forwards the request to the system ringtone picker, asking for
        // alarm sounds.
        RingtonePickerActivity ringtones = start(RingtonePickerActivity.class, forRingtone);
        ShadowActivity.IntentForResult system = shadowOf(ringtones).getNextStartedActivityForResult();
        assertEquals(RingtoneManager.TYPE_ALARM, system.intent.getIntExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, 0));
        // A null picked Uri means no ringtone was chosen, which the editor shows as Silent.
        shadowOf(ringtones).receiveResult(system.intent, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, (Uri) null));
        // The ringtone picker's own result is passed on to the editor, as the real flow would
        // return it.
        shadowOf(editor).receiveResult(forRingtone, shadowOf(ringtones).getResultCode(), shadowOf(ringtones).getResultIntent());
        assertEquals("Silent", text(editor.getWindow().getDecorView(), R.id.alarm_ringtone));

        editor.findViewById(R.id.set_alarm_complete).performClick();
        clickOk(); // the caution, shown once
        assertTrue(editor.isFinishing());

        View row = row(0);
        // startsWith allows whatever follows the time in the locale's format.
        assertTrue(text(row, R.id.alarm_time).startsWith("7:30"));
        assertEquals("Monday to Friday", text(row, R.id.alarm_days));
        assertEquals("Work", text(row, R.id.alarm_label));
        Calendar next = Calendar.getInstance();
        // peek reads the next scheduled alarm without removing it.
        next.setTimeInMillis(alarmManager.peekNextScheduledAlarm().triggerAtTime);
        assertEquals(7, next.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, next.get(Calendar.MINUTE));
        // A weekday repeat means the next trigger never falls on Saturday or Sunday.
        assertTrue(next.get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY && next.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY);

        // Edit the label; the editor shows the stored alarm.
        editor = openRow(0);
        // The editor is filled from the stored alarm, repeat days included.
        assertEquals("Monday to Friday", text(editor.getWindow().getDecorView(), R.id.alarm_repeat));
        ((EditText) editor.findViewById(R.id.edit_description)).setText("Gym");
        editor.findViewById(R.id.set_alarm_complete).performClick();
        // Idling lets the save and the list reload run before the row is read.
        idle();
        assertEquals("Gym", text(row(0), R.id.alarm_label));

        // Disable: nothing is scheduled and the list turns grey.
        editor = openRow(0);
        editor.findViewById(R.id.set_alarm_disable).performClick();
        idle();
        // This was the only alarm, so nothing is left scheduled.
        assertNull(alarmManager.peekNextScheduledAlarm());
        assertEquals(app.getResources().getColor(R.color.color_alarm_disable),
                ((ColorDrawable) list.findViewById(R.id.alarm_list_main).getBackground()).getColor());

        // Re-enabled from the list, then a reboot loses it and BOOT_COMPLETED sets it again.
        row(0).findViewById(R.id.alarm_enabled).performClick();
        idle();
        // getNextScheduledAlarm pops the re-enabled alarm, at the same time computed before, which
        // empties the queue for the reboot check.
        assertEquals(next.getTimeInMillis(), alarmManager.getNextScheduledAlarm().triggerAtTime);
        assertNull(alarmManager.peekNextScheduledAlarm());
        // The boot broadcast has to schedule the alarm again from the stored record.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertEquals(next.getTimeInMillis(), alarmManager.peekNextScheduledAlarm().triggerAtTime);
        // The broadcast is held open while the alarms load, and finished once they are set.
        BroadcastReceiver boot = shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_BOOT_COMPLETED)).get(0);
        // wentAsync shows the receiver called goAsync; the done future shows it then called finish
        // on that pending result.
        assertTrue(shadowOf(boot).wentAsync());
        assertTrue(shadowOf(shadowOf(boot).getOriginalPendingResult()).getFuture().isDone());

        // Delete from the editor's menu.
        editor = openRow(0);
        shadowOf(editor).clickMenuItem(R.id.action_delete);
        // Delete asks for confirmation before it removes the alarm.
        clickOk();
        assertTrue(editor.isFinishing());
        assertNull(alarmManager.peekNextScheduledAlarm());
        // With the last alarm gone, the empty-list text shows again.
        assertEquals(View.VISIBLE, list.findViewById(R.id.alarm_list_no_alarm_textview).getVisibility());
    }

    @Test
    public void editingKeepsTheVoiceTurnedOffAndDisablesAnAlarmWhoseAvatarIsGone() {
        // Hana's alarm settings are replaced with voice on and an empty ringtone before the list
        // opens, so a new alarm takes them as defaults.
        IwpPackage.Alarm speaking = new IwpPackage.Alarm();
        speaking.voice = true;
        speaking.ringtone = "";
        DatabaseReference hanaAlarm = FirebaseDatabase.getInstance().getReference("v1/iwps/iwp_hana/alarm");
        hanaAlarm.setValue(speaking);
        // The finally removes the override, so later code sees the seeded Hana again.
        try {
            list = start(AlarmListActivity.class, null);
            shadowOf(list).clickMenuItem(R.id.action_add);
            SetAlarmActivity editor = start(SetAlarmActivity.class, shadowOf(list).getNextStartedActivity());
            // The new alarm starts with voice on, taken from the override.
            assertTrue(((CheckBox) editor.findViewById(R.id.voice_cb)).isChecked());
            // Tapping the row unchecks voice before the first save.
            editor.findViewById(R.id.voice_rl).performClick();
            editor.findViewById(R.id.set_alarm_complete).performClick();
            clickOk();

            // Saved again as it is shown, the alarm keeps its voice off.
            editor = openRow(0);
            // Reopened, the stored voice-off wins over the voice-on default.
            assertFalse(((CheckBox) editor.findViewById(R.id.voice_cb)).isChecked());
            editor.findViewById(R.id.set_alarm_complete).performClick();
            idle();
            // Saving unchanged and reopening shows the editor did not reset voice from the
            // avatar's settings.
            assertFalse(((CheckBox) openRow(0).findViewById(R.id.voice_cb)).isChecked());
        } finally {
            hanaAlarm.removeValue();
        }

        // The backend no longer has this alarm's avatar; Disable still turns it off.
        AlarmRecord orphan = new AlarmRecord(6, 0);
        // The alarm is built with (6, 0) and an avatar id the backend lacks, and added straight
        // through AlarmService rather than the UI.
        orphan.iwpUid = "iwp_removed";
        AlarmService.addAlarm(app, orphan);
        Bundle extras = new Bundle();
        // The editor takes the alarm as the ALARM_BUNDLE parcelable.
        extras.putParcelable("ALARM_BUNDLE", orphan);
        SetAlarmActivity editor = start(SetAlarmActivity.class, new Intent(app, SetAlarmActivity.class).putExtras(extras));
        editor.findViewById(R.id.set_alarm_disable).performClick();
        // No idle is needed, as the editor finishes during the click itself.
        assertTrue(editor.isFinishing());
        // The record is read back through the content resolver to show the disable reached the
        // stored alarm.
        assertFalse(AlarmRecord.getAlarm(app.getContentResolver(), orphan.id).enabled);
    }
}
