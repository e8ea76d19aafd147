package mobi.zalmelin.iwp.detailview;

import android.os.Bundle;
import android.support.v7.a.f_2;

import com.google.android.gms.b.b_2;
import com.google.android.gms.common.api.c_2;

/**
 * Subclasses get one API client per onCreate and must copy URL data into intent extras.
 */
public abstract class BaseApiActivity extends f_2 {

	// Client used to interact with Google APIs.
	private c_2 apiClient;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Create an instance of GoogleAPIClient.
		apiClient = new c_2.a_2(this).a(b_2.a).b();
	}

	/**
	 * This is null until onCreate has run.
	 */
	public c_2 getApiClient() {
		return apiClient;
	}

	protected abstract void parseIntentData();
}
