/*
 * Robolectric tests for PopupWindowActivity, opened through CampaignLauncher with a campaign read
 * from the seeded database. runStartedService() runs the next service start the app recorded
 * through BackendService, so the statistics it writes can then be read with snapshot().
 * faithfulReaderSteps() reads one achievement's step count with a Games client of its own. The
 * first test checks, in order: the page URL, the read count, one achievement step when the page
 * finishes, a like, a reply and the close broadcast. The second test opens a Live2D campaign and
 * checks that the popup's Games client connects and then disconnects when the activity is
 * destroyed.
 */
package mobi.zalmelin.iwp_spine;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.Achievements;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import mobi.zalmelin.iwpbn.sdk.BackendService;
import mobi.zalmelin.iwpbn.sdk.R2;
import mobi.zalmelin.iwpbn.sdk.campaign.CampaignLauncher;
import mobi.zalmelin.iwpbn.sdk.model.Campaign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static mobi.zalmelin.iwp.TestDatabase.snapshot;

/**
 * The campaign popup as the Spine wallpaper opens it through CampaignLauncher, on the seeded
 * database; the backend services run as the system would run them. Robolectric has no GL, so
 * the avatar's libGDX view is made but never drawn.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAndroidGraphics.class, instrumentedPackages = "com.badlogic.gdx.backends.android")
public class PopupWindowActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();


    /**
     * Robolectric only records startService calls. This takes the next recorded intent and runs
     * handleIntent on it directly, so each call uses up exactly one start, in order.
     */
    private void runStartedService() {
        Intent intent = shadowOf(app).getNextStartedService();
        Robolectric.buildIntentService(BackendService.class, intent).create().handleIntent();
        ShadowLooper.idleMainLooper();
    }

    /** Faithful Reader I as a Games client of the test's own reads it, once it (and the popup's) connected. */
    private int faithfulReaderSteps() throws InterruptedException {
        // A separate client, so reading the steps does not depend on the popup's own client.
        GoogleApiClient client = new GoogleApiClient.Builder(app).addApi(Games.API).build();
        client.connect();
        // Polls up to 3000 times, 20 ms apart, which is about a minute. Connection finishes off
        // the test thread, and running the delayed UI tasks delivers its callbacks.
        for (int i = 0; i < 3000 && !client.isConnected(); i++) {
            ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
            Thread.sleep(20);
        }
        // A one-element array lets the anonymous callback write the result. It stays 0 if no
        // achievement id matches the resource string.
        final int[] steps = {0};
        Games.Achievements.load(client, false).setResultCallback(new ResultCallback<Achievements.LoadAchievementsResult>() {
            @Override
            public void onResult(Achievements.LoadAchievementsResult result) {
                for (Achievement achievement : result.getAchievements()) {
                    if (achievement.getAchievementId().equals(app.getString(R2.string.Faithful_Reader_I))) {
                        steps[0] = achievement.getCurrentSteps();
                    }
                }
            }
        });
        // The result callback arrives on the main looper, so idling delivers it before steps[0] is
        // returned.
        ShadowLooper.idleMainLooper();
        return steps[0];
    }

    @Test
    public void popupShowsThePageReadsLikesRepliesAndClosesBack() throws InterruptedException {
        FirebaseAuth.getInstance().signInAnonymously();
        // The anonymous user's uid is later expected as the key under like_by.
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        app.getSharedPreferences("WALLPAPER", Context.MODE_PRIVATE).edit().putString("IWP_ID", "iwp_kuro").commit();
        DataSnapshot seeded = snapshot("v1/campaigns/iwp_kuro/c3_snow");
        Campaign campaign = seeded.getValue(Campaign.class);
        // The key c3_snow is not part of the stored value, so it is set as the UID that the
        // statistics paths use.
        campaign.UID = seeded.getKey();

        CampaignLauncher.launch(app, campaign, "iwp_kuro", CampaignLauncher.CampaignType.SPINE_POPUP);
        Intent intent = shadowOf(app).getNextStartedActivity();
        // Checks that the launched intent resolves to the popup activity, whatever form the
        // launcher gave it.
        assertEquals(PopupWindowActivity.class.getName(),
                app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        ActivityController<PopupWindowActivity> controller = Robolectric.buildActivity(PopupWindowActivity.class, intent).setup();
        PopupWindowActivity activity = controller.get();
        ShadowLooper.idleMainLooper();

        WebView webView = (WebView) activity.findViewById(R2.id.webView);
        assertEquals("http://localhost:8089/campaign/snow", shadowOf(webView).getLastLoadedUrl());
        // Opening the popup is expected to have started one service call, which sets read_count to
        // 1.
        runStartedService();
        assertEquals(1L, snapshot("v1/campaign_statistics/iwp_kuro/c3_snow/read_count").getValue());

        // The steps are read before the page finishes, so the +1 comes only from onPageFinished.
        int stepsBefore = faithfulReaderSteps();
        // Robolectric's WebView loads nothing, so the test calls the page client's onPageFinished
        // itself.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "http://localhost:8089/campaign/snow");
        assertEquals(stepsBefore + 1, faithfulReaderSteps());

        ImageView like = (ImageView) activity.findViewById(R2.id.imgActionLike);
        // No colour filter before the like; after the like, a filter is expected to mark it.
        assertNull(like.getColorFilter());
        like.performClick();
        runStartedService();
        assertEquals(1L, snapshot("v1/campaign_statistics/iwp_kuro/c3_snow/like_count").getValue());
        // The like is stored per user, as the string "true" under that user's uid.
        assertEquals("true", snapshot("v1/campaign_statistics/iwp_kuro/c3_snow/like_by/" + uid).getValue());
        assertNotNull(like.getColorFilter());

        activity.findViewById(R2.id.imgActionEdit).performClick();
        AlertDialog reply = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) reply.findViewById(R2.id.editComment)).setText("See you there");
        reply.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work posted by the positive button before the next service start is
        // taken.
        ShadowLooper.idleMainLooper();
        runStartedService();
        assertEquals(1L, snapshot("v1/campaign_statistics/iwp_kuro/c3_snow/reply_count").getValue());

        // Pause and stop only, without destroy; the close broadcast must already be the last one
        // sent.
        controller.pause().stop();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals("mobi.zalmelin.iwp.action.PopupWindowClose", sent.get(sent.size() - 1).getAction());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aLive2DCampaignOpensWithoutTheSpineAvatar() throws InterruptedException {
        DataSnapshot seeded = snapshot("v1/campaigns/iwp_hana/c2_winter");
        Campaign campaign = seeded.getValue(Campaign.class);
        campaign.UID = seeded.getKey();
        app.getSharedPreferences("WALLPAPER", Context.MODE_PRIVATE).edit().putString("IWP_ID", "iwp_hana").commit();
        CampaignLauncher.launch(app, campaign, "iwp_hana", CampaignLauncher.CampaignType.LIVE2D_POPUP);
        ActivityController<PopupWindowActivity> controller =
                Robolectric.buildActivity(PopupWindowActivity.class, shadowOf(app).getNextStartedActivity()).setup();

        WebView webView = (WebView) controller.get().findViewById(R2.id.webView);
        assertEquals("http://localhost:8089/campaign/new", shadowOf(webView).getLastLoadedUrl());
        // A Live2D popup is expected to build a listener that is not the Spine wallpaper's.
        assertFalse(controller.get().listener instanceof Spine2dLW.SpineWallpaperListener);
        // The popup's Games client connects although the page never finishes, and goes with it.
        GoogleApiClient games = ReflectionHelpers.getField(ReflectionHelpers.getField(controller.get(), "iwpSdk"), "apiClient");
        for (int i = 0; i < 3000 && !games.isConnected(); i++) {
            ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
            Thread.sleep(20);
        }
        assertTrue(games.isConnected());
        controller.pause().stop();
        assertTrue(controller.get().isFinishing());
        // The activity has already finished at this point; destroying it must disconnect its Games
        // client.
        controller.destroy();
        assertFalse(games.isConnected());
    }
}
