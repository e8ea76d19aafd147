/*
 * Shows one designer's page. onCreate reads the author id from the host's intent and a package
 * table from the backend manager. onCreateView shows a spinner and asks the backend for the
 * author, with this fragment as the callback. On success it fills the toolbar, images,
 * description, websites and a horizontal package list, then starts an App Indexing view action
 * that onStop ends before disconnecting the client. IwpAdapter turns the author's id-to-name map
 * into image tiles that open IWPPageActivity.
 */
package mobi.zalmelin.iwp.detailview;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.appindexing.Thing;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import mobi.zalmelin.common_module.utils.LogUtils;
import mobi.zalmelin.iwp.R;
import mobi.zalmelin.iwpbn.sdk.AuthorCallback;
import mobi.zalmelin.iwpbn.sdk.DownloadRequestFactory;
import mobi.zalmelin.iwpbn.sdk.IwpBackendMgr;
import mobi.zalmelin.iwpbn.sdk.model.Developer;
import mobi.zalmelin.iwpbn.sdk.model.IwpPackage;

/**
 * Shows a designer's profile, websites and item list. The author lookup result comes back through
 * the AuthorCallback callbacks.
 */
public class DesignerPageFragment extends Fragment implements AuthorCallback {

	/**
	 * Set in onCreate by a cast, so this fragment works only inside a DesignerPageActivity; any
	 * other host throws ClassCastException.
	 */
	private DesignerPageActivity activity;
	private RecyclerView iwpsView;
	private RecyclerView websitesView;
	private ProgressBar progressBar;
	private IwpAdapter iwpsAdapter;
	private WebsitesAdapter websitesAdapter;
	/**
	 * Package details keyed by package id, fetched once in onCreate and passed to IwpAdapter for
	 * preview images and click extras; the adapter checks it for null.
	 */
	private Hashtable<String, IwpPackage> iwpPages;
	private String authorId;
	/**
	 * Null until a lookup succeeds and reset by an error; populateViews draws nothing while it is
	 * null.
	 */
	private Developer author;
	private View rootView;
	/**
	 * This is set only after a successful lookup and cleared when onStop ends the view action, so
	 * onStop ends it and disconnects only once one was started.
	 */
	private boolean authorLoaded = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		activity = (DesignerPageActivity) getActivity();
		authorId = activity.getIntent().getStringExtra("authorID");

		iwpPages = IwpBackendMgr.getInstance().getIwpsForFragment();
	}

	@Override
	public void onStop() {
		super.onStop();
		if (authorLoaded) {
			// Send an action when the Activity becomes stopped.
			AppIndex.AppIndexApi.end(activity.getApiClient(), buildViewAction());
			activity.getApiClient().disconnect();
			authorLoaded = false;
		}
	}

	/**
	 * Builds the view action of this designer's page for app indexing.
	 */
	public Action buildViewAction() {
		// Dereferences author, so it is called only from handleQueryAuthorResult and from onStop
		// behind the authorLoaded check.
		Thing author_info =
				new Thing.Builder().setName(author.name)
						.setUrl(Uri.parse("http://designer-portal.example/designer/" + authorId))
						.setDescription(author.description)
						.build();
		// Wraps the designer's name, page address and description in a schema.org view action
		// marked as completed.
		return new Action.Builder("http://schema.org/ViewAction").setObject(author_info).
				setActionStatus("http://schema.org/CompletedActionStatus").
				build();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.detailview_designer_page_fragment, container, false);
		rootView = view;
		progressBar = (ProgressBar) view.findViewById(R.id.designer_page_progress_bar);
		// The spinner stays visible until handleQueryAuthorResult or handleQueryAuthorError hides it.
		progressBar.setVisibility(View.VISIBLE);

		// A new lookup is sent each time the view is created. The callbacks check rootView and
		// progressBar for null, so they also cope with a result that arrives without a view.
		IwpBackendMgr.getInstance().queryAuthorById(authorId, this);

		return view;
	}

	@Override
	public void handleQueryAuthorResult(Developer developer) {
		LogUtils.logDebug("DesignerPageFragment", "handleQueryAuthorResult");
		author = developer;
		// Without a view only the drawing is skipped: the indexing action below still starts and
		// authorLoaded is set.
		if (rootView != null) {
			if (progressBar == null)
				progressBar = (ProgressBar) rootView.findViewById(R.id.designer_page_progress_bar);
			progressBar.setVisibility(View.INVISIBLE);
			populateViews(rootView);
		}
		// Connect your client
		activity.getApiClient().connect();
		// Send an action when the Activity becomes started.
		AppIndex.AppIndexApi.start(activity.getApiClient(), buildViewAction());
		// Marks that an action is running, so onStop ends exactly this action and disconnects
		// once.
		authorLoaded = true;
	}

	@Override
	public void handleQueryAuthorError() {
		LogUtils.logDebug("DesignerPageFragment", "handleQueryAuthorError");
		// authorLoaded is left as it is, so a failed lookup starts no indexing action for onStop
		// to end.
		author = null;
		if (rootView != null) {
			if (progressBar == null)
				progressBar = (ProgressBar) rootView.findViewById(R.id.designer_page_progress_bar);
			progressBar.setVisibility(View.INVISIBLE);
		}
		Toast.makeText(activity, R.string.detailview_find_author_fail, Toast.LENGTH_SHORT).show();
	}

	/*
	* populate the views of activity/fragment
	*/
	private void populateViews(View view) {
		if (author != null) {
			// set title
			Toolbar toolbarTitle = (Toolbar) view.findViewById(R.id.ipm_title_tb);
			toolbarTitle.setTitle(author.name);
			// The fragment's toolbar becomes the activity's action bar, and its up arrow runs
			// onBackPressed.
			activity.setSupportActionBar(toolbarTitle);
			activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			activity.getSupportActionBar().setHomeButtonEnabled(true);
			toolbarTitle.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					activity.onBackPressed();
				}
			});

			// init views
			TextView typeTV = (TextView) view.findViewById(R.id.ipm_type_title_tv);
			typeTV.setText(getString(R.string.detailview_author_type));

			ImageView banner = (ImageView) view.findViewById(R.id.author_banner_picture_iv);
			// Images are requested only for non-null URLs; otherwise the layout's default image
			// stays.
			if (author.banner_picture != null)
				DownloadRequestFactory.createDownloadRequest(activity, author.banner_picture).intoImageView(banner);

			ImageView avatar = (ImageView) view.findViewById(R.id.author_picture_iv);
			if (author.avatar_picture != null)
				DownloadRequestFactory.createDownloadRequest(activity, author.avatar_picture).intoImageView(avatar);

			TextView description = (TextView) view.findViewById(R.id.author_description);
			description.setText(author.description);

			websitesView = (RecyclerView) view.findViewById(R.id.author_websites);
			websitesView.setHasFixedSize(true);
			LinearLayoutManager websiteLayoutManager = new LinearLayoutManager(activity);
			websiteLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
			websitesView.setLayoutManager(websiteLayoutManager);
			websitesAdapter = new WebsitesAdapter(activity, author.websites);
			websitesView.setAdapter(websitesAdapter);

			// A single website with an empty value counts as no websites. For example, {"home":
			// ""} hides the list and the separator line, while two entries or one non-empty value
			// keep both visible.
			if (author.websites.size() == 1 && TextUtils.equals((new ArrayList<String>(author.websites.values()).get(0)), "")) {
				websitesView.setVisibility(View.GONE);
				view.findViewById(R.id.separation_line).setVisibility(View.GONE);
			}

			/**************iwp detail lists****************/
			iwpsView = (RecyclerView) view.findViewById(R.id.author_iwps);
			iwpsView.setHasFixedSize(true);
			LinearLayoutManager iwpsLayoutManager = new LinearLayoutManager(activity);
			// Packages scroll sideways as tiles; the websites above are listed vertically.
			iwpsLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
			iwpsView.setLayoutManager(iwpsLayoutManager);
			iwpsAdapter = new IwpAdapter(activity, author.iwps, iwpPages);
			iwpsView.setAdapter(iwpsAdapter);
		}
	}

	/**
	 * Binds each entry of the author's id-to-name map to a tile with a preview image and a title;
	 * a tap opens that package's page.
	 */
	public static class IwpAdapter extends RecyclerView.Adapter<IwpAdapter.IwpViewHolder> {

		private Context context;
		private Map<String, String> nameMap;
		private Hashtable<String, IwpPackage> iwpInfos;
		/**
		 * Both lists are copied from one map in the constructor, so keyList.get(i) and
		 * valueList.get(i) belong to the same entry.
		 */
		private List keyList;
		private List valueList;

		public IwpAdapter(Context context, Map<String, String> iwps, Hashtable<String, IwpPackage> iwpPages) {
			this.context = context;
			this.nameMap = iwps;
			this.iwpInfos = iwpPages;
			keyList = new ArrayList<>(iwps.keySet());
			valueList = new ArrayList<>(iwps.values());
		}

		@Override
		public IwpViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
			View view = LayoutInflater.from(viewGroup.getContext())
					.inflate(R.layout.detailview_author_iwp_item, viewGroup, false);
			return new IwpViewHolder(view);
		}

		@Override
		public void onBindViewHolder(IwpViewHolder iwpViewHolder, int i) {
			String id = (String) keyList.get(i);
			String name = (String) valueList.get(i);

			if (iwpInfos != null) {
				IwpPackage iwp_package = iwpInfos.get(id);
				// The preview loads only when the table has this id and at least one preview URL,
				// and the first URL is used. Otherwise the tile's image is left untouched.
				if (iwp_package != null && iwp_package.iwp_preview_image_cdn != null && iwp_package.iwp_preview_image_cdn.size() > 0) {
					DownloadRequestFactory.createDownloadRequest(context, iwp_package.iwp_preview_image_cdn.get(0)).intoImageView(iwpViewHolder.imageView);
				}
			}

			iwpViewHolder.imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Reads the row index from the tag set at the end of onBindViewHolder rather
					// than from the bound i.
					int position = (int) v.getTag();
					String id = (String) keyList.get(position);
					// Both extras default to empty strings when the table or the entry is missing,
					// so IWPPageActivity always receives them.
					String authorId = "";
					String storageAvatarPath = "";
					if (iwpInfos != null) {
						IwpPackage iwp_package = iwpInfos.get(id);
						if (iwp_package != null) {
							authorId = iwp_package.author_id;
							// The slash is kept in the name: a URL ending in "/pkgs/a.zip" gives
							// "/a.zip".
							String fileName = iwp_package.iwp_pkg_cdn_url.substring(iwp_package.iwp_pkg_cdn_url.lastIndexOf('/'), iwp_package.iwp_pkg_cdn_url.length());
							storageAvatarPath = context.getFilesDir().getAbsolutePath() + File.separator + fileName;
						}
					}
					Intent iwpPageActivity = new Intent(context, IWPPageActivity.class);
					// Starting an activity from a plain Context needs this flag, so the adapter
					// works with any Context it is given.
					iwpPageActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					iwpPageActivity.putExtra("storageAvatarPath", storageAvatarPath);
					iwpPageActivity.putExtra("IWPID", id);
					iwpPageActivity.putExtra("authorID", authorId);
					context.startActivity(iwpPageActivity);
				}
			});
			iwpViewHolder.imageView.setTag(i);
			iwpViewHolder.titleView.setText(name);
		}

		@Override
		public int getItemCount() {
			// The count comes from the live map, while rows are read from the lists copied in the
			// constructor.
			return nameMap.size();
		}

		public static class IwpViewHolder extends RecyclerView.ViewHolder {
			public ImageView imageView;
			public TextView titleView;

			public IwpViewHolder(View itemView) {
				super(itemView);

				imageView = (ImageView) itemView.findViewById(R.id.author_iwp_image);
				titleView = (TextView) itemView.findViewById(R.id.author_iwp_title);
			}
		}
	}
}
