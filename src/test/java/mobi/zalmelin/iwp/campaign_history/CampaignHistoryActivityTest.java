/*
 * Tests the campaign history screen against the seeded backend after a Google sign-in whose ID
 * token maps to a fixed uid. The first test binds every row through the adapter's holder methods.
 * It then checks order, state text, background and what a tap opens, including a toast for a
 * campaign missing from the campaigns tree. The second test writes a package without icons and a
 * history record for it, checks the bound row, and removes both in a finally. The third reads the
 * screen's private GoogleApiClient by reflection and checks that destroying the screen disconnects
 * it.
 */
package mobi.zalmelin.iwp.campaign_history;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.google.firebase.database.DatabaseReference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobi.zalmelin.iwpbn.sdk.IwpBackendMgr;
import mobi.zalmelin.iwpbn.sdk.model.Campaign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The signed-in user's received campaigns from users/&lt;uid&gt;/campaign_history of the seeded
 * tree (src/test/resources/backend-seed.json), and a tap that opens the campaign again.
 */
@RunWith(RobolectricTestRunner.class)
public class CampaignHistoryActivityTest {

    @Test
    public void listsReceivedCampaignsNewestFirstAndReopensOne() {
        // The seeded history belongs to the Google account whose ID token is "history_user".
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential("history_user", null));
        // The uid check confirms the sign-in took effect before the screen reads history under it.
        assertEquals("73219c3abbbbff873a844a199bbe", FirebaseAuth.getInstance().getCurrentUser().getUid());
        CampaignHistoryActivity activity = Robolectric.buildActivity(CampaignHistoryActivity.class).setup().get();
        // Runs queued main-looper tasks so the history read from the database reaches the adapter
        // before rows are counted.
        ShadowLooper.idleMainLooper();

        // Rows as the list binds them; unlocked achievements may be listed too.
        List<String> titles = new ArrayList<>();
        List<CampaignHistoryActivity.CampaignViewHolder> rows = new ArrayList<>();
        // Each position gets a new holder of its view type and is bound as the RecyclerView would
        // bind it, without laying out the list.
        for (int i = 0; i < activity.adapter.getItemCount(); i++) {
            CampaignHistoryActivity.CampaignViewHolder row =
                    activity.adapter.createItemHolder(activity.recyclerView, activity.adapter.getItemViewType(i));
            activity.adapter.bindItemHolder(row, i);
            titles.add(row.titleView.getText().toString());
            rows.add(row);
        }
        int winter = titles.indexOf("Winter party");
        int spring = titles.indexOf("Spring greeting");
        int autumn = titles.indexOf("Autumn sale");
        // Positions are compared rather than fixed indexes, since other entries may sit between:
        // winter before spring before autumn, newest first.
        assertTrue(titles.toString(), winter >= 0 && winter < spring && spring < autumn && titles.contains("Nap time"));
        assertEquals("Active", rows.get(winter).stateView.getText().toString());
        assertEquals("Expired", rows.get(autumn).stateView.getText().toString());
        // The winter row gets the solid color 0xFFFBF280, while the spring row gets no background
        // at all.
        assertEquals(0xFFFBF280, ((ColorDrawable) rows.get(winter).itemView.getBackground()).getColor());
        assertNull(rows.get(spring).itemView.getBackground());

        rows.get(winter).itemView.performClick();
        ShadowLooper.idleMainLooper();
        // The tap starts the campaign screen by action, flagged with LauchByHistory and carrying
        // the package id and the campaign parcel.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals("mobi.zalmelin.iwp.action.SHOW_LIVE2D_CAMPAIGN", opened.getAction());
        assertTrue(opened.getBooleanExtra("LauchByHistory", false));
        assertEquals("iwp_hana", opened.getStringExtra("IWPID"));
        assertEquals("c2_winter", ((Campaign) opened.getParcelableExtra("campaign")).UID);

        // The autumn campaign is no longer in the campaigns tree.
        rows.get(autumn).itemView.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("This campaign has been deleted", ShadowToast.getTextOfLatestToast());
        // The earlier call took the winter intent off the queue, so null here means the autumn tap
        // started nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aReceivedCampaignOfAPackageWithoutIconsShowsNoIcon() {
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential("history_user", null));
        // Both nodes are written under v1, beside the seeded iwps and users trees.
        DatabaseReference v1 = IwpBackendMgr.getDatabase().getReference().child("v1");
        Map<String, Object> kaze = new HashMap<>();
        kaze.put("title", "Kaze");
        // The package gets a title and type but no icon fields, which is the case under test.
        kaze.put("iwp_type", "live2d");
        DatabaseReference kazeRef = v1.child("iwps").child("iwp_kaze");
        kazeRef.setValue(kaze);
        Map<String, Object> record = new HashMap<>();
        record.put("title", "Breeze");
        // The times are epoch milliseconds, opening and closing as strings and received as a long;
        // received_time is what puts this record at position 0 below.
        record.put("opening_time", "1500000000000");
        record.put("closing_time", "4102444800000");
        record.put("iwp_id", "iwp_kaze");
        record.put("iwp_type", "live2d");
        record.put("is_read", true);
        record.put("received_time", 1700000000000L);
        DatabaseReference recordRef = v1.child("users").child(FirebaseAuth.getInstance().getCurrentUser().getUid())
                .child("campaign_history").child("c5_breeze``IWP`iwp_kaze");
        recordRef.setValue(record);
        try {
            CampaignHistoryActivity activity = Robolectric.buildActivity(CampaignHistoryActivity.class).setup().get();
            ShadowLooper.idleMainLooper();
            // The newest row; binding it fetches the package's icon.
            CampaignHistoryActivity.CampaignViewHolder row =
                    activity.adapter.createItemHolder(activity.recyclerView, activity.adapter.getItemViewType(0));
            activity.adapter.bindItemHolder(row, 0);
            ShadowLooper.idleMainLooper();
            assertEquals("Breeze", row.titleView.getText().toString());
            // The row holds a BitmapDrawable with no bitmap; the cast fails if the view holds
            // another drawable type.
            assertNull(((BitmapDrawable) row.image.getDrawable()).getBitmap());
        } finally {
            // Removing both nodes restores the seeded tree for the other tests.
            recordRef.removeValue();
            kazeRef.removeValue();
        }
    }

    @Test
    public void closingTheScreenDisconnectsItsGamesClient() throws InterruptedException {
        ActivityController<CampaignHistoryActivity> controller = Robolectric.buildActivity(CampaignHistoryActivity.class).setup();
        // apiClient is a private field, so ReflectionHelpers reads it.
        GoogleApiClient games = ReflectionHelpers.getField(controller.get(), "apiClient");
        // Up to 3000 rounds of 20 ms, about a minute, running UI tasks including delayed ones
        // until the client connects.
        for (int i = 0; i < 3000 && !games.isConnected(); i++) {
            ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
            Thread.sleep(20);
        }
        assertTrue(games.isConnected());
        // Drives the rest of the lifecycle through to destroy; the client must be disconnected by
        // the time destroy returns.
        controller.pause().stop().destroy();
        assertFalse(games.isConnected());
    }
}
