package mobi.zalmelin.alarmclock.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import mobi.zalmelin.iwp.R;

/**
 * One alarm as stored by AlarmProvider: its time, repeat days, sound, vibration and the IWP whose
 * avatar wakes the user.
 */
public class AlarmRecord implements Parcelable {
    public static final Uri CONTENT_URI = Uri.parse("content://" + AlarmProvider.AUTHORITY + "/alarms");

    /**
     * Stored as the alert of an alarm that rings with no sound.
     */
    public static final Uri NO_RINGTONE_URI = Uri.EMPTY;

    static final String[] COLUMNS = {"_id", "hour", "minutes", "days_of_week", "enabled", "vibrate",
            "voice", "label", "ringtone", "iwp_uid", "speech_words"};

    public long id = -1;
    public boolean enabled;
    public int hour;
    public int minutes;
    public DaysOfWeek daysOfWeek;
    public boolean vibrate;
    public boolean voice;
    public String label;
    public String speechWords;
    public String iwpUid;
    public Uri alert;

    /**
     * A new alarm at the given time: enabled, not repeating, vibrating, with the default alarm sound.
     */
    public AlarmRecord(int hour, int minutes) {
        this.enabled = true;
        this.hour = hour;
        this.minutes = minutes;
        this.daysOfWeek = new DaysOfWeek(0);
        this.vibrate = true;
        this.label = "";
        this.speechWords = "";
        this.iwpUid = "";
        this.alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
    }

    /**
     * The alarm at the cursor's current row; the cursor holds COLUMNS in their order.
     */
    public AlarmRecord(Cursor c) {
        id = c.getLong(0);
        hour = c.getInt(1);
        minutes = c.getInt(2);
        daysOfWeek = new DaysOfWeek(c.getInt(3));
        enabled = c.getInt(4) == 1;
        vibrate = c.getInt(5) == 1;
        voice = c.getInt(6) == 1;
        label = c.getString(7);
        alert = c.isNull(8) ? NO_RINGTONE_URI : Uri.parse(c.getString(8));
        iwpUid = c.getString(9);
        speechWords = c.getString(10);
    }

    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("hour", hour);
        values.put("minutes", minutes);
        values.put("days_of_week", daysOfWeek.getBitSet());
        values.put("enabled", enabled ? 1 : 0);
        values.put("vibrate", vibrate ? 1 : 0);
        values.put("voice", voice ? 1 : 0);
        values.put("label", label);
        values.put("ringtone", alert == null ? null : alert.toString());
        values.put("iwp_uid", iwpUid);
        values.put("speech_words", speechWords);
        return values;
    }

    /**
     * Loads every alarm, earliest time first, and reloads whenever the alarms change.
     */
    public static CursorLoader createLoader(Context context) {
        return new CursorLoader(context, CONTENT_URI, COLUMNS, null, null, "hour, minutes");
    }

    /**
     * Every row of the cursor, read from its first; a null or empty cursor gives none. A loader's
     * cursor is read at once this way, since the loader closes it when it reloads.
     */
    public static List<AlarmRecord> readAll(Cursor cursor) {
        List<AlarmRecord> alarms = new ArrayList<AlarmRecord>();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                alarms.add(new AlarmRecord(cursor));
            } while (cursor.moveToNext());
        }
        return alarms;
    }

    /**
     * The stored alarm with this id, or null when there is none.
     */
    public static AlarmRecord getAlarm(ContentResolver cr, long id) {
        Cursor c = cr.query(ContentUris.withAppendedId(CONTENT_URI, id), COLUMNS, null, null, null);
        try {
            return c != null && c.moveToFirst() ? new AlarmRecord(c) : null;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Tells the alarm's observers (the list loaders) to load it again, e.g. after it was
     * rescheduled.
     */
    public static void refresh(ContentResolver cr, long id) {
        cr.notifyChange(ContentUris.withAppendedId(CONTENT_URI, id), null);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel p, int flags) {
        p.writeLong(id);
        p.writeInt(enabled ? 1 : 0);
        p.writeInt(hour);
        p.writeInt(minutes);
        p.writeInt(daysOfWeek.getBitSet());
        p.writeInt(vibrate ? 1 : 0);
        p.writeInt(voice ? 1 : 0);
        p.writeString(label);
        p.writeString(speechWords);
        p.writeString(iwpUid);
        p.writeParcelable(alert, flags);
    }

    private AlarmRecord(Parcel p) {
        id = p.readLong();
        enabled = p.readInt() == 1;
        hour = p.readInt();
        minutes = p.readInt();
        daysOfWeek = new DaysOfWeek(p.readInt());
        vibrate = p.readInt() == 1;
        voice = p.readInt() == 1;
        label = p.readString();
        speechWords = p.readString();
        iwpUid = p.readString();
        alert = p.readParcelable(Uri.class.getClassLoader());
    }

    public static final Parcelable.Creator<AlarmRecord> CREATOR = new Parcelable.Creator<AlarmRecord>() {
        @Override
        public AlarmRecord createFromParcel(Parcel p) {
            return new AlarmRecord(p);
        }

        @Override
        public AlarmRecord[] newArray(int size) {
            return new AlarmRecord[size];
        }
    };

    /**
     * The days an alarm repeats on: bit i is item i of R.array.days_of_week (Monday first);
     * 0 means it rings once.
     */
    public static final class DaysOfWeek {
        private int bitSet;

        public DaysOfWeek(int bitSet) {
            this.bitSet = bitSet;
        }

        public int getBitSet() {
            return bitSet;
        }

        public void setBitSet(int bitSet) {
            this.bitSet = bitSet;
        }

        public boolean isSet(int day) {
            return (bitSet & (1 << day)) != 0;
        }

        /**
         * The summary shown for the days: the repeat option's label for none, Monday to Friday
         * and every day, else the day names joined by commas. displayMode 0 is the only mode.
         */
        public String toString(Context context, int displayMode) {
            CharSequence[] options = context.getResources().getTextArray(R.array.repeat_option);
            if (bitSet == 0) {
                return options[1].toString();
            } else if (bitSet == 0x1F) {
                return options[0].toString();
            } else if (bitSet == 0x7F) {
                return options[2].toString();
            }
            CharSequence[] days = context.getResources().getTextArray(R.array.days_of_week);
            StringBuilder summary = new StringBuilder();
            for (int i = 0; i < 7; i++) {
                if (isSet(i)) {
                    summary.append(summary.length() == 0 ? "" : ", ").append(days[i]);
                }
            }
            return summary.toString();
        }
    }
}
