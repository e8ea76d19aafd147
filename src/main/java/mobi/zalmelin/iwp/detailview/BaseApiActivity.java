/*
 * Gives each detail-page activity a Google API client for the App Indexing API, built in onCreate,
 * and makes subclasses supply parseIntentData to read their launch intent.
 */
package mobi.zalmelin.iwp.detailview;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;

public abstract class BaseApiActivity extends AppCompatActivity {

	// Client used to interact with Google APIs.
	private GoogleApiClient apiClient;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Create an instance of GoogleAPIClient.
		apiClient = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
	}

	/**
	 * Returns null until onCreate has run, so callers must wait until the activity is created.
	 */
	public GoogleApiClient getApiClient() {
		return apiClient;
	}

	protected abstract void parseIntentData();
}
