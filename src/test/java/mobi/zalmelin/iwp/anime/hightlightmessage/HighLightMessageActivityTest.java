/*
 * Tests the highlight message screen against the seeded event hl_anniversary. It uses the same
 * polling start as the other screen tests, idling the main looper until the HighLightFragment has
 * a view or the activity finishes. Closing the event only finishes. Hiding it stores the event id
 * and a disabled flag in the WALLPAPER preferences, so a later start finishes without showing it.
 * Other tests hold the screen's step back until it is stopped, and move the event's EXPIRED time
 * back.
 */
package mobi.zalmelin.iwp.anime.hightlightmessage;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.google.firebase.database.DatabaseReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import mobi.zalmelin.iwp.R;
import mobi.zalmelin.iwpbn.sdk.EventManager;
import mobi.zalmelin.iwpbn.sdk.IwpBackendMgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The seeded current highlight event (v1/highlight_events/hl_anniversary). */
@RunWith(RobolectricTestRunner.class)
public class HighLightMessageActivityTest {
    /**
     * The screen writes KEY_ID and KEY_ENABLE into these preferences.
     */
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication()
            .getSharedPreferences("WALLPAPER", Context.MODE_PRIVATE);

    /** Starts the screen and lets its handler-thread chain run until the event shows or it closes. */
    private HighLightMessageActivity start() throws Exception {
        HighLightMessageActivity activity = Robolectric.buildActivity(HighLightMessageActivity.class).setup().get();
        // One-minute deadline; on timeout the fragment stays null and the assertions that follow
        // fail.
        long end = System.currentTimeMillis() + 60_000;
        while (event(activity) == null && !activity.isFinishing() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(5);
        }
        return activity;
    }

    private Fragment event(HighLightMessageActivity activity) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("HighLightFragment");
        return fragment != null && fragment.getView() != null ? fragment : null;
    }

    @Test
    public void showsTheCurrentEventUntilTheUserHidesIt() throws Exception {
        HighLightMessageActivity activity = start();
        assertEquals("Happy anniversary! New outfits for every avatar this week.",
                ((TextView) event(activity).getView().findViewById(R.id.hl_message)).getText().toString());
        // Close only finishes and stores nothing, so the next start shows the event again.
        event(activity).getView().findViewById(R.id.hl_close).performClick();
        assertTrue(activity.isFinishing());

        activity = start();
        event(activity).getView().findViewById(R.id.hl_hide).performClick();
        // The defaults differ from the expected values, so a missing write fails the test.
        assertEquals("hl_anniversary", prefs.getString(HighLightMessageActivity.KEY_ID, ""));
        assertFalse(prefs.getBoolean(HighLightMessageActivity.KEY_ENABLE, true));
        assertTrue(activity.isFinishing());

        // Third start: with this event hidden, the screen finishes without showing it.
        activity = start();
        assertTrue(activity.isFinishing());
        assertNull(event(activity));
    }

    /** The event comes after the screen was stopped (its step is held up until then). */
    @Test
    public void anEventComingWhileStoppedIsShown() throws Exception {
        HighLightMessageActivity activity;
        // The lock on EventManager.class is held through setup, pause and stop; the event only
        // arrives after it is released.
        synchronized (EventManager.class) {
            activity = Robolectric.buildActivity(HighLightMessageActivity.class).setup().pause().stop().get();
        }
        // There is no finishing check here; a stopped activity is expected to show the event
        // within ten seconds.
        long end = System.currentTimeMillis() + 10_000;
        while (event(activity) == null && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(5);
        }
        assertNotNull(event(activity));
    }

    @Test
    public void anExpiredEventIsNotShown() throws Exception {
        DatabaseReference expired = IwpBackendMgr.getDatabase().getReference("v1/highlight_events/hl_anniversary/EXPIRED");
        // Moves EXPIRED to a smaller millisecond value than the one restored below, so the seeded
        // event counts as expired.
        expired.setValue(1500000000000L);
        try {
            HighLightMessageActivity activity = start();
            assertTrue(activity.isFinishing());
            assertNull(event(activity));
        } finally {
            // Restores the later EXPIRED value even when an assertion fails, so the seeded event
            // stays current for other tests sharing the database.
            expired.setValue(4102444800000L);
        }
    }
}
