/*
 * Keeps one process-wide controller for the wallpaper SDK's Firebase Realtime Database data, with
 * every path under the root child named by the prefix given to init. Campaigns arrive through a
 * child listener on <prefix>/campaigns/<iwpId> and go through handleCampaign to the registered
 * CampaignCallbacks. Read, like, dislike and reply actions write per-user markers and counters
 * under campaign_statistics and campaign_history. Package, author and banner lookups are single
 * reads, and packages and authors are held in in-memory caches that later lookups answer from
 * synchronously. The current wallpaper id is read from the WALLPAPER preferences on each call, and
 * init must run before getInstance. Other parts read redeem codes and lucky-draw data, write user
 * profiles and run a daily-use check that feeds Games achievements.
 */
package mobi.zalmelin.iwpbn.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.achievement.Achievements;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Query;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import mobi.zalmelin.common_module.utils.AppConfig;
import mobi.zalmelin.common_module.utils.LogUtils;
import mobi.zalmelin.iwpbn.sdk.background.Background;
import mobi.zalmelin.iwpbn.sdk.background.BackgroundConfig;
import mobi.zalmelin.iwpbn.sdk.campaign.CampaignLauncher;
import mobi.zalmelin.iwpbn.sdk.model.Banner2;
import mobi.zalmelin.iwpbn.sdk.model.Campaign;
import mobi.zalmelin.iwpbn.sdk.model.Developer;
import mobi.zalmelin.iwpbn.sdk.model.IwpPackage;
import mobi.zalmelin.iwpbn.sdk.model.UserProfile;

/**
 * Singleton IWP backend cloud controller
 */
public class IwpBackendMgr {
    /**
     * Root child under which every path in this class is built; isDev and the dev-only logging
     * compare it with "dev". It is set by init and again by the constructor.
     */
    private static String databasePrefix;
    /**
     * Shared handle created lazily by getDatabase with local persistence turned on.
     * startCampaignPulling and suspendCampaignPulling call goOnline and goOffline on this field
     * directly, so getDatabase must have run before them.
     */
    private static FirebaseDatabase firebaseDatabase;
    /**
     * Created lazily by getInstance from appContext and databasePrefix, so it picks up whatever
     * init stored before the first getInstance call.
     */
    private static IwpBackendMgr instance = null;
    private static Context appContext = null;
    /**
     * Table handed in by setIwpsForFragment and returned as the same reference by
     * getIwpsForFragment; nothing else in this class reads or fills it.
     */
    private Hashtable<String,IwpPackage> iwpsForFragment;
    /**
     * Built once by queryCloudCampaignList and then moved between package paths by
     * startCampaignPulling. A non-null value means it has been attached at least once, and
     * startCampaignPulling uses that to know there is an old path to detach it from.
     */
    ChildEventListener campaignListener;
    /**
     * Reference to <prefix>/campaigns, built on first use by getCampaignsRef.
     */
    private DatabaseReference campaignsRef;
    private UserProfile currentUser;
    /**
     * Campaigns received for the package being pulled, newest first because handleCampaign inserts
     * at index 0. It is cleared only when pulling switches to another package id.
     */
    private List<Campaign> campaigns = new ArrayList<>();
    /**
     * Every campaign that passes the expiry and read checks in handleCampaign goes to each
     * callback in this list, in the order they were added.
     */
    ArrayList<CampaignCallback> campaignCallbacks = new ArrayList<>();
    /**
     * Packages keyed by their database key, filled by queryIwpById and queryAllIwps. The shown
     * code only puts entries and never removes them, so a cached package is not refreshed from the
     * server.
     */
    private Hashtable<String,IwpPackage> iwpCache = new Hashtable<>();
    /**
     * Authors keyed by their database key, filled by queryAuthorById.
     */
    private Hashtable<String,Developer> authorCache = new Hashtable<>();
    private Hashtable<String,Banner2> bannerCache = new Hashtable<>();
    /**
     * Id of the package whose campaign child the listener is attached to. It starts as an empty
     * string, so the first non-empty id passed to startCampaignPulling always differs from it and
     * attaches the listener.
     */
    private String currentIwpId = "";
    /**
     * True after startCampaignPulling and false after suspendCampaignPulling. It starts true
     * before either call.
     */
    public boolean campaignPulling = true;
    /**
     * These keys are child names in the user and package nodes. queryFacebookId and
     * queryCustomizeIwp read them, and saveUserData and setPublicIwp write them, so renaming one
     * changes the stored schema.
     */
    private String publicIwpKey = "isPublicIWP";
    private String facebookIdKey = "facebook_id";
    private String personLevelKey = "people_person_level";
    private String currentIwpIconKey = "currentIWPIcon";
    private String currentIwpIdKey = "currentIWPID";
    private String currentIwpNameKey = "currentIWPName";
    private String authorIdKey = "author_id";
    private String iwpTypeKey = "iwp_type";
    /**
     * Reassigned to the DAILY_USE_STATE preferences on each save or read of the last daily-use
     * date.
     */
    private SharedPreferences dailyUsePrefs = null;
    /**
     * locale, screenDpi and deviceName are collected once in the constructor and only logged
     * there.
     */
    private String locale;
    private int screenDpi;
    private String deviceName;

    /**
     * Lazily builds the singleton from the values init stored. init must have run first, because
     * the constructor reads screen metrics through appContext.
     */
    public static IwpBackendMgr getInstance(){
        if(appContext==null)
            LogUtils.logError("ACKS_SDK","IWPBackendMgr instance should be inited by IWPApplication onCreate before");
        if(instance==null) {
            instance = new IwpBackendMgr(appContext,databasePrefix);
        }
        return instance;
    }

    /**
     * @param applicationContext To store app context.
     * @param dbPrefix database prefix.
     * @return return IWPBackendMgr instance
     */
    public static IwpBackendMgr init(Context applicationContext, String dbPrefix){
        // Only stores the context and prefix; the instance itself is made by the first getInstance
        // call.
        databasePrefix = dbPrefix;
        appContext = applicationContext;
        return instance;
    }

    /**
     * Exact, case-sensitive match against the prefix given to init.
     */
    public boolean isDev(){
        return databasePrefix.equals("dev");
    }

    /**
     * Synchronized so that two threads calling this at once cannot both create the handle.
     * Firebase allows setPersistenceEnabled only before the database instance is first used and
     * throws otherwise, so the exception is caught and printed instead of stopping startup.
     */
    public static synchronized FirebaseDatabase getDatabase() {
        if (firebaseDatabase == null) {
            firebaseDatabase = FirebaseDatabase.getInstance();
            try {
                firebaseDatabase.setPersistenceEnabled(true);
            } catch(Exception ex){
                ex.printStackTrace();
            }
        }
        // goOnline runs on every call, so any read that goes through here reconnects even after
        // suspendCampaignPulling took the database offline.
        firebaseDatabase.goOnline();
        return firebaseDatabase;
    }

    /**
     * Building the reference calls getDatabase, so once this has returned, firebaseDatabase is
     * non-null.
     */
    private DatabaseReference getCampaignsRef(){
        if(campaignsRef==null){
            campaignsRef = getDatabase().getReference().child(databasePrefix).child("campaigns");
        }
        return campaignsRef;
    }

    /**
     * Pulls campaigns for the package saved in the WALLPAPER preferences.
     */
    public void startPulling(){
        startCampaignPulling(getCurrentIwpId());
    }

    /**
     * An empty or null id only sets campaignPulling; no connection is resumed and no listener
     * moves.
     */
    public void startCampaignPulling(String iwpID){
        LogUtils.logDebug("ACKS_SDK","startCampaignPulling, iwpID:"+iwpID);
        campaignPulling = true;
        if(!TextUtils.isEmpty(iwpID)) {
            // The return value is not needed. The call guarantees getDatabase has run at least
            // once, so the goOnline call on firebaseDatabase two lines down cannot hit a null
            // field.
            getCampaignsRef();
            // The static call resumes connections for all references of the default app, and the
            // next line resumes this database instance as well.
            DatabaseReference.goOnline();//start connection
            firebaseDatabase.goOnline();
            LogUtils.logDebug("ACKS_SDK","db connection goOnline()");
            // With the same id as before, only the connection is resumed and the listener stays
            // where it is. With a new id, the old list is cleared, the listener is detached from
            // the old child, and queryCloudCampaignList attaches it under the new id.
            if (!currentIwpId.equals(iwpID)) {
                LogUtils.logDebug("ACKS_SDK","add new campaign listener, iwpID:"+iwpID);
                campaigns.clear();
                if (campaignListener != null) {
                    // This must run before currentIwpId is overwritten on the next line. The
                    // removal has to name the old path; naming the new one would leave the
                    // listener live on the old package.
                    getCampaignsRef().child(currentIwpId).removeEventListener(campaignListener);
                }
                currentIwpId = iwpID;
                queryCloudCampaignList();
            }
        }
    }
    /**
     * The listener and currentIwpId are kept, so a later startCampaignPulling with the same id
     * only goes back online and does not attach the listener again.
     */
    public void suspendCampaignPulling(){
        LogUtils.logDebug("ACKS_SDK","suspendCampaignPulling");
        this.campaignPulling = false;
        // With no package being pulled, nothing was put online here, so nothing is taken offline.
        if(!TextUtils.isEmpty(currentIwpId)) {
            // Same reason as in startCampaignPulling: this ensures firebaseDatabase has been
            // created before goOffline() is called on it.
            getCampaignsRef();
            DatabaseReference.goOffline();//stop connection
            firebaseDatabase.goOffline();
            LogUtils.logDebug("ACKS_SDK","db connection goOffline()");
        }
    }
    /**
     * Private, so the only way in is getInstance. It writes the static prefix and context through
     * this as well.
     */
    private IwpBackendMgr(final Context applicationContext ,final String dbPrefix){
        this.databasePrefix = dbPrefix;
        this.appContext = applicationContext;

        // These three values are read once for the log lines below; nothing else in the class uses
        // them.
        locale = getSystemLocale();
        screenDpi = getScreenDpi();
        deviceName = Build.BRAND + Build.MODEL;

        LogUtils.logDebug("ACKS_SDK", "==Appacks init new instance==");
        LogUtils.logDebug("ACKS_SDK","==mLocale:"+locale);
        LogUtils.logDebug("ACKS_SDK","==mDPI:"+screenDpi);
        LogUtils.logDebug("ACKS_SDK","==mDeviceName:"+deviceName);
        LogUtils.logDebug("ACKS_SDK","==Build.ID:"+Build.ID);
        LogUtils.logDebug("ACKS_SDK","==Build.HARDWARE:"+Build.HARDWARE);
        LogUtils.logDebug("ACKS_SDK","==Build.SERIAL:"+Build.SERIAL);
        LogUtils.logDebug("ACKS_SDK","==mDATABASE_PREFIX:"+databasePrefix);
        LogUtils.logDebug("ACKS_SDK","=================");


    }
    /**
     * Reads the system configuration, not the app's own resources, so it reflects the device
     * language even if the app overrides its locale. The result is the Locale's toString form.
     */
    private String getSystemLocale() {
        return Resources.getSystem().getConfiguration().locale.toString();
    }

    /**
     * densityDpi is the density bucket of the app's display metrics, read through appContext.
     */
    private int getScreenDpi(){
        int result=0;
        final DisplayMetrics metrics=appContext.getResources().getDisplayMetrics();
        result=metrics.densityDpi;

        return result;
    }
    /**
     * The callback must be non-null, since getClass is called on it for the log. The list allows
     * duplicates, so a callback added twice gets each campaign twice.
     */
    public void addCampaignCallback(CampaignCallback callback){
        LogUtils.logDebug("ACKS_SDK","=========addCampaignCallbackListener,"+callback.getClass().getName());
        String curIwpId = getCurrentIwpId();
        // currentIwpId is the package being pulled, while getCurrentIwpId reads the saved
        // wallpaper id. If they differ, the wallpaper changed since pulling last started, so
        // callbacks registered for the old package are dropped before this one is added.
        if(!this.currentIwpId.equals(curIwpId)){
            campaignCallbacks.clear();
        }
        campaignCallbacks.add(callback);
    }
    public Context getContext(){
        return appContext;
    }
    /**
     * Each call with a non-empty currentIwpId attaches the shared listener to the limitToLast(1)
     * query of that package. With an empty id it does nothing.
     */
    public void queryCloudCampaignList(){
        LogUtils.logDebug("ACKS_SDK","=========queryCloudCampaignListAsync , from firebase ver:"+databasePrefix+",currentIWPID:"+currentIwpId);

        if(!TextUtils.isEmpty(currentIwpId)){
            if (campaignListener == null){
                // Created only once; later calls reuse this object, so its handlers always read
                // the latest currentIwpId through getCurrentIwpId rather than a captured value.
                campaignListener = new ChildEventListener() {
                    // Steps run in this order: the campaign is added to the list, expiry is
                    // checked, the receipt is recorded, the read state is looked up, and then the
                    // callbacks are run. An expired campaign is still added to the list but skips
                    // every later step.
                    private void handleCampaign(Campaign campaign){
                        campaigns.add(0,campaign);
                        // opening_time and closing_time are taken as milliseconds since the epoch.
                        // Only the closing time decides anything: with closing 5,000 and a current
                        // time of 6,000 the campaign counts as expired, so it gets no history
                        // record and no callback. The opening time is only logged.
                        Date campaignOpeningDate = new Date(Long.valueOf(campaign.opening_time));
                        Date campaignClosingDate = new Date(Long.valueOf(campaign.closing_time));
                        Date today = new Date();
                        // This format uses the default locale and time zone and serves only the
                        // log line below.
                        SimpleDateFormat format= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        LogUtils.logDebug("ACKS_SDK","receive campaign: " + campaign.title + " starting="+format.format(campaignOpeningDate) + " closing= "+format.format(campaignClosingDate));
                        if(today.getTime()>campaignClosingDate.getTime()){
                            LogUtils.logDebug("ACKS_SDK","campaign expired");
                        } else {
                            // The history record needs a user node, so it is written only while
                            // signed in. Delivery to callbacks below does not depend on sign-in.
                            if (FirebaseAuth.getInstance().getCurrentUser() != null){
                                recordReceivedCampaign(campaign.UID,campaign,getCurrentIwpId());
                            }
                            LogUtils.logDebug("ACKS_SDK","firebaseuid=" + getCurrentUser().firebase_user_uid);
                            // Read state is looked up once and applies to every registered
                            // callback alike. When there is no FirebaseAuth.getInstance().getCurrentUser() it is always
                            // false, so every campaign counts as unread.
                            boolean isRead = isCampaignRead(campaign.UID,getCurrentIwpId());
                            // Callbacks are run on the thread that delivers database events, one
                            // after another.
                            if (campaignCallbacks != null) {
                                for (CampaignCallback callback : campaignCallbacks) {
                                    if (!isRead) {
                                        callback.onResult(campaign);
                                    } else {
                                        LogUtils.logDebug("ACKS_SDK","campaign is read, not show");
                                    }
                                }
                            }
                        }
                    }
                    // Because the query has limitToLast(1), this fires once for the current last
                    // child when the listener is attached, and then for each newer child that
                    // becomes last. Any exception, such as a null value or a time string that is
                    // not a number, is caught and logged, so one malformed campaign does not throw
                    // out of the database callback.
                    @Override
                    public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                        try {
                            LogUtils.logDebug("ACKS_SDK", "campaign onChildAdded");
                            String cKey = dataSnapshot.getKey();
                            Campaign campaign = dataSnapshot.getValue(Campaign.class);
                            // The node key is the campaign id; it is not part of the stored value,
                            // so it is copied in here before handling.
                            campaign.UID =cKey;
                            handleCampaign(campaign);
                        } catch (Exception e){
                            LogUtils.logDebug("LOG_TAG","onChildAdded exception,",e);
                        }
                    }

                    // Removals, changes, cancellations and moves are ignored, so an edited or
                    // deleted campaign is not re-sent and stays in the campaigns list.
                    @Override
                    public void onChildRemoved(DataSnapshot dataSnapshot) {
                    }

                    @Override
                    public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }

                    @Override
                    public void onChildMoved(DataSnapshot dataSnapshot, String s) {

                    }
                };
            }
            // With no orderBy call, limitToLast(1) takes the last child in key order, so only the
            // highest-keyed campaign of this package and any later ones are delivered.
            getCampaignsRef().child(currentIwpId).limitToLast(1).addChildEventListener(campaignListener);
        }
    }

    /**
     * The flag name combines campaign, package and user, so the same campaign id under two
     * packages, or seen by two users on one device, is tracked separately. onCampaignRead sets the
     * flag through markCampaignRead.
     */
    public boolean isCampaignRead(String cid, String iwpID){
        FirebaseAuth fbAuth = FirebaseAuth.getInstance();
        if(fbAuth.getCurrentUser()!=null) {
            SharedPreferences prefs = appContext.getSharedPreferences("campaign", Context.MODE_PRIVATE);
            // Example flag name: "read_c1``IWP`w9_by_" followed by the value from fbAuth.getCurrentUser().getUid().
            // Flags live only in the private "campaign" preferences of this device. When
            // fbAuth.getCurrentUser() is null this always reports unread.
            return prefs.getBoolean("read_"+buildCampaignKey(cid,iwpID) +"_by_" + fbAuth.getCurrentUser().getUid(), false);
        } else {
            return false;
        }
    }
    /**
     * Writes the same flag name that isCampaignRead reads. onCampaignRead is the only caller.
     */
    private void markCampaignRead(String cid, String iwpID){
        FirebaseAuth fbAuth = FirebaseAuth.getInstance();
        if(fbAuth.getCurrentUser()!=null) {
            SharedPreferences prefs = appContext.getSharedPreferences("campaign", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            // Uses apply(), so the flag is written in the background. Nothing is written when
            // fbAuth.getCurrentUser() is null, so reads in that state are never remembered.
            editor.putBoolean("read_"+buildCampaignKey(cid,iwpID) +"_by_" + fbAuth.getCurrentUser().getUid(), true);
            editor.apply();
        }
    }
    /**
     * Writes a history entry under the signed-in user's campaign_history, keyed by
     * buildCampaignKey, the first time that campaign is seen for that package.
     */
    public void recordReceivedCampaign(final String cid, final Campaign campaign, final String iwpID) {
        // No null check on FirebaseAuth.getInstance().getCurrentUser() here. Callers must check it first, as
        // handleCampaign does.
        String userUid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        final String campaignKey = buildCampaignKey(cid,iwpID);
        Query ref = getDatabase().getReference()
                .child(databasePrefix)
                .child("users")
                .child(userUid)
                .child("campaign_history")
                .child(campaignKey)
                .child("title");

        // A single read of the stored title tells whether this campaign was recorded before: no
        // value means this is the first receipt.
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
                  @Override
                  public void onDataChange(DataSnapshot dataSnapshot) {

                      // Only the first receipt writes, so received_time keeps the time of first
                      // delivery and repeat deliveries change nothing. updateChildren merges the
                      // fields, so an is_read already set by onCampaignRead is left in place.
                      if(dataSnapshot.getValue()==null){
                          Map<String, Object> map = new HashMap<>();
                          map.put("title", campaign.title);
                          map.put("opening_time", campaign.opening_time);
                          map.put("closing_time",campaign.closing_time);
                          map.put("iwp_id",iwpID);
                          // getCurrentIwp returns null while the current package is not cached
                          // yet; in that case the record is written without iwp_type.
                          IwpPackage currentIwp = getCurrentIwp();
                          if(currentIwp!=null){
                              map.put("iwp_type", currentIwp.iwp_type);
                          }
                          map.put("received_time", (new Date()).getTime());
                          getDatabase().getReference()
                                  .child(databasePrefix)
                                  .child("users")
                                  .child(userUid)
                                  .child("campaign_history")
                                  .child(campaignKey).updateChildren(map);
                          LogUtils.logDebug("ACKS_SDK", "record received campaign: id=" +campaign.UID);
                      }
                  }

                  @Override
                  public void onCancelled(DatabaseError databaseError) {
                  }
              }
        );
    }
    /**
     * Looks up user nodes whose facebook_id equals the given value and hands one filled profile to
     * the callback together with passback, which is returned unchanged. A null callback is allowed
     * and only the log is written.
     */
    public void queryFacebookId(String facebookId, final UserCallback callback, final Object passback){
        LogUtils.logDebug("ACKS_SDK","queryFacebookID IN:"+facebookId);
        Query ref = getDatabase().getReference()
                .child(databasePrefix)
                .child("users")
                .orderByChild(facebookIdKey).equalTo(facebookId);
        // Keep sync local cache with server data
        ref.keepSynced(true);
        // keepSynced above lets this single read be served from a local copy that Firebase keeps
        // up to date.
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                StringBuilder info = new StringBuilder("[queryFacebookID]");
                if(dataSnapshot.exists()){
                    info.append(" queryFacebookID found.");
                    // One profile object is filled across all matches, so if several user nodes
                    // share the id, each field ends up with the value from the last child visited.
                    UserProfile u = new UserProfile();
                    for(DataSnapshot userSnapshot: dataSnapshot.getChildren()){
                        if(userSnapshot.child(facebookIdKey).exists()) {
                            u.facebook_id = (String)userSnapshot.child(facebookIdKey).getValue();
                        }else {
                            u.facebook_id ="";
                        }

                        // Missing fields get defaults: isPublicIWP true, people_person_level "1",
                        // and the string fields an empty string.
                        if(userSnapshot.child(publicIwpKey).exists()) {
                            u.isPublicIWP = (Boolean)userSnapshot.child(publicIwpKey).getValue();
                        }else {
                            u.isPublicIWP = true;
                        }

                        if(userSnapshot.child(personLevelKey).exists()) {
                            u.people_person_level = (String)userSnapshot.child(personLevelKey).getValue();
                        }else {
                            u.people_person_level = "1";
                        }

                        if(userSnapshot.child(currentIwpIconKey).exists()) {
                            u.currentIWPIcon = (String)userSnapshot.child(currentIwpIconKey).getValue();
                        }else {
                            u.currentIWPIcon = "";
                        }
                        if(userSnapshot.child(currentIwpNameKey).exists()) {
                            u.currentIWPName = (String)userSnapshot.child(currentIwpNameKey).getValue();
                        }else {
                            u.currentIWPName = "";
                        }

                        // Profile values go into the log only when AppConfig.enabled is set;
                        // otherwise only the found or failure note is logged.
                        if(AppConfig.enabled) {
                            info.append(" user currentIWPName:" + u.currentIWPName +
                                            " currentIWPIcon:" + u.currentIWPIcon +
                                            " facebook_id:" + u.facebook_id +
                                            " people_person_level:" + u.people_person_level +
                                            " isPublicIWP:" + u.isPublicIWP
                            );
                        }
                    }
                    // Only the five fields read above are filled in the profile; other fields,
                    // such as the user's uid, keep whatever defaults UserProfile has.
                    if(callback!=null){
                        callback.onResult(u, passback);
                    }

                } else {
                    // No match and a database error both end in onEmpty, so the callback cannot
                    // tell them apart.
                    info.append("queryFacebookID failure! no user found");
                    if(callback!=null)
                        callback.onEmpty();
                }

                LogUtils.logDebug("ACKS_SDK",info.toString());
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                LogUtils.logError("ACKS_SDK","queryFacebookID failure! databaseError,"+databaseError.toString());
                if(callback!=null)
                    callback.onEmpty();
            }
        });
    }



    /**
     * Finds the package nodes whose sequence equals -1000.0 and hands the callback its key and a
     * package that holds only author_id and iwp_type.
     */
    public void queryCustomizeIwp(final CustomizeIwpCallback callback){
        LogUtils.logDebug("ACKS_SDK","queryCustomizeIwp IN");
        Query ref = getDatabase().getReference()
                .child(databasePrefix)
                .child("iwps")
                .orderByChild("sequence").equalTo(-1000.0);
        // Keep sync local cache with server data
        ref.keepSynced(true);
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                StringBuilder info = new StringBuilder("[queryCustomizeIwp]");
                if(dataSnapshot.exists()){
                    info.append(" queryCustomizeIwp found.");
                    // If several packages match, the id and both fields come from the last child
                    // visited, because one package object is reused.
                    String currentIwpID = null;
                    IwpPackage currentIwp = new IwpPackage();
                    for(DataSnapshot iwpSnapshot: dataSnapshot.getChildren()){
                        currentIwpID = iwpSnapshot.getKey();
                        if(iwpSnapshot.child(authorIdKey).exists()) {
                            currentIwp.author_id = (String)iwpSnapshot.child(authorIdKey).getValue();
                        }else {
                            // A missing author_id becomes "admin" and a missing iwp_type becomes
                            // "live2d".
                            currentIwp.author_id ="admin";
                        }

                        if(iwpSnapshot.child(iwpTypeKey).exists()) {
                            currentIwp.iwp_type = (String)iwpSnapshot.child(iwpTypeKey).getValue();
                        }else {
                            currentIwp.iwp_type = "live2d";
                        }
                    }
                    LogUtils.logDebug("ACKS_SDK","queryCustomizeIwp:"+currentIwpID);
                    if(callback!=null){
                        callback.handleCustomizeIwpResult(currentIwpID, currentIwp);
                    }

                } else {
                    info.append("queryCustomizeIwp failure! no user found");
                    // Both no match and a database error end in handleCustomizeIwpError, never in
                    // handleCustomizeIwpResult.
                    if(callback!=null)
                        callback.handleCustomizeIwpError();
                }

                LogUtils.logDebug("ACKS_SDK",info.toString());
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                LogUtils.logError("ACKS_SDK","queryCustomizeIwp failure! databaseError,"+databaseError.toString());
                if(callback!=null)
                    callback.handleCustomizeIwpError();
            }
        });
    }


    /**
     * When signed out, nothing happens, not even the local read flag. Otherwise four single reads
     * start at once: the read marker (first read adds to read_count and marks the history), the
     * like marker and the dislike marker (each broadcast when present), and then the local flag is
     * set.
     */
    public void onCampaignRead(String cid, String iwpID){
        LogUtils.logDebug("ACKS_SDK", "campaign is read: "+cid + " IWPID="+iwpID);
        //Increment campaign readcount by 1:
            if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                final String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
                Query ref = getDatabase().getReference()
                        .child(databasePrefix)
                        .child("campaign_statistics")
                        .child(iwpID)
                        .child(cid)
                        .child("read_by")
                        .child(uid);

                ref.addListenerForSingleValueEvent(new ValueEventListener() {
                          @Override
                          public void onDataChange(DataSnapshot dataSnapshot) {
                              // Counting only the first read per user keeps read_count at one per
                              // user, however often the campaign is opened.
                              boolean isNew = dataSnapshot.getValue() == null;
                              if (isNew) {

                                  Map<String, Object> map = new HashMap<>();
                                  // The marker value is the string "true", not a boolean.
                                  map.put(uid, "true");
                                  getDatabase().getReference()
                                          .child(databasePrefix)
                                          .child("campaign_statistics")
                                          .child(iwpID)
                                          .child(cid)
                                          .child("read_by")
                                          .updateChildren(map);


                                  // The transaction starts from null at 1 and otherwise adds one,
                                  // so a stored 4 becomes 5. Firebase reruns it against the server
                                  // value on a conflict, so readers who commit at the same time
                                  // are all counted.
                                  getDatabase().getReference()
                                          .child(databasePrefix)
                                          .child("campaign_statistics")
                                          .child(iwpID)
                                          .child(cid)
                                          .child("read_count")
                                          .runTransaction(new Transaction.Handler() {

                                              @Override
                                              public Transaction.Result doTransaction(MutableData mutableData) {
                                                  Long count = mutableData.getValue(Long.class);
                                                  if (count == null) {
                                                      count = 1L;
                                                  } else {
                                                      count++;
                                                  }

                                                  mutableData.setValue(count);

                                                  return Transaction.success(mutableData);
                                              }

                                              @Override
                                              public void onComplete(DatabaseError databaseError, boolean commited, DataSnapshot dataSnapshot) {
                                              }
                                          });

                                  // Marks the history entry as read. updateChildren merges, so the
                                  // title and times written by recordReceivedCampaign stay in
                                  // place.
                                  String recordKey = IwpBackendMgr.buildCampaignKey(cid, iwpID);
                                  Map<String, Object> chMap = new HashMap<>();
                                  chMap.put("is_read", true);
                                  getDatabase().getReference()
                                          .child(databasePrefix)
                                          .child("users")
                                          .child(uid)
                                          .child("campaign_history")
                                          .child(recordKey).updateChildren(chMap);
                              }
                          }

                          @Override
                          public void onCancelled(DatabaseError databaseError) {
                          }

                      }
                );

                // The like and dislike checks only report an existing vote, by the same broadcasts
                // likeCampaign sends, so a listening screen can show the user's earlier vote when
                // the campaign is opened.
                Query likeRef = getDatabase().getReference()
                        .child(databasePrefix)
                        .child("campaign_statistics")
                        .child(iwpID)
                        .child(cid)
                        .child("like_by")
                        .child(uid);


                likeRef.addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                boolean isExist = dataSnapshot.getValue() != null;
                                if (isExist) {
                                    appContext.sendBroadcast(new Intent("mobi.zalmelin.iwp.action.LIKE_CAMPAIGN_FINISH"));
                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                            }

                        }
                );
                Query dislikeRef = getDatabase().getReference()
                        .child(databasePrefix)
                        .child("campaign_statistics")
                        .child(iwpID)
                        .child(cid)
                        .child("dislike_by")
                        .child(uid);

                dislikeRef.addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                boolean isExist = dataSnapshot.getValue() != null;
                                if (isExist) {
                                    appContext.sendBroadcast(new Intent("mobi.zalmelin.iwp.action.DISLIKE_CAMPAIGN_FINISH"));
                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                            }

                        }
                );
                // Runs at once, before any of the reads above answer, so isCampaignRead reports
                // read on this device right away, whatever the server later says.
                markCampaignRead(cid,iwpID);

            }
        }
    /**
     * Static so it can be called without the instance. The same key names the local read flag and
     * the history entry, and extractCampaignId splits it back apart.
     */
    public static String buildCampaignKey(String cid,String iwpID){
        return cid + "``IWP`"+iwpID;
    }
    /**
     * Returns the part before the first separator, so "abc``IWP`x" gives "abc". A key with no
     * separator comes back whole, and null gives an empty string.
     */
    public String extractCampaignId(String recordKey) {
        String campaignId = recordKey==null ? "" : recordKey;
        int pos = campaignId.indexOf("``IWP`");
        if(pos!=-1){
            campaignId = campaignId.substring(0,pos);
        }
        return campaignId;
    }
    //if like = false means dislike.
    public void likeCampaign(final boolean like, String cid, final String iwpID){
        // Nothing is done when FirebaseAuth.getInstance().getCurrentUser() is null. The opposite vote is removed first,
        // so one user ends up with at most one of like_by or dislike_by for a campaign.
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            // Each vote is stored under the user's uid, which is what limits one user to one
            // marker per list.
            final String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();

            //remove first:
            removeCampaignLike(!like,cid, iwpID);
            // The same list name picks both the marker node here and, through like, the counter to
            // add to below.
            final String c = like? "like_by" : "dislike_by";
            Query ref = getDatabase().getReference()
                    .child(databasePrefix)
                    .child("campaign_statistics")
                    .child(iwpID)
                    .child(cid)
                    .child(c)
                    .child(uid);

            ref.addListenerForSingleValueEvent(new ValueEventListener() {
                      @Override
                      public void onDataChange(DataSnapshot dataSnapshot) {
                          // If the user already has this vote, nothing is written and no broadcast
                          // is sent, so repeating a like does not raise the count.
                          boolean isExist = dataSnapshot.getValue() != null;
                          if (!isExist) {

                              Map<String, Object> map = new HashMap<>();
                              map.put(uid, "true");
                              getDatabase().getReference()
                                      .child(databasePrefix)
                                      .child("campaign_statistics")
                                      .child(iwpID)
                                      .child(cid)
                                      .child(c)
                                      .updateChildren(map);


                              // The counter goes from absent to 1 or up by one, so a stored 0
                              // becomes 1.
                              String k = like? "like_count":"dislike_count";
                              getDatabase().getReference()
                                      .child(databasePrefix)
                                      .child("campaign_statistics")
                                      .child(iwpID)
                                      .child(cid)
                                      .child(k)
                                      .runTransaction(new Transaction.Handler() {
                                          @Override
                                          public Transaction.Result doTransaction(MutableData mutableData) {
                                              Long count = mutableData.getValue(Long.class);
                                              if (count == null) {
                                                  count = 1L;
                                              } else {
                                                  count++;
                                              }

                                              mutableData.setValue(count);

                                              return Transaction.success(mutableData);
                                          }
                                          @Override
                                          public void onComplete(DatabaseError databaseError, boolean commited, DataSnapshot dataSnapshot) {
                                              // The broadcast is sent when the transaction
                                              // completes, after the server has answered. It is
                                              // sent whether or not the transaction committed or
                                              // reported an error.
                                              if (like) {
                                                  appContext.sendBroadcast(new Intent("mobi.zalmelin.iwp.action.LIKE_CAMPAIGN_FINISH"));
                                              } else {
                                                  appContext.sendBroadcast(new Intent("mobi.zalmelin.iwp.action.DISLIKE_CAMPAIGN_FINISH"));
                                              }
                                          }

                                      });
                          }
                      }

                      @Override
                      public void onCancelled(DatabaseError databaseError) {
                      }

                  }
            );
        }
    }

    /**
     * Here like picks which vote to remove: true removes the like, false the dislike. likeCampaign
     * calls it with the opposite of the vote being cast.
     */
    public void removeCampaignLike(final boolean like,String cid, final String iwpID){
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            final String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
            final String c = like? "like_by" : "dislike_by";
            Query ref = getDatabase().getReference()
                    .child(databasePrefix)
                    .child("campaign_statistics")
                    .child(iwpID)
                    .child(cid)
                    .child(c)
                    .child(uid);
            ref.addListenerForSingleValueEvent(new ValueEventListener() {
                      @Override
                      public void onDataChange(DataSnapshot dataSnapshot) {
                          // When the user has no such vote, nothing is removed and the counter is
                          // left alone, so withdrawing a vote that was never cast does not lower
                          // the count.
                          boolean isExist =  dataSnapshot.getValue() != null;

                          if (isExist) {
                              // The marker is deleted first, and the counter transaction then runs
                              // on its own, not atomically with this delete.
                              getDatabase().getReference()
                                      .child(databasePrefix)
                                      .child("campaign_statistics")
                                      .child(iwpID)
                                      .child(cid)
                                      .child(c)
                                      .child(uid).removeValue();

                              String k = like?"like_count":"dislike_count";
                              getDatabase().getReference()
                                      .child(databasePrefix)
                                      .child("campaign_statistics")
                                      .child(iwpID)
                                      .child(cid)
                                      .child(k)
                                      .runTransaction(new Transaction.Handler() {
                                          @Override
                                          public Transaction.Result doTransaction(MutableData mutableData) {
                                              // An absent counter becomes 0 and any other value
                                              // goes down by one, so a stored 3 becomes 2.
                                              Long count = mutableData.getValue(Long.class);
                                              if (count == null) {
                                                  count = 0L;
                                              } else {
                                                  count--;
                                              }
                                              mutableData.setValue(count);
                                              return Transaction.success(mutableData);
                                          }

                                          @Override
                                          public void onComplete(DatabaseError databaseError, boolean commited, DataSnapshot dataSnapshot) {
                                              // REMOVE_LIKE or REMOVE_DISLIKE is sent on
                                              // completion, matching the vote that was removed.
                                              if (like) {
                                                  appContext.sendBroadcast(new Intent("mobi.zalmelin.iwp.action.REMOVE_LIKE_CAMPAIGN_FINISH"));
                                              } else {
                                                  appContext.sendBroadcast(new Intent("mobi.zalmelin.iwp.action.REMOVE_DISLIKE_CAMPAIGN_FINISH"));
                                              }
                                          }

                                      });
                          }
                      }

                      @Override
                      public void onCancelled(DatabaseError databaseError) {
                      }

                  }
            );
        }
    }

    /**
     * updateChildren merges, so only isPublicIWP changes in the user's node.
     */
    public void setPublicIwp(String uid,boolean value){
        Map<String, Object> map = new HashMap<>();
        map.put(publicIwpKey, value);

        getDatabase().getReference()
                .child(databasePrefix)
                .child("users")
                .child(uid).updateChildren(map);
    }

    /**
     * Writes the profile's current-package fields, facebook_id and people_person_level to the user
     * node named by firebase_user_uid.
     */
    public void saveUserData(UserProfile user){
        boolean isChange = false;
        StringBuilder info = new StringBuilder("[saveUserData]");
        Map<String, Object> map = new HashMap<>();
        // Only non-empty values go into the map, so this method can set a field but never clear
        // one: an empty or null value leaves the stored value as it was.
        if (!TextUtils.isEmpty(user.currentIWPID)) {
            map.put(currentIwpIdKey, user.currentIWPID);
            isChange = true;
            info.append(" "+currentIwpIdKey+":"+user.currentIWPID);
        }
        if (!TextUtils.isEmpty(user.currentIWPName)) {
            map.put(currentIwpNameKey, user.currentIWPName);
            isChange = true;
            info.append(" "+currentIwpNameKey+":"+user.currentIWPName);
        }
        if (!TextUtils.isEmpty(user.currentIWPIcon)) {
            map.put(currentIwpIconKey, user.currentIWPIcon);
            isChange = true;
            info.append(" "+currentIwpIconKey+":"+user.currentIWPIcon);
        }
        if (!TextUtils.isEmpty(user.facebook_id)) {
            map.put(facebookIdKey, user.facebook_id);
            info.append(" "+facebookIdKey+":"+user.facebook_id);
            isChange = true;
        }
        if (!TextUtils.isEmpty(user.people_person_level)) {
            map.put(personLevelKey, user.people_person_level);
            info.append(" "+personLevelKey+":"+user.people_person_level);
            isChange = true;
        }
        // When no field was non-empty, no write is made at all.
        if(isChange) {
            try {
                // The write is merged into the node named by user.firebase_user_uid; any exception
                // thrown while starting it is logged and not rethrown.
                getDatabase().getReference()
                        .child(databasePrefix)
                        .child("users")
                        .child(user.firebase_user_uid).updateChildren(map);
            }catch(Exception ee){
                LogUtils.logError("ACKS_SDK","save user data fail,e = " + ee);
            }
        }
        // Field values are logged only when AppConfig.enabled is set.
        if(AppConfig.enabled) {
            LogUtils.logInfo("ACKS_SDK", "isChange:" + isChange + info.toString());
        } else {
            LogUtils.logInfo("ACKS_SDK", "isChange:" + isChange );
        }
    }
    /**
     * Saves the profile of the signed-in user: the current profile, bound to that user.
     */
    public void saveUserData(FirebaseUser user){
        // Binds the shared profile from getCurrentUser to the given user before saving, so the
        // overload below writes to that user's node.
        getCurrentUser().setFirebaseUser(user);
        saveUserData(getCurrentUser());
    }
    public void replyToCampaign(String cid, String iwpID,String message){
        // No null check on FirebaseAuth.getInstance().getCurrentUser(). This must only be called while it is non-null.
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // The reply is stored under the replier's uid inside the time-keyed node.
        Map<String, Object> map = new HashMap<>();
        map.put(uid, message);
        Date currentLocalTime = Calendar.getInstance()
                .getTime();
        // Replies are keyed by device-local time to the second, with Locale.US so the digits are
        // ASCII. Two replies in the same second share a key, under which each user's reply is kept.
        DateFormat date = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        // The yyyyMMddHHmmss pattern makes keys whose text order matches time order, so the
        // reply_by children sort by time in key order.
        String localTime = date.format(currentLocalTime);
        // updateChildren merges, so a second reply by the same user within the same second
        // replaces their first one under that key.
        getDatabase().getReference()
                .child(databasePrefix)
                .child("campaign_statistics")
                .child(iwpID)
                .child(cid)
                .child("reply_by")
                .child(localTime)
                .updateChildren(map);
        // reply_count starts from null at 1 and otherwise goes up by one on each call; the result
        // of the transaction is not checked.
        getDatabase().getReference()
                .child(databasePrefix)
                .child("campaign_statistics")
                .child(iwpID)
                .child(cid)
                .child("reply_count")
                .runTransaction(new Transaction.Handler() {
                    @Override
                    public Transaction.Result doTransaction(MutableData mutableData) {
                        Long count = mutableData.getValue(Long.class);
                        if (count == null) {
                            count = 1L;
                        } else {
                            count++;
                        }

                        mutableData.setValue(count);

                        return Transaction.success(mutableData);
                    }

                    @Override
                    public void onComplete(DatabaseError databaseError, boolean commited, DataSnapshot dataSnapshot) {

                    }
                });

    }

    /**
     * Never returns null: a blank profile is created on first use and kept.
     */
    public UserProfile getCurrentUser(){
        if(currentUser==null){
            LogUtils.logDebug("ACKS_SDK","create/configure new user object!");
            currentUser = new UserProfile();
        }
        return currentUser;
    }
    /**
     * Passing null is allowed; the next getCurrentUser call then creates a fresh blank profile.
     */
    public void setCurrentUser(UserProfile user) {
        this.currentUser = user;
    }

    /**
     * Stores the token only in this device's private FCM preferences; apply writes it in the
     * background.
     */
    public void saveFcmToken(String token) {
        appContext.getSharedPreferences("FCM", Context.MODE_PRIVATE).edit().putString("fcm_token", token).apply();
    }

    public void uploadFcmToken(UserProfile user, String token) {
        // The token belongs to a user node, so a profile that names no user has nowhere to go.
        if (TextUtils.isEmpty(user.firebase_user_uid)) {
            return;
        }
        Map<String, Object> map = new HashMap<>();
        map.put("fcmToken", token);
        // Merged into the user's node, so the other profile fields stay as they are.
        getDatabase().getReference()
                .child(databasePrefix)
                .child("users")
                .child(user.firebase_user_uid).updateChildren(map);
    }

    /**
     * Test campaigns and assets are for devices that run against the dev database.
     */
    public boolean isTestDevice() {
        return isDev();
    }

    /**
     * A push that announces a campaign for iwpID pulls that package's campaigns.
     */
    public void onNewCampaign(String iwpID) {
        startCampaignPulling(iwpID);
    }

    /**
     * Shows a campaign in the popup of the current wallpaper's engine.
     */
    public void showCampaign(Campaign campaign) {
        // A package whose iwp_type is "spine" gets the spine popup. Any other type, or no cached
        // package, gets the live2d popup.
        IwpPackage iwp = getCurrentIwp();
        CampaignLauncher.CampaignType type = iwp != null && "spine".equals(iwp.iwp_type)
                ? CampaignLauncher.CampaignType.SPINE_POPUP : CampaignLauncher.CampaignType.LIVE2D_POPUP;
        CampaignLauncher.launch(appContext, campaign, getCurrentIwpId(), type);
    }

    /**
     * Records the profile of the user who has just signed in.
     */
    public void onSignInCompleted(){
        // When no one is signed in, this does nothing. Otherwise the shared profile is bound to
        // the user before registerUserProfile reads it.
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user != null) {
            getCurrentUser().setFirebaseUser(user);
            registerUserProfile(user);
        }
    }

    /**
     * Creates the user's node from the shared profile only if that node does not exist yet; an
     * existing node is left untouched.
     */
    public void registerUserProfile(final FirebaseUser user){
        if(databasePrefix.equals("dev")) {
            LogUtils.logDebug("ACKS_SDK", "registerUserProfile2Cloud:" + user.getEmail() + ",uid:" + user.getUid());
        }
        // The whole node is read only to test whether it exists.
        Query ref = getDatabase().getReference()
                .child(databasePrefix)
                .child("users")
                .child(user.getUid());

        ref.addListenerForSingleValueEvent(new ValueEventListener() {
                  @Override
                  public void onDataChange(DataSnapshot dataSnapshot) {
                      // setValue replaces the whole node with the profile, so this branch runs
                      // only when nothing is stored, and existing data is never overwritten.
                      if (dataSnapshot.exists()) {
                          LogUtils.logDebug("ACKS_SDK", "pass registerUserProfile2Cloud since uid is already exist");
                      } else {
                          LogUtils.logDebug("ACKS_SDK", "registerUserProfile2Cloud new user");
                          // The field is read directly rather than through getCurrentUser, so a
                          // profile must already exist, as onSignInCompleted ensures. The email,
                          // uid and photo url are copied into it before the write.
                          if(currentUser!=null){
                              currentUser.user_email = user.getEmail();
                              currentUser.firebase_user_uid = user.getUid();
                              if (user.getPhotoUrl() != null) {
                                  currentUser.avatarPhoto_url = user.getPhotoUrl().toString();
                              }
                              getDatabase().getReference()
                                      .child(databasePrefix)
                                      .child("users")
                                      .child(user.getUid()).setValue(currentUser);
                              LogUtils.logDebug("ACKS_SDK", "registerUserProfile2Cloud done");
                          } else {
                              LogUtils.logError("ACKS_SDK", "registerUserProfile2Cloud failure!no current user found!");
                          }
                      }
                  }

                  @Override
                  public void onCancelled(DatabaseError databaseError) {
                      // Stops keeping this path synced once the read has been cancelled.
                      ref.keepSynced(false);
                  }
              }
        );
    }

    /**
     * Same as queryIwpById; the callback may get its answer synchronously from the cache.
     */
    public void getIwpById(String iwpId,ItemCallback callback) {
        LogUtils.logDebug("ACKS_SDK", "getIWPByID");
        queryIwpById(iwpId,callback);
    }
    /**
     * Returns the cached package for the saved wallpaper id. On a cache miss it starts a lookup
     * and returns null, so a later call can find the package once the lookup has filled the cache.
     */
    public IwpPackage getCurrentIwp() {
        String iwpId = appContext.getSharedPreferences("WALLPAPER", Context.MODE_PRIVATE).getString("IWP_ID","");
        IwpPackage iwp = null;
        if(iwpCache.containsKey(iwpId)){
            iwp = iwpCache.get(iwpId);
        } else {
            // The lookup has no callback; its only effect is to fill the cache.
            queryIwpById(iwpId,null);
        }
        return iwp;
    }

    /**
     * Returns the saved id at once and, as a side effect, starts a lookup that caches its package
     * if it is not cached yet.
     */
    public String getCurrentIwpId() {
        String iwpId = appContext.getSharedPreferences("WALLPAPER", Context.MODE_PRIVATE).getString("IWP_ID","");
        queryIwpById(iwpId,null);
        return iwpId;
    }

    /**
     * Cache hits answer synchronously. Misses read <prefix>/iwps/<iwpId> once, cache a found
     * package, and answer onItem or onCancel. Two misses for the same id before the first answer
     * each start their own read.
     */
    public void queryIwpById(final String iwpId, final ItemCallback callback) {
        if(iwpCache.containsKey(iwpId)){
            if(callback!=null)
                callback.onItem(iwpCache.get(iwpId));
        } else {
            LogUtils.logDebug("ACKS_SDK", "queryIWPByID:" + iwpId);
            final Query ref = getDatabase().getReference()
                    .child(databasePrefix)
                    .child("iwps")
                    .child(iwpId);
            // The node key becomes the package's UID, since it is not part of the stored value.
            ref.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot.exists()) {
                        LogUtils.logDebug("ACKS_SDK", "queryIWPByID found!");

                        String iwpId = dataSnapshot.getKey();
                        IwpPackage iwp = dataSnapshot.getValue(IwpPackage.class);
                        iwp.UID = iwpId;
                        //Add to cache:
                        iwpCache.put(iwpId, iwp);
                        LogUtils.logDebug("ACKS_SDK", "queryIWPByID iwp title:" + iwp.title);
                        if (callback != null) {
                            callback.onItem(iwp);
                        }
                    } else {
                        LogUtils.logError("ACKS_SDK", "queryIWPByID failure! no iwp found");
                        if (callback != null) {
                            callback.onCancel();
                        }
                    }
                    // Both outcomes end by turning off syncing for this path.
                    ref.keepSynced(false);
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    LogUtils.logError("ACKS_SDK", "queryIWPByID failure! databaseError," + databaseError.toString());
                    if (callback != null) {
                        callback.onCancel();
                    }
                    ref.keepSynced(false);
                }
            });
        }
    }



    /**
     * Adapts queryIwpById to the IwpCallback interface; callback must be non-null because both
     * branches call it.
     */
    public void queryIwp(String iwpId, final IwpCallback callback) {
        queryIwpById(iwpId, new ItemCallback() {
            @Override
            public void onItem(IwpPackage iwpPkg) {
                callback.handleIwpResult(iwpPkg);
            }

            @Override
            public void onCancel() {
                callback.handleIwpError();
            }
        });
    }

    /**
     * Reads every package node, caches each one, and hands the callback a new table of them. An
     * empty or absent node gives an empty table. callback must be non-null.
     */
    public void queryAllIwps(final IwpQueryCallback callback) {
        getDatabase().getReference()
                .child(databasePrefix)
                .child("iwps").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Hashtable<String, IwpPackage> iwps = new Hashtable<>();
                for (DataSnapshot child : dataSnapshot.getChildren()) {
                    IwpPackage iwp = child.getValue(IwpPackage.class);
                    iwp.UID = child.getKey();
                    // Every package read here also refreshes the shared cache, replacing older
                    // entries with the same key.
                    iwpCache.put(child.getKey(), iwp);
                    iwps.put(child.getKey(), iwp);
                }
                callback.handleQueryAllIWPsResult(iwps);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                LogUtils.logError("ACKS_SDK", "queryAllIwps failure! databaseError," + databaseError.toString());
                callback.handleQueryAllIWPsError();
            }
        });
    }

    /**
     * Reads all banner nodes and answers with them sorted by sequence, largest first. An empty or
     * absent node and a database error both end in onFailure.
     */
    public void queryBanners(final ListCallback callback){

        final Query ref = getDatabase().getReference()
                .child(databasePrefix)
                .child("banners");
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    LogUtils.logDebug("ACKS_SDK", "queryBanners found!");
                    List<Banner2> banners = new ArrayList<Banner2>();
                    for (DataSnapshot child : dataSnapshot.getChildren()) {
                        Banner2 banner = child.getValue(Banner2.class);
                        banners.add(banner);
                    }
                    // newest sequence first
                    Collections.sort(banners,new Comparator<Banner2>() {
                        @Override
                        public int compare(Banner2 lhs, Banner2 rhs) {
                            return compareBanners(lhs, rhs);
                        }
                        public int compareBanners(Banner2 lhs, Banner2 rhs){
                            // The arguments are swapped, so sequences 1, 5 and 3 come out as 5, 3,
                            // 1.
                            return rhs.sequence.compareTo(lhs.sequence);
                        }
                    });
                    if (callback != null) {
                        callback.onList(banners);
                    }
                } else {
                    // An empty banners node is reported the same way as a database error.
                    LogUtils.logError("ACKS_SDK", "queryBanners failure! no author found");
                    if (callback != null) {
                        callback.onFailure();
                    }
                }
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
                LogUtils.logError("ACKS_SDK", "queryBanners failure! databaseError," + databaseError.toString());
                if (callback != null) {
                    callback.onFailure();
                }
            }
        });
    }
    /**
     * Holds the backgrounds from the last successful read, keyed by node key, and is replaced as a
     * whole on each read.
     */
    private BackgroundConfig backgroundConfig = new BackgroundConfig();

    /**
     * The server backgrounds as the last query read them; empty before the first.
     */
    public BackgroundConfig getConfig() {
        return backgroundConfig;
    }

    /**
     * Reads <prefix>/backgrounds into the config and answers the listener once, with the
     * backgrounds the config did not hold before, by sequence.
     */
    public void addQueryListener(final BackgroundQueryListener listener) {
        getDatabase().getReference()
                .child(databasePrefix)
                .child("backgrounds").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // read collects every background this time; added collects only those whose keys
                // the config did not hold before.
                HashMap<String, Background> read = new HashMap<>();
                ArrayList<Background> added = new ArrayList<>();
                for (DataSnapshot child : dataSnapshot.getChildren()) {
                    Background bg = child.getValue(Background.class);
                    read.put(child.getKey(), bg);
                    if (!backgroundConfig.backgrounds.containsKey(child.getKey())) {
                        added.add(bg);
                    }
                }
                // The config map is replaced, not merged: with {a, b} held before and {b, c, d}
                // read now, the config becomes {b, c, d}, added is [c, d], and a disappears
                // without being reported.
                backgroundConfig.backgrounds = read;
                Collections.sort(added, new Comparator<Background>() {
                    @Override
                    public int compare(Background lhs, Background rhs) {
                        // Ascending by sequence, so the new backgrounds reach the listener
                        // smallest sequence first.
                        return lhs.sequence.compareTo(rhs.sequence);
                    }
                });
                listener.onQueryBackgroundResult(added);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                LogUtils.logError("ACKS_SDK", "queryBackgrounds failure! databaseError," + databaseError.toString());
                listener.onQueryBackgroundError();
            }
        });
    }

    /**
     * Same pattern as queryIwpById: a cache hit answers synchronously, and a miss reads
     * <prefix>/authors/<authorId> once, caches the author when found, and otherwise reports an
     * error.
     */
    public void queryAuthorById(final String authorId, final AuthorCallback callback){
        if(authorCache.containsKey(authorId)){
            if(callback!=null)
                callback.handleQueryAuthorResult(authorCache.get(authorId));
        } else {
            LogUtils.logDebug("ACKS_SDK", "queryAuthorByID:" + authorId);
            final Query ref = getDatabase().getReference()
                    .child(databasePrefix)
                    .child("authors")
                    .child(authorId);
            ref.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot.exists()) {
                        LogUtils.logDebug("ACKS_SDK", "queryauthorID found!");

                        String authorKey = dataSnapshot.getKey();
                        Developer author = dataSnapshot.getValue(Developer.class);
                        //Add to cache:
                        authorCache.put(authorKey, author);
                        LogUtils.logDebug("ACKS_SDK", "queryauthorID author name:" + author.name);
                        if (callback != null) {
                            callback.handleQueryAuthorResult(author);
                        }
                    } else {
                        LogUtils.logError("ACKS_SDK", "queryAuthorByID failure! no author found");
                        if (callback != null) {
                            callback.handleQueryAuthorError();
                        }
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    LogUtils.logError("ACKS_SDK", "queryAuthorByID failure! databaseError," + databaseError.toString());
                    if (callback != null) {
                        callback.handleQueryAuthorError();
                    }
                }
            });
        }
    }
    /**
     * Stores the table reference as given.
     */
    public void setIwpsForFragment(Hashtable<String,IwpPackage> iwps){
        LogUtils.logDebug("ACKS_SDK","setIWPsByAnmieFragment");
        this.iwpsForFragment = iwps;
    }
    public Hashtable<String,IwpPackage> getIwpsForFragment(){
        LogUtils.logDebug("ACKS_SDK","getIWPsByAnmieFragment");
        return this.iwpsForFragment;
    }


    /**
     * commit writes synchronously, so the new date is stored before getLastDailyUseDate can next
     * read it.
     */
    private void saveLastDailyUseDate(Long date) {
        LogUtils.logDebug("ACKS_SDK","saveLastDailyUseDate:"+date);
        dailyUsePrefs = appContext.getSharedPreferences("DAILY_USE_STATE",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor =  dailyUsePrefs.edit();
        editor.putLong("KEY_LAST_DAILY_USE", date);
        editor.commit();
    }
    /**
     * Returns -1 when no date was ever saved; checkDailyUse and the connect callback treat that as
     * a first run.
     */
    private Long getLastDailyUseDate() {
        dailyUsePrefs = appContext.getSharedPreferences("DAILY_USE_STATE",Context.MODE_PRIVATE);
        Long date = dailyUsePrefs.getLong("KEY_LAST_DAILY_USE", -1L);
        return date;
    }

    /**
     * Adds increment to three achievements through the connected games client, one
     * incrementImmediate call for each.
     */
    private void incrementOldFriendsAchievement(int increment){
        LogUtils.logDebug("ACKS_SDK","increment_oldfriends_achievement");
        // When isConnected() is false, nothing is incremented and only a line is logged. Otherwise the same
        // increment goes to three achievements, each with its own result handler.
        if (gameApiClient.isConnected()) {
            //I see you again
            Games.Achievements.incrementImmediate(gameApiClient,appContext.getString(R2.string.See_u_again),increment).setResultCallback(new ResultCallback<Achievements.UpdateAchievementResult>() {
                @Override
                public void onResult(Achievements.UpdateAchievementResult increment_oldfriends_achievementResult) {
                    // Each result code only picks a log line; nothing else acts on it.
                    if (increment_oldfriends_achievementResult.getStatus().getStatusCode() == 3003) {
                        LogUtils.logDebug("ACKS_SDK", "Games.Achievements unlock See_u_again!!!");
                    } else if (increment_oldfriends_achievementResult.getStatus().getStatusCode() == 0) {
                        LogUtils.logDebug("ACKS_SDK", "Games.Achievements.increment old friends successfully");
                    } else if (increment_oldfriends_achievementResult.getStatus().getStatusCode() == 3002) {
                        LogUtils.logWarning("ACKS_SDK", "Games.Achievements.increment old friends fail");
                    } else {
                        LogUtils.logWarning("ACKS_SDK", "Games.Achievements.increment old friends fail,result Code:" + increment_oldfriends_achievementResult.getStatus().getStatusCode());
                    }
                }

            });

            //old friend
            Games.Achievements.incrementImmediate(gameApiClient,appContext.getString(R2.string.Old_Friend),increment).setResultCallback(new ResultCallback<Achievements.UpdateAchievementResult>() {
                @Override
                public void onResult(Achievements.UpdateAchievementResult increment_oldfriends_achievementResult) {
                    if (increment_oldfriends_achievementResult.getStatus().getStatusCode() == 3003) {
                        LogUtils.logDebug("ACKS_SDK", "Games.Achievements unlock old friends!!!");
                    } else if (increment_oldfriends_achievementResult.getStatus().getStatusCode() == 0) {
                        LogUtils.logDebug("ACKS_SDK", "Games.Achievements.increment old friends successfully");
                    } else if (increment_oldfriends_achievementResult.getStatus().getStatusCode() == 3002) {
                        LogUtils.logWarning("ACKS_SDK", "Games.Achievements.increment old friends fail");
                    } else {
                        LogUtils.logWarning("ACKS_SDK", "Games.Achievements.increment old friends fail,result Code:" + increment_oldfriends_achievementResult.getStatus().getStatusCode());
                    }
                }

            });

            //fans
            Games.Achievements.incrementImmediate(gameApiClient,appContext.getString(R2.string.OvOy_Fans),increment).setResultCallback(new ResultCallback<Achievements.UpdateAchievementResult>() {
                @Override
                public void onResult(Achievements.UpdateAchievementResult increment_oldfriends_achievementResult) {
                    if (increment_oldfriends_achievementResult.getStatus().getStatusCode() == 3003) {
                        LogUtils.logDebug("ACKS_SDK", "Games.Achievements unlock Example_Fans!!!");
                    } else if (increment_oldfriends_achievementResult.getStatus().getStatusCode() == 0) {
                        LogUtils.logDebug("ACKS_SDK", "Games.Achievements.increment old friends successfully");
                    } else if (increment_oldfriends_achievementResult.getStatus().getStatusCode() == 3002) {
                        LogUtils.logWarning("ACKS_SDK", "Games.Achievements.increment old friends fail");
                    } else {
                        LogUtils.logWarning("ACKS_SDK", "Games.Achievements.increment old friends fail,result Code:" + increment_oldfriends_achievementResult.getStatus().getStatusCode());
                    }
                }

            });

        } else {
            LogUtils.logDebug("ACKS_SDK","mGameHelper4WallpaperService is not connected");
        }
    }
    /**
     * Connects the games client only when the stored date differs from today's. That includes a
     * first run, where the stored value is -1, so on a day already counted it does nothing.
     */
    public void checkDailyUse(){
        Long lastCheckDate = getLastDailyUseDate();
        // The string from DateUtils.todayDateString must be made only of digits, since it is
        // parsed as a long.
        Long currentDate = Long.valueOf(DateUtils.todayDateString());
        LogUtils.logDebug("ACKS_SDK","checkDailyUse,currentDate:"+currentDate+",lastCheckDate:"+lastCheckDate + ",compareTo:"+currentDate.compareTo(lastCheckDate));
        if(currentDate.compareTo(lastCheckDate)!=0){
            LogUtils.logDebug("ACKS_SDK","currentDate != lastCheckDate");
            connectGameApi();
        }else {
            LogUtils.logDebug("ACKS_SDK","currentDate = lastCheckDate");
        }
    }
    /**
     * Answers with the local clock corrected by the offset Firebase publishes at
     * .info/serverTimeOffset.
     */
    public void fetchServerTime(final TimeCallback callback){
        final Query offsetRef = getDatabase().getReference(".info/serverTimeOffset");
        offsetRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // The offset is in milliseconds and may be negative: a local time of 1,000,000
                // with an offset of -2,500 gives 997,500. The offsetDays log truncates, so an
                // offset of a day and a half logs as 1.
                double offset = snapshot.getValue(Double.class);
                long estimatedServerTimeMs = (long)(System.currentTimeMillis() + offset);

                if (databasePrefix.equals("dev")) {
                    LogUtils.logDebug("ACKS_SDK", "estimatedServerTimeMs:" + estimatedServerTimeMs + ",offset:" + offset + ",offsetDays:" + (int)(offset/86400000));
                }
                callback.onTime(estimatedServerTimeMs);
            }
            @Override
            public void onCancelled(DatabaseError error) {
                // On cancel the callback is not called, so callers get no answer at all.
                System.err.println("Listener was cancelled");
            }
        });
    }

    /**
     * Why a redeem request gave no code.
     */
    public enum RedeemError {
        /**
         * These are the reasons a RedeemListener can receive.
         */
        ERROR_NETWORK, ERROR_NOT_APPLY, ERROR_NEED_LOGIN, ERROR_NOT_SUPPORT_REDEEM, ERROR_WRONG_APP_VERSION,
        ERROR_COUPON_EXPIRED, ERROR_COUPON_SOLD_OUT
    }

    /**
     * Exactly one of the two methods is called for each redeemCode call.
     */
    public interface RedeemListener {
        void onCode(String code);
        void onError(RedeemError error);
    }

    /**
     * Gives the signed-in, not anonymous, user a code of <prefix>/redeem_codes/<campaignId>: before
     * closing_time one key of codes moves to redeemed/<uid>. A user who has a code gets it again.
     */
    public void redeemCode(String campaignId, final RedeemListener listener) {
        // A missing or anonymous user gets ERROR_NEED_LOGIN synchronously, before any database
        // access.
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null || user.isAnonymous()) {
            listener.onError(RedeemError.ERROR_NEED_LOGIN);
            return;
        }
        final String uid = user.getUid();
        // The transaction covers the whole campaign node, so taking a code and recording it under
        // redeemed happen together. Two users who commit at the same time cannot receive the same
        // code.
        getDatabase().getReference()
                .child(databasePrefix)
                .child("redeem_codes")
                .child(campaignId).runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                // Firebase may first run this on a locally cached or null value and run it again
                // with the server value. A null value just returns success unchanged, and the
                // rerun with the server data takes a code.
                Map<String, Object> campaign = mutableData.getValue(Map.class);
                if (campaign != null && campaign.get("codes") instanceof Map && !isPast(campaign.get("closing_time"))) {
                    Map<String, Object> redeemed = campaign.get("redeemed") instanceof Map
                            ? (Map<String, Object>) campaign.get("redeemed") : new HashMap<String, Object>();
                    // A user who already has a code is left unchanged, so onComplete finds their
                    // old code and returns it again.
                    if (!redeemed.containsKey(uid)) {
                        Map<String, Object> codes = (Map<String, Object>) campaign.get("codes");
                        // Takes whichever key the map's iterator yields first; the order of codes
                        // is not specified, so any remaining code may be handed out.
                        String code = codes.keySet().iterator().next();
                        codes.remove(code);
                        redeemed.put(uid, code);
                        campaign.put("redeemed", redeemed);
                        mutableData.setValue(campaign);
                    }
                }
                // When any condition fails, the data is returned unchanged, so the transaction
                // succeeds without writing.
                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {
                if (databaseError != null) {
                    LogUtils.logError("ACKS_SDK", "redeemCode failure! databaseError," + databaseError.toString());
                    listener.onError(RedeemError.ERROR_NETWORK);
                    return;
                }
                // The answer comes from the final snapshot, not from the transaction's local
                // variables, so a user's earlier code is found the same way as a new one.
                String code = dataSnapshot.child("redeemed").child(uid).getValue(String.class);
                // Checks run in this order: no node means the campaign has no redeem data, a code
                // for this uid wins next, then a past closing_time, and anything else counts as
                // sold out. For example, a node with a future closing time, no code for this user
                // and no codes left gives ERROR_COUPON_SOLD_OUT.
                if (!dataSnapshot.exists()) {
                    listener.onError(RedeemError.ERROR_NOT_SUPPORT_REDEEM);
                } else if (code != null) {
                    listener.onCode(code);
                } else if (isPast(dataSnapshot.child("closing_time").getValue())) {
                    listener.onError(RedeemError.ERROR_COUPON_EXPIRED);
                } else {
                    listener.onError(RedeemError.ERROR_COUPON_SOLD_OUT);
                }
            }
        });
    }

    /**
     * A missing or non-numeric value is never past. With a closing time of 5,000 and a current
     * time of 6,000 this returns true.
     */
    private static boolean isPast(Object timeMs) {
        return timeMs instanceof Number && System.currentTimeMillis() > ((Number) timeMs).longValue();
    }

    /**
     * A caller may get onEmpty alone, or one or both of onTitle and onCover.
     */
    public interface DetailListener {
        void onEmpty();
        void onTitle(String title);
        void onCover(String cover);
    }

    public interface RecordsListener {
        void onLoaded(ArrayList<mobi.zalmelin.iwpbn.sdk.model.DrawRecord> records);
    }

    public interface PrizeInfoListener {
        void onLoaded(mobi.zalmelin.iwpbn.sdk.model.PrizeInfo info);
    }

    /**
     * Every lucky-draw read is built under <prefix>/lucky_draws/<eventId>.
     */
    private DatabaseReference luckyDrawRef(String eventId) {
        return getDatabase().getReference().child(databasePrefix).child("lucky_draws").child(eventId);
    }

    /**
     * Reads title (HTML) and cover (image url) of <prefix>/lucky_draws/<eventId>/detail.
     */
    public void loadDetail(String eventId, final DetailListener listener) {
        // An empty or null event id answers onEmpty synchronously, without touching the database.
        if (TextUtils.isEmpty(eventId)) {
            listener.onEmpty();
            return;
        }
        luckyDrawRef(eventId).child("detail").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (!dataSnapshot.exists()) {
                    listener.onEmpty();
                    return;
                }
                // Title and cover are reported independently, so a detail node holding neither
                // field triggers no callback at all.
                if (dataSnapshot.child("title").exists())
                    listener.onTitle(dataSnapshot.child("title").getValue(String.class));
                if (dataSnapshot.child("cover").exists())
                    listener.onCover(dataSnapshot.child("cover").getValue(String.class));
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                listener.onEmpty();
            }
        });
    }

    /**
     * The signed-in user's wins in the event (records/<uid>), newest first; empty when signed out.
     */
    public void loadRecords(String eventId, final RecordsListener listener) {
        // The list is created up front so the signed-out case, the empty-id case and the error
        // case all answer with a list; these get an empty one.
        final ArrayList<mobi.zalmelin.iwpbn.sdk.model.DrawRecord> records = new ArrayList<>();
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null || TextUtils.isEmpty(eventId)) {
            listener.onLoaded(records);
            return;
        }
        // The server returns records in ascending received_time order, and records with no
        // received_time come first.
        luckyDrawRef(eventId).child("records").child(user.getUid()).orderByChild("received_time")
                .addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                for (DataSnapshot record : dataSnapshot.getChildren()) {
                    // Inserting each record at the front reverses that order, so the newest record
                    // ends up first and records without a time end up last.
                    records.add(0, record.getValue(mobi.zalmelin.iwpbn.sdk.model.DrawRecord.class));
                }
                listener.onLoaded(records);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                listener.onLoaded(records);
            }
        });
    }

    /**
     * Reads prize_pool/<prizeId> of the event; nothing is answered for a prize that is not there.
     */
    public void loadPrizeInfo(String eventId, String prizeId, final PrizeInfoListener listener) {
        // When the prize node is absent or the read is cancelled, the listener is never called; a
        // cancelled read is only logged.
        luckyDrawRef(eventId).child("prize_pool").child(prizeId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists())
                    listener.onLoaded(dataSnapshot.getValue(mobi.zalmelin.iwpbn.sdk.model.PrizeInfo.class));
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                LogUtils.logError("ACKS_SDK", "loadPrizeInfo failure! databaseError," + databaseError.toString());
            }
        });
    }

    /**
     * Built on the first connectGameApi call and kept for later ones. onConnected disconnects it
     * once the daily check is done.
     */
    private GoogleApiClient gameApiClient;
    private void connectGameApi() {
        // The client is built once and reused; later calls only run connect() on the existing one.
        if(gameApiClient ==null)
            {
                // The connection callbacks carry the whole daily check: on connect, server time is
                // fetched, the day count since the last saved date is worked out, achievements are
                // raised, and the client is disconnected.
                gameApiClient = new GoogleApiClient.Builder(appContext)
                        .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                            @Override
                            public void onConnectionSuspended(int i) {
                                LogUtils.logDebug("ACKS_SDK", "mGoogleApiClientToWallpaper onConnectionSuspended(): attempting to connect");
                            }

                            @Override
                            public void onConnected(Bundle bundle) {
                                LogUtils.logDebug("ACKS_SDK", "mGoogleApiClientToWallpaper() onConnected");

                                // Server time is used instead of the device clock, so changing the
                                // phone's date does not change the count.
                                fetchServerTime(new TimeCallback() {
                                    @Override
                                    public void onTime(long serverTime) {
                                        Calendar c = Calendar.getInstance();
                                        c.setTimeInMillis(serverTime);
                                        // Formats the server time as a yyyyMMdd number in the
                                        // device's default time zone, the same form in which the
                                        // last date is stored.
                                        SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat("yyyyMMdd");
                                        Date currentServerDate = c.getTime();
                                        Long currentServerDateL = Long.valueOf(simpleDateFormat2.format(currentServerDate));
                                        Long lastCheckDateL = getLastDailyUseDate();
                                        Date localLC = c.getTime();
                                        try {
                                            // If the stored value cannot be parsed, as with -1,
                                            // localLC keeps the current server date, which would
                                            // give a difference of zero days.
                                            localLC = simpleDateFormat2.parse(String.valueOf(lastCheckDateL));
                                        } catch (ParseException e) {
                                            e.printStackTrace();
                                        }
                                        LogUtils.logDebug("ACKS_SDK", "currentServerDate:" + currentServerDateL + ",lastCheckDateL:" + lastCheckDateL  );
                                        //save the current date,
                                        if (lastCheckDateL == -1) {
                                            // On a first run, only today's date is stored, so no
                                            // achievement is raised on the first day.
                                            saveLastDailyUseDate(currentServerDateL);
                                        } else {
                                            // Achievements go up by the full day count since the
                                            // last saved date, and the date is saved only when
                                            // that count is positive. Running again on the same
                                            // server day therefore adds nothing.
                                            int betweenDays = DateUtils.daysBetween(localLC, currentServerDate);
                                            if (betweenDays > 0) {
                                                    incrementOldFriendsAchievement(betweenDays);
                                                    saveLastDailyUseDate(currentServerDateL);
                                                    LogUtils.logDebug("ACKS_SDK", "increment_oldfriends_achievement:" + betweenDays);
                                                }
                                            }
                                            // Disconnects after the check, whatever branch ran. It
                                            // runs only if fetchServerTime answered, since a
                                            // cancelled fetch never calls onTime.
                                            gameApiClient.disconnect();

                                    }
                                });
                            }
                        })
                        .addApi(Games.API)
                        .addScope(Games.SCOPE_GAMES)
                        .build();
                gameApiClient.connect();
        } else {
            gameApiClient.connect();
        }
    }
}
