/*
 * Exercises the alarm content provider through the app's ContentResolver, and the text summary of
 * a DaysOfWeek bit set. The URI test inserts two rows, then checks that a URI ending in a row id
 * limits update, query and delete to that row, on top of any selection passed. So the same hour=8
 * update changes the eight-o'clock row and nothing on the seven-o'clock one.
 */
package mobi.zalmelin.alarmclock.provider;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AlarmProviderTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();

    /**
     * Renders a bit set as its summary text, with bit 0 as Monday.
     */
    private String days(int bits) {
        return new AlarmRecord.DaysOfWeek(bits).toString(app, 0);
    }

    @Test
    public void daysSummaryNamesTheOptionsOrTheDaysFromMonday() {
        assertEquals("Do not repeat", days(0));
        assertEquals("Monday to Friday", days(0x1F));
        assertEquals("Every day", days(0x7F));
        // A set matching no named option is listed in short day names starting from Monday, so
        // 0x41 gives Mon before Sun.
        assertEquals("Mon, Sun", days(0x41));
    }

    @Test
    public void anIdUriNarrowsQueriesUpdatesAndDeletesToItsRow() {
        Uri seven = resolver.insert(AlarmRecord.CONTENT_URI, new AlarmRecord(7, 0).toContentValues());
        Uri eight = resolver.insert(AlarmRecord.CONTENT_URI, new AlarmRecord(8, 0).toContentValues());

        ContentValues values = new ContentValues();
        values.put("label", "it's o'clock");
        // The id and the selection must both match: the eight row has hour 8 and reports one
        // update, while the seven row fails hour=8 and reports 0.
        assertEquals(1, resolver.update(eight, values, "hour=?", new String[]{"8"}));
        assertEquals(0, resolver.update(seven, values, "hour=?", new String[]{"8"}));

        Cursor c = resolver.query(AlarmRecord.CONTENT_URI, AlarmRecord.COLUMNS, "label=?", new String[]{"it's o'clock"}, null);
        c.moveToFirst();
        assertEquals(1, c.getCount());
        // The label query finds only the updated row, and the record built from the cursor takes
        // the eight row's id.
        assertEquals(ContentUris.parseId(eight), new AlarmRecord(c).id);
        c.close();

        // Deleting through an id URI with no selection removes exactly one row; getAlarm then
        // returns null for it while the other row stays readable.
        assertEquals(1, resolver.delete(seven, null, null));
        assertEquals(null, AlarmRecord.getAlarm(resolver, ContentUris.parseId(seven)));
        assertEquals(8, AlarmRecord.getAlarm(resolver, ContentUris.parseId(eight)).hour);
    }
}
