/*
 * Hosts the designer page. When the launch intent lacks an "authorID" extra, onCreate first takes
 * the id from a VIEW deep link. It then adds a DesignerPageFragment, which reads that extra from
 * this activity's intent. onResume logs a Firebase event each time the screen comes back to the
 * foreground.
 */
package mobi.zalmelin.iwp.detailview;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.firebase.analytics.FirebaseAnalytics;

import mobi.zalmelin.common_module.utils.StringUtils;
import mobi.zalmelin.iwp.R;

public class DesignerPageActivity extends BaseApiActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.detailview_designer_page_activity);

		// A directly passed author id takes precedence: the link is parsed only when the extra is
		// missing or empty.
		if (TextUtils.isEmpty(getIntent().getStringExtra("authorID"))) {
			parseIntentData();
		}
		// An empty deep link has finished the page: no fragment is added for it.
		if (isFinishing()) {
			return;
		}

		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		transaction.replace(R.id.introduction_fl, new DesignerPageFragment(), DesignerPageFragment.class.getSimpleName());
		transaction.commit();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Report this screen to Firebase under the activity's name.
		FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(this);
		analytics.logEvent(DesignerPageActivity.class.getSimpleName(), null);
	}

	@Override
	protected void parseIntentData() {
		String action = getIntent().getAction();
		String url = getIntent().getDataString();
		// With another action or no data URL, nothing is stored and the activity is not finished,
		// so the fragment starts with a null author id.
		if (Intent.ACTION_VIEW.equals(action) && url != null) {
			String authorId = StringUtils.substringAfterLast(url, "/");
			// The id is the link text after its last slash; an empty result ends the activity
			// instead of loading a page.
			if (!TextUtils.isEmpty(authorId)) {
				getIntent().putExtra("authorID", authorId);
			} else {
				finish();
			}
		}
	}
}
