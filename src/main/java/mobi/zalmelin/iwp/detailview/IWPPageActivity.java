/*
 * Hosts a package page. When the launch intent has no "IWPID" extra, onCreate first reads the id
 * from a VIEW deep link. It then adds an IWPPageFragment to the layout, unless parsing finished
 * the activity.
 */
package mobi.zalmelin.iwp.detailview;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import mobi.zalmelin.common_module.utils.StringUtils;
import mobi.zalmelin.iwp.R;

public class IWPPageActivity extends BaseApiActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.detailview_theme_page_activity);

		// An id passed as an extra wins over the link, which is parsed only when the extra is
		// missing or empty.
		if (TextUtils.isEmpty(getIntent().getStringExtra("IWPID"))) {
			parseIntentData();
		}
		// An empty deep link has finished the page: no fragment is added for it.
		if (isFinishing()) {
			return;
		}

		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		transaction.replace(R.id.introduction_fl, new IWPPageFragment(), IWPPageFragment.class.getSimpleName());
		transaction.commit();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void parseIntentData() {
		String action = getIntent().getAction();
		String url = getIntent().getDataString();
		// With another action or no data URL, nothing is stored and the fragment is still added.
		if (Intent.ACTION_VIEW.equals(action) && url != null) {
			String iwpId = StringUtils.substringAfterLast(url, "/");
			// An empty id after the last slash finishes the activity, so onCreate returns before
			// adding the fragment.
			if (!TextUtils.isEmpty(iwpId)) {
				getIntent().putExtra("IWPID", iwpId);
			} else {
				finish();
			}
		}
	}
}
