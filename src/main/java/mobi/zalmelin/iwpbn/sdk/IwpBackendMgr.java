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
     * These statics are set by init and read by the private constructor and by all database paths.
     */
    private static String databasePrefix;
    private static FirebaseDatabase firebaseDatabase;
    private static IwpBackendMgr instance = null;
    private static Context appContext = null;
    private Hashtable<String,IwpPackage> iwpsForFragment;
    ChildEventListener campaignListener;
    private DatabaseReference campaignsRef;
    private UserProfile currentUser;
    private List<Campaign> campaigns = new ArrayList<>();
    ArrayList<CampaignCallback> campaignCallbacks = new ArrayList<>();
    private Hashtable<String,IwpPackage> iwpCache = new Hashtable<>();
    private Hashtable<String,Developer> authorCache = new Hashtable<>();
    private Hashtable<String,Banner2> bannerCache = new Hashtable<>();
    /**
     * "" means no campaigns are being pulled; the pull and suspend methods treat it as "nothing to
     * do".
     */
    private String currentIwpId = "";
    public boolean campaignPulling = true;
    /**
     * These key names are shared by the read side (queryFacebookId, queryCustomizeIwp) and the
     * write side (saveUserData, setPublicIwp), so renaming one breaks the other.
     */
    private String publicIwpKey = "isPublicIWP";
    private String facebookIdKey = "facebook_id";
    private String personLevelKey = "people_person_level";
    private String currentIwpIconKey = "currentIWPIcon";
    private String currentIwpIdKey = "currentIWPID";
    private String currentIwpNameKey = "currentIWPName";
    private String authorIdKey = "author_id";
    private String iwpTypeKey = "iwp_type";
    private SharedPreferences dailyUsePrefs = null;
    private String locale;
    private int screenDpi;
    private String deviceName;

    /**
     * init must have run first: the constructor reads appContext resources and databasePrefix.
     * Missing context is only logged here, not stopped.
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
        // Both values are static and are read later by the constructor and by every database path.
        databasePrefix = dbPrefix;
        appContext = applicationContext;
        if(instance==null){
        }
        return instance;
    }

    public boolean isDev(){
        // Needs databasePrefix from init; a null prefix throws here.
        return databasePrefix.equals("dev");
    }

    /**
     * Synchronized so that two threads cannot both create and set up firebaseDatabase.
     */
    public static synchronized FirebaseDatabase getDatabase() {
        if (firebaseDatabase == null) {
            firebaseDatabase = FirebaseDatabase.a();
            try {
                // An exception from this setup call is printed and ignored; the instance is still
                // cached and returned.
                firebaseDatabase.a(true);
            } catch(Exception ex){
                ex.printStackTrace();
            }
        }
        // This runs on every call, not only when the instance is first created.
        firebaseDatabase.c();
        return firebaseDatabase;
    }

    private DatabaseReference getCampaignsRef(){
        if(campaignsRef==null){
            // Built once with the prefix in effect at that moment. A later init with another
            // prefix does not change this reference.
            campaignsRef = getDatabase().b().a(databasePrefix).a("campaigns");
        }
        return campaignsRef;
    }

    public void startPulling(){
        startCampaignPulling(getCurrentIwpId());
    }

    /**
     * An empty iwpID only sets campaignPulling and changes nothing else.
     */
    public void startCampaignPulling(String iwpID){
        LogUtils.logDebug("ACKS_SDK","startCampaignPulling, iwpID:"+iwpID);
        campaignPulling = true;
        if(!TextUtils.isEmpty(iwpID)) {
            // Called for its side effect. The first time, it goes through getDatabase(), so
            // firebaseDatabase is non-null before the static connection calls below use it.
            getCampaignsRef();
            DatabaseReference.c();//start connection
            firebaseDatabase.c();
            LogUtils.logDebug("ACKS_SDK","db connection goOnline()");
            // Pulling the same id again only reconnects. The listener and the campaigns list are
            // left as they are; they are replaced only when the id changes.
            if (!currentIwpId.equals(iwpID)) {
                LogUtils.logDebug("ACKS_SDK","add new campaign listener, iwpID:"+iwpID);
                campaigns.clear();
                if (campaignListener != null) {
                    // This call targets the node of the previous currentIwpId, so it must run
                    // before currentIwpId is overwritten below. Swap the two and it would target
                    // the new id instead.
                    getCampaignsRef().a(currentIwpId).b(campaignListener);
                }
                currentIwpId = iwpID;
                queryCloudCampaignList();
            }
        }
    }
    /**
     * campaignPulling is always cleared, but the connection calls run only when an id is being
     * pulled.
     */
    public void suspendCampaignPulling(){
        LogUtils.logDebug("ACKS_SDK","suspendCampaignPulling");
        this.campaignPulling = false;
        if(!TextUtils.isEmpty(currentIwpId)) {
            // Same reason as in startCampaignPulling: this ensures firebaseDatabase has been
            // created before d() is called on it.
            getCampaignsRef();
            DatabaseReference.b();//stop connection
            firebaseDatabase.d();
            LogUtils.logDebug("ACKS_SDK","db connection goOffline()");
        }
    }
    /**
     * Locale, dpi and device name are captured once here and never refreshed.
     */
    private IwpBackendMgr(final Context applicationContext ,final String dbPrefix){
        this.databasePrefix = dbPrefix;
        this.appContext = applicationContext;

        locale = getSystemLocale();
        screenDpi = getScreenDpi();
        // Brand and model are joined with no separator.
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
    private String getSystemLocale() {
        // Uses the system configuration, not the app's resources, so an app-level locale override
        // does not show here. toString gives forms like "en_US".
        return Resources.getSystem().getConfiguration().locale.toString();
    }

    private int getScreenDpi(){
        int result=0;
        final DisplayMetrics metrics=appContext.getResources().getDisplayMetrics();
        // Only densityDpi is returned.
        result=metrics.densityDpi;

        final float scaledDensity = metrics.xdpi;
        final float scaledDensityY = metrics.ydpi;

        return result;
    }
    public void addCampaignCallback(CampaignCallback callback){
        LogUtils.logDebug("ACKS_SDK","=========addCampaignCallbackListener,"+callback.getClass().getName());
        String curIwpId = getCurrentIwpId();
        // A change of stored wallpaper id since the last pull drops all earlier callbacks. The
        // same callback added twice is kept twice and is called twice.
        if(!this.currentIwpId.equals(curIwpId)){
            campaignCallbacks.clear();
        }
        campaignCallbacks.add(callback);
    }
    public Context getContext(){
        return appContext;
    }
    public void queryCloudCampaignList(){
        LogUtils.logDebug("ACKS_SDK","=========queryCloudCampaignListAsync , from firebase ver:"+databasePrefix+",currentIWPID:"+currentIwpId);

        if(!TextUtils.isEmpty(currentIwpId)){
            // One listener object is created and reused for every id.
            if (campaignListener == null){
                campaignListener = new ChildEventListener() {
                    private void handleCampaign(Campaign campaign){
                        // The campaign goes in at index 0 before any check. The list is therefore
                        // newest-received first, and it also keeps expired campaigns and any that
                        // fail further down.
                        campaigns.add(0,campaign);
                        // If converting opening_time or closing_time throws, the catch in the add
                        // handler logs it. The campaign stays in campaigns but reaches no callback
                        // and no history record.
                        Date campaignOpeningDate = new Date(Long.valueOf(campaign.opening_time));
                        Date campaignClosingDate = new Date(Long.valueOf(campaign.closing_time));
                        Date today = new Date();
                        SimpleDateFormat format= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        LogUtils.logDebug("ACKS_SDK","receive campaign: " + campaign.title + " starting="+format.format(campaignOpeningDate) + " closing= "+format.format(campaignClosingDate));
                        // Only the closing time is tested, so a campaign whose closing time equals
                        // now still passes. The opening time is only logged, so a campaign that
                        // has not opened yet is delivered too.
                        if(today.getTime()>campaignClosingDate.getTime()){
                            LogUtils.logDebug("ACKS_SDK","campaign expired");
                        } else {
                            if (FirebaseAuth.a().b() != null){
                                recordReceivedCampaign(campaign.UID,campaign,getCurrentIwpId());
                            }
                            LogUtils.logDebug("ACKS_SDK","firebaseuid=" + getCurrentUser().firebase_user_uid);
                            // Read state is looked up once and applies to every registered
                            // callback alike. When there is no FirebaseAuth.a().b() it is always
                            // false, so every campaign counts as unread.
                            boolean isRead = isCampaignRead(campaign.UID,getCurrentIwpId());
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
                    @Override
                    public void a(DataSnapshot dataSnapshot, String s) {
                        try {
                            LogUtils.logDebug("ACKS_SDK", "campaign onChildAdded");
                            String cKey = dataSnapshot.d();
                            Campaign campaign = dataSnapshot.a(Campaign.class);
                            campaign.UID =cKey;
                            handleCampaign(campaign);
                        } catch (Exception e){
                            LogUtils.logDebug("LOG_TAG","onChildAdded exception,",e);
                        }
                    }

                    @Override
                    public void a(DataSnapshot dataSnapshot) {
                    }

                    @Override
                    public void b(DataSnapshot dataSnapshot, String s) {
                    }

                    @Override
                    public void a(DatabaseError databaseError) {
                    }

                    @Override
                    public void c(DataSnapshot dataSnapshot, String s) {

                    }
                };
            }
            getCampaignsRef().a(currentIwpId).a(1).a(campaignListener);
        }
    }

    public boolean isCampaignRead(String cid, String iwpID){
        FirebaseAuth fbAuth = FirebaseAuth.a();
        if(fbAuth.b()!=null) {
            SharedPreferences prefs = appContext.getSharedPreferences("campaign", Context.MODE_PRIVATE);
            // Example flag name: "read_c1``IWP`w9_by_" followed by the value from fbAuth.b().g().
            // Flags live only in the private "campaign" preferences of this device. When
            // fbAuth.b() is null this always reports unread.
            return prefs.getBoolean("read_"+buildCampaignKey(cid,iwpID) +"_by_" + fbAuth.b().g(), false);
        } else {
            return false;
        }
    }
    private void markCampaignRead(String cid, String iwpID){
        FirebaseAuth fbAuth = FirebaseAuth.a();
        if(fbAuth.b()!=null) {
            SharedPreferences prefs = appContext.getSharedPreferences("campaign", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            // Uses apply(), so the flag is written in the background. Nothing is written when
            // fbAuth.b() is null, so reads in that state are never remembered.
            editor.putBoolean("read_"+buildCampaignKey(cid,iwpID) +"_by_" + fbAuth.b().g(), true);
            editor.apply();
        }
    }
    public void recordReceivedCampaign(final String cid, final Campaign campaign, final String iwpID) {
        // No null check on FirebaseAuth.a().b() here. Callers must check it first, as
        // handleCampaign does.
        String userUid = FirebaseAuth.a().b().g();
        final String campaignKey = buildCampaignKey(cid,iwpID);
        Query ref = getDatabase().b()
                .a(databasePrefix)
                .a("users")
                .a(userUid)
                .a("campaign_history")
                .a(campaignKey)
                .a("title");

        ref.a(new ValueEventListener() {
                  @Override
                  public void a(DataSnapshot dataSnapshot) {

                      // History is written only when no title is stored under this key. The first
                      // receipt wins, and received_time keeps its first value when the campaign is
                      // delivered again.
                      if(dataSnapshot.b()==null){
                          Map<String, Object> map = new HashMap<>();
                          map.put("title", campaign.title);
                          map.put("opening_time", campaign.opening_time);
                          map.put("closing_time",campaign.closing_time);
                          map.put("iwp_id",iwpID);
                          // iwp_type comes from the wallpaper id stored in preferences, not from
                          // iwpID. It is left out while that package is not yet in iwpCache;
                          // getCurrentIwp then returns null and starts a fetch.
                          IwpPackage currentIwp = getCurrentIwp();
                          if(currentIwp!=null){
                              map.put("iwp_type", currentIwp.iwp_type);
                          }
                          map.put("received_time", (new Date()).getTime());
                          getDatabase().b()
                                  .a(databasePrefix)
                                  .a("users")
                                  .a(userUid)
                                  .a("campaign_history")
                                  .a(campaignKey).a(map);
                          LogUtils.logDebug("ACKS_SDK", "record received campaign: id=" +campaign.UID);
                      }
                  }

                  @Override
                  public void a(DatabaseError databaseError) {
                  }
              }
        );
    }
    public void queryFacebookId(String facebookId, final UserCallback callback, final Object passback){
        LogUtils.logDebug("ACKS_SDK","queryFacebookID IN:"+facebookId);
        Query ref = getDatabase().b()
                .a(databasePrefix)
                .a("users")
                .e(facebookIdKey).d(facebookId);
        // Keep sync local cache with server data
        ref.a(true);
        ref.a(new ValueEventListener() {
            @Override
            public void a(DataSnapshot dataSnapshot) {

                StringBuilder info = new StringBuilder("[queryFacebookID]");
                if(dataSnapshot.a()){
                    info.append(" queryFacebookID found.");
                    UserProfile u = new UserProfile();
                    // All matches write into the one UserProfile u, so with more than one user for
                    // this id the last child's values win.
                    for(DataSnapshot userSnapshot: dataSnapshot.e()){
                        if(userSnapshot.a(facebookIdKey).a()) {
                            u.facebook_id = (String)userSnapshot.a(facebookIdKey).b();
                        }else {
                            u.facebook_id ="";
                        }

                        if(userSnapshot.a(publicIwpKey).a()) {
                            u.isPublicIWP = (Boolean)userSnapshot.a(publicIwpKey).b();
                        }else {
                            // Defaults for missing fields: isPublicIWP true, people_person_level
                            // "1", and the other strings "". Fields not read here, such as
                            // firebase_user_uid, keep UserProfile's own defaults.
                            u.isPublicIWP = true;
                        }

                        if(userSnapshot.a(personLevelKey).a()) {
                            u.people_person_level = (String)userSnapshot.a(personLevelKey).b();
                        }else {
                            u.people_person_level = "1";
                        }

                        if(userSnapshot.a(currentIwpIconKey).a()) {
                            u.currentIWPIcon = (String)userSnapshot.a(currentIwpIconKey).b();
                        }else {
                            u.currentIWPIcon = "";
                        }
                        if(userSnapshot.a(currentIwpNameKey).a()) {
                            u.currentIWPName = (String)userSnapshot.a(currentIwpNameKey).b();
                        }else {
                            u.currentIWPName = "";
                        }

                        if(AppConfig.enabled) {
                            info.append(" user currentIWPName:" + u.currentIWPName +
                                            " currentIWPIcon:" + u.currentIWPIcon +
                                            " facebook_id:" + u.facebook_id +
                                            " people_person_level:" + u.people_person_level +
                                            " isPublicIWP:" + u.isPublicIWP
                            );
                        }
                    }
                    if(callback!=null){
                        callback.onResult(u, passback);
                    }

                } else {
                    info.append("queryFacebookID failure! no user found");
                    // No match and a database error (below) both end in onEmpty, so callers cannot
                    // tell them apart.
                    if(callback!=null)
                        callback.onEmpty();
                }

                LogUtils.logDebug("ACKS_SDK",info.toString());
            }

            @Override
            public void a(DatabaseError databaseError) {
                LogUtils.logError("ACKS_SDK","queryFacebookID failure! databaseError,"+databaseError.toString());
                if(callback!=null)
                    callback.onEmpty();
            }
        });
    }



    public void queryCustomizeIwp(final FeedbackCallback callback){
        LogUtils.logDebug("ACKS_SDK","queryCustomizeIwp IN");
        Query ref = getDatabase().b()
                .a(databasePrefix)
                .a("iwps")
                .e("sequence").c(-1000.0);
        // Keep sync local cache with server data
        ref.a(true);
        ref.a(new ValueEventListener() {
            @Override
            public void a(DataSnapshot dataSnapshot) {

                StringBuilder info = new StringBuilder("[queryCustomizeIwp]");
                if(dataSnapshot.a()){
                    info.append(" queryCustomizeIwp found.");
                    String currentIwpID = null;
                    IwpPackage currentIwp = new IwpPackage();
                    // A single IwpPackage is reused, so with several matches both the id and the
                    // fields come from the last child.
                    for(DataSnapshot userSnapshot: dataSnapshot.e()){
                        currentIwpID = userSnapshot.d();
                        if(userSnapshot.a(authorIdKey).a()) {
                            currentIwp.author_id = (String)userSnapshot.a(authorIdKey).b();
                        }else {
                            // Defaults when the child lacks them: author "admin", type "live2d".
                            currentIwp.author_id ="admin";
                        }

                        if(userSnapshot.a(iwpTypeKey).a()) {
                            currentIwp.iwp_type = (String)userSnapshot.a(iwpTypeKey).b();
                        }else {
                            currentIwp.iwp_type = "live2d";
                        }
                    }
                    LogUtils.logDebug("ACKS_SDK","queryCustomizeIwp:"+currentIwpID);
                    if(callback!=null){
                        callback.onFeedback(currentIwpID, currentIwp);
                    }

                } else {
                    info.append("queryCustomizeIwp failure! no user found");
                    // Both no match and a database error end in onStarted, never in onFeedback.
                    if(callback!=null)
                        callback.onStarted();
                }

                LogUtils.logDebug("ACKS_SDK",info.toString());
            }

            @Override
            public void a(DatabaseError databaseError) {
                LogUtils.logError("ACKS_SDK","queryCustomizeIwp failure! databaseError,"+databaseError.toString());
                if(callback!=null)
                    callback.onStarted();
            }
        });
    }


    public void onCampaignRead(String cid, String iwpID){
        LogUtils.logDebug("ACKS_SDK", "campaign is read: "+cid + " IWPID="+iwpID);
        //Increment campaign readcount by 1:
            if (FirebaseAuth.a().b() != null) {
                final String uid = FirebaseAuth.a().b().g();
                Query ref = getDatabase().b()
                        .a(databasePrefix)
                        .a("campaign_statistics")
                        .a(iwpID)
                        .a(cid)
                        .a("read_by")
                        .a(uid);

                ref.a(new ValueEventListener() {
                          @Override
                          public void a(DataSnapshot dataSnapshot) {
                              // read_count and the history flag are touched only when this uid has
                              // no read_by entry yet, so repeated reads by one user count once.
                              boolean isNew = dataSnapshot.b() == null;
                              if (isNew) {

                                  Map<String, Object> map = new HashMap<>();
                                  // read_by values are the string "true", not a boolean. The
                                  // is_read flag written further down is a boolean.
                                  map.put(uid, "true");
                                  getDatabase().b()
                                          .a(databasePrefix)
                                          .a("campaign_statistics")
                                          .a(iwpID)
                                          .a(cid)
                                          .a("read_by")
                                          .a(map);


                                  getDatabase().b()
                                          .a(databasePrefix)
                                          .a("campaign_statistics")
                                          .a(iwpID)
                                          .a(cid)
                                          .a("read_count")
                                          .a(new Transaction.Handler() {

                                              @Override
                                              public Transaction.Result a(MutableData mutableData) {
                                                  Long dailyActiveUsers = mutableData.a(Long.class);
                                                  // A missing counter starts at 1; otherwise it goes
                                                  // up by one, e.g. 4 becomes 5.
                                                  if (dailyActiveUsers == null) {
                                                      dailyActiveUsers = 1L;
                                                  } else {
                                                      dailyActiveUsers++;
                                                  }

                                                  mutableData.a(dailyActiveUsers);

                                                  return Transaction.a(mutableData);
                                              }

                                              @Override
                                              public void a(DatabaseError databaseError, boolean commited, DataSnapshot dataSnapshot) {
                                              }
                                          });

                                  String recordKey = IwpBackendMgr.buildCampaignKey(cid, iwpID);
                                  Map<String, Object> chMap = new HashMap<>();
                                  chMap.put("is_read", true);
                                  getDatabase().b()
                                          .a(databasePrefix)
                                          .a("users")
                                          .a(uid)
                                          .a("campaign_history")
                                          .a(recordKey).a(chMap);
                              }
                          }

                          @Override
                          public void a(DatabaseError databaseError) {
                          }

                      }
                );

                // These two lookups do not change anything. They broadcast the user's existing
                // like or dislike so listeners can show it for this campaign.
                Query likeRef = getDatabase().b()
                        .a(databasePrefix)
                        .a("campaign_statistics")
                        .a(iwpID)
                        .a(cid)
                        .a("like_by")
                        .a(uid);


                likeRef.a(new ValueEventListener() {
                            @Override
                            public void a(DataSnapshot dataSnapshot) {
                                boolean isExist = dataSnapshot.b() != null;
                                if (isExist) {
                                    appContext.sendBroadcast(new Intent("mobi.zalmelin.iwp.action.LIKE_CAMPAIGN_FINISH"));
                                }
                            }

                            @Override
                            public void a(DatabaseError databaseError) {
                            }

                        }
                );
                Query dislikeRef = getDatabase().b()
                        .a(databasePrefix)
                        .a("campaign_statistics")
                        .a(iwpID)
                        .a(cid)
                        .a("dislike_by")
                        .a(uid);

                dislikeRef.a(new ValueEventListener() {
                            @Override
                            public void a(DataSnapshot dataSnapshot) {
                                boolean isExist = dataSnapshot.b() != null;
                                if (isExist) {
                                    appContext.sendBroadcast(new Intent("mobi.zalmelin.iwp.action.DISLIKE_CAMPAIGN_FINISH"));
                                }
                            }

                            @Override
                            public void a(DatabaseError databaseError) {
                            }

                        }
                );
                // The local flag is set straight away, without waiting for any listener above.
                // isCampaignRead turns true even if none of the server writes happen.
                markCampaignRead(cid,iwpID);

            }
        }
    public static String buildCampaignKey(String cid,String iwpID){
        // Example: cid "c1" with iwpID "w9" gives "c1``IWP`w9". The same key is used for local
        // read flags and for users/<uid>/campaign_history, so both sides must keep this format.
        return cid + "``IWP`"+iwpID;
    }
    public String extractCampaignId(String recordKey) {
        String campaignId = recordKey==null ? "" : recordKey;
        // Only the first separator counts, so a cid that itself contains "``IWP`" comes back cut
        // short. A null key gives "", and a key with no separator comes back unchanged.
        int pos = campaignId.indexOf("``IWP`");
        if(pos!=-1){
            campaignId = campaignId.substring(0,pos);
        }
        return campaignId;
    }
    //if like = false means dislike.
    public void likeCampaign(final boolean like, String cid, final String iwpID){
        // Nothing is done when FirebaseAuth.a().b() is null. The opposite vote is removed first,
        // so one user ends up with at most one of like_by or dislike_by for a campaign.
        if (FirebaseAuth.a().b() != null) {
            final String uid = FirebaseAuth.a().b().g();

            //remove first:
            removeCampaignLike(!like,cid, iwpID);
            // like chooses both the marker path here ("like_by" or "dislike_by") and the counter
            // ("like_count" or "dislike_count") further down.
            final String c = like? "like_by" : "dislike_by";
            Query ref = getDatabase().b()
                    .a(databasePrefix)
                    .a("campaign_statistics")
                    .a(iwpID)
                    .a(cid)
                    .a(c)
                    .a(uid);

            ref.a(new ValueEventListener() {
                      @Override
                      public void a(DataSnapshot dataSnapshot) {
                          boolean isExist = dataSnapshot.b() != null;
                          // If this vote already exists, nothing is written, nothing is counted
                          // and no broadcast is sent.
                          if (!isExist) {

                              Map<String, Object> map = new HashMap<>();
                              map.put(uid, "true");
                              getDatabase().b()
                                      .a(databasePrefix)
                                      .a("campaign_statistics")
                                      .a(iwpID)
                                      .a(cid)
                                      .a(c)
                                      .a(map);


                              String k = like? "like_count":"dislike_count";
                              getDatabase().b()
                                      .a(databasePrefix)
                                      .a("campaign_statistics")
                                      .a(iwpID)
                                      .a(cid)
                                      .a(k)
                                      .a(new Transaction.Handler() {
                                          @Override
                                          public Transaction.Result a(MutableData mutableData) {
                                              Long dailyActiveUsers = mutableData.a(Long.class);
                                              if (dailyActiveUsers == null) {
                                                  dailyActiveUsers = 1L;
                                              } else {
                                                  dailyActiveUsers++;
                                              }

                                              mutableData.a(dailyActiveUsers);

                                              return Transaction.a(mutableData);
                                          }
                                          @Override
                                          public void a(DatabaseError databaseError, boolean commited, DataSnapshot dataSnapshot) {
                                              // The finish broadcast is sent whatever the outcome,
                                              // including when databaseError is set or commited is
                                              // false.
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
                      public void a(DatabaseError databaseError) {
                      }

                  }
            );
        }
    }

    /**
     * like selects which vote to take back: true removes a like, false removes a dislike.
     * likeCampaign calls this with the opposite of its own flag.
     */
    public void removeCampaignLike(final boolean like,String cid, final String iwpID){
        if (FirebaseAuth.a().b() != null) {
            final String uid = FirebaseAuth.a().b().g();
            final String c = like? "like_by" : "dislike_by";
            Query ref = getDatabase().b()
                    .a(databasePrefix)
                    .a("campaign_statistics")
                    .a(iwpID)
                    .a(cid)
                    .a(c)
                    .a(uid);
            ref.a(new ValueEventListener() {
                      @Override
                      public void a(DataSnapshot dataSnapshot) {
                          boolean isExist =  dataSnapshot.b() != null;

                          // With no existing entry nothing is removed, the counter is left alone
                          // and no broadcast is sent.
                          if (isExist) {
                              getDatabase().b()
                                      .a(databasePrefix)
                                      .a("campaign_statistics")
                                      .a(iwpID)
                                      .a(cid)
                                      .a(c)
                                      .a(uid).a();

                              String k = like?"like_count":"dislike_count";
                              getDatabase().b()
                                      .a(databasePrefix)
                                      .a("campaign_statistics")
                                      .a(iwpID)
                                      .a(cid)
                                      .a(k)
                                      .a(new Transaction.Handler() {
                                          @Override
                                          public Transaction.Result a(MutableData mutableData) {
                                              Long dailyActiveUsers = mutableData.a(Long.class);
                                              if (dailyActiveUsers == null) {
                                                  // A missing counter is stored as 0 instead of going
                                                  // to -1; otherwise it drops by one, e.g. 3 becomes
                                                  // 2.
                                                  dailyActiveUsers = 0L;
                                              } else {
                                                  dailyActiveUsers--;
                                              }
                                              mutableData.a(dailyActiveUsers);
                                              return Transaction.a(mutableData);
                                          }

                                          @Override
                                          public void a(DatabaseError databaseError, boolean commited, DataSnapshot dataSnapshot) {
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
                      public void a(DatabaseError databaseError) {
                      }

                  }
            );
        }
    }

    public void setPublicIwp(String uid,boolean value){
        Map<String, Object> map = new HashMap<>();
        map.put(publicIwpKey, value);

        getDatabase().b()
                .a(databasePrefix)
                .a("users")
                .a(uid).a(map);
    }

    public void saveUserData(UserProfile user){
        boolean isChange = false;
        StringBuilder info = new StringBuilder("[saveUserData]");
        Map<String, Object> map = new HashMap<>();
        // Only non-empty fields are sent; TextUtils.isEmpty also treats null as empty. A stored
        // field therefore cannot be cleared through this method.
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
        // When every field is empty nothing is written at all. user.firebase_user_uid has to be
        // set for the write to reach the right user node.
        if(isChange) {
            try {
                getDatabase().b()
                        .a(databasePrefix)
                        .a("users")
                        .a(user.firebase_user_uid).a(map);
            }catch(Exception ee){
                LogUtils.logError("ACKS_SDK","save user data fail,e = " + ee);
            }
        }
        if(AppConfig.enabled) {
            LogUtils.logInfo("ACKS_SDK", "isChange:" + isChange + info.toString());
        } else {
            LogUtils.logInfo("ACKS_SDK", "isChange:" + isChange );
        }
    }
    public void replyToCampaign(String cid, String iwpID,String message){
        // No null check on FirebaseAuth.a().b(). This must only be called while it is non-null.
        String uid = FirebaseAuth.a().b().g();
        Map<String, String> map = new HashMap<>();
        map.put(uid, message);
        Date currentLocalTime = Calendar.getInstance()
                .getTime();
        // Replies are keyed by device-local time to the second, with Locale.US so the digits are
        // ASCII. Two replies in the same second share a key.
        DateFormat date = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        String localTime = date.format(currentLocalTime);
        getDatabase().b()
                .a(databasePrefix)
                .a("campaign_statistics")
                .a(iwpID)
                .a(cid)
                .a("reply_by")
                .a(localTime)
                .a((Object) map);
        // Unlike likes, reply_count goes up on every call, including several replies from the same
        // user.
        getDatabase().b()
                .a(databasePrefix)
                .a("campaign_statistics")
                .a(iwpID)
                .a(cid)
                .a("reply_count")
                .a(new Transaction.Handler() {
                    @Override
                    public Transaction.Result a(MutableData mutableData) {
                        Long dailyActiveUsers = mutableData.a(Long.class);
                        if (dailyActiveUsers == null) {
                            dailyActiveUsers = 1L;
                        } else {
                            dailyActiveUsers++;
                        }

                        mutableData.a(dailyActiveUsers);

                        return Transaction.a(mutableData);
                    }

                    @Override
                    public void a(DatabaseError databaseError, boolean commited, DataSnapshot dataSnapshot) {

                    }
                });

    }

    /**
     * Never returns null; an empty profile is created on first use.
     */
    public UserProfile getCurrentUser(){
        if(currentUser==null){
            LogUtils.logDebug("ACKS_SDK","create/configure new user object!");
            currentUser = new UserProfile();
        }
        return currentUser;
    }
    public void setCurrentUser(UserProfile user) {
        this.currentUser = user;
    }

    public void registerUserProfile(final FirebaseUser user){
        if(databasePrefix.equals("dev")) {
            LogUtils.logDebug("ACKS_SDK", "registerUserProfile2Cloud:" + user.d() + ",uid:" + user.g());
        }
        Query ref = getDatabase().b()
                .a(databasePrefix)
                .a("users")
                .a(user.g());

        ref.a(new ValueEventListener() {
                  @Override
                  public void a(DataSnapshot dataSnapshot) {
                      // An existing user node is never overwritten here. Only a first sign-in
                      // writes currentUser.
                      if (dataSnapshot.a()) {
                          LogUtils.logDebug("ACKS_SDK", "pass registerUserProfile2Cloud since uid is already exist");
                      } else {
                          LogUtils.logDebug("ACKS_SDK", "registerUserProfile2Cloud new user");
                          // currentUser is read directly, not through getCurrentUser(), so
                          // setCurrentUser or getCurrentUser must have run earlier or nothing is
                          // written.
                          if(currentUser!=null){
                              currentUser.user_email = user.d();
                              currentUser.firebase_user_uid = user.g();
                              if (user.c() != null) {
                                  currentUser.avatarPhoto_url = user.c().toString();
                              }
                              getDatabase().b()
                                      .a(databasePrefix)
                                      .a("users")
                                      .a(user.g()).a(currentUser);
                              LogUtils.logDebug("ACKS_SDK", "registerUserProfile2Cloud done");
                          } else {
                              LogUtils.logError("ACKS_SDK", "registerUserProfile2Cloud failure!no current user found!");
                          }
                      }
                  }

                  @Override
                  public void a(DatabaseError databaseError) {
                      ref.a(false);
                  }
              }
        );
    }

    public void getIwpById(String iwpId,ItemCallback callback) {
        LogUtils.logDebug("ACKS_SDK", "getIWPByID");
        queryIwpById(iwpId,callback);
    }
    public IwpPackage getCurrentIwp() {
        String iwpId = appContext.getSharedPreferences("WALLPAPER", Context.MODE_PRIVATE).getString("IWP_ID","");
        IwpPackage iwp = null;
        // Returns only what is already cached. On a miss it starts a fetch and returns null; a
        // later call returns the package once the fetch has stored it.
        if(iwpCache.containsKey(iwpId)){
            iwp = iwpCache.get(iwpId);
        } else {
            queryIwpById(iwpId,null);
        }
        return iwp;
    }

    public String getCurrentIwpId() {
        String iwpId = appContext.getSharedPreferences("WALLPAPER", Context.MODE_PRIVATE).getString("IWP_ID","");
        // Every call also starts a lookup so the package is cached for getCurrentIwp. When the id
        // is already cached this costs nothing.
        queryIwpById(iwpId,null);
        return iwpId;
    }

    public void queryIwpById(final String iwpId, final ItemCallback callback) {
        // A cache hit calls back synchronously, before this method returns. A miss calls back
        // later from the database listener.
        if(iwpCache.containsKey(iwpId)){
            if(callback!=null)
                callback.onItem(iwpCache.get(iwpId));
        } else {
            LogUtils.logDebug("ACKS_SDK", "queryIWPByID:" + iwpId);
            final Query ref = getDatabase().b()
                    .a(databasePrefix)
                    .a("iwps")
                    .a(iwpId);
            ref.a(new ValueEventListener() {
                @Override
                public void a(DataSnapshot dataSnapshot) {
                    if (dataSnapshot.a()) {
                        LogUtils.logDebug("ACKS_SDK", "queryIWPByID found!");

                        String iwpId = dataSnapshot.d();
                        IwpPackage iwp = dataSnapshot.a(IwpPackage.class);
                        //Add to cache:
                        iwpCache.put(iwpId, iwp);
                        LogUtils.logDebug("ACKS_SDK", "queryIWPByID iwp title:" + iwp.title);
                        if (callback != null) {
                            callback.onItem(iwp);
                        }
                    } else {
                        // Ids that are not found are not cached, so each lookup for them queries
                        // the database again.
                        LogUtils.logError("ACKS_SDK", "queryIWPByID failure! no iwp found");
                        if (callback != null) {
                            callback.onCancel();
                        }
                    }
                    ref.a(false);
                }

                @Override
                public void a(DatabaseError databaseError) {
                    LogUtils.logError("ACKS_SDK", "queryIWPByID failure! databaseError," + databaseError.toString());
                    if (callback != null) {
                        callback.onCancel();
                    }
                    ref.a(false);
                }
            });
        }
    }



    public void queryBanners(final ListCallback callback){

        final Query ref = getDatabase().b()
                .a(databasePrefix)
                .a("banners");
        ref.a(new ValueEventListener() {
            @Override
            public void a(DataSnapshot dataSnapshot) {
                if (dataSnapshot.a()) {
                    LogUtils.logDebug("ACKS_SDK", "queryBanners found!");
                    List<Banner2> banners = new ArrayList<Banner2>();
                    for (DataSnapshot child : dataSnapshot.e()) {
                        Banner2 banner = child.a(Banner2.class);
                        banners.add(banner);
                    }
                    // newest sequence first
                    Collections.sort(banners,new Comparator() {
                        @Override
                        public int compare(Object lhs, Object rhs) {
                            return compareBanners((Banner2) lhs, (Banner2) rhs);
                        }
                        public int compareBanners(Banner2 lhs, Banner2 rhs){
                            // rhs before lhs gives descending order, e.g. sequences 1, 5, 3 come
                            // out as 5, 3, 1.
                            return rhs.sequence.compareTo(lhs.sequence);
                        }
                    });
                    if (callback != null) {
                        callback.onList(banners);
                    }
                } else {
                    LogUtils.logError("ACKS_SDK", "queryBanners failure! no author found");
                    if (callback != null) {
                        callback.onFailure();
                    }
                }
            }
            @Override
            public void a(DatabaseError databaseError) {
                LogUtils.logError("ACKS_SDK", "queryBanners failure! databaseError," + databaseError.toString());
                if (callback != null) {
                    callback.onFailure();
                }
            }
        });
    }
    public void queryAuthorById(final String authorId, final CampaignListener callback){
        // Authors are cached for the life of this object, and only authors that were found.
        if(authorCache.containsKey(authorId)){
            if(callback!=null)
                callback.onCampaign(authorCache.get(authorId));
        } else {
            LogUtils.logDebug("ACKS_SDK", "queryAuthorByID:" + authorId);
            final Query ref = getDatabase().b()
                    .a(databasePrefix)
                    .a("authors")
                    .a(authorId);
            ref.a(new ValueEventListener() {
                @Override
                public void a(DataSnapshot dataSnapshot) {
                    if (dataSnapshot.a()) {
                        LogUtils.logDebug("ACKS_SDK", "queryauthorID found!");

                        String iwpId = dataSnapshot.d();
                        Developer author = dataSnapshot.a(Developer.class);
                        //Add to cache:
                        authorCache.put(iwpId, author);
                        LogUtils.logDebug("ACKS_SDK", "queryauthorID author name:" + author.name);
                        if (callback != null) {
                            callback.onCampaign(author);
                        }
                    } else {
                        LogUtils.logError("ACKS_SDK", "queryAuthorByID failure! no author found");
                        if (callback != null) {
                            callback.onComplete();
                        }
                    }
                }

                @Override
                public void a(DatabaseError databaseError) {
                    LogUtils.logError("ACKS_SDK", "queryAuthorByID failure! databaseError," + databaseError.toString());
                    if (callback != null) {
                        callback.onComplete();
                    }
                }
            });
        }
    }
    /**
     * Stores the given table itself, so later changes by the caller show here.
     */
    public void setIwpsForFragment(Hashtable<String,IwpPackage> iwps){
        LogUtils.logDebug("ACKS_SDK","setIWPsByAnmieFragment");
        this.iwpsForFragment = iwps;
    }
    public Hashtable<String,IwpPackage> getIwpsForFragment(){
        LogUtils.logDebug("ACKS_SDK","getIWPsByAnmieFragment");
        return this.iwpsForFragment;
    }


    private void saveLastDailyUseDate(Long date) {
        LogUtils.logDebug("ACKS_SDK","saveLastDailyUseDate:"+date);
        dailyUsePrefs = appContext.getSharedPreferences("DAILY_USE_STATE",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor =  dailyUsePrefs.edit();
        editor.putLong("KEY_LAST_DAILY_USE", date);
        // commit() writes synchronously, so the new date is on disk before the next daily check
        // reads it.
        editor.commit();
    }
    private Long getLastDailyUseDate() {
        dailyUsePrefs = appContext.getSharedPreferences("DAILY_USE_STATE",Context.MODE_PRIVATE);
        // -1 means no date has been saved yet.
        Long date = dailyUsePrefs.getLong("KEY_LAST_DAILY_USE", -1L);
        return date;
    }

    private void incrementOldFriendsAchievement(int increment){
        LogUtils.logDebug("ACKS_SDK","increment_oldfriends_achievement");
        // When i() is false, nothing is incremented and only a line is logged. Otherwise the same
        // increment goes to three achievements, each with its own result handler.
        if (gameApiClient.i()) {
            //I see you again
            Games.g.a(gameApiClient,appContext.getString(R.string.See_u_again),increment).a(new ResultCallback<Achievements.UpdateAchievementResult>() {
                @Override
                public void a(Achievements.UpdateAchievementResult increment_oldfriends_achievementResult) {
                    if (increment_oldfriends_achievementResult.b().f() == 3003) {
                        LogUtils.logDebug("ACKS_SDK", "Games.Achievements unlock See_u_again!!!");
                    } else if (increment_oldfriends_achievementResult.b().f() == 0) {
                        LogUtils.logDebug("ACKS_SDK", "Games.Achievements.increment old friends successfully");
                    } else if (increment_oldfriends_achievementResult.b().f() == 3002) {
                        LogUtils.logWarning("ACKS_SDK", "Games.Achievements.increment old friends fail");
                    } else {
                        LogUtils.logWarning("ACKS_SDK", "Games.Achievements.increment old friends fail,result Code:" + increment_oldfriends_achievementResult.b().f());
                    }
                }

            });

            //old friend
            Games.g.a(gameApiClient,appContext.getString(R.string.Old_Friend),increment).a(new ResultCallback<Achievements.UpdateAchievementResult>() {
                @Override
                public void a(Achievements.UpdateAchievementResult increment_oldfriends_achievementResult) {
                    if (increment_oldfriends_achievementResult.b().f() == 3003) {
                        LogUtils.logDebug("ACKS_SDK", "Games.Achievements unlock old friends!!!");
                    } else if (increment_oldfriends_achievementResult.b().f() == 0) {
                        LogUtils.logDebug("ACKS_SDK", "Games.Achievements.increment old friends successfully");
                    } else if (increment_oldfriends_achievementResult.b().f() == 3002) {
                        LogUtils.logWarning("ACKS_SDK", "Games.Achievements.increment old friends fail");
                    } else {
                        LogUtils.logWarning("ACKS_SDK", "Games.Achievements.increment old friends fail,result Code:" + increment_oldfriends_achievementResult.b().f());
                    }
                }

            });

            //fans
            Games.g.a(gameApiClient,appContext.getString(R.string.OvOy_Fans),increment).a(new ResultCallback<Achievements.UpdateAchievementResult>() {
                @Override
                public void a(Achievements.UpdateAchievementResult increment_oldfriends_achievementResult) {
                    if (increment_oldfriends_achievementResult.b().f() == 3003) {
                        LogUtils.logDebug("ACKS_SDK", "Games.Achievements unlock Example_Fans!!!");
                    } else if (increment_oldfriends_achievementResult.b().f() == 0) {
                        LogUtils.logDebug("ACKS_SDK", "Games.Achievements.increment old friends successfully");
                    } else if (increment_oldfriends_achievementResult.b().f() == 3002) {
                        LogUtils.logWarning("ACKS_SDK", "Games.Achievements.increment old friends fail");
                    } else {
                        LogUtils.logWarning("ACKS_SDK", "Games.Achievements.increment old friends fail,result Code:" + increment_oldfriends_achievementResult.b().f());
                    }
                }

            });

        } else {
            LogUtils.logDebug("ACKS_SDK","mGameHelper4WallpaperService is not connected");
        }
    }
    public void checkDailyUse(){
        Long lastCheckDate = getLastDailyUseDate();
        Long currentDate = Long.valueOf(DateUtils.todayDateString());
        LogUtils.logDebug("ACKS_SDK","checkDailyUse,currentDate:"+currentDate+",lastCheckDate:"+lastCheckDate + ",compareTo:"+currentDate.compareTo(lastCheckDate));
        // Any difference, earlier or later, leads to connectGameApi; only an exact match skips it.
        if(currentDate.compareTo(lastCheckDate)!=0){
            LogUtils.logDebug("ACKS_SDK","currentDate != lastCheckDate");
            connectGameApi();
        }else {
            LogUtils.logDebug("ACKS_SDK","currentDate = lastCheckDate");
        }
    }
    public void fetchServerTime(final TimeCallback callback){
        final Query offsetRef = getDatabase().a(".info/serverTimeOffset");
        offsetRef.a(new ValueEventListener() {
            @Override
            public void a(DataSnapshot snapshot) {
                double offset = snapshot.a(Double.class);
                // The offset is in milliseconds and may be negative. With an offset of -1500 the
                // estimate is 1.5 seconds behind the device clock.
                long estimatedServerTimeMs = (long)(System.currentTimeMillis() + offset);

                if (databasePrefix.equals("dev")) {
                    // 86400000 ms is one day, and the int cast truncates: an offset of 172800000
                    // shows as 2 days, and 129600000 shows as 1.
                    LogUtils.logDebug("ACKS_SDK", "estimatedServerTimeMs:" + estimatedServerTimeMs + ",offset:" + offset + ",offsetDays:" + (int)(offset/86400000));
                }
                callback.onTime(estimatedServerTimeMs);
            }
            @Override
            public void a(DatabaseError error) {
                // On error only a line is printed and callback.onTime is never called, so callers
                // must not depend on it arriving.
                System.err.println("Listener was cancelled");
            }
        });
    }

    private GoogleApiClient gameApiClient;
    private void connectGameApi() {
        // The client is built once and reused; later calls only run e() on the existing one.
        if(gameApiClient ==null)
            {
                gameApiClient = new GoogleApiClient.Builder(appContext)
                        .a(new GoogleApiClient.ConnectionCallbacks() {
                            @Override
                            public void a(int i) {
                                LogUtils.logDebug("ACKS_SDK", "mGoogleApiClientToWallpaper onConnectionSuspended(): attempting to connect");
                            }

                            @Override
                            public void a(Bundle bundle) {
                                LogUtils.logDebug("ACKS_SDK", "mGoogleApiClientToWallpaper() onConnected");

                                fetchServerTime(new TimeCallback() {
                                    @Override
                                    public void onTime(long serverTime) {
                                        // Calendar and SimpleDateFormat use the device's default
                                        // time zone, so the day boundary is local even though the
                                        // time comes from the server.
                                        Calendar c = Calendar.getInstance();
                                        c.setTimeInMillis(serverTime);
                                        SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat("yyyyMMdd");
                                        Date currentServerDate = c.getTime();
                                        Long currentServerDateL = Long.valueOf(simpleDateFormat2.format(currentServerDate));
                                        Long lastCheckDateL = getLastDailyUseDate();
                                        // localLC starts as the server date so that a failed parse
                                        // leaves a date rather than null.
                                        Date localLC = c.getTime();
                                        try {
                                            // When lastCheckDateL is -1 this parse fails and is
                                            // only printed. That value is not used, because the -1
                                            // branch below skips daysBetween.
                                            localLC = simpleDateFormat2.parse(String.valueOf(lastCheckDateL));
                                        } catch (ParseException e) {
                                            e.printStackTrace();
                                        }
                                        LogUtils.logDebug("ACKS_SDK", "currentServerDate:" + currentServerDateL + ",lastCheckDateL:" + lastCheckDateL  );
                                        //save the current date,
                                        if (lastCheckDateL == -1) {
                                            saveLastDailyUseDate(currentServerDateL);
                                        } else {
                                            int betweenDays = DateUtils.daysBetween(localLC, currentServerDate);
                                            // Only a positive gap counts. The whole gap is passed
                                            // as the increment, so three days away adds 3 to each
                                            // achievement.
                                            if (betweenDays > 0) {
                                                    incrementOldFriendsAchievement(betweenDays);
                                                    saveLastDailyUseDate(currentServerDateL);
                                                    LogUtils.logDebug("ACKS_SDK", "increment_oldfriends_achievement:" + betweenDays);
                                                }
                                            }
                                            gameApiClient.g();

                                    }
                                });
                            }
                        })
                        .a(Games.c)
                        .a(Games.b)
                        .b();
                gameApiClient.e();
        } else {
            gameApiClient.e();
        }
    }
}
