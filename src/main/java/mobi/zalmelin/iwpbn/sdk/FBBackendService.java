/*
 * Sends user profile updates (a Facebook id, a publish flag and a medals level) to the backend on
 * a background thread. Each static start helper packs an optional user id and one value into an
 * intent for one of three actions; the variants without a user id pass null. onHandleIntent picks
 * a handler by action. Each handler uses the given id, or else the uid of the Firebase user signed
 * in when the intent is handled, and logs and stops when neither exists. Ids and values reach the
 * start helpers' and profile handlers' logs only when AppConfig.enabled is set.
 */
package mobi.zalmelin.iwpbn.sdk;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import mobi.zalmelin.common_module.utils.AppConfig;
import mobi.zalmelin.common_module.utils.LogUtils;
import mobi.zalmelin.iwpbn.sdk.model.UserProfile;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class FBBackendService extends IntentService {
    private static String TAG = "FBBackendService";
    // For the Facebook id
    public static final String ACTION_FACEBOOK_ID = "mobi.zalmelin.iwp.medals.action.facebook_id";
    /**
     * Shared by all three actions; a null or empty value means the signed-in user is looked up
     * when the intent is handled, not when it is sent.
     */
    public static final String EXTRA_USER_ID = "user_id";
    public static final String EXTRA_FACEBOOK_ID = "facebook_id";

    // For IWP publish
    public static final String ACTION_PUBLISH_IWP = "mobi.zalmelin.iwp.medals.action.publish_iwp";
    public static final String EXTRA_PUBLISH_IWP = "publish_iwp";

    // For People Person Level
    public static final String ACTION_MEDALS_LEVEL = "mobi.zalmelin.iwp.medals.action.medals_level";
    public static final String EXTRA_MEDALS_LEVEL = "medals_level";

    public FBBackendService() {
        super("FBBackendService");
    }

    public static void startFacebookId(Context context, String fbId) {
        // Passing null delays the choice of user until handling, so a sign-in between sending and
        // handling changes which profile is updated.
        startFacebookIdForUser(context, null, fbId);
    }

    public static void startFacebookIdForUser(Context context, String usr, String fbId) {
        Intent intent = new Intent(context, FBBackendService.class);
        intent.setAction(ACTION_FACEBOOK_ID);
        intent.putExtra(EXTRA_USER_ID, usr);
        intent.putExtra(EXTRA_FACEBOOK_ID, fbId);
        // AppConfig.enabled decides whether the user and Facebook ids appear in the log; otherwise
        // only the method tag is logged.
        if (AppConfig.enabled)
            LogUtils.logInfo(TAG, "[startActionFBID]user_id:"+usr+" facebook_id:"+fbId);
        else
            LogUtils.logInfo(TAG, "[startActionFBID]");
        context.startService(intent);
    }

    public static void startPublishIwp(Context context, boolean publishIwp) {
        startPublishIwpForUser(context, null, publishIwp);
    }

    public static void startPublishIwpForUser(Context context, String usr, boolean publishIwp) {
        Intent intent = new Intent(context, FBBackendService.class);
        intent.setAction(ACTION_PUBLISH_IWP);
        intent.putExtra(EXTRA_USER_ID, usr);
        intent.putExtra(EXTRA_PUBLISH_IWP, publishIwp);
        context.startService(intent);
        if (AppConfig.enabled)
            LogUtils.logInfo(TAG, "[startActionPublishIWP]user_id:"+usr+" publish:"+publishIwp);
        else
            LogUtils.logInfo(TAG, "[startActionPublishIWP]");
    }

    public static void startMedalsLevel(Context context, String level) {
        startMedalsLevelForUser(context, null, level);
    }

    public static void startMedalsLevelForUser(Context context, String usr, String level) {
        Intent intent = new Intent(context, FBBackendService.class);
        intent.setAction(ACTION_MEDALS_LEVEL);
        intent.putExtra(EXTRA_USER_ID, usr);
        intent.putExtra(EXTRA_MEDALS_LEVEL, level);
        context.startService(intent);
        if (AppConfig.enabled)
            LogUtils.logInfo(TAG, "[startActionMedalsLevel]user_id:"+usr+" medals_level:"+level);
        else
            LogUtils.logInfo(TAG, "[startActionMedalsLevel]");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent, as the system can pass on a restart, is ignored.
        if (intent != null) {
            final String action = intent.getAction();
            LogUtils.logInfo(TAG, "[onHandleIntent]action:"+action);
            if (ACTION_FACEBOOK_ID.equals(action)) {
                handleFacebookId(intent.getStringExtra(EXTRA_USER_ID), intent.getStringExtra(EXTRA_FACEBOOK_ID));
            } else if (ACTION_PUBLISH_IWP.equals(action)) {
                // The default true only applies when the extra is missing; the start helpers
                // always set it.
                handlePublishIwp(intent.getStringExtra(EXTRA_USER_ID), intent.getBooleanExtra(EXTRA_PUBLISH_IWP, true));
            } else if (ACTION_MEDALS_LEVEL.equals(action)) {
                handlePeoplePersonLevel(intent.getStringExtra(EXTRA_USER_ID), intent.getStringExtra(EXTRA_MEDALS_LEVEL));
            }
        }
    }

    /**
     * Saves the Facebook id to the user's profile, using the current
     * Firebase user when no user id is given.
     */
    private void handleFacebookId(String usr, String fbId) {
        // A fresh profile with only the uid and facebook_id filled in is what gets saved.
        UserProfile up = new UserProfile();
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // TextUtils.isEmpty treats null and "" alike, so an empty user id also falls back to the
        // current Firebase user, or to none when no user is signed in.
        if (TextUtils.isEmpty(usr))
            up.firebase_user_uid = user != null ? user.getUid() : null;
        else
            up.firebase_user_uid = usr;
        // Reached when no id was given and no user is signed in; the save is skipped instead of
        // sending a profile without an owner.
        if (up.firebase_user_uid == null) {
            LogUtils.logInfo(TAG, "[handleActionFBID]No user id");
            return;
        }
        up.facebook_id = fbId;
        if (AppConfig.enabled)
            LogUtils.logInfo(TAG, "[handleActionFBID]user_id:"+up.firebase_user_uid+" facebook_id:"+up.facebook_id);
        else
            LogUtils.logInfo(TAG, "[handleActionFBID]");
        IwpBackendMgr.getInstance().saveUserData(up);
    }

    private void handlePublishIwp(String usr, boolean publishIwp) {
        String userId = usr;
        // Unlike the other two handlers, FirebaseAuth is queried only when no user id was passed.
        if (TextUtils.isEmpty(usr)) {
            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
            userId = user != null ? user.getUid() : null;
            if (userId == null) {
                LogUtils.logInfo(TAG, "No user id");
                return;
            }
        }
        LogUtils.logInfo(TAG, "[handleActionFBID]publish_iwp:" + publishIwp + " ,user_id:" + userId);
        // userId is never null or empty here: it is either the non-empty id passed in or a checked
        // Firebase uid.
        IwpBackendMgr.getInstance().setPublicIwp(userId, publishIwp);
    }

    private void handlePeoplePersonLevel(String usr, String pplPersonLevel) {
        UserProfile up = new UserProfile();
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (TextUtils.isEmpty(usr))
            up.firebase_user_uid = user != null ? user.getUid() : null;
        else
            up.firebase_user_uid = usr;
        if (up.firebase_user_uid == null) {
            LogUtils.logInfo(TAG, "[handleActionPeoplePersonLevel]No user id");
            return;
        }
        // The level string is stored as given, including null when the extra was missing.
        up.people_person_level = pplPersonLevel;
        if (AppConfig.enabled)
            LogUtils.logInfo(TAG, "[handleActionPeoplePersonLevel]user_id:"+up.firebase_user_uid+" people_person_level:"+up.people_person_level);
        else
            LogUtils.logInfo(TAG, "[handleActionPeoplePersonLevel]");
        IwpBackendMgr.getInstance().saveUserData(up);
    }
}
