/*
 * Shows the signed-in user's campaign history and their unlocked Play Games achievements together
 * in one list, newest first. onCreate starts two independent asynchronous sources. One is a
 * Firebase child listener on the user's campaign_history node; the other is a GoogleApiClient
 * whose connection callback loads achievements. Each source wraps its entries in CampaignItem and
 * passes them to CampaignAdapter.addItem, which keeps the list ordered by sort time. Binding a
 * record row may start a one-off lookup of the package icon, cached in iwpIcons, and tapping a row
 * fetches the full campaign and hands it to CampaignLauncher; onDestroy detaches the listener and
 * disconnects the games client.
 */
package mobi.zalmelin.iwp.campaign_history;

import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.images.ImageManager;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.Achievements;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import mobi.zalmelin.common_module.utils.LogUtils;
import mobi.zalmelin.iwp.R;
import mobi.zalmelin.iwpbn.sdk.IwpBackendMgr;
import mobi.zalmelin.iwpbn.sdk.campaign.CampaignLauncher;
import mobi.zalmelin.iwpbn.sdk.model.Campaign;
import mobi.zalmelin.iwpbn.sdk.model.CampaignRecord;
import mobi.zalmelin.iwpbn.sdk.model.IwpPackage;

/**
 * Holds the state that the nested item and adapter classes read: imageManager, apiClient and the
 * icon cache are reached through the activity reference passed into CampaignItem.bind.
 */
public class CampaignHistoryActivity extends AppCompatActivity {

    RecyclerView recyclerView;
    CampaignAdapter adapter;
    Query historyQuery;
    ImageManager imageManager;
    /**
     * Static, so its contents outlive a single activity instance; fetchIwpIcon skips any id
     * already present in this list.
     */
    static ArrayList<String> queriedIwpIds = new ArrayList<>();
    /**
     * Maps an iwp id to its first icon URL; fetchIwpIcon fills it and getIconUrl reads it during
     * binding, and a missing entry means the icon is not yet known.
     */
    private HashMap<String, String> iwpIcons = new HashMap<>();
    /**
     * Holds the same record objects that the adapter's CampaignItems wrap, so onChildChanged can
     * update them in place and a redraw shows the new values.
     */
    private ArrayList<CampaignRecord> campaignRecords = new ArrayList<>();
    private GoogleApiClient apiClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_campaign_history);
        // Achievement rows load their images through this manager in CampaignItem.bind.
        imageManager = ImageManager.create(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        // The adapter is created before either source starts, because both callbacks write into
        // it.
        adapter = new CampaignAdapter();
        attachHistoryListener();
        connectGamesClient();
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Logs an analytics event named after this class on every resume, with no parameters.
        FirebaseAnalytics.getInstance(this).logEvent(CampaignHistoryActivity.class.getSimpleName(), null);
    }

    private void attachHistoryListener() {
        // Without a signed-in user no query is made and historyQuery stays null, which onDestroy
        // checks before removing the listener.
        if (FirebaseAuth.getInstance().getCurrentUser() != null){
            // Queries v1/users/<uid>/campaign_history ordered by received_time, so existing
            // children arrive oldest first; addItem re-sorts them newest first regardless of
            // arrival order.
            historyQuery = IwpBackendMgr.getDatabase().getReference().child("v1").child("users").child(FirebaseAuth.getInstance().getCurrentUser().getUid()).child("campaign_history").orderByChild("received_time");
            // A child listener reports every existing child through onChildAdded and then keeps
            // reporting later additions and changes until it is removed.
            historyQuery.addChildEventListener(historyListener);
        }
    }

    private void connectGamesClient() {
        apiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle bundle) {
                        Player player = Games.Players.getCurrentPlayer(apiClient);
                        if (player != null){
                            player.getDisplayName();
                            // The true argument forces a reload from the server rather than a
                            // cached result.
                            Games.Achievements.load(apiClient, true).setResultCallback(new ResultCallback<Achievements.LoadAchievementsResult>() {
                                @Override
                                public void onResult(Achievements.LoadAchievementsResult result) {
                                    for (Achievement achievement: result.getAchievements()) {
                                        LogUtils.logDebug("CAMHIST", "achievement:" + achievement.toString()+" name="+ achievement.getName()+" desc"+ achievement.getDescription() );
                                        // State 0 is Achievement.STATE_UNLOCKED, so only unlocked
                                        // achievements become rows; revealed and hidden ones are
                                        // only logged.
                                        if (achievement.getState()  == 0){
                                            adapter.addItem(new CampaignItem(achievement));
                                        }
                                        achievement.getLastUpdatedTimestamp();
                                        LogUtils.logDebug("CAMHIST", "date= "+ new SimpleDateFormat("yyyy-MM-dd HH:mm").format(achievement.getLastUpdatedTimestamp()));
                                    }
                                }
                            });
                        }
                    }
                    @Override
                    public void onConnectionSuspended(int i) {
                    }}
                )
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(ConnectionResult connectionResult) {
                    }}
                )
                .addApi(Games.API)
                .addScope(Games.SCOPE_GAMES)
                .build();
        // connect() returns immediately, and achievements are added only after onConnected runs;
        // onDestroy pairs this with disconnect().
        apiClient.connect();

    }

    /**
     * Keeps the list in step with the user's campaign_history children; only additions and changes
     * have any effect here.
     */
    ChildEventListener historyListener = new ChildEventListener() {
        @Override
        public void onChildAdded(DataSnapshot dataSnapshot, String s) {
            CampaignRecord record = dataSnapshot.getValue(CampaignRecord.class);
            // Records without an iwp_id are skipped, and records without a title are logged but
            // neither shown nor tracked in campaignRecords.
            if (record!=null && record.iwp_id != null){
                LogUtils.logDebug("CAMHIST", "add campaign record:"+ record.title);
                if (record.title != null){
                    // campaignID is derived from the child key; onChildChanged matches records by
                    // the same derivation, and the row click handler uses it to fetch the
                    // campaign.
                    record.campaignID = IwpBackendMgr.getInstance().extractCampaignId(dataSnapshot.getKey());
                    adapter.addItem(new CampaignItem(record));
                    campaignRecords.add(record);
                }
            }
        }
        @Override
        public void onChildChanged(DataSnapshot dataSnapshot, String s) {
            CampaignRecord modifiedRecord = dataSnapshot.getValue(CampaignRecord.class);
            String campaignUid = IwpBackendMgr.getInstance().extractCampaignId(dataSnapshot.getKey());
            // Only is_read and received_time are copied onto the tracked record; because the
            // adapter item wraps that same object, notifyDataSetChanged redraws it with the new
            // highlight and date, but its position in the list is not recomputed.
            for (CampaignRecord record: campaignRecords){
                if (record.campaignID.equals(campaignUid)){
                    record.is_read = modifiedRecord.is_read;
                    record.received_time = modifiedRecord.received_time;
                }
            }
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onChildRemoved(DataSnapshot dataSnapshot) {

        }

        @Override
        public void onChildMoved(DataSnapshot dataSnapshot, String s) {
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {

        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (FirebaseAuth.getInstance().getCurrentUser() != null){
            IwpBackendMgr.getDatabase().getReference().child("v1").child("users").child(FirebaseAuth.getInstance().getCurrentUser().getUid()).child("campaign_history");
        }
        if (historyQuery != null){
            // Removing the listener stops the database from calling into this destroyed activity's
            // adapter.
            historyQuery.removeEventListener(historyListener);
        }
        apiClient.disconnect();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private String getIconUrl(String iwp_id){
        return iwpIcons.get(iwp_id);
    }

    /**
     * Reads v1/iwps/<id> once and caches the first icon URL; the adapter refresh then re-runs
     * bind, which finds the URL and loads it with Glide.
     */
    private void fetchIwpIcon(final String iwpId){
        if (!queriedIwpIds.contains(iwpId) ){
            IwpBackendMgr.getDatabase().getReference().child("v1").child("iwps").child(iwpId).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    IwpPackage iwpPack = dataSnapshot.getValue(IwpPackage.class);
                    if (iwpPack == null){
                        LogUtils.logError("CAMHIST", "query iwp fail! iwp id:"+iwpId);
                    }else if (iwpPack.iwp_icon_cdn_url != null && iwpPack.iwp_icon_cdn_url.size() > 0){
                        iwpIcons.put(iwpId, iwpPack.iwp_icon_cdn_url.get(0));
                        adapter.notifyDataSetChanged();
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        }
    }

    /**
     * Row model holding exactly one of a campaign record or an achievement, chosen by the
     * constructor used; the other field stays null.
     */
    public static class CampaignItem{
        private CampaignRecord campaignRecord = null;
        private Achievement achievement = null;
        public CampaignItem(Achievement achi){
            this.achievement = achi;
        }
        public CampaignItem(CampaignRecord record){
            this.campaignRecord = record;
        }

        /**
         * Provides the ordering key for addItem: the record's received_time or the achievement's
         * last-update time, both in epoch milliseconds. When neither is set it returns 0, which
         * places the item after every item with a positive time.
         */
        public long getSortTime(){
            if (campaignRecord != null){
                return campaignRecord.received_time;
            }
            if (achievement != null){
                return achievement.getLastUpdatedTimestamp();
            }
            return 0;
        }

        public void bind(CampaignHistoryActivity activity, CampaignViewHolder viewHolder) {
            if (campaignRecord != null){
                String iconUrl = activity.getIconUrl(this.campaignRecord.iwp_id);
                if (iconUrl == null){
                    // The image is cleared first because a recycled view holder may still show
                    // another row's icon.
                    viewHolder.image.setImageBitmap(null);
                    activity.fetchIwpIcon(this.campaignRecord.iwp_id);
                }else {
                    viewHolder.image.setImageBitmap(null);
                    Glide.with(activity).load(iconUrl).into(viewHolder.image);
                }
                viewHolder.titleView.setText(campaignRecord.title);
                Date receivedDate = new Date(campaignRecord.received_time);
                String strDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(receivedDate);
                viewHolder.dateTimeView.setText(strDateTime);
                // closing_time is converted through Long.valueOf and treated as milliseconds. A
                // campaign shows the expired label only when now is strictly later, so with a
                // closing time of 1000 it shows expired at 1001 and active at 1000.
                Date closingDate = new Date(Long.valueOf(campaignRecord.closing_time).longValue());
                Date nowDate = new Date();
                if (nowDate.getTime() > closingDate.getTime()){
                    viewHolder.stateView.setText(activity.getText(R.string.campaign_expire));
                }else{
                    viewHolder.stateView.setText(activity.getText(R.string.campaign_active));
                }
                // Unread records get a yellow highlight; read ones have their background cleared,
                // which also resets a recycled view.
                if (this.campaignRecord.is_read){
                    viewHolder.itemView.setBackground(null);
                }else {
                    viewHolder.itemView.setBackgroundColor(Color.parseColor("#FBF280"));
                }

                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Spine campaigns of the currently active iwp launch as
                        // SPINE_FROM_HISTORY. Every other case, including a spine campaign of
                        // another iwp, takes the LIVE2D_FROM_HISTORY branch. Both branches read
                        // v1/campaigns/<iwp_id>/<campaignID> once.
                        if ("spine".equalsIgnoreCase(campaignRecord.iwp_type) && campaignRecord.iwp_id.equals(IwpBackendMgr.getInstance().getCurrentIwpId())){
                            IwpBackendMgr.getDatabase().getReference().child("v1").child("campaigns").child(campaignRecord.iwp_id).child(campaignRecord.campaignID).addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot dataSnapshot) {
                                    Campaign campaign = dataSnapshot.getValue(Campaign.class);
                                    if (campaign != null) {
                                        // The stored value has no UID, so it is set from the
                                        // snapshot key before launching.
                                        campaign.UID = dataSnapshot.getKey();
                                        CampaignLauncher.launch(activity, campaign, campaignRecord.iwp_id, CampaignLauncher.CampaignType.SPINE_FROM_HISTORY);

                                    }else{
                                        LogUtils.logError("CAMHIST", "bindViewHolder: onDataChange campaign = null");
                                    }
                                }

                                @Override
                                public void onCancelled(DatabaseError databaseError) {

                                }
                            });
                        }else {
                            IwpBackendMgr.getDatabase().getReference().child("v1").child("campaigns").child(campaignRecord.iwp_id).child(campaignRecord.campaignID).addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot dataSnapshot) {
                                    Campaign campaign = dataSnapshot.getValue(Campaign.class);
                                    if (campaign != null) {
                                        campaign.UID = dataSnapshot.getKey();
                                        CampaignLauncher.launch(activity, campaign, campaignRecord.iwp_id, CampaignLauncher.CampaignType.LIVE2D_FROM_HISTORY);
                                    }else{
                                        // On this branch a missing campaign is reported to the
                                        // user as deleted, whereas the spine branch only logs it.
                                        Toast.makeText(activity, R.string.campaign_deleted, Toast.LENGTH_SHORT).show();
                                    }
                                }

                                @Override
                                public void onCancelled(DatabaseError databaseError) {

                                }
                            });
                        }
                    }
                });
            }

            else if (achievement != null ){
                // Achievement rows use the Play Games ImageManager with the unlocked image and
                // show no state text.
                Uri imgUri = achievement.getUnlockedImageUri();
                activity.imageManager.loadImage(viewHolder.image, imgUri);
                viewHolder.titleView.setText(achievement.getName());

                String strDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(achievement.getLastUpdatedTimestamp());
                viewHolder.dateTimeView.setText(strDateTime);
                // The empty text clears any state label left over from a recycled record row.
                viewHolder.stateView.setText("");
                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the Play Games achievements screen through the connected client,
                        // with request code 0.
                        activity.startActivityForResult(Games.Achievements.getAchievementsIntent(activity.apiClient), 0);
                    }
                });
            }
        }
    }
    /**
     * Looks up the four views of campaign_item once per holder, so binding does not search the
     * layout again.
     */
    public static class CampaignViewHolder extends RecyclerView.ViewHolder{

        ImageView image;
        TextView titleView;
        TextView dateTimeView;
        TextView stateView;
        public CampaignViewHolder(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.imgCampaign);
            titleView = (TextView) itemView.findViewById(R.id.txtTitle);
            dateTimeView = (TextView) itemView.findViewById(R.id.txtDateTime);
            stateView = (TextView) itemView.findViewById(R.id.txtState);
        }
    }

    /**
     * Declared as an inner class so it can call getLayoutInflater and pass the enclosing activity
     * into CampaignItem.bind.
     */
    public class CampaignAdapter extends RecyclerView.Adapter{

        ArrayList<CampaignHistoryActivity.CampaignItem> adapterItems = new ArrayList<>();
        private final int viewTypeSingle = 0;
        private final int viewTypeAchievement = 1;

        /**
         * Both view types inflate the same layout, so typeView does not change the holder that is
         * built.
         */
        public CampaignViewHolder createItemHolder(ViewGroup parent, int typeView){
            View itemView = getLayoutInflater().inflate(R.layout.campaign_item, parent, false);
            return new CampaignViewHolder(itemView);
        }
        public void bindItemHolder(CampaignViewHolder viewHolder, int position){
            adapterItems.get(position).bind(CampaignHistoryActivity.this, viewHolder);

        }

        @Override
        public int getItemCount() {
            return adapterItems.size();
        }


        /**
         * Returns 0 for record items and 1 for achievements; this separates RecyclerView's
         * recycling pools, although holder creation ignores the type.
         */
        @Override
        public int getItemViewType(int position){
            CampaignHistoryActivity.CampaignItem item = adapterItems.get(position);
            if (item.campaignRecord !=null ) return viewTypeSingle;
            return viewTypeAchievement;
        }


        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
            return createItemHolder(viewGroup, type);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder w, int position) {
            bindItemHolder((CampaignHistoryActivity.CampaignViewHolder) w, position);
        }
        /**
         * Inserts the item before the first item whose sort time is less than or equal to its own,
         * so ties go ahead of existing items. For example, with times [300, 100], adding 200 stops
         * at index 1 and gives [300, 200, 100], while adding 50 finds no slot and is appended. The
         * scan is linear and is followed by a full refresh.
         */
        public void addItem(CampaignHistoryActivity.CampaignItem item){
            int index;
            boolean injected = false;

            // keep items ordered newest first
            for (index = 0; index < adapterItems.size(); index++){
                if (  item.getSortTime() >= adapterItems.get(index).getSortTime()){
                    adapterItems.add(index, item);
                    injected = true;
                    break;
                }
            }
            if (!injected) {
                adapterItems.add(item);
            }
            CampaignAdapter.this.notifyDataSetChanged();

        }
    }
}
