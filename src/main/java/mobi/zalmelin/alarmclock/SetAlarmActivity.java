/*
 * Edits one alarm, passed in as a parcelable extra, or fills in a new one when the create flag is
 * set. Time, repeat days, ringtone, vibrate, voice, label and speech words are written into that
 * in-memory record. The avatar is picked in another activity and then looked up through the
 * backend; only a package that supports the alarm clock enables the complete button. Completing
 * saves through AlarmService (add or update, chosen by the create flag) and then shows a one-time
 * caution dialog. On first use, a loader fetches all stored alarms so that the first completion
 * can re-arm each of them.
 */
package mobi.zalmelin.alarmclock;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.LoaderManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Calendar;
import java.util.List;

import mobi.zalmelin.alarmclock.alarms.AlarmScheduler;
import mobi.zalmelin.alarmclock.alarms.AlarmService;
import mobi.zalmelin.alarmclock.provider.AlarmRecord;
import mobi.zalmelin.common_module.utils.PermissionChecker;
import mobi.zalmelin.common_module.utils.Slog;
import mobi.zalmelin.iwp.R;
import mobi.zalmelin.iwpbn.sdk.IwpCallback;
import mobi.zalmelin.iwpbn.sdk.DownloadRequestFactory;
import mobi.zalmelin.iwpbn.sdk.IwpBackendMgr;
import mobi.zalmelin.iwpbn.sdk.IwpTextBinder;
import mobi.zalmelin.iwpbn.sdk.model.IwpPackage;
import mobi.zalmelin.iwpbn.sdk.model.UserProfile;
import mobi.zalmelin.iwpbn.sdk.config.EventBundles;

/**
 * Acts as its own loader callback for the cursor of all alarms, as the click listener for the rows
 * and buttons, and as the IwpCallback that receives the avatar query result.
 */
public class SetAlarmActivity extends
        android.support.v7.app.AppCompatActivity
        implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener,
        IwpCallback {

// ==================== Variables ====================

    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Passed to daysOfWeek.toString for every repeat summary; this class never reassigns it, so
     * the summary always uses mode 0.
     */
    private int displayMode = 0;

    /**
     * Alarm we are editing. May be empty or partially filled if creating.
     */
    private AlarmRecord alarm;
    /**
     * Read from the ALARM_CREATE extra. It decides add versus update on save and hides the delete
     * menu. It also lets the backend's voice and ringtone defaults replace the alarm's own values.
     */
    private boolean mIsCreating;

    /**
     * IWP that provides the avatar of this alarm
     */
    private IwpPackage mIwpInfo;

    /**
     * The avatar uid the alarm had when the screen opened. It is compared with the UID of each
     * queried package to tell whether the user switched to a different avatar.
     */
    private String mIwpUid;

    private EditText mDescriptionEdit;

    private EditText mSpeechWordsEdit;

    private CheckBox voiceCheck;

    /**
     * Set by applyRepeatOption to the list index the user picked.
     */
    private int selectedRepeatItem;

    private Button mCompleteButton;

    private ImageView mVoiceDivider;
    private RelativeLayout mVoiceRow;
    private TextView mVoiceStatusText;
    private RelativeLayout mRingtoneRow;
    private TextView mRingtoneText;

    private RelativeLayout mRepeatRow;
    private TextView mRepeatText;

    private RelativeLayout mVibrateRow;
    private CheckBox mVibrateCheck;

    private TextView mAvatarTitle;

    /**
     * Ordinals double as positions in the repeat_option list: createRepeatDialog checks an item by
     * ordinal and findRepeatOption maps a tapped index back. The constant order must therefore
     * follow that array.
     */
    public enum RepeatOption {
        MON2FRI, DONOTREPEAT, EVERYDAY, CUSTOM
    }

    /**
     * Working copy of the day bit set while the custom-days dialog is open. Bit i matches entry i
     * of days_of_week, and the copy only reaches the alarm when OK is pressed.
     */
    int repeatDays;
    /**
     * Latest cursor of all alarms. It is null until the loader delivers, after a reset, and for
     * the whole session when the first-use flag is already set, because the loader is never
     * started then.
     */
    private Cursor mCursor;
    /**
     * The "WALLPAPER" preferences that hold ALARMCLOCK_INIT_COMPLETE, which is read here and set
     * on the first successful completion.
     */
    private SharedPreferences mPrefs;

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        storeCursor(loader, data);
    }

// ==================== Override Methods ====================

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.alarmclock_set_alarm_main);

        mPrefs = getSharedPreferences("WALLPAPER", Context.MODE_PRIVATE);

        if (!mPrefs.getBoolean("ALARMCLOCK_INIT_COMPLETE", false)) {

            // The loader runs only until the first completion succeeds; that completion re-arms
            // every stored alarm from this cursor.
            getLoaderManager().initLoader(0, null, this);
        }

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            alarm = bundle.getParcelable("ALARM_BUNDLE");
            mIsCreating = bundle.getBoolean("ALARM_CREATE");
        }

        // Without an alarm in the extras the screen closes at once. Because of this, the later
        // methods read alarm without null checks.
        if (alarm == null) {
            finish();
            return;
        }

        // Captured before loadIwp so the query result can tell the original avatar from a newly
        // picked one.
        mIwpUid = alarm.iwpUid;

        // The views must exist before loadIwp, because its result callback writes into them.
        initViews();

        loadIwp();
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The delete action exists only for a stored alarm, since a new one has nothing to delete.
        if (!mIsCreating) {
            // Inflate the menu items for use in the action bar
            getMenuInflater().inflate(R.menu.alarmclock_set_alarm_menu, menu);
        }

        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        switch (item.getItemId()) {
            case R.id.action_delete:
                // AlarmService builds the confirmation dialog; deleting the alarm is left to that
                // dialog.
                AlarmService.createDeleteDialog(this,
                        alarm, getResources().getString(R.string.BTN_AlarmClockSetting), getResources().getString(R.string.alarm_delete_current_alarm)).show();
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        return AlarmRecord.createLoader(getApplicationContext());
    }

    public void storeCursor(Loader<Cursor> loader, Cursor data) {

        mCursor = data;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mCursor = null;
    }

    /**
     * Re-arms and refreshes every alarm row in the cursor off the UI thread. A null or empty
     * cursor does nothing. The rows are read here, because the loader closes its cursor when it
     * reloads or the screen finishes, which can happen while the task runs.
     */
    public void rescheduleAlarms(final Cursor cursor) {

        final List<AlarmRecord> alarms = AlarmRecord.readAll(cursor);

        // Run in the background so we don't block the ui thread
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {

                // Each alarm is re-armed by id with the scheduler, and then its stored record is
                // refreshed through the content resolver.
                for (AlarmRecord alarm : alarms) {

                    AlarmScheduler.rescheduleAlarm(getApplicationContext(), alarm.id);

                    AlarmRecord.refresh(getContentResolver(), alarm.id);
                }

                return null;
            }
        }.execute();
    }

// ==================== Overview Option Code ====================

    private void initViews() {

        // Runs first because it installs the listener that writes picker changes into alarm.hour
        // and alarm.minutes.
        setupTimePicker();

        mDescriptionEdit = (EditText) findViewById(R.id.edit_description);

        mVoiceDivider = (ImageView) findViewById(R.id.voice_list_divider);
        mVoiceRow = (RelativeLayout) findViewById(R.id.voice_rl);
        mVoiceStatusText = (TextView) findViewById(R.id.voice_tv);
        voiceCheck = (CheckBox) findViewById(R.id.voice_cb);

        mRingtoneRow = (RelativeLayout) findViewById(R.id.alarm_ringtone_rl);
        mRingtoneText = (TextView) findViewById(R.id.alarm_ringtone);

        mRepeatRow = (RelativeLayout) findViewById(R.id.alarm_repeat_rl);
        mRepeatText = (TextView) findViewById(R.id.alarm_repeat);

        mVibrateRow = (RelativeLayout) findViewById(R.id.vibrate_rl);
        mVibrateCheck = (CheckBox) findViewById(R.id.vibrate);

        mAvatarTitle = (TextView) findViewById(R.id.avatar_picker_title);
        // Placeholder title until showIwpInfo binds the title of a package that supports the alarm
        // clock.
        mAvatarTitle.setText(getResources().getString(R.string.alarm_avatar_picker_no_select));

        mCompleteButton = (Button) findViewById(R.id.set_alarm_complete);
        mCompleteButton.setOnClickListener(this);
        // Stays disabled until showIwpInfo accepts a package, so an alarm without a valid avatar
        // cannot be completed. The disable button does not depend on this.
        mCompleteButton.setEnabled(false);
        mSpeechWordsEdit = (EditText) findViewById(R.id.alarms_speech_words_et);
        mSpeechWordsEdit.setText(alarm.speechWords);
        // Puts the caret after the prefilled speech words, ready for typing.
        mSpeechWordsEdit.setSelection(mSpeechWordsEdit.getText().length());

        mVoiceRow.setOnClickListener(this);
        mRingtoneRow.setOnClickListener(this);
        mRepeatRow.setOnClickListener(this);
        mVibrateRow.setOnClickListener(this);

        Button cancelButton = (Button) findViewById(R.id.set_alarm_cancel);
        cancelButton.setOnClickListener(this);

        Button disableButton = (Button) findViewById(R.id.set_alarm_disable);
        // A disabled alarm gets a greyed-out disable button with no listener.
        if (alarm.enabled) {
            disableButton.setOnClickListener(this);
        } else {
            disableButton.setEnabled(false);
        }

        RelativeLayout avatarPicker = (RelativeLayout) findViewById(R.id.alarm_avatar_picker_rl);
        avatarPicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), AlarmClockAvatarPickerActivity.class);
                // Request code 2 is matched in onActivityResult, which reads the chosen uid from
                // the result.
                startActivityForResult(intent, 2);
            }
        });

        // Besides the repeat summary, this also sets the vibrate checkbox from the alarm.
        updateRepeatText();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.alarm_item_edit);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    /**
     * Shows the alarm's repeat summary and sets the vibrate checkbox to the alarm's stored value.
     */
    private void updateRepeatText() {

        mRepeatText.setText(alarm.daysOfWeek.toString(getApplicationContext(), displayMode));

        mVibrateCheck.setChecked(alarm.vibrate);
    }

    private void setupTimePicker() {
        // Get the hour and minutes
        int hour, minutes;

        if (alarm == null) {
            final Calendar calendar = Calendar.getInstance();
            hour = calendar.get(Calendar.HOUR_OF_DAY);
            minutes = calendar.get(Calendar.MINUTE);
            alarm = new AlarmRecord(hour, minutes);
        } else {
            hour = alarm.hour;
            minutes = alarm.minutes;

            if (minutes == 60) {
                hour = hour + 1;
            }
        }

        TimePicker timePicker = (TimePicker) findViewById(R.id.timerPicker);

        // Follows the device's 12 or 24 hour setting.
        final boolean use24hours = DateFormat.is24HourFormat(this);
        timePicker.setIs24HourView(use24hours);

        timePicker.setCurrentHour(hour);
        timePicker.setCurrentMinute(minutes);
        // Changes are written straight into the in-memory alarm. Nothing is stored until saveAlarm
        // runs, so cancelling simply drops them.
        timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                alarm.hour = hourOfDay;
                alarm.minutes = minute;
            }
        });
    }

    @Override
    public void onClick(View v) {

        boolean checkVoice;
        switch (v.getId()) {

            case R.id.voice_rl:
                // The row click flips the checkbox; the new state goes to both the label and
                // alarm.voice.
                checkVoice = !voiceCheck.isChecked();
                if (checkVoice) {
                    mVoiceStatusText.setText(getResources().getString(R.string.OPT_Sound_On));
                } else {
                    mVoiceStatusText.setText(getResources().getString(R.string.OPT_Sound_Off));
                }

                alarm.voice = checkVoice;
                voiceCheck.setChecked(checkVoice);

                break;

            case R.id.alarm_ringtone_rl:
                // When the check returns false, no picker opens here. onRequestPermissionsResult
                // handles request code 1001 and opens the picker once the permission is granted.
                if (PermissionChecker.checkMediaPermission(this,
                        1001)) {
                    pickRingtone(alarm);
                }
                break;

            case R.id.alarm_repeat_rl:
                createRepeatDialog().show();
                break;

            case R.id.vibrate_rl:
                boolean checked = !mVibrateCheck.isChecked();
                alarm.vibrate = checked;
                mVibrateCheck.setChecked(checked);
                break;

            case R.id.set_alarm_cancel:
                finish();
                break;

            case R.id.set_alarm_disable:
                // Unlike completing, this path does not call saveDescription or saveSpeechWords,
                // so text typed into those two fields is not copied before the save.
                alarm.enabled = false; // Make sure the alarm isn't activated
                saveAlarm(alarm);
                finish();
                break;

            case R.id.set_alarm_complete:

                // mIwpInfo is still null here until a package supporting the alarm clock has been
                // loaded.
                if (AlarmService.isAlarmValid(this, alarm, mIwpInfo)) {

                    // Only the first successful completion re-arms all alarms from the loader
                    // cursor. It then sets the flag, so later screens skip both the loader and
                    // this step.
                    if (!mPrefs.getBoolean("ALARMCLOCK_INIT_COMPLETE", false)) {

                        rescheduleAlarms(mCursor);
                        mPrefs.edit().putBoolean("ALARMCLOCK_INIT_COMPLETE", true).apply();
                    }

                    saveDescription();
                    saveSpeechWords();
                    alarm.enabled = true; // Always enable alarm when the user hits done
                    saveAlarm(alarm);

                    // The screen closes here or only after the caution dialog's OK button is
                    // pressed.
                    showCautionIfNeeded();
                }
                break;

            default:
                break;
        }
    }

    private void showCautionIfNeeded() {

        SharedPreferences prefs = getSharedPreferences("ALARM_PREF", Context.MODE_PRIVATE);
        // Once the user has acknowledged the caution, later completions finish straight away.
        if (prefs.getBoolean("PREF_KEY_READ_CAUTION", false)){
            finish();
        }else {
            AlertDialog dialog = createCautionDialog();
            dialog.show();
        }
    }

    private AlertDialog createCautionDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(getString(R.string.alarm_caution_title));
        builder.setMessage(getString(R.string.alarm_caution));

        builder.setPositiveButton(R.string.alarm_caution_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                SharedPreferences prefs = getSharedPreferences("ALARM_PREF", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("PREF_KEY_READ_CAUTION", true);
                // commit writes the flag synchronously, before the screen finishes.
                editor.commit();

                dialog.dismiss();
                finish();
            }
        });

        return builder.create();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Saves the description currently being edited to the alarm.
     */
    private void saveDescription() {

        if (mDescriptionEdit != null) {
            String description = mDescriptionEdit.getText().toString();
            // An empty field keeps the existing label, so clearing the text cannot erase a label
            // that is already stored.
            if (!TextUtils.isEmpty(description)) {
                alarm.label = description;
            }
        }
    }

    private void saveSpeechWords() {

        if (mSpeechWordsEdit != null) {
            String speechWords = mSpeechWordsEdit.getText().toString();
            // Same rule as the description: empty text leaves the stored speech words unchanged.
            if (!TextUtils.isEmpty(speechWords)) {
                alarm.speechWords = speechWords;
            }
        }
    }

    // ==================== Repeat Option Code ====================

    private Dialog createRepeatDialog() {

        int repeatItem;

        // The bit set decides the preselected item. 0x1F is bits 0 to 4, the pattern MON2FRI
        // writes; 0x7F is all seven bits, the pattern EVERYDAY writes; 0 means no repeat; any
        // other value counts as custom.
        int repeat = alarm.daysOfWeek.getBitSet();

        if (repeat == 0x1F) {
            repeatItem = RepeatOption.MON2FRI.ordinal();
        } else if (repeat == 0) {
            repeatItem = RepeatOption.DONOTREPEAT.ordinal();
        } else if (repeat == 0x7F) {
            repeatItem = RepeatOption.EVERYDAY.ordinal();
        } else {
            repeatItem = RepeatOption.CUSTOM.ordinal();
        }

        Slog.d("SetAlarmActivity", "REQUEST_REPEAT: repeatItem = " + repeatItem);

        AlertDialog.Builder builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert);

        builder.setTitle(R.string.alarm_repeat)
                .setSingleChoiceItems(repeatOptionLabels(), repeatItem,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                Slog.d("SetAlarmActivity", "whichButton = " + whichButton);

                                // Choosing custom opens the day dialog; any other choice is
                                // applied at once. This dialog is dismissed in both cases.
                                if (RepeatOption.CUSTOM == findRepeatOption(whichButton)) {
                                    createCustomDaysDialog().show();
                                } else {
                                    applyRepeatOption(whichButton);
                                }

                                dialog.dismiss();
                            }
                        }).setOnKeyListener(new DialogInterface.OnKeyListener() {

                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode,
                                         KeyEvent event) {
                        boolean handled = false;

                        // Non-cancelable dialogs ignore outside touches, so back is handled here
                        // to close the dialog. The search key is swallowed.
                        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                            dialog.dismiss();
                            handled = true;
                        } else if (event.getKeyCode() == KeyEvent.KEYCODE_SEARCH) {
                            // Consume the search key
                            handled = true;
                        }

                        return handled;
                    }
                }).setCancelable(false);

        return builder.create();
    }

    private AlertDialog createCustomDaysDialog() {

        // Copying the alarm's bits into the field means that cancel leaves the alarm untouched.
        // The copy must happen before repeatDaysChecked is called below, because that method reads
        // this field.
        repeatDays = alarm.daysOfWeek.getBitSet();

        AlertDialog.Builder builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert);

        // The title is the custom entry of repeat_option, looked up by CUSTOM's ordinal.
        builder.setTitle(
                getResources().getTextArray(R.array.repeat_option)[RepeatOption.CUSTOM
                        .ordinal()].toString()).setMultiChoiceItems(
                getResources().getTextArray(R.array.days_of_week),
                repeatDaysChecked(),
                new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which,
                                        boolean isChecked) {
                        // Add or remove the day depending on the checked state
                        repeatDays = toggleRepeatBit(repeatDays, which,
                                isChecked);
                    }
                })
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // Update the repeat text
                                alarm.daysOfWeek.setBitSet(repeatDays);
                                mRepeatText.setText(alarm.daysOfWeek.toString(SetAlarmActivity.this, displayMode));
                            }
                        })
                .setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                            }
                        }).setOnKeyListener(new DialogInterface.OnKeyListener() {

                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode,
                                         KeyEvent event) {

                        boolean handled = false;

                        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                            dialog.dismiss();
                            handled = true;
                        } else if (event.getKeyCode() == KeyEvent.KEYCODE_SEARCH) {
                            // Consume the search key
                            handled = true;
                        }

                        return handled;
                    }
                });
        builder.setCancelable(false);

        return builder.create();
    }

    private void applyRepeatOption(int which) {
        // This local shadows the field and starts at 0. The clearing loop therefore yields 0, and
        // the default branch also writes 0.
        int repeatDays = 0;
        this.selectedRepeatItem = which;

        switch (findRepeatOption(this.selectedRepeatItem)) {
            case MON2FRI:

                // For example, setting indices 0 to 4 and clearing 5 and 6 gives 0b0011111 = 31 =
                // 0x1F, the value createRepeatDialog recognises as MON2FRI.
                for (int d = 0; d < 7; d++) {
                    if (d < 5) {
                        repeatDays = toggleRepeatBit(repeatDays, d, true);
                    } else {
                        repeatDays = toggleRepeatBit(repeatDays, d, false);
                    }
                }

                break;

            case DONOTREPEAT:

                for (int d = 0; d < 7; d++) {
                    // Clearing every bit of a value that started at 0 leaves 0, which means the
                    // alarm does not repeat.
                    repeatDays = toggleRepeatBit(repeatDays, d, false);
                }

                break;

            case EVERYDAY:

                for (int d = 0; d < 7; d++) {
                    // Setting all seven bits gives 0x7F, the value createRepeatDialog recognises
                    // as EVERYDAY.
                    repeatDays = toggleRepeatBit(repeatDays, d, true);
                }

                break;

            default:
                break;
        }

        // Set fields in alarms and recreate repeatDays summary
        alarm.daysOfWeek.setBitSet(repeatDays);
        mRepeatText.setText(alarm.daysOfWeek.toString(this, displayMode));
    }

    /**
     * Toggles the day of week's status
     *
     * @param repeatDays - Binary representation of the repeating days
     * @param bit        - Day of week to add or remove
     * @param set        - Set the day on or off, not toggle
     */
    private int toggleRepeatBit(int repeatDays, int bit, boolean set) {
        // Sets or clears exactly one bit. For example, set bit 2 on 0b0001 gives 0b0101, and clear
        // bit 0 on 0b0101 gives 0b0100. bit must be 0 to 6 for a day.
        int result = 0;

        if (set) {
            result = repeatDays | (1 << bit);
        } else {
            result = repeatDays & ~(1 << bit);
        }

        return result;
    }

    /**
     * Find repeat option using ordinal value of enum.
     *
     * @param which - repeat option
     */
    public RepeatOption findRepeatOption(int which) {
        // Linear search by ordinal; an index outside 0 to 3 returns null.
        RepeatOption result = null;

        RepeatOption[] options = RepeatOption.values();

        for (RepeatOption o : options) {
            if (which == o.ordinal()) {
                result = o;
                break;
            }
        }

        return result;
    }

    /**
     * Return repeat option labels
     */
    private CharSequence[] repeatOptionLabels() {
        return getResources().getTextArray(R.array.repeat_option);
    }

    /**
     * Return the activated repeat days
     */
    private boolean[] repeatDaysChecked() {
        // Bit i of the repeatDays field becomes entry i. For example, 0x05 checks entries 0 and 2.
        final boolean[] repeatDaysChecked = new boolean[7];

        for (int i = 0; i < 7; i++) {
            repeatDaysChecked[i] = (repeatDays & (1 << i)) != 0;
        }

        return repeatDaysChecked;
    }

// ==================== Ringtone Option Code ====================

    /**
     * Start the ringtone picker activity to pick the alarm ringtone.
     */
    private void pickRingtone(AlarmRecord alarm) {
        // Callers pass the same alarm object, so this keeps the field pointing at the record that
        // saveRingtoneUri will update.
        this.alarm = alarm;

        // The no-ringtone marker is sent as null, so the picker shows no current selection.
        Uri existingUri = AlarmRecord.NO_RINGTONE_URI.equals(alarm.alert) ? null
                : alarm.alert;

        // Launch the ringtone picker
        Intent intent = new Intent(getApplicationContext(),
                RingtonePickerActivity.class);

        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
                existingUri);

        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM);

        // Hides the "default" entry, so the result is either a concrete URI or none.
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, false);

        // Request code 1 sends the result to saveRingtoneUri.
        startActivityForResult(intent, 1);
    }

// ==================== Save Option Code ====================

    private void saveRingtoneUri(Intent intent) {

        Uri uri = intent
                .getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
        // A null pick (silent) is stored as the NO_RINGTONE_URI marker, never as null.
        if (uri == null) {
            uri = AlarmRecord.NO_RINGTONE_URI;
        }

        if (alarm == null) {
            Slog.w("SetAlarmActivity", "saveRingtoneUri the alarm to change ringtone is null");
        } else {
            Slog.d("SetAlarmActivity", "RingtoneUri = " + uri);

            alarm.alert = uri;
            mRingtoneText.setText(AlarmService.getRingtoneTitle(getApplicationContext(), uri));
        }
    }

    private void saveAlarm(final AlarmRecord alarm) {

        // The create flag picks add versus update. Both paths then log the same analytics event.
        if (mIsCreating) {

            AlarmService.addAlarm(
                    getApplicationContext(),
                    alarm);
        } else {

            AlarmService.updateAlarm(
                    getApplicationContext(),
                    alarm,
                    true);
        }
        // Logs set_alarm with the current IWP name and the avatar title from mIwpInfo, which is
        // still null when the avatar query has not answered or failed.
        UserProfile user = IwpBackendMgr.getInstance().getCurrentUser();
        Bundle bundle = EventBundles.createItemBundle(user.currentIWPName,
                mIwpInfo == null ? null : mIwpInfo.title);
        mFirebaseAnalytics.logEvent("set_alarm", bundle);
    }

    // ==================== Activity Result Code ====================

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions,
                grantResults);

        if (requestCode == 1001) {

            // An empty result array, as when the request is interrupted, is treated like a
            // refusal.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                pickRingtone(alarm);
            } else {

                Toast.makeText(getApplicationContext(), getString(R.string.grant_permission_refused_media),
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Cancelled results are ignored, so data is only read when the result is RESULT_OK.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {

                case 1:
                    saveRingtoneUri(data);

                    break;

                case 2:
                    // The new uid replaces the alarm's avatar, and the package is queried again.
                    // Because mIwpUid still holds the original uid, a different avatar brings in
                    // that package's voice and ringtone defaults.
                    alarm.iwpUid = data.getStringExtra("ALARMCLOCK_AVATR_PICKER");
                    loadIwp();
                    break;

                default:
                    Slog.w("SetAlarmActivity", "Unhandled request code in onActivityResult: "
                            + requestCode);
                    break;
            }
        }
    }

    /**
     * 根据闹钟对应的IWPUID查询IWP信息
     */
    public void loadIwp() {

        String uid = alarm.iwpUid;

        // Without a uid no query is made, so the complete button stays disabled and the
        // placeholder title remains.
        if (uid == null || TextUtils.equals(uid, "")) {
            return;
        }

        // The answer arrives through handleIwpResult or handleIwpError on this activity.
        IwpBackendMgr
                .getInstance()
                .queryIwp(uid, this);
    }

    @Override
    public void handleIwpResult(IwpPackage iwpInfo) {

        Slog.d("SetAlarmActivity", "handleQueryIWPResult");

        // A null package is reported to the user the same way as a failed query.
        if (iwpInfo == null) {

            handleIwpError();
            return;
        }

        // The package is first checked for alarm clock support; the voice row and ringtone are
        // then updated from its alarm settings.
        showIwpInfo(iwpInfo);

        applyVoiceOptions(iwpInfo);

        applyRingtoneFromIwp(iwpInfo);
    }

    @Override
    public void handleIwpError() {

        Slog.d("SetAlarmActivity", "handleQueryIWPError");

        Toast.makeText(getApplicationContext(), R.string.alarm_find_iwp_fail, Toast.LENGTH_SHORT).show();
    }

    private void showIwpInfo(IwpPackage iwpInfo) {

        // A package without alarm clock support clears the alarm's uid. mIwpInfo, the title and
        // the complete button keep their previous state.
        if (iwpInfo.show_support_alarmclock) {
            this.mIwpInfo = iwpInfo;

            if (mAvatarTitle != null) {
                IwpTextBinder.bindText(iwpInfo.getAlarmTitle(), mAvatarTitle);
            }

            ImageView avatarImage = (ImageView) findViewById(R.id.avatar_picker_icon);
            // Only the first icon URL is loaded into the avatar image.
            if (iwpInfo.iwp_icon_cdn_url != null && iwpInfo.iwp_icon_cdn_url.size() > 0) {

                DownloadRequestFactory.createDownloadRequest(getApplicationContext(),
                        iwpInfo.iwp_icon_cdn_url.get(0)).intoImageView(avatarImage);
            }

            if (mCompleteButton != null) {
                mCompleteButton.setEnabled(true);
            }
        } else {

            alarm.iwpUid = "";
        }
    }

    private void applyVoiceOptions(IwpPackage iwpInfo) {

        // The voice row is shown only when the package's alarm settings enable voice; otherwise it
        // is hidden.
        if (iwpInfo.alarm != null && iwpInfo.alarm.voice) {
            mVoiceDivider.setVisibility(View.VISIBLE);
            mVoiceRow.setVisibility(View.VISIBLE);
            // A new alarm or a changed avatar takes the package's setting, which is true in this
            // branch. Re-querying the original avatar keeps the alarm's stored choice. For
            // example, editing an alarm on uid A with voice off keeps it off, while switching to
            // uid B turns it on.
            if (mIsCreating || !TextUtils.equals(iwpInfo.UID, mIwpUid)) {
                voiceCheck.setChecked(iwpInfo.alarm.voice);
            } else {
                voiceCheck.setChecked(alarm.voice);
            }
            if (voiceCheck.isChecked()) {
                mVoiceStatusText.setText(getResources().getString(R.string.OPT_Sound_On));
            } else {
                mVoiceStatusText.setText(getResources().getString(R.string.OPT_Sound_Off));
            }
            // Keeps alarm.voice equal to what the checkbox shows, whichever source was used.
            alarm.voice = voiceCheck.isChecked();
        } else {
            mVoiceDivider.setVisibility(View.GONE);
            mVoiceRow.setVisibility(View.GONE);
        }
    }

    private void applyRingtoneFromIwp(IwpPackage iwpInfo) {

        // Uses the same new-alarm-or-changed-avatar rule as the voice option, plus voice being
        // enabled. In that case the package ringtone replaces any ringtone picked earlier on this
        // screen. Otherwise only the title of the alarm's current ringtone is shown.
        if (iwpInfo.alarm != null && iwpInfo.alarm.voice &&
                (mIsCreating || !TextUtils.equals(iwpInfo.UID, mIwpUid))) {
            Uri uri = Uri.parse(iwpInfo.alarm.ringtone);
            mRingtoneText.setText(AlarmService.getRingtoneTitle(getApplicationContext(), uri));
            alarm.alert = uri;
        } else {
            mRingtoneText.setText(AlarmService.getRingtoneTitle(getApplicationContext(), alarm.alert));
        }
    }
}
