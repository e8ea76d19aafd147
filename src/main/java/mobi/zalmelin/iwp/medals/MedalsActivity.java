/*
 * Hosts the medals screen: it places MedalsFragment, connects a sign-in client and a Play Games
 * client, and links, unlinks and reads Facebook friends. loadFriends pages through the Graph
 * friends list into allFriends and asks the backend about each friend. The backend answers through
 * onResult or onEmpty, which fill matchedFriends, refresh the adapter and count processed friends.
 * Once processedCount reaches fbFriendCount, the matched count is pushed to the People Person
 * achievement as an increment over the count saved earlier. Both friend lists are static, so every
 * instance shares them.
 */
package mobi.zalmelin.iwp.medals;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.achievement.Achievements;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.util.ArrayList;

import mobi.zalmelin.common_module.utils.LogUtils;
import mobi.zalmelin.iwp.R;
import mobi.zalmelin.iwpbn.sdk.FBBackendService;
import mobi.zalmelin.iwpbn.sdk.IwpBackendMgr;
import mobi.zalmelin.iwpbn.sdk.UserCallback;
import mobi.zalmelin.iwpbn.sdk.achievement.AchievementManager;
import mobi.zalmelin.iwpbn.sdk.achievement.AchievementStorage;
import mobi.zalmelin.iwpbn.sdk.model.UserProfile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MedalsActivity extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener, UserCallback {

	/**
	 * Holds one friend: name, picture and id come from the Graph response, and the other fields
	 * are filled by onResult from the backend profile; isPublicIWP stays false until then.
	 */
	public class FriendEntry {
		public String name;
		public String pictureUrl;
		public String facebookId;
		public String currentIWPName;
		public String currentIWPIcon;
		public String peopleLevel;
		public boolean isPublicIWP;

		public FriendEntry(String name, String pictureUrl, String facebookId) {
			this.name = name;
			this.pictureUrl = pictureUrl;
			this.facebookId = facebookId;
		}
	}

	/**
	 * Friends counted across all Graph pages loaded so far; it is compared with processedCount to
	 * decide when every backend query has answered.
	 */
	private int fbFriendCount = 0;
	/**
	 * Backend answers received, from onResult with a matching friend or from onEmpty.
	 */
	private int processedCount = 0;
	private MedalsFragment medalsFragment;

	/**
	 * Sign-in client, auto-managed by this activity; pushFriendAchievement replaces it with a new
	 * Games client.
	 */
	private GoogleApiClient apiClient;
	private GoogleApiClient gamesClient;
	/**
	 * Medal images for levels 1 to 3, set by setMedalUri and read by getMedalUri; each is null
	 * until set.
	 */
	private Uri medalUri1, medalUri2, medalUri3;
	private CallbackManager callbackManager;
	/**
	 * Static, so the lists persist across activity instances; matchedFriends is the same object
	 * the fragment's adapter shows.
	 */
	private static ArrayList<FriendEntry> allFriends = new ArrayList<MedalsActivity.FriendEntry>();
	private static ArrayList<FriendEntry> matchedFriends = new ArrayList<FriendEntry>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		/**
		 * Main fragment -- MedalsFragment
		 */
		medalsFragment = new MedalsFragment();
		FragmentTransaction trans = getFragmentManager().beginTransaction();
		trans.replace(R.id.medals_main, medalsFragment, MedalsFragment.class.getSimpleName());
		trans.commit();

		// Configure the Google API clients
		apiClient = new GoogleApiClient.Builder(this)
				.enableAutoManage(this, this)
				.addApi(Auth.GOOGLE_SIGN_IN_API)
				.build();
		// This client reports to this activity's onConnected, onConnectionSuspended and
		// onConnectionFailed, and is connected in onStart.
		gamesClient = new GoogleApiClient.Builder(this)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.addApi(Games.API)
				.addScope(Games.SCOPE_GAMES)
				.build();
		setContentView(R.layout.medals_main);

		// Init Facebook
		initFacebook();

	}

	@Override
	protected void onResume() {
		super.onResume();
		FirebaseAnalytics.getInstance(this).logEvent(MedalsActivity.class.getSimpleName(), null);
		AppEventsLogger.activateApp(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		AppEventsLogger.deactivateApp(this);
	}

	@Override
	public void onStart() {
		super.onStart();
		// apiClient may already hold the client made by pushFriendAchievement; whichever object
		// the field holds is connected.
		if (apiClient != null) {
			apiClient.connect();
		}
		if (gamesClient != null) {
			gamesClient.connect();
		}
	}

	@Override
	public void onDestroy() {
		// A client is released only when connected; one that is still connecting keeps its field.
		if (apiClient != null && apiClient.isConnected()) {
			apiClient.stopAutoManage(this);
			apiClient.disconnect();
			apiClient = null;
		}
		if (gamesClient != null && gamesClient.isConnected()) {
			gamesClient.disconnect();
			gamesClient = null;
		}
		super.onDestroy();
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		LogUtils.logDebug("MedalsAct", "onConnectionFailed:" + connectionResult);
	}

	@Override
	public void onConnectionSuspended(int i) {
		LogUtils.logDebug("MedalsAct",
				"onConnectionSuspended(): attempting to connect");
		// Only the Games client has this activity as its connection callback, so only it is
		// reconnected.
		gamesClient.connect();
	}

	@Override
	public void onConnected(Bundle bundle) {

		LogUtils.logDebug("MedalsAct", "onConnected(): connected to Google APIs");
		// Achievements are loaded, with a forced reload, only after a current player is found.
		Player player = Games.Players.getCurrentPlayer(gamesClient);
		if (player == null) {
			LogUtils.logWarning("MedalsAct",
					"mGamesClient.getCurrentPlayer() is NULL!");
		} else {
			LogUtils.logDebug("MedalsAct", "mGamesClient.getCurrentPlayer():"
					+ player.getDisplayName());
			loadAchievements(true);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Forwards to the Facebook callback manager so the login callback registered in
		// linkFacebook receives the login result.
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Load the player's achievements and hand them to the main fragment.
	 * 
	 * @param forceReload
	 *            If true, force a reload instead of using cached data.
	 */
	public void loadAchievements(boolean forceReload) {
		Games.Achievements.load(gamesClient, forceReload).setResultCallback(
				new ResultCallback<Achievements.LoadAchievementsResult>() {
					@Override
					public void onResult(Achievements.LoadAchievementsResult result){
						medalsFragment.loadAchievements(result.getAchievements());
					}
				});
	}

	/**
	 * Seeds the saved People Person count only when none is stored: a stored 0 with an argument of
	 * 4 saves 4, while a stored 2 is kept whatever the argument.
	 */
	public void setDefaultPeople(int defaultPeoplePersonAchieved) {
		AchievementManager achievementManager = new AchievementManager(this, apiClient);
		StringBuilder builder = new StringBuilder("[setDefaultPeople]");
		int numDefault = achievementManager.getPeoplePersonCount();
		builder.append(" numDefault:" + numDefault);
		if (numDefault == 0 && defaultPeoplePersonAchieved != numDefault) {
			achievementManager.savePeoplePersonCount(defaultPeoplePersonAchieved);
			builder.append(" -> " + defaultPeoplePersonAchieved);
		}
		LogUtils.logDebug("MedalsAct", builder.toString());
	}

	public GoogleApiClient getApiClient() {
		return apiClient;
	}

	/**
	 * Levels other than 1, 2 or 3 are ignored.
	 */
	public void setMedalUri(int level, Uri uri) {
		switch (level) {
		case 1:
			medalUri1 = uri;
			break;
		case 2:
			medalUri2 = uri;
			break;
		case 3:
			medalUri3 = uri;
			break;
		}
	}

	/**
	 * Returns null for any level outside 1 to 3 or one not yet set; the adapter then shows the
	 * launcher icon.
	 */
	public Uri getMedalUri(int peopleLevel) {
		Uri uri = null;
		switch (peopleLevel) {
		case 1:
			uri = medalUri1;
			break;
		case 2:
			uri = medalUri2;
			break;
		case 3:
			uri = medalUri3;
			break;
		}
		return uri;
	}

	private void initFacebook(){
		// Runs before any Facebook call; callbackManager is then used by onActivityResult and
		// linkFacebook.
		FacebookSdk.sdkInitialize(getApplicationContext());
		callbackManager = CallbackManager.Factory.create();
	}

	public boolean isFacebookLoggedIn(){
		// Logged in means the SDK holds a current access token.
		boolean loginStatus = AccessToken.getCurrentAccessToken() != null;
		LogUtils.logInfo("MedalsAct", "loginStatus:" + loginStatus);
		return loginStatus;
	}

	public void unlinkFacebook(final Button button) {

		// With no login no request is sent, but the cached friend lists are still cleared.
		if(!isFacebookLoggedIn()){
			if (allFriends != null && allFriends.size() > 0) {
				allFriends.clear();
			}
			matchedFriends.clear();
			return;
		}
		// The DELETE on /me/permissions/ goes out first. The button and friend lists are reset only
		// inside its callback, whatever the response contains.
		GraphRequest request = new GraphRequest(
				AccessToken.getCurrentAccessToken(),
				"/me/permissions/",
				null,
				HttpMethod.DELETE,
				new GraphRequest.Callback() {
					@Override
					public void onCompleted(GraphResponse response) {
						LogUtils.logInfo("MedalsAct", "logout FB complete");

						//Disconnect FB
						LoginManager.getInstance().logOut();

						button.setText(getString(R.string.medals_google_fb_unlinked_btn));
						button.setEnabled(true);
						if (allFriends != null && allFriends.size() > 0) {
							allFriends.clear();
						}
						matchedFriends.clear();
					}
				});
		request.executeAsync();
	}

	public void linkFacebook(final Button button){

		// Only registers the login callback on the shared LoginManager; the result arrives through
		// onActivityResult.
		LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(LoginResult loginResult) {
				// The button stays disabled after a successful login until unlinkFacebook's
				// callback enables it again.
				button.setText(getString(R.string.medals_google_fb_linked_btn));
				button.setEnabled(false);
				AccessToken accessToken = loginResult.getAccessToken();
				String facebook_id = accessToken.getUserId();
				FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
				String uid = "";
				// The Facebook id goes to the backend only for a Firebase user that is not
				// anonymous; otherwise uid stays "" in the log.
				if (user != null) {
					if (!user.isAnonymous()){
						uid = user.getUid();
						FBBackendService.startFacebookId(getBaseContext(), facebook_id);
					}
				}

				LogUtils.logInfo("MedalsAct",
						"onSuccess:" + loginResult + " accessToken:" + accessToken
								+ " facebook_id:" + facebook_id + " uid:" + uid);

				// The Facebook achievement is unlocked on every successful login, whether or not
				// the backend was told.
				unlockFacebookAchievement();
			}

			@Override
			public void onCancel() {
				LogUtils.logDebug("MedalsAct", "CANCEL");
			}

			@Override
			public void onError(FacebookException e) {
				LogUtils.logDebug("MedalsAct", "onError:" + e.toString());
			}
		});
	}

	/**
	 * Load Facebook friends and the corresponding backend data if the user logged in with Facebook
	 */
	public void loadFriends(final FriendCircleFragment.FriendAdapter adapter) {

		// Both lists and both counters are reset before anything else, so a missing login leaves
		// the adapter an empty list.
		if (allFriends != null && allFriends.size() > 0) {
			allFriends.clear();
		}
		if (matchedFriends != null && matchedFriends.size() > 0) {
			matchedFriends.clear();
		}

		fbFriendCount = 0;
		processedCount = 0;
		if (!isFacebookLoggedIn()) {
			LogUtils.logDebug("MedalsAct", "No FB login");
			return;
		}

		//Get facebook friends from api
		Bundle params = new Bundle();
		// Requests only the fields parsed below.
		params.putString("fields", "name,picture,id");
		GraphRequest request = new GraphRequest(
				AccessToken.getCurrentAccessToken(),
				"me/friends",
				params,
				HttpMethod.GET,
				new GraphRequest.Callback() {
					@Override
					public void onCompleted(GraphResponse response) {
						try {
							if (response != null) {
								JSONObject myObj = response.getJSONObject();
								if (myObj != null) {
									JSONArray friendArray = myObj.getJSONArray("data");
									// Added per page, so the total grows as pages arrive.
									fbFriendCount += friendArray.length();
									for (int i = 0; i < friendArray.length(); i++) {
										JSONObject obj = friendArray.getJSONObject(i);
										// getString throws JSONException when name or id is
										// missing; the catch sits outside the loop, so the rest of
										// that page and any later pages are skipped.
										String name = obj.getString("name");
										String facebookId = obj.getString("id");
										String pictureUrl = null;
										// The picture is optional; without it pictureUrl stays
										// null and the adapter leaves the avatar unloaded.
										if (obj.has("picture")) {
											pictureUrl = obj.getJSONObject("picture").getJSONObject("data")
													.getString("url");
										}
										FriendEntry e = new FriendEntry(name, pictureUrl, facebookId);
										// Each friend joins allFriends before its backend query
										// goes out, so onResult can find it by id; the adapter
										// travels as the query's extra.
										allFriends.add(e);

										// Query FB friend from backend to check if his name is public and his IWP mark and IWP name and IWP icon
										IwpBackendMgr.getInstance().queryFacebookId(
												facebookId,
												MedalsActivity.this,
												adapter);

										LogUtils.logInfo("MedalsAct",
												"name:" + name + " url:" + pictureUrl
														+ " id:" + facebookId + " FBCount:"
														+ fbFriendCount);
									}
								}
							}
							// Runs even when the page had no JSON body, so a next page is still
							// requested when the response offers one.
							GraphRequest nextRequest = response.getRequestForPagedResults(GraphResponse.PagingDirection.NEXT);
							// Reusing this callback sends each next page through the same parsing
							// and counting.
							if (nextRequest != null) {
								// Load next page
								nextRequest.setCallback(this);
								LogUtils.logInfo("MedalsAct", "nextRequest");
								nextRequest.executeAsync();
							}
						} catch (JSONException ex) {
							ex.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
							LogUtils.logError("MedalsAct", "e:" + e.toString());
						}
					}
				});

		request.executeAsync();
	}

	/**
	 * Uses the Games client, unlike setDefaultPeople, which uses apiClient.
	 */
	private void unlockFacebookAchievement() {
		LogUtils.logDebug("MedalsAct", "[Connect To Facebook Achievement]");
		AchievementManager mgr = new AchievementManager(this, gamesClient);
		mgr.unlockAchievement(AchievementStorage.AchievementType.UNLOCK_FACEBOOK);
	}

	/**
	 * Returns the static list itself, so callers see later additions.
	 */
	public ArrayList<FriendEntry> getMatchedFriends() {
		return matchedFriends;
	}

	private boolean isAllFriendsProcessed() {
		// Also true when nothing was counted and nothing processed, as 0 equals 0.
		return fbFriendCount == processedCount;
	}

	@Override
	public void onResult(UserProfile u, Object extra) {
		// Answers that arrive after allFriends was cleared are dropped without being counted.
		if (allFriends != null && allFriends.size() > 0) {
			StringBuilder logBuff = new StringBuilder("[handleQueryResult]user:" + u);
			int index = 0;
			// Linear search by Facebook id; the first entry with that id receives the profile.
			for (; index < allFriends.size(); index ++) {
				if (allFriends.get(index).facebookId.equals(u.facebook_id)) {
					break;
				}
			}
			// If this friend is not in Array, return.
			if (index >= allFriends.size()) {
				LogUtils.logDebug("MedalsAct", " No this id:" + u.facebook_id);
				return;
			}
			allFriends.get(index).currentIWPName = u.currentIWPName;
			allFriends.get(index).currentIWPIcon = u.currentIWPIcon;
			allFriends.get(index).peopleLevel = u.people_person_level;
			allFriends.get(index).isPublicIWP = u.isPublicIWP;
			logBuff.append(" currentIWPName:" + u.currentIWPName
					+ " currentIWPIcon:" + u.currentIWPIcon
					+ " people_person_level:" + u.people_person_level
					+ " isPublicIWP:" + u.isPublicIWP);
			// Only a found friend is added and counted here; an unknown id returns above without
			// incrementing processedCount.
			matchedFriends.add(allFriends.get(index));
			processedCount++;
			LogUtils.logInfo("MedalsAct", logBuff.toString());

			// extra is the adapter passed to queryFacebookId, cast back to refresh the list.
			if (extra != null) {
				((FriendCircleFragment.FriendAdapter)extra).notifyDataSetChanged();
			}
			// With 3 friends counted, the push happens on the third counted answer, whether it
			// arrives here or in onEmpty.
			if (isAllFriendsProcessed()) {
				LogUtils.logDebug("MedalsAct", "[handleQueryResult] matched friend list size = " + matchedFriends.size());
				pushFriendAchievement(matchedFriends.size());
			}
		}
	}

	@Override
	public void onEmpty() {
		// An empty backend answer still counts as processed, so friends without a backend profile
		// don't hold back the push.
		processedCount++;
		if (isAllFriendsProcessed()) {
			LogUtils.logDebug("MedalsAct", "[handleQueryError] matched friend list size = " + matchedFriends.size());
			pushFriendAchievement(matchedFriends.size());
		}
	}

	/**
	 * Push People Person Achievement data to Google Play Games.
	 * Only the friends not pushed before are incremented: the number of friends
	 * counted this time minus the number already pushed.
	 */
	private void pushFriendAchievement(final int numOfFriend) {

		LogUtils.logDebug("MedalsAct", "[People Person Achievement]");
		LogUtils.logDebug("MedalsAct", "numOfFriend = " + numOfFriend);

		// Overwrites the apiClient field with a new Games client, which getApiClient,
		// setDefaultPeople and onDestroy then use.
		apiClient = new GoogleApiClient.Builder(this)
				.addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {

					@Override
					public void onConnected(Bundle bundle) {

						LogUtils.logDebug("MedalsAct", "mGoogleApiClient onConnected.");

						AchievementManager achievementManager = new AchievementManager(MedalsActivity.this, apiClient);
						int numOfFriendPushed = achievementManager.getPeoplePersonCount();
						LogUtils.logDebug("MedalsAct", "numOfFriendPushed = " + numOfFriendPushed);

						// With 5 matched friends and 3 pushed before, the achievement rises by 2
						// and 5 is saved; with 5 already saved, nothing is incremented.
						int count = numOfFriend - numOfFriendPushed;
						if (count > 0 ) {
							achievementManager.incrementAchievement(AchievementStorage.AchievementType.INCREMENT_PEOPLE,
									count,
									AchievementManager.AchievementLevel.ALL);
							// Remember how many friends have been pushed
							achievementManager.savePeoplePersonCount(numOfFriend);
						}
						else {
							LogUtils.logDebug("MedalsAct", "Do not increment. Existed friends are already incremented. There is no new friend using Zentro being added. ");
						}

						// The client is disconnected once the push is done, so it stays connected
						// only for this push.
						apiClient.disconnect();
					}

					@Override
					public void onConnectionSuspended(int i) {
						LogUtils.logDebug("MedalsAct", "mGoogleApiClient onConnectionSuspended.");
						// Reconnects the same client, after which onConnected repeats the push.
						apiClient.connect();

					}
				})
				.addApi(Games.API)
				.addScope(Games.SCOPE_GAMES)
				.build();
		apiClient.connect();
	}
}
