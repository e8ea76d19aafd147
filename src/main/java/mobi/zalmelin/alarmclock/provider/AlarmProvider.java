/*
 * Stores alarms in one SQLite table behind a ContentProvider. A Uri with two path segments narrows
 * query, update and delete to one row by prepending "_id=?" and its argument; a plain table Uri
 * leaves the caller's selection as given. Every write notifies on CONTENT_URI, and every query
 * cursor watches that Uri, so loaders reload after any change. insert ignores the Uri it is given.
 */
package mobi.zalmelin.alarmclock.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

/**
 * The alarms table. content://AUTHORITY/alarms is every alarm, .../alarms/&lt;id&gt; one of them;
 * each change is announced on the alarms Uri so that the loaders reload.
 */
public class AlarmProvider extends ContentProvider {
    public static final String AUTHORITY = "mobi.zalmelin.alarmclock";
    private static final String TABLE = "alarms";

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        // The helper only describes the database; it is opened on the first getReadableDatabase or
        // getWritableDatabase call, and onCreate runs then.
        helper = new SQLiteOpenHelper(getContext(), "alarms.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // Column order matches AlarmRecord.COLUMNS, which AlarmRecord reads by index.
                db.execSQL("CREATE TABLE alarms (_id INTEGER PRIMARY KEY, hour INTEGER, minutes INTEGER, "
                        + "days_of_week INTEGER, enabled INTEGER, vibrate INTEGER, voice INTEGER, "
                        + "label TEXT, ringtone TEXT, iwp_uid TEXT, speech_words TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /**
     * A Uri naming one alarm narrows the selection to its id, passed as an argument.
     */
    private static String where(Uri uri, String selection) {
        if (uri.getPathSegments().size() < 2) {
            return selection;
        }
        // The caller's selection is wrapped in parentheses, so an OR inside it cannot widen the
        // match beyond the id.
        return TextUtils.isEmpty(selection) ? "_id=?" : "_id=? AND (" + selection + ")";
    }

    private static String[] whereArgs(Uri uri, String[] selectionArgs) {
        if (uri.getPathSegments().size() < 2) {
            return selectionArgs;
        }
        // The id's argument goes first to match where's placeholder order. For example,
        // .../alarms/5 with args ["1"] gives ["5", "1"], and null args give ["5"].
        int n = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[n + 1];
        args[0] = String.valueOf(ContentUris.parseId(uri));
        if (n > 0) {
            System.arraycopy(selectionArgs, 0, args, 1, n);
        }
        return args;
    }

    /**
     * The table Uri is notified even when one row changed, so every observer of the list hears it.
     */
    private void notifyChange() {
        getContext().getContentResolver().notifyChange(AlarmRecord.CONTENT_URI, null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor c = helper.getReadableDatabase().query(TABLE, projection, where(uri, selection),
                whereArgs(uri, selectionArgs), null, null, sortOrder);
        // Makes the cursor observe the table Uri, which each write notifies, so a CursorLoader
        // holding it reloads.
        c.setNotificationUri(getContext().getContentResolver(), AlarmRecord.CONTENT_URI);
        return c;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // SQLiteDatabase.insert returns -1 when the row cannot be inserted; the Uri returned then
        // ends in -1.
        long id = helper.getWritableDatabase().insert(TABLE, null, values);
        notifyChange();
        return ContentUris.withAppendedId(AlarmRecord.CONTENT_URI, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().delete(TABLE, where(uri, selection), whereArgs(uri, selectionArgs));
        notifyChange();
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().update(TABLE, values, where(uri, selection), whereArgs(uri, selectionArgs));
        notifyChange();
        return count;
    }
}
