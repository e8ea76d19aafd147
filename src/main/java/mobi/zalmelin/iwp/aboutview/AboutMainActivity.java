/*
 * Shows the About screen: a toolbar with a back arrow and a list of strings from a resource array.
 * Tapping a row starts another screen by its list position. Each resume logs an analytics event
 * named after the class.
 */
package mobi.zalmelin.iwp.aboutview;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.firebase.analytics.FirebaseAnalytics;

import mobi.zalmelin.iwp.R;

public class AboutMainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener{
    private ListView                 listView;
    private FirebaseAnalytics        analytics;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_main);

        initViews();

        // Analytics is created after the views are built, but it is only used from the item click
        // and onResume, which run after onCreate.
        analytics = FirebaseAnalytics.getInstance(this);
    }

    private void initViews(){
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getResources().getString(R.string.BTN_About));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // The navigation arrow just finishes this activity rather than going to a parent.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        listView = (ListView) findViewById(R.id.about_array_lv);
        listView.setDivider(null);
        // The adapter is raw because the array gives plain strings; each row uses the
        // about_arraylist_item layout and shows one string.
        listView.setAdapter(new ArrayAdapter(this, R.layout.about_arraylist_item,
                getResources().getStringArray(R.array.about_activity_list)));
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        Uri uri;
        Intent intent;
        // Rows are matched by position, so the order of entries in about_activity_list must match
        // these cases. Position 0 opens the web page, 1 starts the feedback action and 2 the
        // acknowledgement action. Any other position does nothing.
        switch (i){
            case 0:
                uri = Uri.parse("http://www.studio.example/");
                intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
                // Only the web row is logged, as a select_content event.
                analytics.logEvent("select_content",
                        mobi.zalmelin.iwpbn.sdk.config.EventBundles.createItemBundle("button", "blog"));
                break;
            case 1:
                intent = new Intent("android.intent.action.UserFeedback");
                startActivity(intent);
                break;
            case 2:
                intent = new Intent("android.intent.action.AcknowledgeActivity");
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Logged on every resume, so returning from a started screen counts again.
        analytics.logEvent(AboutMainActivity.class.getSimpleName(), null);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

}
