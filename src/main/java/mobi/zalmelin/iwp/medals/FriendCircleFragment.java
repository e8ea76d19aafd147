/*
 * Shows the user's matched Facebook friends, each with picture, name, medal and current name and
 * icon. It also offers a checkbox whose value is saved locally and sent to the backend publish
 * service, and a button that opens the app invite dialog. The list shown is the hosting
 * MedalsActivity's matched list, passed by reference to FriendAdapter; the activity fills it
 * asynchronously and calls notifyDataSetChanged on the adapter. onStart builds the views and the
 * adapter, then onResume asks the activity to reload friends into that adapter, so the order of
 * these two callbacks matters.
 */
package mobi.zalmelin.iwp.medals;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.widget.AppInviteDialog;
import com.google.android.gms.common.images.ImageManager;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.util.ArrayList;

import mobi.zalmelin.common_module.utils.LogUtils;
import mobi.zalmelin.iwp.R;
import mobi.zalmelin.iwp.util.BitmapUtils;
import mobi.zalmelin.iwp.view.CustomButton;
import mobi.zalmelin.iwpbn.sdk.FBBackendService;

public class FriendCircleFragment extends Fragment {

	private final String logTag = FriendCircleFragment.class.getSimpleName();

	private ListView friendsList;

	private boolean friendCircleShow;
	private MedalsActivity activity;
	private Context context;
	private SharedPreferences prefs;
	/**
	 * Created in initViews during onStart and handed to the activity in onResume.
	 */
	FriendAdapter adapter;
	/**
	 * Loads medal images from the Uris held by the activity.
	 */
	private ImageManager imageManager;

	/**
	 * The fields are static, so they refer to the views of whichever row was bound last; the
	 * instance set as a row tag carries none.
	 */
	public static class ViewHolder {
		public static ImageView medalView;
		public static ImageView avatarView;
		public static TextView nameView;

		public static ImageView avatarIconView;
		public static TextView avatarNameView;
	}

	/**
	 * Keeps the list reference it is given rather than a copy, so entries the activity adds later
	 * appear after notifyDataSetChanged.
	 */
	public class FriendAdapter extends BaseAdapter {

		String tag = "FBCircleAdpter";
		ArrayList<MedalsActivity.FriendEntry> friends;

		public FriendAdapter(ArrayList<MedalsActivity.FriendEntry> friendList) {
			friends = friendList;
		}

		@Override
		public int getCount() {
			LogUtils.logInfo(tag, "getCount:" + friends.size());
			return friends.size();
		}

		@Override
		public Object getItem(int position) {
			return friends.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call, and all its views are bound from the friend at
			// position.
			convertView = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.fb_friend_circle_list, parent, false);
			ViewHolder holder = new ViewHolder();

			// ---FB avatar
			ViewHolder.avatarView = (ImageView) convertView.findViewById(R.id.friend_item_avatar_iv);
			if (friends.get(position).pictureUrl != null) {
				Glide.with(activity)
						.load(friends.get(position).pictureUrl)
						.into(ViewHolder.avatarView);
			}

			// ---FB name
			ViewHolder.nameView = (TextView) convertView.findViewById(R.id.friend_item_name_tv);
			if (friends.get(position).name != null) {
				ViewHolder.nameView.setText(friends.get(position).name);
			}

			// ---IWP Medal
			ViewHolder.medalView = (ImageView) convertView.findViewById(R.id.medal_item_medal_iv);
			// The medal is set only when the backend supplied a level.
			if (friends.get(position).peopleLevel != null) {

				// Default used when the level text is not a number: "x" shows the level 1 medal.
				int medalLevelId = 1;

				try {
					medalLevelId = Integer.valueOf(friends.get(position).peopleLevel);
				} catch (NumberFormatException e) {
					LogUtils.logInfo(getTag(), e.toString());
				}
				// A level outside 1 to 3, such as "5", or a medal not yet set gives null, which
				// falls back to the launcher icon below.
				Uri medalUri = activity.getMedalUri(medalLevelId);

				if (medalUri != null) {
					imageManager.loadImage(ViewHolder.medalView, medalUri);
				} else {
					ViewHolder.medalView.setImageDrawable(BitmapUtils.getDrawableCompat(
							activity, R.drawable.ic_launcher));
				}
			}

			// ---IWP current name and icon
			if (friends.get(position).isPublicIWP) {
				ViewHolder.avatarNameView = (TextView) convertView.findViewById(R.id.medal_item_avatar_name_tv);
				if (friends.get(position).currentIWPName != null) {
					ViewHolder.avatarNameView.setText(friends.get(position).currentIWPName);
				}

				ViewHolder.avatarIconView = (ImageView) convertView.findViewById(R.id.medal_item_avatar_icon_iv);
				if (friends.get(position).currentIWPIcon != null) {
					Glide.with(activity)
							.load(friends.get(position).currentIWPIcon)
							.into(ViewHolder.avatarIconView);
				}
			}
			else {
				// Friends who don't publish show the not_know text and an empty icon.
				ViewHolder.avatarNameView = (TextView) convertView.findViewById(R.id.medal_item_avatar_name_tv);
				ViewHolder.avatarNameView.setText(getResources().getString(R.string.not_know));
				ViewHolder.avatarIconView = (ImageView) convertView.findViewById(R.id.medal_item_avatar_icon_iv);
				ViewHolder.avatarIconView.setImageDrawable(null);
			}

			convertView.setTag(holder);
			return convertView;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The host must be MedalsActivity, or this cast fails.
		activity = (MedalsActivity) getActivity();

		context = getActivity();
		prefs = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		// Defaults to true when the preference was never saved.
		friendCircleShow = prefs.getBoolean("friend_circle_show", true);
		imageManager = ImageManager.create(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fb_friend_circle, container, false);
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// onStart has already built adapter by now; each resume clears the friend list and reloads
		// it into this adapter.
		activity.loadFriends(adapter);
	}

	@Override
	public void onStart() {
		super.onStart();
		// getView returns the root from onCreateView, so the views exist here.
		initViews(getView());
	}

	private void setupToolbar() {
		Toolbar toolbar = (Toolbar)activity.findViewById(R.id.toolbar);
		activity.setSupportActionBar(toolbar);
		activity.getSupportActionBar().setTitle(getResources().getString(R.string.fb_friend_circle));
		activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		activity.getSupportActionBar().setHomeButtonEnabled(true);

		// The toolbar's navigation icon acts as the back button.
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.onBackPressed();
			}
		});
	}

	private void initViews(View rootView){
		setupToolbar();
		CheckBox friendCircleCB = (CheckBox) rootView
				.findViewById(R.id.friend_circle_show_cb);
		friendsList = (ListView) rootView.findViewById(R.id.friends_list_ll);
		// The adapter wraps the activity's static matched list.
		adapter = new FriendAdapter(activity.getMatchedFriends());
		friendsList.setAdapter(adapter);

		FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
		// On every start, a Firebase user that is not anonymous has the current checkbox value
		// sent to the backend.
		if (user != null) {
			if (!user.isAnonymous()){
				FBBackendService.startPublishIwp(context, friendCircleShow);
			}
		}

		friendCircleCB.setChecked(friendCircleShow);
		friendCircleCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Saved locally first; the backend is updated only for a Firebase user that is not
				// anonymous.
				prefs.edit().putBoolean("friend_circle_show", isChecked).apply();
				friendCircleShow = isChecked;
				FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
				if (user != null) {
					if (!user.isAnonymous()){
						FBBackendService.startPublishIwp(context, friendCircleShow);
					}
				}
				((FriendAdapter) friendsList.getAdapter()).notifyDataSetChanged();
			}
		});

		CustomButton inviteFBFriend = (CustomButton) rootView.findViewById(R.id.fb_friend_bnt);
		inviteFBFriend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Nothing happens when the invite dialog cannot be shown.
				if (AppInviteDialog.canShow()) {
					// Show the app invite dialog when it can be shown
					AppInviteContent content = new AppInviteContent.Builder()
							.setApplinkUrl("https://fb.me/YOUR_APP_LINK_ID").setPreviewImageUrl("http://images.example/img/app_invite.jpg").build();
					AppInviteDialog.show(activity, content);
				}

			}
		});
	}
}
