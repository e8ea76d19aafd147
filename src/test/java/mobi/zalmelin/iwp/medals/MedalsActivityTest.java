/*
 * Holds the shared helpers and tests for the medals screen. gamesClient builds a Games client and
 * polls through idleUntil until it connects, and achievement loads the list through that client
 * and picks one entry by its string resource. startMedals touches the nine medal tiers, starts
 * MedalsActivity and waits until the old-friend level text has a value. runBackendRequests drains
 * the services the app started and runs the FBBackendService ones, while signInWithGoogle returns
 * the Firebase uid that keys the backend paths. FriendCircleFragmentTest calls these static
 * helpers too.
 */
package mobi.zalmelin.iwp.medals;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.Achievements;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.concurrent.Callable;

import mobi.zalmelin.iwp.R;
import mobi.zalmelin.iwp.googlelogin.SignInActivity;
import mobi.zalmelin.iwpbn.sdk.FBBackendService;
import mobi.zalmelin.iwpbn.sdk.achievement.AchievementManager;
import mobi.zalmelin.iwpbn.sdk.achievement.AchievementStorage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static mobi.zalmelin.iwp.TestDatabase.read;

/**
 * The medals cards from the player's achievements, the Google and Facebook buttons and the
 * Facebook link. Google and Facebook cannot be reached here: a Google user is signed in through
 * the Firebase stand-in, and the Facebook login returns as its activity's result intent does.
 */
@RunWith(RobolectricTestRunner.class)
public class MedalsActivityTest {
    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * The token is cleared only once the SDK is initialized, so a Facebook link made by an earlier
     * test does not carry into the next one.
     */
    @Before
    public void noFacebookLogin() {
        if (FacebookSdk.isInitialized()) {
            AccessToken.setCurrentAccessToken(null);
        }
    }

    /** Runs the main looper until done, while the Google API clients connect on their threads. */
    static void idleUntil(Callable<Boolean> done) throws Exception {
        // Gives up after 3000 rounds of 20 ms, about a minute, without failing; the caller's later
        // assertions then report the state that never arrived.
        for (int i = 0; i < 3000 && !done.call(); i++) {
            ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
            Thread.sleep(20);
        }
        // One more run, so tasks posted by the last callback also execute, even when done was
        // already true on the first check.
        ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
    }

    /** A Games client of the test's own, to read and seed the player's achievements. */
    static GoogleApiClient gamesClient() throws Exception {
        final GoogleApiClient client = new GoogleApiClient.Builder(app()).addApi(Games.API).build();
        client.connect();
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return client.isConnected();
            }
        });
        return client;
    }

    static Achievement achievement(GoogleApiClient client, final int id) {
        // The one-element array lets the anonymous callback hand its result back; null is returned
        // when no achievement has the resource's id.
        final Achievement[] found = {null};
        Games.Achievements.load(client, true).setResultCallback(new ResultCallback<Achievements.LoadAchievementsResult>() {
            @Override
            public void onResult(Achievements.LoadAchievementsResult result) {
                for (Achievement a : result.getAchievements()) {
                    if (a.getAchievementId().equals(app().getString(id))) {
                        found[0] = a;
                    }
                }
            }
        });
        // The load result is delivered on the main looper, so found stays null until the looper is
        // idled.
        ShadowLooper.idleMainLooper();
        return found[0];
    }

    /**
     * Play Games lists every achievement the game defines; the stand-in lists those a player has
     * touched, so the nine medal tiers are touched first.
     */
    static MedalsActivity startMedals() throws Exception {
        GoogleApiClient games = gamesClient();
        for (int id : new int[]{R.string.See_u_again, R.string.Old_Friend, R.string.OvOy_Fans,
                R.string.Faithful_Reader_I, R.string.Faithful_Reader_II, R.string.Faithful_Reader_III,
                R.string.People_Person_I, R.string.People_Person_II, R.string.People_Person_III}) {
            // An increment of 0 touches each tier without changing its steps.
            Games.Achievements.incrementImmediate(games, app().getString(id), 0);
        }
        final MedalsActivity activity = Robolectric.buildActivity(MedalsActivity.class).setup().get();
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                // The level text ends with ":" until the screen fills in the loaded value, so this
                // waits for the first load to land.
                return !text(activity, R.id.medal_item_old_friend_level_tv).endsWith(":");
            }
        });
        return activity;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Runs every FBBackendService request the screen started, as the system would. */
    static void runBackendRequests() {
        Intent intent;
        // Intents for any other service are taken off the queue and dropped.
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            if (intent.getComponent() != null
                    && intent.getComponent().getClassName().equals(FBBackendService.class.getName())) {
                // handleIntent runs the request on this thread, so its database write is in place
                // when the loop moves on.
                Robolectric.buildIntentService(FBBackendService.class, intent).create().handleIntent();
            }
        }
        ShadowLooper.idleMainLooper();
    }


    static String signInWithGoogle(String idToken) {
        // The returned task is not waited on; getCurrentUser is read straight after, and its uid
        // is what the tests use in backend paths such as v1/users/<uid>.
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(idToken, null));
        return FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    @Test
    public void cardsShowTheAchievementsAndFacebookWaitsForGoogle() throws Exception {
        GoogleApiClient games = gamesClient();
        Games.Achievements.incrementImmediate(games, app().getString(R.string.OvOy_Fans), 5);
        new AchievementManager(app(), games).incrementAchievement(AchievementStorage.AchievementType.INCREMENT_PEOPLE,
                3, AchievementManager.AchievementLevel.ALL);
        // Both counts are read back from Play Games rather than taken as 5 and 3, because earlier
        // tests in the run may already have added steps.
        int days = achievement(games, R.string.OvOy_Fans).getCurrentSteps();
        int friends = achievement(games, R.string.People_Person_III).getCurrentSteps();
        // The screen is opened by an anonymous user, so the Google button stays enabled and the
        // Facebook actions only show warnings.
        FirebaseAuth.getInstance().signOut();
        FirebaseAuth.getInstance().signInAnonymously();

        MedalsActivity activity = startMedals();
        assertEquals("Medals", activity.getSupportActionBar().getTitle());
        assertEquals("Current:" + days, text(activity, R.id.medal_item_old_friend_current_tv));
        assertEquals("Days with us:" + days + " days", text(activity, R.id.medal_item_old_friend_achi_tv));
        // Fewer friends than tier I's 5 (res/values/games.xml): level 1, and the next level is tier
        // II's total.
        assertTrue(friends < 5);
        // Worked example: with 3 friends the card shows Level:1, Current:3 and Next level:20.
        assertEquals("Level:1", text(activity, R.id.medal_item_people_person_level_tv));
        assertEquals("Current:" + friends, text(activity, R.id.medal_item_people_person_current_tv));
        assertEquals("Next level:20", text(activity, R.id.medal_item_people_person_next_tv));

        Button google = (Button) activity.findViewById(R.id.medal_google_bnt);
        Button facebook = (Button) activity.findViewById(R.id.medal_facebook_bnt);
        assertTrue(google.isEnabled());
        assertEquals("Link", facebook.getText().toString());
        // While the user is anonymous, the Facebook button shows a toast and does not start a
        // login.
        facebook.performClick();
        assertEquals(app().getString(R.string.medals_fb_warning_notify), ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.medal_item_friends_list_btn).performClick();
        assertEquals(app().getString(R.string.medals_fb_friend_warning_notify), ShadowToast.getTextOfLatestToast());
        google.performClick();
        assertEquals(SignInActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cachedReaderProgressOutlivesANewIncrementAndIsPushedLater() throws Exception {
        GoogleApiClient games = gamesClient();
        // The current steps are read first, so the check only measures what this test adds.
        int steps = achievement(games, R.string.Faithful_Reader_III).getCurrentSteps();
        // Four reads that Play Games did not take earlier wait in the cache.
        SharedPreferences cache = app().getSharedPreferences("shared_pref_achievement", Context.MODE_PRIVATE);
        // commit() writes at once, so the manager built next finds the 4 waiting reads.
        cache.edit().putInt("increment_faithful_iii", 4).commit();
        AchievementManager manager = new AchievementManager(app(), games);
        manager.incrementAchievement(AchievementStorage.AchievementType.INCREMENT_FAITHFUL_READER,
                1, AchievementManager.AchievementLevel.THREE);
        ShadowLooper.idleMainLooper();
        manager.pushCachedAchievements();
        ShadowLooper.idleMainLooper();
        // The 4 cached reads plus the new 1 give steps + 5, and the cache key falls to 0 after the
        // push, so the new increment did not drop the cached 4.
        assertEquals(steps + 5, achievement(games, R.string.Faithful_Reader_III).getCurrentSteps());
        assertEquals(0, cache.getInt("increment_faithful_iii", -1));
    }

    @Test
    public void facebookLinkSendsTheIdToTheBackendAndUnlocksItsAchievement() throws Exception {
        String uid = signInWithGoogle("medals_user");
        MedalsActivity activity = startMedals();
        Button google = (Button) activity.findViewById(R.id.medal_google_bnt);
        Button facebook = (Button) activity.findViewById(R.id.medal_facebook_bnt);
        // Signed in with Google, the Google button reads Linked and is disabled.
        assertFalse(google.isEnabled());
        assertEquals("Linked", google.getText().toString());

        facebook.performClick();
        // The Facebook login screen answers with its result intent.
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.facebook.FacebookActivity", login.getComponent().getClassName());
        // The request parcel sent to the Facebook screen is taken back out, so the built result
        // answers that exact login.
        Parcelable request = login.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        AccessToken token = new AccessToken("fb_token", FacebookSdk.getApplicationId(), "fb_me",
                Collections.singleton("user_friends"), null, null, null, null, null);
        // LoginClient.Result.createTokenResult is not public, so it is found by reflection with
        // the request's runtime class as its first parameter type, then made accessible.
        Method tokenResult = Class.forName("com.facebook.login.LoginClient$Result")
                .getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
        tokenResult.setAccessible(true);
        Intent result = new Intent().putExtra("com.facebook.LoginFragment:Result",
                (Parcelable) tokenResult.invoke(null, request, token));
        // Passing the started login intent lets Robolectric route the result to the activity's
        // onActivityResult with that request's code.
        shadowOf(activity).receiveResult(login, Activity.RESULT_OK, result);
        ShadowLooper.idleMainLooper();

        assertEquals("Linked", facebook.getText().toString());
        assertFalse(facebook.isEnabled());
        assertTrue(activity.isFacebookLoggedIn());
        runBackendRequests();
        // The token's user id, fb_me, is stored under the Google user's uid.
        assertEquals("fb_me", read("v1/users/" + uid + "/facebook_id"));
        // A new Games client reads the state, since the unlock was made by the screen's own
        // client.
        assertEquals(Achievement.STATE_UNLOCKED,
                achievement(gamesClient(), R.string.Connect_to_Facebook).getState());
    }
}
