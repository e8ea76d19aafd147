/*
 * Checks the About screen's toolbar title and its three-row list, and that each row starts the
 * expected screen. Row 0 starts a VIEW intent for the studio site, row 1 the feedback activity and
 * row 2 the acknowledgements, while a click past the last row starts nothing. A second test checks
 * that the acknowledgements screen loads a bundled asset page into its WebView.
 */
package mobi.zalmelin.iwp.aboutview;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.Toolbar;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import mobi.zalmelin.iwp.AcknowledgeActivity;
import mobi.zalmelin.iwp.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The About screen, its three rows and the screens they open. */
@RunWith(RobolectricTestRunner.class)
public class AboutMainActivityTest {

    /**
     * Clicks a row using a freshly inflated view from the adapter and returns the next intent the
     * activity started, or null if it started none.
     */
    private Intent clickRow(AboutMainActivity activity, ListView list, int row) {
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        return Shadows.shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Maps an intent to the class name of the activity the package manager resolves it to, or null
     * when none matches, so rows 1 and 2 are checked by their target however their intents are
     * built.
     */
    private String resolve(AboutMainActivity activity, Intent intent) {
        ResolveInfo info = activity.getPackageManager().resolveActivity(intent, 0);
        return info == null ? null : info.activityInfo.name;
    }

    @Test
    public void rowsOpenStudioFeedbackAndAcknowledgements() {
        AboutMainActivity activity = Robolectric.buildActivity(AboutMainActivity.class).setup().get();
        assertEquals("About", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        ListView list = (ListView) activity.findViewById(R.id.about_array_lv);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Feedback", ((TextView) list.getAdapter().getView(1, null, list)).getText().toString());

        Intent studio = clickRow(activity, list, 0);
        assertEquals(Intent.ACTION_VIEW, studio.getAction());
        assertEquals("http://www.studio.example/", studio.getDataString());
        assertEquals("mobi.zalmelin.iwp.UserFeedback", resolve(activity, clickRow(activity, list, 1)));
        assertEquals("mobi.zalmelin.iwp.AcknowledgeActivity", resolve(activity, clickRow(activity, list, 2)));
        // Position 3 is one past the last row and has a null view; the activity must start nothing
        // for it.
        list.performItemClick(null, 3, 3);
        assertNull(Shadows.shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void acknowledgementsLoadTheirPage() {
        AcknowledgeActivity activity = Robolectric.buildActivity(AcknowledgeActivity.class).setup().get();
        WebView web = (WebView) Shadows.shadowOf(activity).getContentView();
        assertEquals("file:///android_asset/acknowledge.html", Shadows.shadowOf(web).getLastLoadedUrl());
    }
}
