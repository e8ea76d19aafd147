/*
 * Shows a medals screen with three medal groups, Old Friend, Faithful Reader and People Person,
 * each with three tiers, plus buttons for linking Google and Facebook sign-in and for opening a
 * friends list. onCreate blanks the display strings, onCreateView inflates the layout, and every
 * onStart binds the views, reads the current Firebase user and shows whatever strings are held.
 * loadAchievements is public and takes a Play Games AchievementBuffer. It gathers the steps for
 * each tier, picks a level per group, turns each result into display strings and an image Uri, and
 * redraws if the fragment is attached. The three String arrays and three Uri fields are the state
 * that loadAchievements and buildDisplayStrings write and that the show methods read, so the bind
 * methods must run before any show method.
 */
package mobi.zalmelin.iwp.medals;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.images.ImageManager;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.util.Arrays;

import mobi.zalmelin.common_module.utils.LogUtils;
import mobi.zalmelin.iwp.R;
import mobi.zalmelin.iwp.googlelogin.SignInActivity;
import mobi.zalmelin.iwp.util.BitmapUtils;
import mobi.zalmelin.iwp.util.TermsLinkHelper;
import mobi.zalmelin.iwpbn.sdk.FBBackendService;
import mobi.zalmelin.iwpbn.sdk.IwpBackendMgr;
import mobi.zalmelin.iwpbn.sdk.config.EventBundles;

public class MedalsFragment extends Fragment {
    /**
     * Used as the log tag and also as the "caller" extra sent to SignInActivity.
     */
    public static String TAG = "MedalsFragment";
    /**
     * Slot names for the per-group display string arrays; NUM is not a field and gives the array
     * length, 4.
     */
    enum DisplayField {LEVEL, DESCRIPTION, CURRENT, NEXT_LEVEL, NUM}
    /**
     * Rows of the Old Friend progress table, one per tier in rising order; NUM is the row count,
     * 3.
     */
    enum OldFriendMedal {OLD_FRIEND_I, OLD_FRIEND_II, OLD_FRIEND_III, NUM}
    enum FaithfulReaderMedal {FAITHFUL_I, FAITHFUL_II, FAITHFUL_III, NUM}
    enum PeoplePersonMedal {PEOPLE_PERSON_I, PEOPLE_PERSON_II, PEOPLE_PERSON_III, NUM}
    /**
     * One row per tier: STEP and TOTAL_STEP come from getCurrentSteps() and getTotalSteps() of the
     * matching entry, and INDEX is that entry's position in the buffer.
     */
    enum ProgressIndex {STEP, TOTAL_STEP, INDEX, NUM}
    /**
     * Slots of the int array returned by the compute methods: level 1 to 3, buffer position of the
     * chosen tier's entry, step total of the next tier or -1 at the top, and the current step.
     */
    enum ResultIndex {LEVEL, INDEX, NEXT_LEVEL, CURRENT_STEP, NUM}

    /**
     * Set in onCreate by casting getActivity(), so hosting this fragment in any other activity
     * type throws ClassCastException there.
     */
    private MedalsActivity activity;

    private Button googleButton;
    private Button facebookButton;

    private ImageView oldFriendImage;
    private TextView oldFriendLevelText;
    private TextView oldFriendAchiText;
    private TextView oldFriendCurrentText;
    private TextView oldFriendNextText;

    private ImageView faithfulReaderImage;
    private TextView faithfulReaderLevelText;
    private TextView faithfulReaderAchiText;
    private TextView faithfulReaderCurrentText;
    private TextView faithfulReaderNextText;

    private ImageView peoplePersonImage;
    private TextView peoplePersonLevelText;
    private TextView peoplePersonAchiText;
    private TextView peoplePersonCurrentText;
    private TextView peoplePersonNextText;

    /**
     * Created in onCreateView and used by the show methods to load medal images from their Uris.
     */
    private ImageManager imageManager;

    /**
     * Each Uri is written only by buildDisplayStrings and stays null until a matching entry is
     * seen; a null Uri makes the show method clear the image.
     */
    private Uri oldFriendUri;
    private Uri faithfulReaderUri;
    private Uri peoplePersonUri;

    /**
     * Each array holds one display string per DisplayField. loadAchievements replaces the whole
     * array rather than filling it in place.
     */
    private String oldFriendData[] = new String[DisplayField.NUM.ordinal()];
    private String faithfulReaderData[] = new String[DisplayField.NUM.ordinal()];
    private String peoplePersonData[] = new String[DisplayField.NUM.ordinal()];

    /**
     * firebaseUser is a snapshot taken in initFirebase on each onStart. isGoogleLinked reads this
     * snapshot, and the Google button click sets it to null.
     */
    private FirebaseAuth firebaseAuth;
    private FirebaseUser firebaseUser;
    private Button friendsListButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Cached here, before any view exists, because the toolbar setup, the click listeners and
        // loadAchievements all call MedalsActivity methods through this field.
        this.activity = (MedalsActivity) getActivity();

        // clear display strings
        clearStrings(oldFriendData);
        clearStrings(faithfulReaderData);
        clearStrings(peoplePersonData);
    }

    /**
     * Sets every slot to the empty string and skips a null array. Because loadAchievements swaps
     * in new arrays, this only affects the arrays that exist at creation.
     */
    private void clearStrings(String[] displayData) {
        if (displayData != null) {
            for (int i = 0; i < displayData.length; i++) {
                displayData[i] = "";
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The view is inflated without attaching it, because the fragment framework attaches the
        // returned root itself.
        View root = inflater.inflate(R.layout.medals_list, container, false);
        imageManager = ImageManager.create(getActivity());
        TermsLinkHelper.setupTermsLinks(activity, root);
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        // getView() returns the root from onCreateView. Because this runs on every start, the
        // sign-in state, button labels and listeners are refreshed each time the screen becomes
        // visible again, for example on return from SignInActivity.
        setupViews(getView());
    }

    private void setupViews(View v) {
        // Order matters: initFirebase must run before setupSignInButtons, whose labels depend on
        // isGoogleLinked, and the three bind calls must finish before refreshAll touches their
        // views.
        setupToolbar();

        initFirebase();

        setupSignInButtons(v);

        bindOldFriendViews(v);

        bindFaithfulReaderViews(v);

        bindPeoplePersonViews(v);
        // Shows the data held at this point: blank strings on a first start, or results from an
        // earlier loadAchievements call.
        refreshAll();
    }

    private void setupToolbar() {
        // The toolbar is in the activity layout, not in this fragment's view, so it is looked up
        // through the activity.
        Toolbar tb = (Toolbar) this.activity.findViewById(R.id.toolbar);
        this.activity.setSupportActionBar(tb);

        // getSupportActionBar() returns the toolbar only after setSupportActionBar has run.
        this.activity.getSupportActionBar().setTitle(this.getResources().getString(R.string.nav_medals));
        this.activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.activity.getSupportActionBar().setHomeButtonEnabled(true);
        tb.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The up arrow closes the whole activity rather than popping a fragment.
                activity.finish();
            }
        });
    }

    private void initFirebase() {
        firebaseAuth = FirebaseAuth.getInstance();
        // Null when nobody is signed in; an anonymous user counts as not linked in isGoogleLinked.
        firebaseUser = firebaseAuth.getCurrentUser();
    }

    private void setupSignInButtons(View v) {
        googleButton = (Button) v.findViewById(R.id.medal_google_bnt);
        Drawable google = BitmapUtils.getDrawableCompat(activity, R.drawable.g_play);
        // A linked account disables the button, so it only accepts clicks while the user is null
        // or anonymous.
        if (isGoogleLinked()) {
            googleButton.setText(getString(R.string.medals_google_fb_linked_btn));
            googleButton.setEnabled(false);
        } else {
            googleButton.setText(getString(R.string.medals_google_fb_unlinked_btn));
            googleButton.setEnabled(true);
        }
        setButtonIcon(googleButton, google);
        googleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without an API client the click only logs and nothing else happens.
                if (activity.getApiClient() == null) {
                    LogUtils.logInfo(TAG, "mActivity.getGAC() == null");
                } else {
                    // Firebase and Google are signed out, and the cached and backend users are
                    // cleared, before SignInActivity starts, so the new sign-in does not reuse the
                    // old session. The Google sign-out only runs if the client is connected.
                    firebaseAuth.signOut();
                    if (activity.getApiClient().isConnected()) {
                        Auth.GoogleSignInApi.signOut(activity.getApiClient());
                    }
                    firebaseUser = null;
                    IwpBackendMgr.getInstance().setCurrentUser(null);
                    Intent signInIntent = new Intent(activity, SignInActivity.class);
                    // The "caller" extra carries this fragment's TAG so SignInActivity can tell
                    // where it was launched from.
                    signInIntent.putExtra("caller", TAG);
                    startActivity(signInIntent);
                }
            }
        });
        facebookButton = (Button) v.findViewById(R.id.medal_facebook_bnt);
        Drawable facebook = BitmapUtils.getDrawableCompat(activity, R.drawable.fb);
        // Same rule as the Google button: once Facebook is logged in, the button shows the linked
        // text and is disabled.
        if (activity.isFacebookLoggedIn()) {
            facebookButton.setText(getString(R.string.medals_google_fb_linked_btn));
            facebookButton.setEnabled(false);
        } else {
            facebookButton.setText(getString(R.string.medals_google_fb_unlinked_btn));
            facebookButton.setEnabled(true);
        }
        setButtonIcon(facebookButton, facebook);
        facebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Facebook linking requires a non-anonymous Google account first; otherwise only a
                // short toast appears.
                if (!isGoogleLinked()) {
                    Toast.makeText(activity, R.string.medals_fb_warning_notify, Toast.LENGTH_SHORT).show();
                } else {
                    if (activity.isFacebookLoggedIn()) {
                        activity.unlinkFacebook(facebookButton);
                    } else {
                        // The Facebook login starts with the "public_profile" and "user_friends"
                        // read permissions, then linkFacebook receives the button, presumably so
                        // it can update it.
                        LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("public_profile", "user_friends"));
                        activity.linkFacebook(facebookButton);
                    }
                }
            }
        });
    }

    /**
     * Icon edge length in dp; setButtonIcon converts it to pixels.
     */
    int iconSizeDp = 25;

    /**
     * Scales dp by densityDpi over DENSITY_DEFAULT (160). Casting to float keeps the fraction: at
     * 480 dpi, 25 dp gives 25 * 3.0 = 75 px.
     */
    public float dpToPx(float dp, Context context) {
        float px = dp * ((float) context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT);
        return px;
    }

    private void setButtonIcon(Button btn, Drawable icon) {
        // Worked example at 480 dpi: px = 75, offSetX = (int)(75 / 2.2) = 34, so the bounds are
        // (34, 0, 109, 75). The icon is shifted right by about 45% of its width and keeps its top
        // edge.
        int px = (int) dpToPx(iconSizeDp, activity);
        int offSetX = (int) (px / 2.2);
        int offSetY = 0;
        icon.setBounds(offSetX, offSetY, px + offSetX, px + offSetY);
        // setCompoundDrawables uses the bounds set just above, unlike the IntrinsicBounds variant,
        // so setBounds must come first. The icon goes on the left only.
        btn.setCompoundDrawables(icon,
                null, null, null);
    }

    private boolean isGoogleLinked() {
        // Reads the cached firebaseUser, so it reflects the last initFirebase call or the null
        // written by the Google button click.
        return firebaseUser != null && !firebaseUser.isAnonymous();
    }

    private void bindOldFriendViews(View v) {
        // Each medal group is an included layout, so its child views are found inside that
        // container rather than in the whole root.
        View medalMenu = v.findViewById(R.id.medal_old_friend);

        oldFriendLevelText = (TextView) medalMenu.findViewById(R.id.medal_item_old_friend_level_tv);
        oldFriendAchiText = (TextView) medalMenu.findViewById(R.id.medal_item_old_friend_achi_tv);
        oldFriendCurrentText = (TextView) medalMenu.findViewById(R.id.medal_item_old_friend_current_tv);
        oldFriendNextText = (TextView) medalMenu.findViewById(R.id.medal_item_old_friend_next_tv);
        oldFriendImage = (ImageView) medalMenu.findViewById(R.id.medal_item_old_friend_iv);
    }

    private void showOldFriend(String displayData[]) {
        // Each line is a label, a colon and the stored value. With blank data a line shows only
        // the label and colon, for example "Level:".
        oldFriendLevelText.setText(getString(R.string.medals_item_level) + ":" + displayData[DisplayField.LEVEL.ordinal()]);
        // Only the Old Friend description appends the day unit string after the value.
        oldFriendAchiText.setText(getString(R.string.medals_old_friend_achievement) + ":" + displayData[DisplayField.DESCRIPTION.ordinal()] + " " + getString(R.string.medals_item_day));
        oldFriendCurrentText.setText(getString(R.string.medals_item_current) + ":" + displayData[DisplayField.CURRENT.ordinal()]);
        oldFriendNextText.setText(getString(R.string.medals_item_next_level) + ":" + displayData[DisplayField.NEXT_LEVEL.ordinal()]);
        // The image loads from the Uri when one is known, otherwise it is cleared, so a group with
        // no matched entry shows no image.
        if (oldFriendImage != null && oldFriendUri != null) {
            imageManager.loadImage(oldFriendImage, oldFriendUri);
        } else {
            oldFriendImage.setImageDrawable(null);
        }
    }

    private void bindFaithfulReaderViews(View v) {
        // Binds the Faithful Reader group the same way bindOldFriendViews does, inside its own
        // included container.
        View medalMenu = v.findViewById(R.id.medal_faithful_reader);

        faithfulReaderLevelText = (TextView) medalMenu.findViewById(R.id.medal_item_faithful_reader_level_tv);
        faithfulReaderAchiText = (TextView) medalMenu.findViewById(R.id.medal_item_faithful_reader_achi_tv);
        faithfulReaderCurrentText = (TextView) medalMenu.findViewById(R.id.medal_item_faithful_reader_current_tv);
        faithfulReaderNextText = (TextView) medalMenu.findViewById(R.id.medal_item_faithful_reader_next_tv);
        faithfulReaderImage = (ImageView) medalMenu.findViewById(R.id.medal_item_faithful_reader_iv);
    }

    /**
     * Same layout as showOldFriend except that the description has no unit suffix.
     */
    private void showFaithfulReader(String displayData[]) {
        faithfulReaderLevelText.setText(getString(R.string.medals_item_level) + ":" + displayData[DisplayField.LEVEL.ordinal()]);
        faithfulReaderAchiText.setText(getString(R.string.medals_faithful_reader_achievement) + ":" + displayData[DisplayField.DESCRIPTION.ordinal()]);
        faithfulReaderCurrentText.setText(getString(R.string.medals_item_current) + ":" + displayData[DisplayField.CURRENT.ordinal()]);
        faithfulReaderNextText.setText(getString(R.string.medals_item_next_level) + ":" + displayData[DisplayField.NEXT_LEVEL.ordinal()]);
        if (faithfulReaderImage != null && faithfulReaderUri != null) {
            imageManager.loadImage(faithfulReaderImage, faithfulReaderUri);
        } else {
            faithfulReaderImage.setImageDrawable(null);
        }
    }

    private void bindPeoplePersonViews(View v) {
        View medalMenu = v.findViewById(R.id.medal_people_person);

        // Only the People Person group has a friends list button, and it is made visible here each
        // time the views are bound.
        friendsListButton = (Button) medalMenu.findViewById(R.id.medal_item_friends_list_btn);
        friendsListButton.setVisibility(View.VISIBLE);
        friendsListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The friends list requires a Facebook login; without one only a toast appears.
                if (!activity.isFacebookLoggedIn()) {
                    Toast.makeText(activity, R.string.medals_fb_friend_warning_notify, Toast.LENGTH_SHORT).show();
                } else {
                    // Swaps the activity's medals_main container to a new FriendCircleFragment,
                    // tagged with its simple class name. Adding it to the back stack lets Back
                    // return to the medals list.
                    activity.getFragmentManager().beginTransaction()
                            .replace(R.id.medals_main, new FriendCircleFragment(), FriendCircleFragment.class.getSimpleName())
                            .addToBackStack("tag")
                            .commit();
                    // Logs a "VIEW_FRIENDS" analytics event only after the navigation has been
                    // committed, so a blocked click is not counted.
                    Bundle reportData = EventBundles.createItemBundle("button", "view friend list");
                    FirebaseAnalytics.getInstance(activity).logEvent("VIEW_FRIENDS", reportData);
                }
            }
        });
        peoplePersonLevelText = (TextView) medalMenu.findViewById(R.id.medal_item_people_person_level_tv);
        peoplePersonAchiText = (TextView) medalMenu.findViewById(R.id.medal_item_people_person_achi_tv);
        peoplePersonCurrentText = (TextView) medalMenu.findViewById(R.id.medal_item_people_person_current_tv);
        peoplePersonNextText = (TextView) medalMenu.findViewById(R.id.medal_item_people_person_next_tv);
        peoplePersonImage = (ImageView) medalMenu.findViewById(R.id.medal_item_people_person_iv);
    }

    /**
     * Same layout as showFaithfulReader, fed from the People Person array and Uri.
     */
    private void showPeoplePerson(String displayData[]) {
        peoplePersonLevelText.setText(getString(R.string.medals_item_level) + ":" + displayData[DisplayField.LEVEL.ordinal()]);
        peoplePersonAchiText.setText(getString(R.string.medals_people_person_achievement) + ":" + displayData[DisplayField.DESCRIPTION.ordinal()]);
        peoplePersonCurrentText.setText(getString(R.string.medals_item_current) + ":" + displayData[DisplayField.CURRENT.ordinal()]);
        peoplePersonNextText.setText(getString(R.string.medals_item_next_level) + ":" + displayData[DisplayField.NEXT_LEVEL.ordinal()]);
        if (peoplePersonImage != null && peoplePersonUri != null) {
            imageManager.loadImage(peoplePersonImage, peoplePersonUri);
        } else {
            peoplePersonImage.setImageDrawable(null);
        }
    }

    /**
     * A null buffer leaves every field unchanged. Entries are matched by comparing their
     * getAchievementId() with the string resources. Unmatched entries are ignored, and when two
     * entries share a name the later index wins. A tier with no matching entry stays all zero.
     * getString in the loop needs the fragment attached to an activity.
     */
    public void loadAchievements(AchievementBuffer achievements) {
        if (achievements != null) {
            // prepare data for layout
            int[][] oldFriendProgress = new int[OldFriendMedal.NUM.ordinal()][ProgressIndex.NUM.ordinal()];
            int[][] faithfulReaderProgress = new int[FaithfulReaderMedal.NUM.ordinal()][ProgressIndex.NUM.ordinal()];
            int[][] peoplePersonProgress = new int[PeoplePersonMedal.NUM.ordinal()][ProgressIndex.NUM.ordinal()];

            // iterate all info
            for (int i = 0; i < achievements.getCount(); i++) {
                if (achievements.get(i).getAchievementId().equals(getString(R.string.See_u_again))) {

                    oldFriendProgress[OldFriendMedal.OLD_FRIEND_I.ordinal()][ProgressIndex.STEP.ordinal()] = achievements.get(i).getCurrentSteps();
                    oldFriendProgress[OldFriendMedal.OLD_FRIEND_I.ordinal()][ProgressIndex.TOTAL_STEP.ordinal()] = achievements.get(i).getTotalSteps();
                    oldFriendProgress[OldFriendMedal.OLD_FRIEND_I.ordinal()][ProgressIndex.INDEX.ordinal()] = i;

                } else if (achievements.get(i).getAchievementId().equals(getString(R.string.Old_Friend))) {

                    oldFriendProgress[OldFriendMedal.OLD_FRIEND_II.ordinal()][ProgressIndex.STEP.ordinal()] = achievements.get(i).getCurrentSteps();
                    oldFriendProgress[OldFriendMedal.OLD_FRIEND_II.ordinal()][ProgressIndex.TOTAL_STEP.ordinal()] = achievements.get(i).getTotalSteps();
                    oldFriendProgress[OldFriendMedal.OLD_FRIEND_II.ordinal()][ProgressIndex.INDEX.ordinal()] = i;

                } else if (achievements.get(i).getAchievementId().equals(getString(R.string.OvOy_Fans))) {

                    oldFriendProgress[OldFriendMedal.OLD_FRIEND_III.ordinal()][ProgressIndex.STEP.ordinal()] = achievements.get(i).getCurrentSteps();
                    oldFriendProgress[OldFriendMedal.OLD_FRIEND_III.ordinal()][ProgressIndex.TOTAL_STEP.ordinal()] = achievements.get(i).getTotalSteps();
                    oldFriendProgress[OldFriendMedal.OLD_FRIEND_III.ordinal()][ProgressIndex.INDEX.ordinal()] = i;

                } else if (achievements.get(i).getAchievementId().equals(getString(R.string.Faithful_Reader_I))) {

                    faithfulReaderProgress[FaithfulReaderMedal.FAITHFUL_I.ordinal()][ProgressIndex.STEP.ordinal()] = achievements.get(i).getCurrentSteps();
                    faithfulReaderProgress[FaithfulReaderMedal.FAITHFUL_I.ordinal()][ProgressIndex.TOTAL_STEP.ordinal()] = achievements.get(i).getTotalSteps();
                    faithfulReaderProgress[FaithfulReaderMedal.FAITHFUL_I.ordinal()][ProgressIndex.INDEX.ordinal()] = i;

                } else if (achievements.get(i).getAchievementId().equals(getString(R.string.Faithful_Reader_II))) {

                    faithfulReaderProgress[FaithfulReaderMedal.FAITHFUL_II.ordinal()][ProgressIndex.STEP.ordinal()] = achievements.get(i).getCurrentSteps();
                    faithfulReaderProgress[FaithfulReaderMedal.FAITHFUL_II.ordinal()][ProgressIndex.TOTAL_STEP.ordinal()] = achievements.get(i).getTotalSteps();
                    faithfulReaderProgress[FaithfulReaderMedal.FAITHFUL_II.ordinal()][ProgressIndex.INDEX.ordinal()] = i;

                } else if (achievements.get(i).getAchievementId().equals(getString(R.string.Faithful_Reader_III))) {

                    faithfulReaderProgress[FaithfulReaderMedal.FAITHFUL_III.ordinal()][ProgressIndex.STEP.ordinal()] = achievements.get(i).getCurrentSteps();
                    faithfulReaderProgress[FaithfulReaderMedal.FAITHFUL_III.ordinal()][ProgressIndex.TOTAL_STEP.ordinal()] = achievements.get(i).getTotalSteps();
                    faithfulReaderProgress[FaithfulReaderMedal.FAITHFUL_III.ordinal()][ProgressIndex.INDEX.ordinal()] = i;

                } else if (achievements.get(i).getAchievementId().equals(getString(R.string.People_Person_I))) {

                    peoplePersonProgress[PeoplePersonMedal.PEOPLE_PERSON_I.ordinal()][ProgressIndex.STEP.ordinal()] = achievements.get(i).getCurrentSteps();
                    peoplePersonProgress[PeoplePersonMedal.PEOPLE_PERSON_I.ordinal()][ProgressIndex.TOTAL_STEP.ordinal()] = achievements.get(i).getTotalSteps();
                    peoplePersonProgress[PeoplePersonMedal.PEOPLE_PERSON_I.ordinal()][ProgressIndex.INDEX.ordinal()] = i;

                    // The People Person tiers also pass their unlocked image Uri to the activity
                    // under slot numbers 1, 2 and 3, whatever their state.
                    activity.setMedalUri(1, achievements.get(i).getUnlockedImageUri());

                } else if (achievements.get(i).getAchievementId().equals(getString(R.string.People_Person_II))) {

                    peoplePersonProgress[PeoplePersonMedal.PEOPLE_PERSON_II.ordinal()][ProgressIndex.STEP.ordinal()] = achievements.get(i).getCurrentSteps();
                    peoplePersonProgress[PeoplePersonMedal.PEOPLE_PERSON_II.ordinal()][ProgressIndex.TOTAL_STEP.ordinal()] = achievements.get(i).getTotalSteps();
                    peoplePersonProgress[PeoplePersonMedal.PEOPLE_PERSON_II.ordinal()][ProgressIndex.INDEX.ordinal()] = i;

                    activity.setMedalUri(2, achievements.get(i).getUnlockedImageUri());

                } else if (achievements.get(i).getAchievementId().equals(getString(R.string.People_Person_III))) {

                    peoplePersonProgress[PeoplePersonMedal.PEOPLE_PERSON_III.ordinal()][ProgressIndex.STEP.ordinal()] = achievements.get(i).getCurrentSteps();
                    peoplePersonProgress[PeoplePersonMedal.PEOPLE_PERSON_III.ordinal()][ProgressIndex.TOTAL_STEP.ordinal()] = achievements.get(i).getTotalSteps();
                    peoplePersonProgress[PeoplePersonMedal.PEOPLE_PERSON_III.ordinal()][ProgressIndex.INDEX.ordinal()] = i;

                    activity.setMedalUri(3, achievements.get(i).getUnlockedImageUri());

                    // pass default medal level value, not goal
                    activity.setDefaultPeople(achievements.get(i).getCurrentSteps());
                }
            }

            // build show data
            int oldFriendResult[] = computeOldFriendProgress(oldFriendProgress);
            // Each buildDisplayStrings call also writes the image Uri field named by the chosen
            // entry. These three calls must run before refreshAll so the show methods see the new
            // strings and Uris.
            oldFriendData = buildDisplayStrings(achievements, oldFriendResult);

            int faithfulReaderResult[] = computeFaithfulReaderProgress(faithfulReaderProgress);
            faithfulReaderData = buildDisplayStrings(achievements, faithfulReaderResult);

            int peoplePersonResult[] = computePeoplePersonProgress(peoplePersonProgress);
            peoplePersonData = buildDisplayStrings(achievements, peoplePersonResult);

            // set layout
            if (isAdded()) {
                // Redraws only while attached. Otherwise the new arrays and Uris are kept, and the
                // next onStart shows them through setupViews and refreshAll.
                refreshAll();
            }

            // Reads FirebaseAuth directly instead of the cached firebaseUser field, then sends
            // only the People Person LEVEL string, such as "2", to the backend.
            FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
            if (currentUser != null && !currentUser.isAnonymous()) {   // sign in through google
                FBBackendService.startMedalsLevel(activity, peoplePersonData[DisplayField.LEVEL.ordinal()]);
            }
        }
    }

    private void refreshAll() {
        // Needs the bind methods to have run; until then the text and image fields are null.
        showOldFriend(oldFriendData);
        showFaithfulReader(faithfulReaderData);
        showPeoplePerson(peoplePersonData);
    }

    /**
     * DESCRIPTION and CURRENT both hold the current step. The entry at the result's INDEX picks
     * the image: getState() == 0 selects its getUnlockedImageUri(), otherwise getRevealedImageUri().
     * Which Uri field is written depends on that entry's name, not on which medal group produced
     * the result. No field is written if the name matches none of the nine.
     */
    private String[] buildDisplayStrings(AchievementBuffer achievements, int result[]) {
        String displayData[] = new String[DisplayField.NUM.ordinal()];
        // Worked example: result {LEVEL 2, INDEX 5, NEXT_LEVEL 100, CURRENT_STEP 45} gives LEVEL
        // "2", DESCRIPTION "45", CURRENT "45" and NEXT_LEVEL "100".
        displayData[DisplayField.LEVEL.ordinal()] = String.valueOf(result[ResultIndex.LEVEL.ordinal()]);
        displayData[DisplayField.DESCRIPTION.ordinal()] = String.valueOf(result[ResultIndex.CURRENT_STEP.ordinal()]);
        displayData[DisplayField.CURRENT.ordinal()] = String.valueOf(result[ResultIndex.CURRENT_STEP.ordinal()]);
        // -1 is the top-tier marker from the compute methods and is shown as "-" instead of a
        // number.
        if (result[ResultIndex.NEXT_LEVEL.ordinal()] == -1) {
            displayData[DisplayField.NEXT_LEVEL.ordinal()] = "-";
        } else {
            displayData[DisplayField.NEXT_LEVEL.ordinal()] = String.valueOf(result[ResultIndex.NEXT_LEVEL.ordinal()]);
        }

        // The index must refer to the same buffer the progress tables were built from, because the
        // entry at that position is read again here.
        int index = result[ResultIndex.INDEX.ordinal()];

        // All nine branches differ only in the target field: the three Old Friend ids write
        // oldFriendUri, the Faithful Reader ids write faithfulReaderUri and the People Person ids
        // write peoplePersonUri.
        if (achievements.get(index).getAchievementId().equals(getString(R.string.See_u_again))) {

            // A state of 0 takes the unlocked image; any other state takes the revealed image.
            if (achievements.get(index).getState() == 0) {
                oldFriendUri = achievements.get(index).getUnlockedImageUri();
            } else {
                oldFriendUri = achievements.get(index).getRevealedImageUri();
            }

        } else if (achievements.get(index).getAchievementId().equals(getString(R.string.Old_Friend))) {

            if (achievements.get(index).getState() == 0) {
                oldFriendUri = achievements.get(index).getUnlockedImageUri();

            } else {
                oldFriendUri = achievements.get(index).getRevealedImageUri();

            }
        } else if (achievements.get(index).getAchievementId().equals(getString(R.string.OvOy_Fans))) {

            if (achievements.get(index).getState() == 0) {
                oldFriendUri = achievements.get(index).getUnlockedImageUri();
            } else {
                oldFriendUri = achievements.get(index).getRevealedImageUri();
            }
        } else if (achievements.get(index).getAchievementId().equals(getString(R.string.Faithful_Reader_I))) {

            if (achievements.get(index).getState() == 0) {
                faithfulReaderUri = achievements.get(index).getUnlockedImageUri();

            } else {
                faithfulReaderUri = achievements.get(index).getRevealedImageUri();

            }
        } else if (achievements.get(index).getAchievementId().equals(getString(R.string.Faithful_Reader_II))) {

            if (achievements.get(index).getState() == 0) {
                faithfulReaderUri = achievements.get(index).getUnlockedImageUri();
            } else {
                faithfulReaderUri = achievements.get(index).getRevealedImageUri();
            }
        } else if (achievements.get(index).getAchievementId().equals(getString(R.string.Faithful_Reader_III))) {

            if (achievements.get(index).getState() == 0) {
                faithfulReaderUri = achievements.get(index).getUnlockedImageUri();
            } else {
                faithfulReaderUri = achievements.get(index).getRevealedImageUri();
            }
        } else if (achievements.get(index).getAchievementId().equals(getString(R.string.People_Person_I))) {

            if (achievements.get(index).getState() == 0) {
                peoplePersonUri = achievements.get(index).getUnlockedImageUri();
            } else {
                peoplePersonUri = achievements.get(index).getRevealedImageUri();
            }
        } else if (achievements.get(index).getAchievementId().equals(getString(R.string.People_Person_II))) {

            if (achievements.get(index).getState() == 0) {
                peoplePersonUri = achievements.get(index).getUnlockedImageUri();
            } else {
                peoplePersonUri = achievements.get(index).getRevealedImageUri();
            }
        } else if (achievements.get(index).getAchievementId().equals(getString(R.string.People_Person_III))) {

            if (achievements.get(index).getState() == 0) {
                peoplePersonUri = achievements.get(index).getUnlockedImageUri();
            } else {
                peoplePersonUri = achievements.get(index).getRevealedImageUri();
            }
        }
        return displayData;
    }

    /**
     * The current step is tier III's step count, and the tier totals are tested from the top down.
     * Tier I's total is never read. Example with totals I=7, II=30, III=100: step 45 fails 100 <=
     * 45 and passes 30 <= 45, so level 2, next 100 and tier II's index; step 10 gives level 1,
     * next 30 and tier I's index.
     */
    private int[] computeOldFriendProgress(int oldFriendProgress[][]) {
        int result[] = new int[ResultIndex.NUM.ordinal()];
        int currentStep = oldFriendProgress[OldFriendMedal.OLD_FRIEND_III.ordinal()][ProgressIndex.STEP.ordinal()];

        // With no tier III entry, its total and step are both 0, and 0 <= 0 selects level 3 with
        // NEXT_LEVEL -1.
        if (oldFriendProgress[OldFriendMedal.OLD_FRIEND_III.ordinal()][ProgressIndex.TOTAL_STEP.ordinal()] <= currentStep) {
            // show medal_3 level
            result[ResultIndex.LEVEL.ordinal()] = 3;
            result[ResultIndex.NEXT_LEVEL.ordinal()] = -1;
            // At level 3 the image comes from the tier III entry, since nothing lies above it.
            result[ResultIndex.INDEX.ordinal()] = oldFriendProgress[OldFriendMedal.OLD_FRIEND_III.ordinal()][ProgressIndex.INDEX.ordinal()];
        } else if (oldFriendProgress[OldFriendMedal.OLD_FRIEND_II.ordinal()][ProgressIndex.TOTAL_STEP.ordinal()] <= currentStep) {
            // show medal_2 level
            result[ResultIndex.LEVEL.ordinal()] = 2;
            result[ResultIndex.NEXT_LEVEL.ordinal()] = oldFriendProgress[OldFriendMedal.OLD_FRIEND_III.ordinal()][ProgressIndex.TOTAL_STEP.ordinal()];
            // At level 2 the next target is tier III's total and the image comes from the tier II
            // entry.
            result[ResultIndex.INDEX.ordinal()] = oldFriendProgress[OldFriendMedal.OLD_FRIEND_II.ordinal()][ProgressIndex.INDEX.ordinal()];
        } else { // show medal_1 level
            result[ResultIndex.LEVEL.ordinal()] = 1;
            result[ResultIndex.NEXT_LEVEL.ordinal()] = oldFriendProgress[OldFriendMedal.OLD_FRIEND_II.ordinal()][ProgressIndex.TOTAL_STEP.ordinal()];
            result[ResultIndex.INDEX.ordinal()] = oldFriendProgress[OldFriendMedal.OLD_FRIEND_I.ordinal()][ProgressIndex.INDEX.ordinal()];
        }

        // CURRENT_STEP is the same tier III step for all three levels; buildDisplayStrings shows
        // it twice.
        result[ResultIndex.CURRENT_STEP.ordinal()] = currentStep;
        return result;
    }

    /**
     * Same top-down rule as computeOldFriendProgress. Example with totals II=10 and III=50: step
     * 50 passes 50 <= 50 and gives level 3, next -1; step 9 fails both tests and gives level 1,
     * next 10.
     */
    private int[] computeFaithfulReaderProgress(int faithfulReaderProgress[][]) {
        int result[] = new int[ResultIndex.NUM.ordinal()];
        // Tier III's step stands for the whole group, so this value alone decides the level.
        int currentStep = faithfulReaderProgress[FaithfulReaderMedal.FAITHFUL_III.ordinal()][ProgressIndex.STEP.ordinal()];

        if (faithfulReaderProgress[FaithfulReaderMedal.FAITHFUL_III.ordinal()][ProgressIndex.TOTAL_STEP.ordinal()] <= currentStep) {
            // show medal_3 level
            result[ResultIndex.LEVEL.ordinal()] = 3;
            // -1 tells buildDisplayStrings to show "-" as the next level.
            result[ResultIndex.NEXT_LEVEL.ordinal()] = -1;
            result[ResultIndex.INDEX.ordinal()] = faithfulReaderProgress[FaithfulReaderMedal.FAITHFUL_III.ordinal()][ProgressIndex.INDEX.ordinal()];
        } else if (faithfulReaderProgress[FaithfulReaderMedal.FAITHFUL_II.ordinal()][ProgressIndex.TOTAL_STEP.ordinal()] <= currentStep) {
            // show medal_2 level
            result[ResultIndex.LEVEL.ordinal()] = 2;
            // The next target for level 2 is tier III's total.
            result[ResultIndex.NEXT_LEVEL.ordinal()] = faithfulReaderProgress[FaithfulReaderMedal.FAITHFUL_III.ordinal()][ProgressIndex.TOTAL_STEP.ordinal()];
            result[ResultIndex.INDEX.ordinal()] = faithfulReaderProgress[FaithfulReaderMedal.FAITHFUL_II.ordinal()][ProgressIndex.INDEX.ordinal()];
        } else { // show medal_1 level
            result[ResultIndex.LEVEL.ordinal()] = 1;
            result[ResultIndex.NEXT_LEVEL.ordinal()] = faithfulReaderProgress[FaithfulReaderMedal.FAITHFUL_II.ordinal()][ProgressIndex.TOTAL_STEP.ordinal()];
            result[ResultIndex.INDEX.ordinal()] = faithfulReaderProgress[FaithfulReaderMedal.FAITHFUL_I.ordinal()][ProgressIndex.INDEX.ordinal()];
        }

        result[ResultIndex.CURRENT_STEP.ordinal()] = currentStep;
        return result;
    }

    /**
     * Same top-down rule again. Example with totals II=5 and III=20: step 5 passes 5 <= 5 for tier
     * II and gives level 2, next 20; step 4 gives level 1, next 5.
     */
    private int[] computePeoplePersonProgress(int peoplePersonProgress[][]) {
        int result[] = new int[ResultIndex.NUM.ordinal()];
        // Taken from tier III, as in the other groups; loadAchievements also passes this entry's
        // current steps to setDefaultPeople.
        int currentStep = peoplePersonProgress[PeoplePersonMedal.PEOPLE_PERSON_III.ordinal()][ProgressIndex.STEP.ordinal()];

        if (peoplePersonProgress[PeoplePersonMedal.PEOPLE_PERSON_III.ordinal()][ProgressIndex.TOTAL_STEP.ordinal()] <= currentStep) {
            // show medal_3 level
            result[ResultIndex.LEVEL.ordinal()] = 3;
            // The People Person LEVEL chosen here is the value loadAchievements sends to the
            // backend for a signed-in Google user.
            result[ResultIndex.NEXT_LEVEL.ordinal()] = -1;
            result[ResultIndex.INDEX.ordinal()] = peoplePersonProgress[PeoplePersonMedal.PEOPLE_PERSON_III.ordinal()][ProgressIndex.INDEX.ordinal()];
        } else if (peoplePersonProgress[PeoplePersonMedal.PEOPLE_PERSON_II.ordinal()][ProgressIndex.TOTAL_STEP.ordinal()] <= currentStep) {
            // show medal_2 level
            result[ResultIndex.LEVEL.ordinal()] = 2;
            result[ResultIndex.NEXT_LEVEL.ordinal()] = peoplePersonProgress[PeoplePersonMedal.PEOPLE_PERSON_III.ordinal()][ProgressIndex.TOTAL_STEP.ordinal()];
            // The image for level 2 comes from the tier II entry, chosen by name in
            // buildDisplayStrings.
            result[ResultIndex.INDEX.ordinal()] = peoplePersonProgress[PeoplePersonMedal.PEOPLE_PERSON_II.ordinal()][ProgressIndex.INDEX.ordinal()];
        } else { // show medal_1 level
            result[ResultIndex.LEVEL.ordinal()] = 1;
            result[ResultIndex.NEXT_LEVEL.ordinal()] = peoplePersonProgress[PeoplePersonMedal.PEOPLE_PERSON_II.ordinal()][ProgressIndex.TOTAL_STEP.ordinal()];
            result[ResultIndex.INDEX.ordinal()] = peoplePersonProgress[PeoplePersonMedal.PEOPLE_PERSON_I.ordinal()][ProgressIndex.INDEX.ordinal()];
        }

        // Written after the branch so every level reports the same step value.
        result[ResultIndex.CURRENT_STEP.ordinal()] = currentStep;
        return result;
    }
}
