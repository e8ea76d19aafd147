/*
 * Robolectric tests for the "More settings" screen and its preference fragment. open() builds
 * SettingMoreActivity and returns the fragment in settings_container, and broadcasts() lists the
 * actions of every broadcast the app has sent. The first test seeds SUPPORT_SOUND, clicks each of
 * three check boxes and expects each flip to be stored in WALLPAPER and broadcast. The second test
 * leaves sound support unset and expects the sound row to be missing.
 */
package mobi.zalmelin.iwp.settingview;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.support.v7.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import mobi.zalmelin.iwp.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Each switch of "More settings" is written to WALLPAPER and announced to the wallpaper. */
@RunWith(RobolectricTestRunner.class)
public class SettingMoreActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences wallpaper = app.getSharedPreferences("WALLPAPER", Context.MODE_PRIVATE);

    /**
     * setup() runs create, start and resume. Idling the main looper afterwards lets posted work,
     * such as a fragment commit, finish before the toolbar title and the fragment are read.
     */
    private SettingMoreActivity.SettingPreferenceFragment open() {
        SettingMoreActivity activity = Robolectric.buildActivity(SettingMoreActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("More settings", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        return (SettingMoreActivity.SettingPreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.settings_container);
    }

    /**
     * Broadcasts add up over the test, so each check after the n-th click also sees the actions
     * from the clicks before it.
     */
    private List<String> broadcasts() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    @Test
    public void eachSwitchIsStoredAndBroadcast() {
        // The flag is stored before open() so the fragment finds it while building its rows.
        // commit() writes it synchronously.
        wallpaper.edit().putBoolean("SUPPORT_SOUND", true).commit();
        SettingMoreActivity.SettingPreferenceFragment fragment = open();
        // Each row pairs a preference key, which is also its WALLPAPER key, with the broadcast
        // action expected after clicking that row.
        String[][] rows = {
                {"SOUND_EFFECT", "android.wallpaper.change_sound_effect"},
                {"AVATAR_ADJUST_LOCK", "android.wallpaper.change_avatar_adjust_lock"},
                {"BACKGROUND_EFFECT", "android.wallpaper.change_background_effect"}};
        for (String[] row : rows) {
            CheckBoxPreference box = (CheckBoxPreference) fragment.findPreference(row[0]);
            boolean before = box.isChecked();
            box.performClick(fragment.getPreferenceScreen());
            assertEquals(row[0], !before, box.isChecked());
            assertTrue(row[0], wallpaper.contains(row[0]));
            // The fallback is the old state, so a missing or stale value would make this check
            // fail.
            assertEquals(row[0], box.isChecked(), wallpaper.getBoolean(row[0], before));
            assertTrue(row[1], broadcasts().contains(row[1]));
        }
        // The shown defaults are the wallpaper's own: sound and lock off, background effect on.
        assertTrue(wallpaper.getBoolean("SOUND_EFFECT", false));
        assertTrue(wallpaper.getBoolean("AVATAR_ADJUST_LOCK", false));
        // Each fallback is the opposite of the value expected after one click, so these checks
        // pass only if a value was really written.
        assertFalse(wallpaper.getBoolean("BACKGROUND_EFFECT", true));
        // The motion row is never shown.
        assertNull(fragment.findPreference("MOTION_COMPLETE"));
    }

    @Test
    public void soundRowIsAbsentWithoutSoundSupport() {
        // SUPPORT_SOUND is not seeded here, so the fragment should build without the sound row.
        SettingMoreActivity.SettingPreferenceFragment fragment = open();
        assertNull(fragment.findPreference("SOUND_EFFECT"));
        assertNotNull(fragment.findPreference("AVATAR_ADJUST_LOCK"));
    }
}
