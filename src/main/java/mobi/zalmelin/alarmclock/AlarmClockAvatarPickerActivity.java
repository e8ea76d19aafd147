/*
 * Lets the user choose an avatar package for an alarm. On creation it asks the backend for all
 * packages, and the callback keeps those flagged show_support_alarmclock and shows them in a
 * three-column grid. Tapping a card returns that package's UID to the caller under
 * "ALARMCLOCK_AVATR_PICKER" with RESULT_OK and closes the activity. A failed or null query shows a
 * toast and sets up no grid.
 */
package mobi.zalmelin.alarmclock;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Hashtable;

import mobi.zalmelin.common_module.utils.DimenUtils;
import mobi.zalmelin.common_module.utils.Slog;
import mobi.zalmelin.iwp.R;
import mobi.zalmelin.iwp.view.ScrollSpeedGridLayoutManager;
import mobi.zalmelin.iwpbn.sdk.DownloadRequestFactory;
import mobi.zalmelin.iwpbn.sdk.IwpQueryCallback;
import mobi.zalmelin.iwpbn.sdk.IwpBackendMgr;
import mobi.zalmelin.iwpbn.sdk.IwpTextBinder;
import mobi.zalmelin.iwpbn.sdk.model.IwpPackage;

public class AlarmClockAvatarPickerActivity extends AppCompatActivity implements IwpQueryCallback {
    private RecyclerView recyclerView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alarmclock_avatar_picker);
        // The result comes back through handleQueryAllIWPsResult, which looks up the RecyclerView
        // by id, so the layout must be set before this call.
        IwpBackendMgr.getInstance().queryAllIwps(this);

        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setTitle(getResources().getString(R.string.alarm_avatar_picker));
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    @Override
    public void handleQueryAllIWPsResult(Hashtable<String, IwpPackage> iwps) {
        Slog.d("AlarmClockAvatarPickerActivity", "handleQueryAllIWPsResult");
        // A null table is treated the same as a failed query.
        if (iwps != null) {
            setupRecyclerView(iwps);
        } else {
            handleQueryAllIWPsError();
        }
    }

    @Override
    public void handleQueryAllIWPsError() {
        Slog.d("AlarmClockAvatarPickerActivity", "handleQueryAllIWPsError");
        Toast.makeText(getApplicationContext(),R.string.alarm_find_iwp_fail,Toast.LENGTH_SHORT).show();
    }

    /**
     * Keeps only packages with show_support_alarmclock set. If none qualify, the adapter is still
     * built and the grid is empty. Cards appear in the Hashtable's key order, which is not sorted.
     */
    private void setupRecyclerView(Hashtable<String, IwpPackage> iwps){
        ArrayList<IwpPackage> alarmIwps = new ArrayList<IwpPackage>();
        if (iwps != null) {
            for (String uid: iwps.keySet()) {
                IwpPackage iwpInfo = iwps.get(uid);
                if (iwpInfo.show_support_alarmclock){
                    alarmIwps.add(iwpInfo);
                }
            }
        }
        AvatarAdapter adapter = new AvatarAdapter(AlarmClockAvatarPickerActivity.this,alarmIwps);

        recyclerView = (RecyclerView)findViewById(R.id.avatar_picker_recyclerview);
        // Three columns, the same count that bindItem passes when it sizes each card.
        RecyclerView.LayoutManager mLayoutManager = new ScrollSpeedGridLayoutManager(this, 3, ScrollSpeedGridLayoutManager.VERTICAL);
            recyclerView.setLayoutManager(mLayoutManager);

        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaches the adapter, which holds a reference to this activity, from the view before the
        // reference is dropped.
        if (recyclerView != null) {
            recyclerView.setAdapter(null);
            this.recyclerView = null;
        }
    }

    /**
     * Caches the card's thumbnail and title views, so binding does not look them up again.
     */
    static class AvatarViewHolder  extends RecyclerView.ViewHolder {
        protected View rootView;
        protected ImageView thumbnail;
        protected TextView title;

        public AvatarViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            thumbnail = (ImageView)itemView.findViewById(R.id.thumbnail);
            title = (TextView)itemView.findViewById(R.id.title);

            title.setSelected(true); //to make text scroll begin
        }
    }

    /**
     * Lists the filtered packages. It keeps the activity so it can size the cards, load thumbnails
     * and return the chosen UID.
     */
    static class AvatarAdapter extends RecyclerView.Adapter {
        private Activity activity;
        private ArrayList<IwpPackage> iwps;

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((AvatarViewHolder)holder,position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return inflateItem(parent,viewType);
        }

        public AvatarAdapter(Activity activity,ArrayList<IwpPackage> iwps){
            super();
            this.activity = activity;
            this.iwps = iwps;
        }

        public AvatarViewHolder inflateItem(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cardview_avatar_picker_item, parent,false);
            return new AvatarViewHolder(view);
        }

        public void bindItem(final AvatarViewHolder holder, final int position) {
            CardView cards = (CardView)holder.rootView.findViewById(R.id.cardview);
            // The card width comes from DimenUtils for 3.0 items, which matches the grid's three
            // columns.
            cards.getLayoutParams().width = DimenUtils.calculateItemWidth(activity, 3.0f);
            // Captured as final so the click listener returns this card's UID even after the
            // holder is bound to another position.
            final String uid = iwps.get(position).UID;

            IwpTextBinder.bindText(iwps.get(position).getAlarmTitle(),holder.title);

            // Only the first preview URL is loaded. With a null or empty list, no image request is
            // made.
            if (iwps.get(position).iwp_preview_image_cdn!=null && iwps.get(position).iwp_preview_image_cdn.size() > 0){
                DownloadRequestFactory
                        .createDownloadRequest(activity, iwps.get(position).iwp_preview_image_cdn.get(0))
                        .intoImageView(holder.thumbnail);
            }

            holder.rootView.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The caller reads the chosen UID from the "ALARMCLOCK_AVATR_PICKER"
                            // extra; finish() then returns it to the caller.
                            Intent intent = new Intent();
                            intent.putExtra("ALARMCLOCK_AVATR_PICKER",uid);
                            activity.setResult(Activity.RESULT_OK,intent);
                            activity.finish();
                        }
                    });
        }

        @Override
        public int getItemCount() {
            return this.iwps.size();
        }
    }
}
