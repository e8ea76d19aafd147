package mobi.zalmelin.iwp.medals;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.b.n;
import android.support.v7.a.f_2;
import android.widget.Button;

import com.facebook.c.k;
import com.facebook.e_2;
import com.facebook.l;
import com.facebook.o;
import com.facebook.r;
import com.facebook.s;
import com.google.android.gms.common.api.c_2;
import com.google.android.gms.common.api.g;
import com.google.android.gms.games.g_2;
import com.google.firebase.auth.FirebaseAuth;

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

/**
 * Activity for the medals screen. It registers itself as both listener types on the Google client
 * builders and as the UserCallback for every backend friend query.
 */
public class MedalsActivity extends f_2 implements c_2.b_2,
		c_2.c_3, UserCallback {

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
	 * fbFriendCount and processedCount decide when every friend query has answered. processedCount
	 * goes up once per matched onResult or onEmpty, and the achievement is pushed when the two are
	 * equal.
	 */
	private int fbFriendCount = 0;
	private int processedCount = 0;
	private MedalsExtras medalsFragment;

	private c_2 apiClient;
	private c_2 gamesClient;
	private Uri medalUri1, medalUri2, medalUri3;
	private e_2 callbackManager;
	/**
	 * Both lists are static, so they outlive any single activity instance. Every reload and unlink
	 * clears them first so old entries are not counted twice.
	 */
	private static ArrayList<FriendEntry> allFriends = new ArrayList<MedalsActivity.FriendEntry>();
	private static ArrayList<FriendEntry> matchedFriends = new ArrayList<FriendEntry>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		/**
		 * Main fragment -- MedalsExtras
		 */
		medalsFragment = new MedalsExtras();
		FragmentTransaction trans = getFragmentManager().beginTransaction();
		trans.replace(R.id.medals_main, medalsFragment, MedalsExtras.class.getSimpleName());
		trans.commit();

		// Configure the Google API clients
		apiClient = new c_2.a_2(this)
				.a(this, this)
				.a(com.google.android.gms.auth.api.a_2.f)
				.b();
		gamesClient = new c_2.a_2(this)
				.a((c_2.b_2)this)
				.a((c_2.c_3)this)
				.a(com.google.android.gms.games.c_2.c)
				.a(com.google.android.gms.games.c_2.b)
				.b();
		// commit() only schedules the transaction, so setting the layout afterwards still provides
		// R.id.medals_main before the fragment is attached.
		setContentView(R.layout.medals_main);

		// Init Facebook
		initFacebook();

	}

	@Override
	protected void onResume() {
		super.onResume();
		com.google.firebase.a.a_2.a(this).a(MedalsActivity.class.getSimpleName(), (Bundle)null);
		com.facebook.a.a_2.a(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		com.facebook.a.a_2.b(this);
	}

	@Override
	public void onStart() {
		super.onStart();
		if (apiClient != null) {
			apiClient.e();
		}
		if (gamesClient != null) {
			gamesClient.e();
		}
	}

	@Override
	public void onDestroy() {
		if (apiClient != null && apiClient.i()) {
			apiClient.a((n)this);
			apiClient.g();
			apiClient = null;
		}
		if (gamesClient != null && gamesClient.i()) {
			gamesClient.g();
			gamesClient = null;
		}
		super.onDestroy();
	}

	@Override
	public void a(com.google.android.gms.common.a_2 connectionResult) {
		LogUtils.logDebug("MedalsAct", "onConnectionFailed:" + connectionResult);
	}

	@Override
	public void a(int i) {
		LogUtils.logDebug("MedalsAct",
				"onConnectionSuspended(): attempting to connect");
		gamesClient.e();
	}

	@Override
	public void a(Bundle bundle) {

		LogUtils.logDebug("MedalsAct", "onConnected(): connected to Google APIs");
		g_2 player = com.google.android.gms.games.c_2.o.a(gamesClient);
		if (player == null) {
			LogUtils.logWarning("MedalsAct",
					"mGamesClient.getCurrentPlayer() is NULL!");
		} else {
			LogUtils.logDebug("MedalsAct", "mGamesClient.getCurrentPlayer():"
					+ player.c());
			loadPlayer(true);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Every result is forwarded to callbackManager so the callback registered in linkFacebook
		// can fire. callbackManager is always set in onCreate before this runs.
		callbackManager.a(requestCode, resultCode, data);
	}

	/**
	 * Load the player's achievements and hand them to the main fragment.
	 * 
	 * @param forceReload
	 *            If true, force a reload instead of using cached data.
	 */
	public void loadPlayer(boolean forceReload) {
		com.google.android.gms.games.c_2.g.a(gamesClient, forceReload).a (
				new g<com.google.android.gms.games.a.f_2.a_2>() {
					@Override
					public void a(com.google.android.gms.games.a.f_2.a_2 player){
						com.google.android.gms.games.a.b_2 playerEntity = player.c();
						medalsFragment.loadAchievements(playerEntity);
					}
				});
	}

	public void setDefaultPeople(int defaultPeoplePersonAchieved) {
		AchievementManager achievementManager = new AchievementManager(this, apiClient);
		StringBuilder builder = new StringBuilder("[setDefaultPeople]");
		int numDefault = achievementManager.getPeoplePersonCount();
		builder.append(" numDefault:" + numDefault);
		// Seeds the stored count only while nothing has been saved (0) and the argument differs.
		// Stored 0 with argument 3 saves 3; stored 2 keeps 2 whatever is passed.
		if (numDefault == 0 && defaultPeoplePersonAchieved != numDefault) {
			achievementManager.savePeoplePersonCount(defaultPeoplePersonAchieved);
			builder.append(" -> " + defaultPeoplePersonAchieved);
		}
		LogUtils.logDebug("MedalsAct", builder.toString());
	}

	public c_2 getApiClient() {
		return apiClient;
	}

	/**
	 * Levels outside 1..3 are ignored, and getMedalUri returns null for them and for any level not
	 * set yet.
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
		l.a(getApplicationContext());
		callbackManager = e_2.a_2.a();
	}

	public boolean isFacebookLoggedIn(){
		// Logged in here means only that a current access token exists.
		boolean loginStatus = com.facebook.a_2.a() != null ? true : false;
		LogUtils.logInfo("MedalsAct", "loginStatus:" + loginStatus);
		return loginStatus;
	}

	public void unlinkFacebook(final Button button) {

		// With no login no request is sent, but the cached friend list is still cleared.
		if(!isFacebookLoggedIn()){
			if (allFriends != null && allFriends.size() > 0) {
				allFriends.clear();
			}
			return;
		}
		// The DELETE on /me/permissions/ goes out first. The button and friend list are reset only
		// inside its callback, whatever the response contains.
		o request = new o(
				com.facebook.a_2.a(),
				"/me/permissions/",
				null,
				s.DELETE,
				new o.b_2() {
					@Override
					public void a(r response) {
						LogUtils.logInfo("MedalsAct", "logout FB complete");

						//Disconnect FB
						com.facebook.c.i.a().b();

						button.setText(getString(R.string.medals_google_fb_unlinked_btn));
						button.setEnabled(true);
						if (allFriends != null && allFriends.size() > 0) {
							allFriends.clear();
						}
					}
				});
		request.j();
	}

	public void linkFacebook(final Button button){

		com.facebook.c.i.a().a(callbackManager, new com.facebook.g<k>() {
			@Override
			public void a(k loginResult) {
				button.setText(getString(R.string.medals_google_fb_linked_btn));
				button.setEnabled(false);
				com.facebook.a_2 accessToken = loginResult.a();
				String facebook_id = accessToken.i();
				com.google.firebase.auth.k user = FirebaseAuth.a().b();
				String uid = "";
				// The Facebook id goes to the backend only for a Firebase user whose h() is false;
				// otherwise uid stays "" in the log.
				if (user != null) {
					if (!user.h()){
						uid = user.g();
						FBBackendService.updateFacebookId(getBaseContext(), facebook_id);
					}
				}

				LogUtils.logInfo("MedalsAct",
						"onSuccess:" + loginResult + " accessToken:" + accessToken
								+ " facebook_id:" + facebook_id + " uid:" + uid);

				// Runs after every successful login, whether or not a Firebase user was found.
				unlockFacebookAchievement();
			}

			@Override
			public void a() {
				LogUtils.logDebug("MedalsAct", "CANCEL");
			}

			@Override
			public void a(com.facebook.i e) {
				LogUtils.logDebug("MedalsAct", "onError:" + e.toString());
			}
		});
	}

	/**
	 * Load Facebook friends and the corresponding backend data if the user logged in with Facebook
	 */
	public void loadFriends(final FriendCircleFragment.FriendAdapter adapter) {

		// Lists and counters are reset before the login check, so a logged-out reload leaves an
		// empty list and zero counts.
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
		// Only the fields FriendEntry needs are requested. An entry without "picture" leaves
		// pictureUrl null.
		params.putString("fields", "name,picture,id");
		o request = new o(
				com.facebook.a_2.a(),
				"me/friends",
				params,
				s.GET,
				new o.b_2() {
					@Override
					public void a(r response) {
						try {
							if (response != null) {
								JSONObject myObj = response.b();
								if (myObj != null) {
									JSONArray friendArray = myObj.getJSONArray("data");
									fbFriendCount = friendArray.length();
									for (int i = 0; i < friendArray.length(); i++) {
										JSONObject obj = friendArray.getJSONObject(i);
										String name = obj.getString("name");
										String facebookId = obj.getString("id");
										String pictureUrl = null;
										if (obj.has("picture")) {
											pictureUrl = obj.getJSONObject("picture").getJSONObject("data")
													.getString("url");
										}
										FriendEntry e = new FriendEntry(name, pictureUrl, facebookId);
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
							// The same callback is attached to the next page, so each page runs
							// this body again until no NEXT request is returned.
							com.facebook.o nextRequest = response.a(r.a_2.NEXT);
							if (nextRequest != null) {
								// Load next page
								nextRequest.a(this);
								LogUtils.logInfo("MedalsAct", "nextRequest");
								nextRequest.j();
							}
						} catch (JSONException ex) {
							ex.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
							LogUtils.logError("MedalsAct", "e:" + e.toString());
						}
					}
				});

		request.j();
	}

	/**
	 * Uses gamesClient, while pushFriendAchievement builds its own client.
	 */
	private void unlockFacebookAchievement() {
		LogUtils.logDebug("MedalsAct", "[Connect To Facebook Achievement]");
		AchievementManager mgr = new AchievementManager(this, gamesClient);
		mgr.unlockAchievement(AchievementStorage.AchievementType.UNLOCK_FACEBOOK);
	}

	public ArrayList<FriendEntry> getMatchedFriends() {
		return matchedFriends;
	}

	private boolean isAllFriendsProcessed() {
		return fbFriendCount == processedCount;
	}

	@Override
	public void onResult(UserProfile u, Object extra) {
		// Results that arrive after allFriends was cleared, or for an id not in it, are dropped
		// without counting toward processedCount.
		if (allFriends != null && allFriends.size() > 0) {
			StringBuilder logBuff = new StringBuilder("[handleQueryResult]user:" + u);
			int index = 0;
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
			matchedFriends.add(allFriends.get(index));
			processedCount++;
			LogUtils.logInfo("MedalsAct", logBuff.toString());

			// extra is the adapter given to loadFriends and may be null.
			if (extra != null) {
				((FriendCircleFragment.FriendAdapter)extra).notifyDataSetChanged();
			}
			if (isAllFriendsProcessed()) {
				LogUtils.logDebug("MedalsAct", "[handleQueryResult] matched friend list size = " + matchedFriends.size());
				pushFriendAchievement(matchedFriends.size());
			}
		}
	}

	@Override
	public void onEmpty() {
		// An empty answer still counts, so a friend without backend data does not hold back the
		// push.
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

		// This reassigns apiClient, so getApiClient and onDestroy refer to this client from now
		// on.
		apiClient = new c_2.a_2(this)
				.a(new c_2.b_2() {

					@Override
					public void a(Bundle bundle) {

						LogUtils.logDebug("MedalsAct", "mGoogleApiClient onConnected.");

						AchievementManager achievementManager = new AchievementManager(MedalsActivity.this, apiClient);
						int numOfFriendPushed = achievementManager.getPeoplePersonCount();
						LogUtils.logDebug("MedalsAct", "numOfFriendPushed = " + numOfFriendPushed);

						// Only the difference is pushed. 5 matched now with 3 pushed before
						// increments by 2 and stores 5; 3 now with 5 pushed does nothing and keeps
						// 5.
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

						// Called only after the increment and save were issued (or skipped).
						apiClient.g();
					}

					@Override
					public void a(int i) {
						LogUtils.logDebug("MedalsAct", "mGoogleApiClient onConnectionSuspended.");
						apiClient.e();

					}
				})
				.a(com.google.android.gms.games.c_2.c)
				.a(com.google.android.gms.games.c_2.b)
				.b();
		apiClient.e();
	}
}
