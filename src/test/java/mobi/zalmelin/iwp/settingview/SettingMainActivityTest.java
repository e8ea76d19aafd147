/*
 * Tests the settings hub, SettingMainActivity, one row at a time. runWallpaper reports the
 * provider service as the running wallpaper, writes the avatar path and IWP_ID into the
 * "WALLPAPER" preferences and idles the looper until IwpBackendMgr has loaded the current package;
 * open then builds and resumes the hub. broadcasts maps each action sent so far to its target
 * package. The rows' enabled states follow from that setup, from exit mode and from the Facebook
 * and Firebase logins.
 */
package mobi.zalmelin.iwp.settingview;

import mobi.zalmelin.iwp.ShadowWallpaperManager;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.Map;

import mobi.zalmelin.OXApp.Live2DOXApplication;
import mobi.zalmelin.common_module.utils.LWProvider;
import mobi.zalmelin.iwp.LandingActivity;
import mobi.zalmelin.iwp.R;
import mobi.zalmelin.iwpbn.sdk.IwpBackendMgr;
import mobi.zalmelin.iwpbn.sdk.model.UserProfile;
import mobi.zalmelin.wallpaper.LiveWallpaperService;
import mobi.zalmelin.wallpaper.WallpaperProviderService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings hub and what each of its rows does. */
@RunWith(RobolectricTestRunner.class)
public class SettingMainActivityTest {
    @After
    public void resetWallpaper() {
        ShadowWallpaperManager.reset();
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences wallpaper = app.getSharedPreferences("WALLPAPER", Context.MODE_PRIVATE);

    /** This app's live wallpaper is the system's, and the current package is the given one. */
    private void runWallpaper(String iwpId) {
        shadowOf(app).grantPermissions("android.permission.SET_WALLPAPER_COMPONENT");
        ShadowWallpaperManager.setRunning(new ComponentName(app, WallpaperProviderService.class));
        // The avatar path is built from the id, so "iwp_hana" gives "avatar/iwp_hana.model.json".
        wallpaper.edit().putString("AVATAR", "avatar/" + iwpId + ".model.json").putString("IWP_ID", iwpId).commit();
        // The first call starts the load and its return is ignored; the value is only asserted
        // after the looper has run.
        IwpBackendMgr.getInstance().getCurrentIwp();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(IwpBackendMgr.getInstance().getCurrentIwp());
    }

    private SettingMainActivity open() {
        return Robolectric.buildActivity(SettingMainActivity.class).setup().get();
    }

    /** Broadcast actions sent so far, with the package each was limited to. */
    private Map<String, String> broadcasts() {
        Map<String, String> actions = new HashMap<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // A repeated action keeps only the package of its latest send, and getPackage is null
            // for a broadcast not limited to a package.
            actions.put(intent.getAction(), intent.getPackage());
        }
        return actions;
    }

    @Test
    public void avatarSettingsAndClearBackground() {
        runWallpaper("iwp_hana");
        // A background is stored so that the hub offers the clear row asserted below.
        wallpaper.edit().putString("BACKGROUND", "content://media/external/images/media/7").commit();
        SettingMainActivity hub = open();

        assertTrue(hub.findViewById(R.id.avatar_setting).isEnabled());
        hub.findViewById(R.id.avatar_setting).performClick();
        assertEquals(SettingAvatarActivity.class.getName(), shadowOf(hub).getNextStartedActivity().getComponent().getClassName());

        assertTrue(hub.findViewById(R.id.bg_path_clear).isEnabled());
        hub.findViewById(R.id.bg_path_clear).performClick();
        assertFalse(wallpaper.contains("BACKGROUND"));
        // Clearing the background is announced with the same action that the avatar editor's
        // Finish sends.
        assertTrue(broadcasts().containsKey("android.wallpaper.change_background"));
        assertTrue(hub.isFinishing());
    }

    @Test
    public void exitWallpaperFromSpineSwitchesToLive2DAndTurnsExitModeOn() {
        runWallpaper("iwp_kuro");
        SettingMainActivity hub = open();
        // A Spine package has no avatar editor.
        assertFalse(hub.findViewById(R.id.avatar_setting).isEnabled());
        assertFalse(Live2DOXApplication.isExitModeActive(app));

        assertTrue(hub.findViewById(R.id.avatar_exit).isEnabled());
        hub.findViewById(R.id.avatar_exit).performClick();
        assertTrue(Live2DOXApplication.isExitModeActive(app));
        // Exit makes LiveWallpaperService the default service class reported by LWProvider, which
        // is the switch to Live2D.
        assertEquals(LiveWallpaperService.class.getCanonicalName(), LWProvider.getDefaultServiceClass(app));
        Map<String, String> sent = broadcasts();
        // The trigger broadcast must be limited to this app's package, while the exit-mode
        // broadcast is only checked for having been sent.
        assertEquals(app.getPackageName(), sent.get("android.wallpaper.trigger_monitor_service"));
        assertTrue(sent.containsKey("org.zalmelin.iwp.action.iwp_exit_mode_open"));
        assertTrue(hub.isFinishing());

        // In exit mode neither the exit nor the avatar editor is offered again.
        wallpaper.edit().putString("IWP_ID", "iwp_hana").commit();
        SettingMainActivity again = open();
        assertFalse(again.findViewById(R.id.avatar_exit).isEnabled());
        assertFalse(again.findViewById(R.id.avatar_setting).isEnabled());
    }

    @Test
    public void logOutOfFacebookThenGoogle() {
        // The Firebase user and the backend's current profile get the same uid, so the Google
        // log-out has both to clear.
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential("google-id-token", null));
        UserProfile profile = new UserProfile();
        profile.firebase_user_uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        IwpBackendMgr.getInstance().setCurrentUser(profile);

        ActivityController<SettingMainActivity> controller = Robolectric.buildActivity(SettingMainActivity.class).setup();
        SettingMainActivity hub = controller.get();
        // Without a running wallpaper there is nothing to exit.
        assertFalse(hub.findViewById(R.id.avatar_exit).isEnabled());
        assertFalse(hub.findViewById(R.id.facebook_log_out).isEnabled());

        AccessToken.setCurrentAccessToken(new AccessToken("fb-token", FacebookSdk.getApplicationId(), "fb-user",
                null, null, null, null, null, null));
        Profile.setCurrentProfile(new Profile("fb-user", "Ann", null, "Lee", "Ann Lee", null));
        // The Facebook login is set after the hub started, so pause and resume are needed for the
        // row to show it.
        controller.pause().resume();
        assertTrue(hub.findViewById(R.id.facebook_log_out).isEnabled());
        hub.findViewById(R.id.facebook_log_out).performClick();
        // Logging out clears both the token and the profile, and the row turns disabled at once,
        // with no further resume.
        assertNull(AccessToken.getCurrentAccessToken());
        assertNull(Profile.getCurrentProfile());
        assertFalse(hub.findViewById(R.id.facebook_log_out).isEnabled());

        assertTrue(hub.findViewById(R.id.google_log_out).isEnabled());
        hub.findViewById(R.id.google_log_out).performClick();
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        // The backend profile object stays in place but loses its uid.
        assertNull(IwpBackendMgr.getInstance().getCurrentUser().firebase_user_uid);
        assertEquals(LandingActivity.class.getName(), shadowOf(hub).getNextStartedActivity().getComponent().getClassName());
        assertTrue(hub.isFinishing());
    }
}
