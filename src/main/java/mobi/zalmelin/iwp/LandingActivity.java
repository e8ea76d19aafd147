/*
 * Hosts the main screen: a navigation drawer plus an AnimeFragment placed in
 * R.id.present_fragment. On create, it makes sure a Firebase user exists, signing in anonymously
 * if there is none, then fills the drawer header with a sign-in prompt or the account's name,
 * email and photo. A Google sign-in client and a Games client are built once. The Games client
 * connects only while the static googleSignInSuccessful flag is set. A failed connection can start
 * one resolution with request code 9001, whose result comes back through onActivityResult to
 * reconnect. onStart and onStop pair the connect and disconnect of the indexing, sign-in and games
 * clients.
 */
package mobi.zalmelin.iwp;

import android.app.WallpaperManager;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.appindexing.Thing;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import de.hdodenhof.circleimageview.CircleImageView;

import mobi.zalmelin.common_module.utils.LogUtils;
import mobi.zalmelin.iwp.aboutview.AboutMainActivity;
import mobi.zalmelin.iwp.anime.AnimeFragment;
import mobi.zalmelin.iwp.campaign_history.CampaignHistoryActivity;
import mobi.zalmelin.iwp.googlelogin.SignInActivity;
import mobi.zalmelin.iwp.medals.MedalsActivity;
import mobi.zalmelin.iwp.settingview.SettingMainActivity;
import mobi.zalmelin.iwp.util.BitmapUtils;
import mobi.zalmelin.iwp.util.WallpaperServiceUtils;
import mobi.zalmelin.iwpbn.sdk.IwpBackendMgr;
import mobi.zalmelin.iwpbn.sdk.achievement.AchievementManager;
import mobi.zalmelin.iwpbn.sdk.achievement.AchievementStorage;
import mobi.zalmelin.iwpbn.sdk.config.EventBundles;

public class LandingActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    private static final String LOG_TAG = "LandingActivity";

    /**
     * Created once in onCreate. It also receives every activity result and the customize-mode
     * avatar pick from the drawer.
     */
    private AnimeFragment animeFragment;

    public DrawerLayout drawerLayout;

    private FirebaseAuth firebaseAuth;
    /**
     * Re-read from firebaseAuth.getCurrentUser() at the start of refreshUserUi, so it mirrors the
     * auth instance rather than holding its own state.
     */
    private FirebaseUser firebaseUser;
    private String userName;
    /**
     * Connected in onStart and disconnected in onStop, bracketing the indexing view action for
     * this screen.
     */
    private GoogleApiClient appIndexClient;
    private String userPhotoUrl;
    /**
     * Inflated into the navigation view on the first refreshUserUi call only; later calls reuse it
     * because inflateHeaderView adds a new header each time.
     */
    private View navHeaderView;

    private FirebaseAnalytics analytics;
    private com.google.firebase.remoteconfig.FirebaseRemoteConfig remoteConfig;

    /* Google API client */
    private GoogleApiClient googleSignInClient;
    private GoogleApiClient gamesClient;
    /**
     * Lets the first connection failure in this instance try a resolution; it is cleared after
     * that attempt and never set back to true in this class.
     */
    private boolean shouldAttemptResolution = true;
    /**
     * Static, so the value is shared by every instance and survives the restart done by the
     * sign-out handler, which resets it explicitly. While true, it also permits a resolution
     * attempt in onConnectionFailed.
     */
    static public boolean gamesSignInPending = false;
    /**
     * Gates the gamesClient.connect() calls in refreshUserUi, onActivityResult and onStart; the
     * retries in onConnectionSuspended and after a failed resolution start are not gated. In this
     * class it is only ever assigned false.
     */
    static public boolean googleSignInSuccessful = false;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        LogUtils.logDebug(LOG_TAG, "onCreate");

        // Runs after setContentView because, when a user already exists, refreshUserUi is reached
        // synchronously and looks up R.id.nav_view.
        initAuth();

        // Obtain the Firebase Analytics instance.
        analytics = FirebaseAnalytics.getInstance(this);
        remoteConfig = com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance();

        initViews(savedInstanceState);

        animeFragment = new AnimeFragment();
        // savedInstanceState is not checked, so on recreation a fresh fragment replaces whatever
        // the manager restored in the container.
        getSupportFragmentManager().beginTransaction().replace(R.id.present_fragment, animeFragment, AnimeFragment.class.getSimpleName()).commit();

        // App Indexing client
        appIndexClient = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();

        // Save the wallpaper
        if (!WallpaperServiceUtils.isLiveWallpaperActive(this)) {
            // Only while this app's live wallpaper is not active, the current system wallpaper
            // drawable is converted to a bitmap and saved to a file under the given name.
            Drawable drawable = WallpaperManager.getInstance(getApplicationContext()).getDrawable();
            Bitmap bitmap = BitmapUtils.drawableToBitmap(drawable);
            BitmapUtils.saveBitmap(getApplicationContext(), bitmap, "iwp_exit_mode_background_file.jpg");
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // The new intent's contents are not read; it only triggers a re-read of the current user
        // and a redraw of the drawer header.
        LogUtils.logDebug(LOG_TAG, "onNewIntent");
        refreshUserUi();
    }

    private void setupGoogleSignInClient() {
        LogUtils.logDebug(LOG_TAG, "setupLoginGAC");
        // Built once. enableAutoManage ties the client to this activity and sends its unresolved
        // connection failures to onConnectionFailed, where they are handled like games-client
        // failures.
        if (googleSignInClient == null) {
            googleSignInClient = new GoogleApiClient.Builder(this)
                    .enableAutoManage(this, this)
                    .addApi(Auth.GOOGLE_SIGN_IN_API)
                    .build();
        }
    }

    private void setupGamesClient() {
        LogUtils.logDebug(LOG_TAG, "setupGameGAC");
        // Only built here. Connecting happens in the flag-gated paths or in the retry callbacks.
        if (gamesClient == null) {
            gamesClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(Games.API)
                    .addScope(Games.SCOPE_GAMES)
                    .build();
        }
    }

    private void initAuth() {
        firebaseAuth = FirebaseAuth.getInstance();
        firebaseUser = firebaseAuth.getCurrentUser();
        setupGoogleSignInClient();  // setup google sign in client
        setupGamesClient(); // setup google games client

        // With no current user, an anonymous Firebase sign-in runs first and the header is drawn
        // in its completion callback; otherwise the header is drawn at once.
        if (firebaseUser == null) {
            firebaseAuth.signInAnonymously()
                    .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                        @Override
                        public void onComplete(Task<AuthResult> task) {
                            LogUtils.logDebug(LOG_TAG, "signInAnonymously:onComplete:" + task.isSuccessful());
                            // On failure the header is still refreshed; getCurrentUser() is then
                            // null, so the sign-in prompt is shown.
                            if (!task.isSuccessful()) {
                                LogUtils.logInfo(LOG_TAG, "signInAnonymously", task.getException());
                                Toast.makeText(LandingActivity.this, "Authentication failed.", Toast.LENGTH_SHORT).show();
                            }
                            firebaseUser = firebaseAuth.getCurrentUser();
                            refreshUserUi();
                        }
                    });
        } else {
            refreshUserUi();
        }
    }

    /**
     * Chooses the header by the current Firebase user. A null or anonymous user gets sign-in
     * handlers on both icon and button. A real account gets its name, email and photo and a hidden
     * sign-out button, its data is saved to the backend, and the games client may connect. Either
     * way, the backend's current user then receives the Firebase user.
     */
    private void refreshUserUi() {
        firebaseUser = firebaseAuth.getCurrentUser();

        // NavigationView
        if (navHeaderView == null) {
            final NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
            navigationView.setItemIconTintList(null);
            navHeaderView = navigationView.inflateHeaderView(R.layout.nav_header_main);
        }
        // User icon & user name
        if (firebaseUser == null || firebaseUser.isAnonymous()) {
            LogUtils.logDebug("LOG_TAG", "Anonymous User login");
            CircleImageView userIcon = (CircleImageView) navHeaderView.findViewById(R.id.user_icon);
            userIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startSignIn();
                }
            });
            TextView viewUsername = (TextView) navHeaderView.findViewById(R.id.user_name);
            viewUsername.setText(getText(R.string.default_user_name));
            // The view ends up GONE, so for anonymous users the name takes no space in the header.
            viewUsername.setVisibility(View.INVISIBLE);
            viewUsername.setVisibility(View.GONE);

            // Login button
            final Button btnSignInOut = (Button) navHeaderView.findViewById(R.id.sign_in_out_button);
            btnSignInOut.setText(getText(R.string.sign_in));
            btnSignInOut.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startSignIn();
                }
            });
        } else {
            userName = firebaseUser.getDisplayName();
            String userEmail = firebaseUser.getEmail();
            // A null getPhotoUrl() becomes an empty string, and that empty string is what Glide is given to
            // load.
            userPhotoUrl = (firebaseUser.getPhotoUrl() != null) ?
                    firebaseUser.getPhotoUrl().toString() : "";
            // The anonymous branch casts the same R.id.user_icon view to CircleImageView; here the
            // plain ImageView type is enough for Glide.
            ImageView userIcon = (ImageView) navHeaderView.findViewById(R.id.user_icon);
            TextView viewUsername = (TextView) navHeaderView.findViewById(R.id.user_name);
            viewUsername.setText(userName + "\n" + userEmail);
            viewUsername.setVisibility(View.VISIBLE);
            // Use Glide to load the user photo from userPhotoUrl
            Glide.with(this).load(userPhotoUrl).into(userIcon);
            // Clears the sign-in click handler that an earlier anonymous refresh may have set on
            // this same icon view.
            userIcon.setOnClickListener(null);
            // Sign out button
            Button btnSignInOut = (Button) navHeaderView.findViewById(R.id.sign_in_out_button);
            btnSignInOut.setText(getText(R.string.sign_out));
            // The handler below is attached to a button hidden here, so it runs only if something
            // else makes the button visible.
            btnSignInOut.setVisibility(View.GONE);

            btnSignInOut.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The static flags are reset first, so the new instance started below skips
                    // connect() on the games client in onStart. Restarting and finishing makes onCreate
                    // run again with no user.
                    gamesSignInPending = false;
                    googleSignInSuccessful = false;
                    // Firebase, Google sign-in and Games are each signed out, then local and
                    // backend user state are cleared before the restart.
                    firebaseAuth.signOut();
                    // sign out the google sign in account
                    Auth.GoogleSignInApi.signOut(googleSignInClient);
                    // sign out the google play game client
                    Games.signOut(gamesClient);
                    firebaseUser = null;
                    userName = "";
                    userPhotoUrl = null;
                    IwpBackendMgr.getInstance().setCurrentUser(null);
                    startActivity(new Intent(LandingActivity.this, LandingActivity.class));
                    finish();
                }
            });
            // Reached only for a non-anonymous user, so the backend never stores anonymous account
            // data from this call.
            IwpBackendMgr.getInstance().saveUserData(firebaseUser);

            // Connects the games client as soon as a real account is shown, provided the static
            // flag was set beforehand.
            if (googleSignInSuccessful) {
                gamesClient.connect();
            }
        }
        // Runs after both branches, so the backend's current user receives the latest Firebase
        // user even when it is null or anonymous.
        IwpBackendMgr.getInstance().getCurrentUser().setFirebaseUser(firebaseUser);
    }

    /**
     * Clears Firebase, Google and backend user state before opening SignInActivity, and passes
     * LOG_TAG as the caller extra.
     */
    private void startSignIn() {
        // Sign out user first, and change UI accordingly.
        firebaseAuth.signOut();
        // sign out the google sign in account, which needs the client connected
        if (googleSignInClient.isConnected()) {
            Auth.GoogleSignInApi.signOut(googleSignInClient);
        }
        firebaseUser = null;
        userName = "";
        userPhotoUrl = null;
        IwpBackendMgr.getInstance().setCurrentUser(null);
        // Show sign in activity
        Intent signInIntent = new Intent(LandingActivity.this, SignInActivity.class);
        signInIntent.putExtra("caller", LOG_TAG);
        startActivity(signInIntent);
    }

    /**
     * Only wires the drawer reference and the menu listener; the header contents are filled by
     * refreshUserUi.
     */
    private void initViews(final Bundle savedInstanceState) {
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        final NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtils.logDebug(LOG_TAG, "onResume");
        // Logs app_open with a content bundle on every resume, so each return to this screen
        // counts as an open. It also logs an event named after the activity's local class name.
        analytics.logEvent("app_open", EventBundles.createContentBundle("Main View"));
        analytics.logEvent(getLocalClassName(), null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogUtils.logDebug(LOG_TAG, "onPause");
        // Paired with the app_open event in onResume: each pause logs one app_close.
        analytics.logEvent("app_close", null);
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(final MenuItem item) {
        // Handle navigation view item clicks here.
        boolean closeDrawer = true;
        final int id = item.getItemId();
        // Making the item non-checkable keeps any menu entry from staying highlighted after a tap.
        item.setCheckable(false);
        switch (id) {
            case R.id.campaign_history:
                startActivity(new Intent(this, CampaignHistoryActivity.class));
                analytics.logEvent("select_content", EventBundles.createItemBundle("button", "campiagn history"));
                break;
            case R.id.medals:
                startActivity(new Intent(this, MedalsActivity.class));
                analytics.logEvent("select_content", EventBundles.createItemBundle("button", "medals"));
                break;
            case R.id.nav_settings:
                startActivity(new Intent(this, SettingMainActivity.class));
                analytics.logEvent("select_content", EventBundles.createItemBundle("button", "settings"));
                closeDrawer = false;
                break;
            case R.id.nav_customize_mode:
                if (animeFragment != null) {
                    animeFragment.pickAvatar();
                }
                analytics.logEvent("select_content", EventBundles.createItemBundle("button", "customize mode"));
                break;
            case R.id.nav_fans_page: // Fans page
                Intent facebookIntent;
                // Tries the app-specific page URI first. If no app handles it, startActivity
                // throws and the catch opens the web page instead.
                try {
                    facebookIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/000000000000000"));
                    startActivity(facebookIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                    facebookIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/samplefanpage"));
                    startActivity(facebookIntent);
                }
                analytics.logEvent("select_content", EventBundles.createItemBundle("button", "fans page"));
                break;
            case R.id.nav_blog:
                final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://wallpaper.example/"));
                startActivity(intent);
                analytics.logEvent("select_content", EventBundles.createItemBundle("button", "blog"));
                break;
            case R.id.nav_appraisal:
                // A new dialog is built on each tap; it offers the store page or the feedback
                // action.
                new AppraisalDialog(LandingActivity.this).showDialog();
                analytics.logEvent("select_content", EventBundles.createItemBundle("button", "appraisal"));
                break;
            case R.id.nav_share: // Share.
            {
                final Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.share_message) + " https://goo.gl/FL4fe9");
                shareIntent.setType("text/plain");
                // Wrapped in a chooser so the user picks the target app each time the item is
                // used.
                startActivity(Intent.createChooser(shareIntent, getString(R.string.BTN_Share)));
            }
            break;
            case R.id.nav_about: // About page.
                final Intent aboutIntent = new Intent(this, AboutMainActivity.class);
                startActivity(aboutIntent);
                analytics.logEvent("select_content", EventBundles.createItemBundle("button", "about us"));
                closeDrawer = false;
                break;
        }
        if (closeDrawer) {
            drawerLayout.closeDrawer(Gravity.START);
        }
        // Returning true marks the item as handled.
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first; only with the drawer closed does it go to the default
        // handling.
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every result is forwarded to the fragment. The games resolution result is handled only
        // inside this check, and onCreate always sets animeFragment.
        if (animeFragment != null) {
            animeFragment.onActivityResult(requestCode, resultCode, data);

            // 9001 is the request code that onConnectionFailed passes to startResolutionForResult.
            if (requestCode == 9001) {
                if (resultCode == RESULT_OK) {
                    gamesSignInPending = false;
                    // RESULT_OK alone does not call connect(). googleSignInSuccessful must also be set.
                    if (googleSignInSuccessful) {
                        // Resolution was RESULT_OK and has signed in to google, so connect again.
                        LogUtils.logDebug(LOG_TAG, "Resolution was RESULT_OK and has signed in to google, so connecting current client again.");
                        gamesClient.connect();
                    }
                }
            }
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        LogUtils.logDebug(LOG_TAG, "onConnectionFailed: " + connectionResult);

        // Both flags are cleared before trying, so a second failure during the resolution does not
        // start another one. When hasResolution() is false, the failure is only logged.
        if (gamesSignInPending || shouldAttemptResolution) {
            shouldAttemptResolution = false;
            gamesSignInPending = false;

            if (connectionResult.hasResolution()) {
                try {
                    // The outcome returns to onActivityResult with request code 9001.
                    connectionResult.startResolutionForResult(this, 9001);
                } catch (final IntentSender.SendIntentException e) {
                    LogUtils.logError(LOG_TAG, "startResolutionForResult: " + e.toString());
                    // If the resolution intent cannot be sent, connect() is retried directly. A
                    // further failure then finds both flags false and is only logged.
                    gamesClient.connect();
                }
            } else {
                LogUtils.logError(LOG_TAG, "error:" + connectionResult.getErrorMessage());
            }
        }
    }

    @Override  // Called when we are disconnected from Google Play Service.
    public void onConnectionSuspended(int i) {
        LogUtils.logDebug(LOG_TAG, "onConnectionSuspended(): attempting to connect");
        // Called with any cause code. connect() is called again regardless of i.
        gamesClient.connect();
    }

    /**
     * Called when we successfully obtain a connection to a client.
     */
    @Override
    public void onConnected(final Bundle connectionHint) {
        LogUtils.logDebug(LOG_TAG, "onConnected(): connected to Google APIs");

        // Read only after a successful connect. A null player skips all achievement work.
        final Player player = Games.Players.getCurrentPlayer(gamesClient);
        if (player == null) {
            LogUtils.logWarning(LOG_TAG, "mGamesClient.getCurrentPlayer() is NULL!");
        } else {
            LogUtils.logDebug(LOG_TAG, "mGamesClient.getCurrentPlayer():" + player.getDisplayName());
            // Unlock google play game achievement
            final AchievementManager achievementManager = new AchievementManager(LandingActivity.this, gamesClient);
            // Cached achievements are pushed before the Google Play unlock is sent, both through
            // the connected games client.
            achievementManager.pushCachedAchievements();
            achievementManager.unlockAchievement(AchievementStorage.AchievementType.UNLOCK_GOOGLE_PLAY);
        }
    }

    /**
     * Builds the App Indexing action for this screen.
     */
    public Action buildAppIndexAction() {
        // Built fresh on each call from fixed values, so the actions built in onStart and onStop
        // are equal.
        final Thing thing = new Thing.Builder()
                .setName("Demo livewallpaper \u96ea\u7403")
                .setUrl(Uri.parse("http://wallpaper.example/home"))
                .build();
        return new Action.Builder("http://schema.org/ViewAction")
                .setObject(thing)
                .setActionStatus("http://schema.org/CompletedActionStatus")
                .build();
    }

    @Override
    public void onStart() {
        super.onStart();
        LogUtils.logDebug(LOG_TAG, "onStart");

        // Start App Indexing
        appIndexClient.connect();
        // connect() is asynchronous, and the indexing start is issued right after it without
        // waiting.
        AppIndex.AppIndexApi.start(appIndexClient, buildAppIndexAction());

        // Google sign in
        if (googleSignInClient != null) {
            googleSignInClient.connect();
        }

        LogUtils.logDebug(LOG_TAG, "mGoogleSignInSuccessful = " + googleSignInSuccessful);
        // On start, the games client connects only when the static sign-in flag is already set.
        if (gamesClient != null && googleSignInSuccessful) {
            gamesClient.connect();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        LogUtils.logDebug(LOG_TAG, "onStop");

        // End App Indexing
        AppIndex.AppIndexApi.end(appIndexClient, buildAppIndexAction());
        appIndexClient.disconnect();

        // Go out quietly when google sign in client is connected
        if (googleSignInClient != null && googleSignInClient.isConnected()) {
            // Both steps run only while the client is connected; stopAutoManage detaches it from
            // this activity before the explicit disconnect.
            googleSignInClient.stopAutoManage(this);
            googleSignInClient.disconnect();
        }
        // disconnect the google play game client
        if (gamesClient != null && gamesClient.isConnected()) {
            gamesClient.disconnect();
        }
    }

}
