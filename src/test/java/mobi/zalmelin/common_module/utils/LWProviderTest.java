/*
 * Drives a key-value content provider, reaching it only through the ContentResolver; each URI's
 * path is one key. read() queries a key's URI and takes column 0 of the first row, or null when
 * there is no row. The round-trip test walks five keys through insert, update and delete, checking
 * each step with read. It then finds the WALLPAPER preferences empty. The helper test writes
 * through the static setters and reads back through the getters, and the last test checks that a
 * path naming no key throws on query and on update.
 */
package mobi.zalmelin.common_module.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The provider, reached through a ContentResolver as other processes reach it. */
@RunWith(RobolectricTestRunner.class)
public class LWProviderTest {
    /**
     * Every URI in these tests is this authority followed by a single key.
     */
    private static final String BASE = "content://mobi.zalmelin.common_module.utils.LWProvider/";
    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();

    /**
     * The finally closes the cursor on every path; null comes back either from an empty cursor or
     * from a null in column 0.
     */
    private String read(String key) {
        Cursor cursor = resolver.query(Uri.parse(BASE + key), null, null, null, null);
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    @Test
    public void eachKeyIsWrittenReadAndCleared() {
        // Each pass starts by expecting the key unset and ends by deleting it, so every key is
        // left unset again before the next.
        for (String key : new String[]{"IWP_SERVICE", "IWP_INTERLUDE_SERVICE", "IWP_RELEASE_PID", "IWP_LAUNCH", "IWP_ID"}) {
            assertNull(key, read(key));
            ContentValues values = new ContentValues();
            values.put(key, "inserted");
            resolver.insert(Uri.parse(BASE + key), values);
            assertEquals(key, "inserted", read(key));
            values.put(key, "updated");
            // update on a key that already holds a value reports one changed row.
            assertEquals(1, resolver.update(Uri.parse(BASE + key), values, null, null));
            assertEquals(key, "updated", read(key));
            resolver.delete(Uri.parse(BASE + key), null, null);
            assertNull(key, read(key));
        }
        // IWP_ID lives in the WALLPAPER preferences, the others in the default ones.
        assertEquals(0, context.getSharedPreferences("WALLPAPER", Context.MODE_PRIVATE).getAll().size());
    }

    @Test
    public void staticHelpersReadBackWhatTheyWrote() {
        // Each setter returns true once its value is stored.
        assertTrue(LWProvider.setDefaultServiceClass(context, "mobi.zalmelin.wallpaper.LiveWallpaperService"));
        assertTrue(LWProvider.setServiceClass(context, "org.zalmelin.iwp_util.interlude.InterludeWallpaper", "IWP_INTERLUDE_SERVICE"));
        assertTrue(LWProvider.setLaunchMode(context, "IWP_LAUNCH"));
        assertTrue(LWProvider.setReleasedPid(context, "1234"));
        assertEquals("mobi.zalmelin.wallpaper.LiveWallpaperService", LWProvider.getDefaultServiceClass(context));
        // A key with no class stored under it falls back to the default service class written
        // above.
        assertEquals("mobi.zalmelin.wallpaper.LiveWallpaperService", LWProvider.getServiceClass(context, "other"));
        assertEquals("org.zalmelin.iwp_util.interlude.InterludeWallpaper", LWProvider.getServiceClass(context, "IWP_INTERLUDE_SERVICE"));
        assertEquals("IWP_LAUNCH", LWProvider.getLaunchMode(context));
        assertEquals("1234", LWProvider.getReleasedPid(context));
        // IWP_ID is written straight into the WALLPAPER preferences, which shows that getIwpId
        // reads from that file.
        context.getSharedPreferences("WALLPAPER", Context.MODE_PRIVATE).edit().putString("IWP_ID", "iwp-7").commit();
        assertEquals("iwp-7", LWProvider.getIwpId(context));
    }

    @Test
    public void unknownPathsAreRefused() {
        // OTHER matches none of the keys accepted by the provider.
        Uri unknown = Uri.parse(BASE + "OTHER");
        // query refuses the unknown path with IllegalArgumentException; the AssertionError is
        // reached only if the call returns.
        try {
            resolver.query(unknown, null, null, null, null);
            throw new AssertionError("query accepted an unknown path");
        } catch (IllegalArgumentException expected) {
        }
        // update refuses with a different exception, UnsupportedOperationException.
        try {
            resolver.update(unknown, new ContentValues(), null, null);
            throw new AssertionError("update accepted an unknown path");
        } catch (UnsupportedOperationException expected) {
        }
        // The refused calls changed nothing: IWP_LAUNCH still reads null.
        assertFalse(read("IWP_LAUNCH") != null);
    }
}
