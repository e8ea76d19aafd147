/*
 * Tests the first-run tips screen against the shadowed wallpaper manager and the WALLPAPER
 * preferences. Each test seeds one of four things: a wallpaper drawable, a saved background file,
 * a running live wallpaper or the tips-shown flag. It then starts the activity and polls the main
 * looper until the guide fragment has a view or the activity is finishing. Afterwards it checks
 * BACKGROUND, the background_image.jpg file and has_show_anime_tips. Two @After methods reset the
 * shadow's static state so one test's wallpaper does not carry into the next.
 */
package mobi.zalmelin.iwp.anime.guidance;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.Fragment;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import mobi.zalmelin.iwp.R;
import mobi.zalmelin.iwp.ShadowWallpaperManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The first-run tips over the captured wallpaper, and the background kept or dropped. */
@RunWith(RobolectricTestRunner.class)
public class GuidanceActivityTest {
    /**
     * Runs after each test along with noLiveWallpaper; JUnit fixes no order between the two.
     */
    @After
    public void resetWallpaper() {
        ShadowWallpaperManager.reset();
    }

    /**
     * The activity's results are read back from these preferences of the same application.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("WALLPAPER", Context.MODE_PRIVATE);

    /** Starts the screen and lets its handler-thread chain run until the guide shows or it closes. */
    private GuidanceActivity start() throws Exception {
        GuidanceActivity activity = Robolectric.buildActivity(GuidanceActivity.class).setup().get();
        // The activity works through another thread, so the loop sleeps between looper idles. The
        // one-minute deadline stops a hang, after which callers fail on a null guide or an
        // unfinished activity.
        long end = System.currentTimeMillis() + 60_000;
        while (guide(activity) == null && !activity.isFinishing() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(5);
        }
        return activity;
    }

    private Fragment guide(GuidanceActivity activity) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("GuidanceFragment");
        // A fragment counts only once its view exists, since the tests click buttons inside that
        // view.
        return fragment != null && fragment.getView() != null ? fragment : null;
    }

    @After
    public void noLiveWallpaper() {
        ShadowWallpaperManager.setRunning(null);
        ShadowWallpaperManager.wallpaper = null;
    }

    /**
     * Creates an empty background_image.jpg and records its path in BACKGROUND, as if a background
     * had been kept earlier; the tests then check that this file is deleted.
     */
    private File oldBackground() throws Exception {
        File file = app.getFileStreamPath("background_image.jpg");
        new FileOutputStream(file).close();
        // commit() writes synchronously, so the preference is in place before the activity starts.
        prefs.edit().putString("BACKGROUND", file.getPath()).commit();
        return file;
    }

    @Test
    public void keepsTheCapturedWallpaperAsBackground() throws Exception {
        // The 36x64 intrinsic size gives the capture a real bitmap size; a plain ColorDrawable
        // reports -1 for both.
        ShadowWallpaperManager.wallpaper = new ColorDrawable(Color.BLUE) {
            @Override
            public int getIntrinsicWidth() {
                return 36;
            }

            @Override
            public int getIntrinsicHeight() {
                return 64;
            }
        };
        GuidanceActivity activity = start();
        Fragment guide = guide(activity);
        assertSame(ShadowWallpaperManager.wallpaper,
                ((ImageView) guide.getView().findViewById(R.id.guide_wallpaper)).getDrawable());

        guide.getView().findViewById(R.id.guide_keep_background).performClick();
        assertEquals(app.getFileStreamPath("background_image.jpg").getPath(), prefs.getString("BACKGROUND", ""));
        // A nonzero length shows the captured wallpaper was written, unlike the empty file
        // oldBackground creates.
        assertTrue(app.getFileStreamPath("background_image.jpg").length() > 0);
        assertTrue(prefs.getBoolean("has_show_anime_tips", false));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void droppingTheWallpaperDeletesTheSavedBackground() throws Exception {
        File old = oldBackground();
        GuidanceActivity activity = start();
        guide(activity).getView().findViewById(R.id.guide_drop_background).performClick();
        // Dropping stores an empty string rather than removing the key; the null default tells the
        // two apart.
        assertEquals("", prefs.getString("BACKGROUND", null));
        assertFalse(old.exists());
        assertTrue(prefs.getBoolean("has_show_anime_tips", false));
    }

    @Test
    public void withALiveWallpaperItClearsTheBackgroundAndCloses() throws Exception {
        File old = oldBackground();
        // A component in this app's package is reported as the running live wallpaper; the screen
        // then clears the background and finishes without the guide.
        ShadowWallpaperManager.setRunning(new ComponentName(app, "mobi.zalmelin.wallpaper.WallpaperProviderService"));
        GuidanceActivity activity = start();
        assertTrue(activity.isFinishing());
        assertNull(guide(activity));
        assertEquals("", prefs.getString("BACKGROUND", null));
        assertFalse(old.exists());
    }

    @Test
    public void tipsShownBeforeAreNotShownAgain() throws Exception {
        // With the flag already set, the screen finishes without showing the guide.
        prefs.edit().putBoolean("has_show_anime_tips", true).commit();
        GuidanceActivity activity = start();
        assertTrue(activity.isFinishing());
        assertNull(guide(activity));
    }
}
