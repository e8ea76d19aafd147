/*
 * Runs the wallpaper settings menu: toolbar back, entry to the avatar editor, clearing the custom
 * background, Google and Facebook logout, and switching the wallpaper into exit mode. onCreate
 * sets up Firebase auth, the Facebook SDK and two Google API clients, then enables each button
 * from the "WALLPAPER" preferences, exit mode, the current package type and whether the live
 * wallpaper is running. onResume rechecks only the background and login buttons, since other
 * screens can change those. The exit flow clears the background and, for a spine package, uses
 * checkWallpaperService to switch the stored wallpaper service class and broadcast the matching
 * action, then turns exit mode on.
 */
package mobi.zalmelin.iwp.settingview;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import core.app.screen.util.ScreenSizeUtil;
import mobi.zalmelin.OXApp.Live2DOXApplication;
import mobi.zalmelin.common_module.utils.LWProvider;
import mobi.zalmelin.common_module.utils.LogUtils;
import mobi.zalmelin.iwp.LandingActivity;
import mobi.zalmelin.iwp.R;
import mobi.zalmelin.iwp.util.WallpaperServiceUtils;
import mobi.zalmelin.iwpbn.sdk.IwpBackendMgr;
import mobi.zalmelin.iwpbn.sdk.config.EventBundles;
import mobi.zalmelin.iwpbn.sdk.model.IwpPackage;
import mobi.zalmelin.wallpaper.LiveWallpaperService;
import mobi.zalmelin.wallpaper.SpineClassFinder;

public class SettingMainActivity extends AppCompatActivity implements GoogleApiClient.OnConnectionFailedListener {
    /**
     * Shared log tag, also used from the anonymous listeners and callbacks.
     */
    public static String TAG = "SettingMainActivity";

    private SharedPreferences prefs;

    private TextView bgClearButton = null;
    private TextView googleLogOutButton = null;
    private TextView facebookLogOutButton = null;

    private FirebaseUser firebaseUser;
    private FirebaseAuth firebaseAuth;
    private GoogleApiClient googleApiClient;
    /**
     * Games API client connected at the end of onCreate and disconnected in onDestroy; Google
     * logout signs out of games through it.
     */
    GoogleApiClient gameApiClient;

    private String avatarPath;
    /**
     * Snapshot of the current package taken in onCreate; the exit flow nulls it, which changes
     * what checkWallpaperService picks.
     */
    private IwpPackage iwpInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LogUtils.logDebug(TAG, "onCreate");
        this.setContentView(R.layout.setting_main);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        ScreenSizeUtil.init(this, dm.widthPixels, dm.heightPixels);

        this.initFirebaseAuth();
        // Initialised before any AccessToken or Profile lookup in the logout and onResume code.
        FacebookSdk.sdkInitialize(this.getApplicationContext());
        // Same "WALLPAPER" preferences that SettingAvatarActivity writes.
        this.prefs = this.getSharedPreferences("WALLPAPER", MODE_PRIVATE);

        Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);
        this.getSupportActionBar().setTitle(this.getResources().getString(R.string.NAV_WallpaperSettings));
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.getSupportActionBar().setHomeButtonEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingMainActivity.this.finish();
            }
        });

        final TextView avatarSettingButton = (TextView) this.findViewById(R.id.avatar_setting);
        this.avatarPath = this.prefs.getString("AVATAR", null);
        final boolean exitModeActive = Live2DOXApplication.isExitModeActive(this);
        this.iwpInfo = IwpBackendMgr.getInstance().getCurrentIwp();
        // The avatar editor is disabled when no "AVATAR" value is stored, in exit mode, or when
        // the current package type is "spine"; this is not rechecked in onResume.
        if (this.avatarPath == null || exitModeActive || (this.iwpInfo != null && TextUtils.equals(this.iwpInfo.iwp_type, "spine"))) {
            avatarSettingButton.setEnabled(false);
        }
        avatarSettingButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                LogUtils.logDebug(SettingMainActivity.TAG, "Click the button to set avatar");
                Intent avatarSetting = new Intent(SettingMainActivity.this.getApplicationContext(), SettingAvatarActivity.class);
                SettingMainActivity.this.startActivity(avatarSetting);
            }
        });

        this.bgClearButton = (TextView) this.findViewById(R.id.bg_path_clear);
        final String backgroundPath = this.prefs.getString("BACKGROUND", null);
        // Clearing is possible only outside exit mode and only when a background is stored;
        // onResume checks both again.
        if (exitModeActive || backgroundPath == null) {
            this.bgClearButton.setEnabled(false);
        }
        this.bgClearButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                LogUtils.logDebug(SettingMainActivity.TAG, "Click the button to clear background");
                FirebaseAnalytics.getInstance(SettingMainActivity.this.getApplicationContext()).logEvent("select_content", EventBundles.createItemBundle("button", "clean BG"));
                Toast.makeText(SettingMainActivity.this.getApplicationContext(), R.string.bg_path_change, Toast.LENGTH_SHORT).show();
                SettingMainActivity.this.clearBackground();
                // The screen closes right after clearing, so onResume never has to disable this
                // button afterwards.
                SettingMainActivity.this.finish();
            }
        });

        this.googleLogOutButton = (TextView) this.findViewById(R.id.google_log_out);
        // Uses the firebaseUser read once in initFirebaseAuth; onResume re-runs this against that
        // same snapshot.
        this.updateGoogleLogOutState();
        this.googleLogOutButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                LogUtils.logDebug(SettingMainActivity.TAG, "Click the button to log out Google");
                SettingMainActivity.this.logOutGoogle();
            }
        });

        this.facebookLogOutButton = (TextView) this.findViewById(R.id.facebook_log_out);
        this.facebookLogOutButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                LogUtils.logDebug(SettingMainActivity.TAG, "Click the button to log out Fcaebook");
                // Disabled at once; logOutFacebook acts only if a token or a profile is present.
                SettingMainActivity.this.facebookLogOutButton.setEnabled(false);
                SettingMainActivity.this.logOutFacebook();
            }
        });

        final TextView avatarExit = (TextView) this.findViewById(R.id.avatar_exit);
        // Exit is offered only while the live wallpaper is running and exit mode is off; this is
        // not rechecked in onResume.
        if (WallpaperServiceUtils.isLiveWallpaperActive(this)) {
            avatarExit.setEnabled(!exitModeActive);
        } else {
            avatarExit.setEnabled(false);
        }

        avatarExit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                LogUtils.logDebug(SettingMainActivity.TAG, "Click the button of exit wallpaper");

                FirebaseAnalytics.getInstance(SettingMainActivity.this.getApplicationContext()).logEvent("EXIT_WALLPAPER", EventBundles.createItemBundle("button", "exit wallpaper"));

                // iwpInfo is nulled before getWallpaperAction, so checkWallpaperService chooses
                // the LiveWallpaperService class; with a spine class stored, that write returns
                // true and the broadcast action is "android.wallpaper.trigger_monitor_service".
                if (WallpaperServiceUtils.isLiveWallpaperActive(SettingMainActivity.this.getApplicationContext()) && SettingMainActivity.this.iwpInfo != null && TextUtils.equals(SettingMainActivity.this.iwpInfo.iwp_type, "spine")) {
                    SettingMainActivity.this.iwpInfo = null;
                    Intent wallPaperIntent = new Intent();
                    wallPaperIntent.setPackage(SettingMainActivity.this.getPackageName());
                    wallPaperIntent.setAction(SettingMainActivity.this.getWallpaperAction());
                    SettingMainActivity.this.sendBroadcast(wallPaperIntent);
                }
                // The background is cleared, with its own broadcast if the wallpaper runs, before
                // exit mode is stored and announced.
                SettingMainActivity.this.clearBackground();

                Live2DOXApplication.setExitMode(SettingMainActivity.this.getApplicationContext(), true);
                SettingMainActivity.this.sendBroadcast(new Intent("org.zalmelin.iwp.action.iwp_exit_mode_open"));
                Toast.makeText(SettingMainActivity.this.getApplicationContext(), R.string.BTN_ExitWallpaper, Toast.LENGTH_SHORT).show();
                SettingMainActivity.this.finish();
            }
        });

        this.initGameApiClient();
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtils.logDebug(TAG, "onResume");

        // Firebase
        FirebaseAnalytics.getInstance(this).logEvent(SettingMainActivity.class.getSimpleName(), null);

        if (this.bgClearButton != null) {
            final String backgroundPath = this.prefs.getString("BACKGROUND", null);
            if (backgroundPath == null || Live2DOXApplication.isExitModeActive(this)) {
                this.bgClearButton.setEnabled(false);
            } else {
                this.bgClearButton.setEnabled(true);
            }
        }
        this.updateGoogleLogOutState();
        this.updateFacebookLogOutState();

        // Paired with deactivateApp in onPause so the Facebook SDK tracks app activation for this
        // screen.
        AppEventsLogger.activateApp(this);

    }

    @Override
    public void onPause() {
        super.onPause();

        LogUtils.logDebug(TAG, "onPause");
        AppEventsLogger.deactivateApp(this);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        LogUtils.logDebug(TAG, "onConnectionFailed:" + connectionResult);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        LogUtils.logDebug(TAG, "onDestroy");
        // Disconnects only a client that is still connected.
        if (this.gameApiClient != null) {
            if (this.gameApiClient.isConnected()) {
                this.gameApiClient.disconnect();
            }
        }
    }

    private void clearBackground() {
        // Removing the key, not storing an empty value, makes later reads return null, which this
        // screen treats as no background.
        this.prefs.edit().remove("BACKGROUND").apply();

        //动态壁纸正在运行时，通知更新背景
        if (WallpaperServiceUtils.isLiveWallpaperActive(this)) {
            sendBroadcast(new Intent("android.wallpaper.change_background"));
        }
    }

    private void initFirebaseAuth() {
        this.firebaseAuth = FirebaseAuth.getInstance();
        this.firebaseUser = this.firebaseAuth.getCurrentUser();

        // enableAutoManage connects and disconnects the client with this activity's lifecycle and
        // reports failures to onConnectionFailed here.
        this.googleApiClient = new GoogleApiClient.Builder(this).enableAutoManage(this, this).addApi(com.google.android.gms.auth.api.Auth.GOOGLE_SIGN_IN_API).build();
    }

    private void logOutGoogle() {
        // Firebase sign-out comes first, then Google and games sign-out, then local state is reset
        // before returning to the landing screen.
        this.firebaseAuth.signOut();
        // The auto-managed client connects asynchronously from onStart and may have failed; the
        // Google sign-out needs it connected, as the games sign-out below does.
        if (this.googleApiClient.isConnected()) {
            com.google.android.gms.auth.api.Auth.GoogleSignInApi.signOut(this.googleApiClient);
        }
        this.disconnectGameApiClient();

        this.firebaseUser = null;
        // Clears the backend's current user as well, so nothing else keeps the signed-out account.
        IwpBackendMgr.getInstance().setCurrentUser(null);

        this.startActivity(new Intent(this.getApplicationContext(), LandingActivity.class));
        this.finish();
    }

    private void logOutFacebook() {
        if (AccessToken.getCurrentAccessToken() != null || Profile.getCurrentProfile() != null) {
            LoginManager.getInstance().logOut();
        }
    }

    private void initGameApiClient() {
        this.gameApiClient = new GoogleApiClient.Builder(this).addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
            @Override
            public void onConnected(Bundle bundle) {
                LogUtils.logDebug(SettingMainActivity.TAG, "mGoogleApiClientGame onConnected.");
            }

            @Override
            public void onConnectionSuspended(int cause) {
                LogUtils.logDebug(SettingMainActivity.TAG, "mGoogleApiClientGame onConnectionSuspended.");
                // Reconnects right away after any suspension.
                SettingMainActivity.this.gameApiClient.connect();
            }
        }).addApi(com.google.android.gms.games.Games.API).addScope(com.google.android.gms.games.Games.SCOPE_GAMES).build();
        this.gameApiClient.connect();
    }

    private void disconnectGameApiClient() {
        if (this.gameApiClient.isConnected()) {
            com.google.android.gms.games.Games.signOut(this.gameApiClient);
        }

        // Cleared even when the games client was not connected and no games sign-out happened.
        LandingActivity.googleSignInSuccessful = false;
    }

    private void updateGoogleLogOutState() {
        if (this.googleLogOutButton != null) {
            // An anonymous Firebase user counts as not logged in with Google.
            if (this.firebaseUser == null || this.firebaseUser.isAnonymous()) {
                this.googleLogOutButton.setEnabled(false);
            } else {
                this.googleLogOutButton.setEnabled(true);
            }
        }
    }

    private void updateFacebookLogOutState() {
        if (this.facebookLogOutButton != null) {
            // Enabled only when both a token and a profile exist.
            if (AccessToken.getCurrentAccessToken() == null || Profile.getCurrentProfile() == null) {
                this.facebookLogOutButton.setEnabled(false);
            } else {
                this.facebookLogOutButton.setEnabled(true);
            }
        }
    }

    private String getWallpaperAction() {
        // Chooses the monitor-service trigger when the stored service class was just changed,
        // otherwise the character-change action.
        return this.checkWallpaperService(true) ? "android.wallpaper.trigger_monitor_service" : "android.wallpaper.change_charat";
    }

    /**
     * Returns true only when it had to write a new default service class. For example, a stored
     * spine class with a live2d package writes LiveWallpaperService's name and returns true;
     * matching classes with checkSpine false return false.
     */
    private boolean checkWallpaperService(boolean checkSpine) {
        boolean result = false;
        String savedData = LWProvider.getDefaultServiceClass(this.getBaseContext());
        String spineLWallpaper = (new SpineClassFinder()).findSpine2dClassName();
        String currentData;

        // A missing package, a missing type or "live2d" all map to LiveWallpaperService; any other
        // type uses the spine class from SpineClassFinder.
        if (this.iwpInfo == null || this.iwpInfo.iwp_type == null || this.iwpInfo.iwp_type.equals("live2d")) {
            currentData = LiveWallpaperService.class.getCanonicalName();
        } else {
            currentData = spineLWallpaper;
        }

        // Rewrites when nothing is stored, when the stored class differs from the wanted one, or,
        // with checkSpine, when the stored class is the spine class even if it already matches.
        if (savedData == null || !savedData.equals(currentData) || (checkSpine && spineLWallpaper != null && spineLWallpaper.equals(savedData))) {
            LWProvider.setDefaultServiceClass(this.getBaseContext(), currentData);
            result = true;
            // Read back only for the log line, to confirm the write.
            String afterData = LWProvider.getDefaultServiceClass(this.getBaseContext());
            LogUtils.logInfo(SettingMainActivity.TAG, "[checkwithPref]update LWService from:" + savedData + " to:" + currentData + " confirm:" + afterData + " change:" + result + " spine:" + checkSpine);
        }

        return result;
    }
}
