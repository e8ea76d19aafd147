/*
 * Drives DesignerPageActivity under Robolectric, opened either with an authorID extra or with an
 * ACTION_VIEW link whose last path segment names the author. It checks the toolbar title, the
 * description, the websites list and the author's package list. Every test goes through open,
 * which takes the activity through start-up and then drains the main looper, so that backend
 * answers posted there reach the views before any assertion. The package test binds each row by
 * hand and follows its tap to the intent it starts.
 */
package mobi.zalmelin.iwp.detailview;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import mobi.zalmelin.iwp.R;
import mobi.zalmelin.iwpbn.sdk.IwpBackendMgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The designer page of the seeded author, by extra and by deep link, and its package list. */
@RunWith(RobolectricTestRunner.class)
public class DesignerPageActivityTest {

    /**
     * setup() runs create, start and resume. Idling the main looper afterwards delivers the
     * callbacks queued during start-up; without it the views would still show their empty state.
     */
    private static DesignerPageActivity open(Intent intent) {
        DesignerPageActivity activity = Robolectric.buildActivity(DesignerPageActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @Test
    public void showsTheAuthorAndTheirPackagesWhoseTapOpensTheDetailPage() {
        // Clears any package table the main screen left behind, so the page has to look up the
        // author's packages itself instead of reusing another test's table.
        IwpBackendMgr.getInstance().setIwpsForFragment(null);
        DesignerPageActivity activity = open(new Intent().putExtra("authorID", "author_mori"));

        assertEquals("Mori", ((Toolbar) activity.findViewById(R.id.ipm_title_tb)).getTitle());
        assertEquals("Draws avatars.", ((TextView) activity.findViewById(R.id.author_description)).getText().toString());
        assertEquals(1, ((RecyclerView) activity.findViewById(R.id.author_websites)).getAdapter().getItemCount());
        RecyclerView iwps = (RecyclerView) activity.findViewById(R.id.author_iwps);
        RecyclerView.Adapter adapter = iwps.getAdapter();
        assertEquals(2, adapter.getItemCount());

        // The list is never laid out here, so rows are made and bound through direct adapter
        // calls. Each bound holder's image is then tapped, and the intent it started is read back.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            DesignerPageFragment.IwpAdapter.IwpViewHolder holder =
                    (DesignerPageFragment.IwpAdapter.IwpViewHolder) adapter.onCreateViewHolder(iwps, 0);
            adapter.onBindViewHolder(holder, i);
            holder.imageView.performClick();
            Intent page = shadowOf(activity).getNextStartedActivity();
            assertEquals(IWPPageActivity.class.getName(), page.getComponent().getClassName());
            String title = holder.titleView.getText().toString();
            // No row order is assumed: the expected ID is chosen from the bound title, so Hana
            // must carry iwp_hana and any other title iwp_kuro. The next assertion rules out
            // titles other than these two.
            assertEquals("Hana".equals(title) ? "iwp_hana" : "iwp_kuro", page.getStringExtra("IWPID"));
            assertTrue("Hana".equals(title) || "Kuro".equals(title));
        }
    }

    @Test
    public void opensByDeepLinkAndFinishesOnAnEmptyOne() {
        DesignerPageActivity activity = open(new Intent(Intent.ACTION_VIEW, Uri.parse("http://designer-portal.example/designer/author_mori")));
        assertEquals("Mori", ((Toolbar) activity.findViewById(R.id.ipm_title_tb)).getTitle());

        // A link ending at the bare designer/ path names no author, and the activity must finish
        // itself instead of showing an empty page.
        assertTrue(open(new Intent(Intent.ACTION_VIEW, Uri.parse("http://designer-portal.example/designer/"))).isFinishing());
    }
}
