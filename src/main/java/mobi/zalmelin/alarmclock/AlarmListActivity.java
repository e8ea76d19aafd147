/*
 * Shows the stored alarms. A loader supplies the alarm cursor. Each load result keeps the cursor,
 * asks the backend for all avatar packages, shows or hides the empty-state text, and tints the
 * background when every alarm is disabled. The package callback then builds the adapter and list.
 * On the first run, tracked by "ALARMCLOCK_INIT_COMPLETE", every alarm is rescheduled in the
 * background instead of being bound, and the flag is saved. The menu opens the editor for a new
 * alarm or the settings screen.
 */
package mobi.zalmelin.alarmclock;

import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Hashtable;
import java.util.List;

import mobi.zalmelin.alarmclock.adapter.AlarmListAdapter;
import mobi.zalmelin.alarmclock.alarms.AlarmScheduler;
import mobi.zalmelin.alarmclock.alarms.AlarmService;
import mobi.zalmelin.alarmclock.provider.AlarmRecord;
import mobi.zalmelin.alarmclock.settings.SettingsActivity;
import mobi.zalmelin.common_module.utils.CommonConstants;
import mobi.zalmelin.common_module.utils.Slog;
import mobi.zalmelin.iwp.R;
import mobi.zalmelin.iwp.view.ScrollSpeedLinearLayoutManager;
import mobi.zalmelin.iwpbn.sdk.IwpQueryCallback;
import mobi.zalmelin.iwpbn.sdk.IwpBackendMgr;
import mobi.zalmelin.iwpbn.sdk.config.EventBundles;
import mobi.zalmelin.iwpbn.sdk.model.IwpPackage;
import mobi.zalmelin.iwpbn.sdk.model.UserProfile;

public class AlarmListActivity extends AppCompatActivity
        implements LoaderManager.LoaderCallbacks, IwpQueryCallback {

    private RecyclerView recyclerView;
    private AlarmListAdapter adapter;
    private RelativeLayout rootLayout;
    private TextView emptyView;
    private IwpPackage defaultIwp;
    private SharedPreferences prefs;
    /**
     * Read from preferences in onCreate. Once true, setupRecyclerView binds the cursor instead of
     * rescheduling.
     */
    private boolean initComplete = false;
    /**
     * Latest loader cursor, kept because setupRecyclerView runs later from the package callback
     * and binds it then; null after a loader reset.
     */
    private Cursor cursor;
    private FirebaseAnalytics analytics;

    @Override
    public void onLoadFinished(Loader loader, Object obj) {
        updateAlarmState(loader,(Cursor)obj);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.alarmclock_list_main);
        // The load result starts the rest: updateAlarmState triggers the package query that builds
        // the list.
        getLoaderManager().initLoader(CommonConstants.LOADER_ID_ALARM_LIST, null, this);

        prefs = getSharedPreferences("WALLPAPER", Context.MODE_PRIVATE);
        initComplete = prefs.getBoolean("ALARMCLOCK_INIT_COMPLETE", false);
        this.rootLayout = (RelativeLayout) findViewById(R.id.alarm_list_main);
        this.emptyView = (TextView)findViewById(R.id.alarm_list_no_alarm_textview);

        analytics = FirebaseAnalytics.getInstance(this);
    }

    protected void onResume() {
        super.onResume();

        // Firebase Analytics
        UserProfile user = IwpBackendMgr.getInstance().getCurrentUser();
        // Requires the backend to have a current user; that user's currentIWPName is logged on
        // each visit.
        analytics.logEvent("entry_alarm_setting",EventBundles.createCharacterBundle(user.currentIWPName));
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        Slog.d("AlarmListActivity", "onCreateOptionsMenu");
        // This item has no id of its own, so onOptionsItemSelected reaches it through the default
        // branch, which opens SettingsActivity for any id other than action_add.
        menu.add(getResources().getString(R.string.alarm_settings));
        getMenuInflater().inflate(R.menu.alarmclock_list_menu, menu);
        super.onCreateOptionsMenu(menu);
        return true;
    }

    public boolean onMenuOpened(int featureId, Menu menu) {
        Slog.d("AlarmListActivity", "onMenuOpened");

        return super.onMenuOpened(featureId, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch(item.getItemId()) {
            case R.id.action_add:
                intent = new Intent(getApplicationContext(), SetAlarmActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                // A new alarm starts from a bundle for the default avatar id, and the ALARM_CREATE
                // extra marks it as a creation rather than an edit.
                final Bundle bundle = AlarmService.createAlarmBundle(getResources().getString(R.string.default_alarmclock_avatar_id));
                intent.putExtras(bundle);
                intent.putExtra("ALARM_CREATE", true);

                startActivity(intent);
                break;
            default:
                intent = new Intent(getApplicationContext(), SettingsActivity.class);
                startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }

    // LoaderCallbacks
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return AlarmRecord.createLoader(this.getApplicationContext());
    }

    /**
     * Each load queries the packages again, so the list is rebuilt with the new cursor when the
     * callback arrives.
     */
    public void updateAlarmState(Loader<Cursor> load, Cursor cursor){
        this.cursor = cursor;
        IwpBackendMgr.getInstance().queryAllIwps(this);
        // With zero rows, only the empty text is shown and the background is left as it was.
        if (cursor.getCount() == 0) {
            this.emptyView.setVisibility(View.VISIBLE);
        }else{
            this.emptyView.setVisibility(View.GONE);
            int isAllDisabled = 1;
            while(cursor.moveToNext()){
                AlarmRecord ar = new AlarmRecord(cursor);
                if (ar.enabled){//is enabled.
                    isAllDisabled = 0;
                }
            }

            // For example, with three rows all disabled the flag stays 1 and the disabled colour
            // is used; one enabled row sets it to 0 and gives white.
            if (isAllDisabled == 1){
                rootLayout.setBackground(getResources().getDrawable(R.color.color_alarm_disable));
            }else{
                rootLayout.setBackground(getResources().getDrawable(R.color.white));
            }
        }
    }

    // LoaderCallbacks
    @Override
    public void onLoaderReset(Loader load) {
        Slog.d("AlarmListActivity", "onLoaderReset");
        this.cursor = null;
        // Rebuilds the adapter with no packages; the changeCursor(null) that follows applies to
        // this new adapter.
        setupRecyclerView(null);
        adapter.changeCursor(null);
    }

    /**
     * Runs off the main thread; each row is rescheduled by id and then its record is updated. The
     * rows are read here first, because each refresh makes the loader reload and close this cursor.
     */
    public void rescheduleAllAlarms(final Cursor c){

        final List<AlarmRecord> alarms = AlarmRecord.readAll(c);

        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                final Context context = AlarmListActivity.this;
                for (AlarmRecord ar : alarms) {
                    AlarmScheduler.rescheduleAlarm(context, ar.id);
                    AlarmRecord.refresh(getContentResolver(), ar.id);
                }
                return null;
            }
        };
        task.execute();
    }

    @Override
    public void handleQueryAllIWPsResult(Hashtable<String, IwpPackage> iwps) {
        Slog.d("AlarmListActivity", "handleQueryAllIWPsResult");
        if (iwps != null) {
            // Null if the default avatar id is not among the returned packages.
            defaultIwp = iwps.get(getResources().getString(R.string.default_alarmclock_avatar_id));
            setupRecyclerView(iwps);
        } else {
            handleQueryAllIWPsError();
        }
    }

    @Override
    public void handleQueryAllIWPsError() {
        Slog.d("AlarmListActivity", "handleQueryAllIWPsError");
        Toast.makeText(getApplicationContext(),R.string.alarm_find_iwp_fail,Toast.LENGTH_SHORT).show();
        // The list is still built without packages, so the alarms are shown even when the query
        // fails.
        setupRecyclerView(null);
    }

    private void setupRecyclerView(Hashtable<String, IwpPackage> iwps) {

        ProgressBar prog = (ProgressBar)findViewById(R.id.alarm_list_main_progressbar);
        prog.setVisibility(View.INVISIBLE);

        adapter = new AlarmListAdapter(getApplicationContext(), iwps);

        // On the first run the cursor goes to the rescheduling task instead of the adapter. When
        // there is at least one alarm, each refresh reloads the loader. That result returns
        // through updateAlarmState and the package query with the flag now true, and the adapter
        // is bound then.
        if (initComplete == false) {
            //should reschedule all alarms
            rescheduleAllAlarms(cursor);
            initComplete = true;
            // Saved at once, so later visits skip the full reschedule.
            prefs.edit().putBoolean("ALARMCLOCK_INIT_COMPLETE", initComplete).apply();
        }else{

            adapter.changeCursor(cursor);
        }

        recyclerView = (RecyclerView) findViewById(R.id.alarms_recycler_view);
        RecyclerView.LayoutManager  mLayoutManager = new ScrollSpeedLinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setAdapter(adapter);

        // The toolbar is set up on every rebuild, because this method runs after each load result
        // and after a loader reset.
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setTitle(R.string.alarm_list_page_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches the adapter from the view before the reference is dropped, as the avatar picker
        // does.
        if(recyclerView != null) {
            recyclerView.setAdapter(null);
            this.recyclerView = null;
        }
    }
}
