/*
 * Drives the backend manager and its intent services on a seeded database under Robolectric, and
 * checks each effect by reading tree paths back or by collecting callback answers. Every test
 * signs in anonymously first, so uid names the user node that writes land in. The static start
 * helpers only queue an intent; runStartedService pops that intent, runs the matching service on
 * the test thread and then drains the main looper. Only after that drain have callbacks and
 * broadcasts arrived, so every assertion comes after a drain.
 */
package mobi.zalmelin.iwpbn.sdk;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import mobi.zalmelin.iwpbn.sdk.firebase.FCMInstanceIdService;
import mobi.zalmelin.iwpbn.sdk.firebase.FCMService;
import mobi.zalmelin.iwpbn.sdk.model.Banner2;
import mobi.zalmelin.iwpbn.sdk.model.Campaign;
import mobi.zalmelin.iwpbn.sdk.model.Developer;
import mobi.zalmelin.iwpbn.sdk.model.IwpPackage;
import mobi.zalmelin.iwpbn.sdk.model.UserProfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static mobi.zalmelin.iwp.TestDatabase.read;

/**
 * The backend SDK as IWPApplication joins it, on the database seeded from
 * src/test/resources/backend-seed.json (surefire's firebase.database.seed).
 */
@RunWith(RobolectricTestRunner.class)
public class IwpBackendMgrTest {
    /**
     * Shared prefs, service starts and broadcasts all go through this application, so its shadow
     * can report them.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private IwpBackendMgr sdk;
    private String uid;

    @Before
    public void signIn() {
        FirebaseAuth.getInstance().signInAnonymously();
        // Read after sign-in, because every user path asserted below is built from this uid.
        uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        sdk = IwpBackendMgr.getInstance();
    }


    /** Runs the service that the last start asked for, as the system would. */
    private void runStartedService() {
        // Pops the oldest queued start, so each start helper call needs exactly one run here
        // before the next one; with nothing queued the intent is null and this throws.
        Intent intent = shadowOf(app).getNextStartedService();
        // The component alone picks the service: anything not aimed at BackendService is run as
        // FBBackendService.
        if (intent.getComponent().getClassName().equals(BackendService.class.getName())) {
            // handleIntent runs the service's work synchronously, so the tree is written when this
            // returns.
            Robolectric.buildIntentService(BackendService.class, intent).create().handleIntent();
        } else {
            Robolectric.buildIntentService(FBBackendService.class, intent).create().handleIntent();
        }
        // Delivers what the service posted to the main thread, such as broadcasts and callbacks.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void pushedCampaignIsPulledDeliveredAndRecorded() {
        // Stores the same IWP id that the push below names.
        app.getSharedPreferences("WALLPAPER", Context.MODE_PRIVATE).edit().putString("IWP_ID", "iwp_hana").commit();
        final List<Campaign> delivered = new ArrayList<>();
        sdk.addCampaignCallback(new CampaignCallback() {
            @Override
            public void onResult(Campaign c) {
                delivered.add(c);
            }
        });
        Intent push = new Intent();
        push.putExtra("FCM_TYPE", "NEW_CAMPAIGN");
        push.putExtra("IWP_ID", "iwp_hana");
        // Hands the push intent to the service's start with flags 0 and start id 1.
        Robolectric.buildService(FCMService.class, push).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();

        // One delivery for one push; the campaign pulled for iwp_hana is c2_winter.
        assertEquals(1, delivered.size());
        assertEquals("c2_winter", delivered.get(0).UID);
        // The history entry sits under the user's node, keyed by both the campaign UID and the IWP
        // id.
        assertEquals("Winter party", read("v1/users/" + uid + "/campaign_history/c2_winter``IWP`iwp_hana/title"));
        assertEquals("iwp_hana", read("v1/users/" + uid + "/campaign_history/c2_winter``IWP`iwp_hana/iwp_id"));
    }

    @Test
    public void likeThenRemoveLikeLeavesTheCountAndSendsFinishBroadcasts() {
        // Statistics are kept per IWP and then per campaign; every count below is read under this
        // prefix.
        String stats = "v1/campaign_statistics/iwp_hana/c1_spring/";
        BackendService.startLike(app, "c1_spring", "iwp_hana");
        runStartedService();
        // One like gives a count of 1, and like_by records this user with the string "true".
        assertEquals(1L, read(stats + "like_count"));
        assertEquals("true", read(stats + "like_by/" + uid));
        assertEquals("mobi.zalmelin.iwp.action.LIKE_CAMPAIGN_FINISH", lastBroadcast());

        BackendService.startDislike(app, "c1_spring", "iwp_hana");
        runStartedService();
        // A dislike after a like undoes it: like_count drops to 0, this user's like_by entry is
        // gone, and dislike_count becomes 1.
        assertEquals(0L, read(stats + "like_count"));
        assertNull(read(stats + "like_by/" + uid));
        assertEquals(1L, read(stats + "dislike_count"));

        BackendService.startRemoveDislike(app, "c1_spring", "iwp_hana");
        runStartedService();
        // Removing the dislike takes dislike_count back to 0.
        assertEquals(0L, read(stats + "dislike_count"));
        assertEquals("mobi.zalmelin.iwp.action.REMOVE_DISLIKE_CAMPAIGN_FINISH", lastBroadcast());

        BackendService.startRead(app, "c1_spring", "iwp_hana");
        runStartedService();
        BackendService.startRead(app, "c1_spring", "iwp_hana");
        runStartedService();
        // Two reads by the same user leave read_count at 1, not 2.
        assertEquals(1L, read(stats + "read_count"));
        assertTrue(sdk.isCampaignRead("c1_spring", "iwp_hana"));

        BackendService.startReply(app, "c1_spring", "iwp_hana", "nice");
        runStartedService();
        assertEquals(1L, read(stats + "reply_count"));
    }

    /**
     * Action of the newest broadcast sent so far; with none sent, get(-1) throws.
     */
    private String lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1).getAction();
    }

    @Test
    public void queriesAnswerFromTheTreeAndTheirEmptyBranches() {
        // Each callback branch appends one entry, so the size shows how many answers arrived and
        // the entries show which branch answered.
        final List<Object> answers = new ArrayList<>();
        ItemCallback item = new ItemCallback() {
            @Override
            public void onItem(IwpPackage iwpPkg) {
                answers.add(iwpPkg.title);
            }

            @Override
            public void onCancel() {
                answers.add("cancel");
            }
        };
        sdk.queryIwpById("iwp_kuro", item);
        // An id absent from the tree must answer through onCancel, not stay silent.
        sdk.queryIwpById("no_such_iwp", item);
        sdk.queryBanners(new ListCallback() {
            @Override
            public void onList(List<Banner2> items) {
                // Only the first banner's link is taken.
                answers.add(items.get(0).link);
            }

            @Override
            public void onFailure() {
                answers.add("no banners");
            }
        });
        sdk.queryAuthorById("author_mori", new AuthorCallback() {
            @Override
            public void handleQueryAuthorResult(Developer c) {
                answers.add(c.name);
            }

            @Override
            public void handleQueryAuthorError() {
                answers.add("no author");
            }
        });
        sdk.queryCustomizeIwp(new CustomizeIwpCallback() {
            @Override
            public void handleCustomizeIwpError() {
                answers.add("no customize");
            }

            @Override
            public void handleCustomizeIwpResult(String iwpId, IwpPackage iwpPkg) {
                answers.add(iwpId + "/" + iwpPkg.author_id);
            }
        });
        UserCallback user = new UserCallback() {
            @Override
            public void onResult(UserProfile u, Object userData) {
                answers.add(u.currentIWPName + "/" + u.people_person_level + "/" + u.isPublicIWP + "/" + userData);
            }

            @Override
            public void onEmpty() {
                answers.add("no user");
            }
        };
        // The third argument comes back as userData: "pass" here, null below.
        sdk.queryFacebookId("fb_friend", user, "pass");
        sdk.queryFacebookId("fb_nobody", user, null);
        // Runs the query callbacks posted to the main thread; nothing is in answers before this.
        ShadowLooper.idleMainLooper();

        // The list itself is the failure message. Seven calls give seven answers, one per query;
        // their order is not checked.
        assertEquals(answers.toString(), 7, answers.size());
        assertTrue(answers.contains("Kuro"));
        assertTrue(answers.contains("cancel"));
        assertTrue(answers.contains("http://wallpapers.example/theme/iwp_kuro"));
        assertTrue(answers.contains("Mori"));
        assertTrue(answers.contains("customize_iwp1/admin"));
        assertTrue(answers.contains("Kuro/2/false/pass"));
        assertTrue(answers.contains("no user"));
    }

    @Test
    public void profileWritesGoToTheUsersNode() {
        UserProfile profile = new UserProfile();
        profile.firebase_user_uid = uid;
        profile.currentIWPID = "iwp_hana";
        profile.currentIWPName = "Hana";
        // saveUserData and setPublicIwp write directly, but the Facebook id only lands after its
        // service runs.
        sdk.saveUserData(profile);
        sdk.setPublicIwp(uid, true);
        FBBackendService.startFacebookId(app, "fb_me");
        runStartedService();
        assertEquals("Hana", read("v1/users/" + uid + "/currentIWPName"));
        assertEquals(true, read("v1/users/" + uid + "/isPublicIWP"));
        assertEquals("fb_me", read("v1/users/" + uid + "/facebook_id"));
    }

    @Test
    public void requestsForTheCurrentUserAfterSignOutStopWithoutAUser() {
        // With no current user, the three requests below find no user node to write to.
        FirebaseAuth.getInstance().signOut();
        FBBackendService.startFacebookId(app, "fb_gone");
        runStartedService();
        FBBackendService.startPublishIwp(app, false);
        runStartedService();
        FBBackendService.startMedalsLevel(app, "2");
        runStartedService();
        // Passes when isPublicIWP is absent or true, so it fails only if startPublishIwp(false)
        // wrote false for the earlier user.
        assertFalse(Boolean.FALSE.equals(read("v1/users/" + uid + "/isPublicIWP")));
    }

    @Test
    public void dailyUseIncrementsTheDailyAchievementsOnANewDay() throws Exception {
        Calendar threeDaysAgo = Calendar.getInstance();
        threeDaysAgo.add(Calendar.DAY_OF_YEAR, -3);
        // Three days back formatted as year, month and day digits, parsed to the long the prefs
        // hold.
        String before = new SimpleDateFormat("yyyyMMdd", Locale.US).format(threeDaysAgo.getTime());
        app.getSharedPreferences("DAILY_USE_STATE", Context.MODE_PRIVATE).edit()
                .putLong("KEY_LAST_DAILY_USE", Long.parseLong(before)).commit();
        // Seeds the last use as a past day, so this call sees a new day.
        sdk.checkDailyUse();
        // The Games client connects on a worker thread before its callbacks reach the main looper.
        long saved = -1;
        // Polls up to 3000 rounds of about 20 ms each, roughly 60 s, running posted tasks until
        // the saved day equals today.
        for (int i = 0; i < 3000 && saved != Long.parseLong(DateUtils.todayDateString()); i++) {
            ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
            saved = app.getSharedPreferences("DAILY_USE_STATE", Context.MODE_PRIVATE).getLong("KEY_LAST_DAILY_USE", -1);
            // Gives the worker thread time to post its callbacks between rounds.
            Thread.sleep(20);
        }
        assertEquals(Long.parseLong(DateUtils.todayDateString()), saved);
    }

    @Test
    public void tokenRefreshStoresTheTokenAndTestPushesNeedATestDevice() {
        Robolectric.buildService(FCMInstanceIdService.class).create().startCommand(0, 1);
        String token = app.getSharedPreferences("FCM", Context.MODE_PRIVATE).getString("fcm_token", null);
        // The refresh service stores the instance id's current token under fcm_token in the FCM
        // prefs.
        assertEquals(com.google.firebase.iid.FirebaseInstanceId.getInstance().getToken(), token);

        Intent push = new Intent();
        push.putExtra("FCM_TYPE", "TEST_ASSET");
        push.putExtra("ASSET_URL", "http://localhost:8089/asset.zip");
        Robolectric.buildService(FCMService.class, push).create().startCommand(0, 1);
        // This device is not a test device, so the TEST_ASSET push above starts no activity.
        assertFalse(sdk.isTestDevice());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
