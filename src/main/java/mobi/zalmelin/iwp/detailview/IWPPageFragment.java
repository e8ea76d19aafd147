/*
 * Shows the detail page for one wallpaper package and lets the user download it into app storage
 * and apply it as the live wallpaper. The package comes either from the backend manager's cached
 * table in onCreate, or later through onItem. Either way, bindThemeView fills the page and an
 * author query follows, answered by handleQueryAuthorResult or handleQueryAuthorError. A Realm
 * table of IwpRecord rows, keyed by file name, keeps the version of each downloaded package;
 * localVersion mirrors it, and isVersionCurrent chooses between the button's download and apply
 * branches. Applying stores the model path in the "WALLPAPER" preferences, then broadcasts to a
 * running wallpaper service or opens the system picker.
 */
package mobi.zalmelin.iwp.detailview;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.appindexing.Thing;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.ProgressCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;

import io.realm.Realm;

import mobi.zalmelin.OXApp.Live2DOXApplication;
import mobi.zalmelin.common_module.utils.FileUtils;
import mobi.zalmelin.common_module.utils.LWProvider;
import mobi.zalmelin.common_module.utils.LogUtils;
import mobi.zalmelin.iwp.R;
import mobi.zalmelin.iwp.model.IwpRecord;
import mobi.zalmelin.iwp.util.BitmapUtils;
import mobi.zalmelin.iwp.util.NetworkUtils;
import mobi.zalmelin.iwp.util.TermsLinkHelper;
import mobi.zalmelin.iwp.util.WallpaperServiceUtils;
import mobi.zalmelin.iwpbn.sdk.AuthorCallback;
import mobi.zalmelin.iwpbn.sdk.DownloadRequestFactory;
import mobi.zalmelin.iwpbn.sdk.ItemCallback;
import mobi.zalmelin.iwpbn.sdk.IwpBackendMgr;
import mobi.zalmelin.iwpbn.sdk.config.EventBundles;
import mobi.zalmelin.iwpbn.sdk.model.Developer;
import mobi.zalmelin.iwpbn.sdk.model.IwpPackage;
import mobi.zalmelin.iwpbn.sdk.model.UserProfile;
import mobi.zalmelin.wallpaper.LiveWallpaperService;
import mobi.zalmelin.wallpaper.SpineClassFinder;

import org.zalmelin.iwp_util.interlude.InterludeWallpaper;

/**
 * Acts as its own callback for both the package query (onItem, onCancel) and the author query
 * (handleQueryAuthorResult, handleQueryAuthorError), so results land in the fields below and are
 * bound only when rootView exists.
 */
public class IWPPageFragment extends Fragment implements AuthorCallback, ItemCallback {

    /**
     * The cast in onCreate requires the host to be an IWPPageActivity, which supplies the indexing
     * API client and the support action bar used here.
     */
    private IWPPageActivity activity;
    private ProgressBar progressBar;
    private Button downloadButton;
    private LinearLayout authorLayout;
    private ImageView authorPictureView;
    private View rootView;
    private ImageView snapshotImage;
    private AlertDialog snapshotDialog;

    /**
     * Null until a cache hit in onCreate or the arrival of onItem; createAction, isVersionCurrent
     * and showSnapshot dereference it without a check.
     */
    private IwpPackage iwpInfo;
    /**
     * The last segment of the package URL, leading slash included, because the substring starts at
     * lastIndexOf('/'); it is also the Realm key for the stored version.
     */
    private String iwpFileName;
    /**
     * Path of the package file on disk: the "storageAvatarPath" extra, or, once onItem runs, the
     * files directory joined with iwpFileName.
     */
    private String storagePath;
    /**
     * Refreshed on every onResume; applyIwp uses it to choose between broadcasting to the running
     * service and opening the picker.
     */
    private boolean serviceExists;
    /**
     * The model path last applied, read from the "AVATAR" preference; isAvatarChanged compares
     * candidates against it.
     */
    private String avatarPath;
    private FirebaseAnalytics analytics;

    /**
     * Both start as intent extras; onItem replaces authorId with the author of the received
     * package.
     */
    private String iwpId, authorId;
    private Developer authorInfo;

    /**
     * The backend manager's table of packages keyed by id; onCreate only reads it.
     */
    private Hashtable<String, IwpPackage> iwpCache;

    /**
     * canApply turns false while download progress is reported and true again on completion;
     * downloading becomes true at the first progress report; iwpLoaded records that app indexing
     * was started and must be ended in onStop.
     */
    private boolean canApply = true, iwpLoaded = false, downloading = false;
    private SharedPreferences prefs;

    //Realm
    private Realm realm;

    private TextView versionView;

    //Local version number
    private long localVersion = -1L;

    /**
     * Shared by the download request, the button handler and onResume, which re-shows it when a
     * download is still running.
     */
    private ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The intent extras and the "WALLPAPER" preferences are read before the view exists, so
        // onCreateView can choose the cached or the fetched path.
        super.onCreate(savedInstanceState);
        activity = (IWPPageActivity) getActivity();

        // Setup Realm
        realm = Realm.getDefaultInstance();
        storagePath = activity.getIntent().getStringExtra("storageAvatarPath");
        iwpId = activity.getIntent().getStringExtra("IWPID");
        authorId = activity.getIntent().getStringExtra("authorID");
        prefs = activity.getSharedPreferences("WALLPAPER", Context.MODE_PRIVATE);
        avatarPath = prefs.getString("AVATAR", null);

        // A cache hit sets iwpInfo here, which lets onCreateView bind at once, provided the path
        // and author extras are also present.
        iwpCache = IwpBackendMgr.getInstance().getIwpsForFragment();
        // With a cached table holding the package, it is taken synchronously. Otherwise the query
        // result arrives in onItem.
        if (iwpCache != null && iwpCache.containsKey(iwpId)) {
            iwpInfo = iwpCache.get(iwpId);
            iwpLoaded = true;

            // The client is connected before indexing starts, and iwpLoaded is set so that onStop
            // ends the indexing and disconnects.
            activity.getApiClient().connect();
            AppIndex.AppIndexApi.start(activity.getApiClient(), createAction());
        } else {
            // This instance is the callback, so the result is delivered to onItem or onCancel.
            IwpBackendMgr.getInstance().queryIwpById(iwpId, this);
        }

        // Kept for the page-view, apply and user-property events; the download event fetches its
        // own instance.
        analytics = FirebaseAnalytics.getInstance(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The progress dialog can be dismissed with back but not by touching outside it; the
        // download request reports into it.
        View view = inflater.inflate(R.layout.detailview_theme_page_fragment, container, false);
        this.rootView = view;
        this.progressDialog = new ProgressDialog(activity);
        this.progressDialog.setMessage(activity.getResources().getString(R.string.detailview_button_downloading));
        this.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        this.progressDialog.setCancelable(true);
        this.progressDialog.setCanceledOnTouchOutside(false);

        progressBar = (ProgressBar) view.findViewById(R.id.theme_page_progress_bar);
        // Stays visible until an author result or author error arrives; a failed package query
        // leaves it showing.
        progressBar.setVisibility(View.VISIBLE);

        // Wait for download completed
        downloadButton = (Button) view.findViewById(R.id.download_button);
        // Hidden until bindThemeView has a package to act on.
        downloadButton.setVisibility(View.INVISIBLE);

        authorPictureView = (ImageView) view.findViewById(R.id.author_picture_iv);
        versionView = (TextView) view.findViewById(R.id.iwp_version_tv);

        // Use cache or fetch data from server. An unknown package comes with empty extras, and a
        // package missing from the cache is still on its way to onItem.
        if (iwpInfo != null && !TextUtils.isEmpty(storagePath) && !TextUtils.isEmpty(authorId)) {
            // The author query starts only on this path or in onItem, so the author section fills
            // only after a package is known.
            IwpBackendMgr.getInstance().queryAuthorById(authorId, this);
            if (iwpInfo.iwp_pkg_cdn_url != null) {
                // With a URL ending in "/files/pkg.zip", lastIndexOf('/') points at the last slash
                // and the name becomes "/pkg.zip".
                iwpFileName = iwpInfo.iwp_pkg_cdn_url.substring(iwpInfo.iwp_pkg_cdn_url.lastIndexOf('/'), iwpInfo.iwp_pkg_cdn_url.length());
                // Returns -1 when no record exists, which isVersionCurrent treats as current.
                localVersion = queryLocalVersion(iwpFileName);
            }
            bindThemeView(view);
        } else {
            // Covers a package not yet known, or extras that are empty; the package then comes
            // back through the item callback.
            IwpBackendMgr.getInstance().getIwpById(iwpId, this);
        }

        // Runs on both paths, so the terms links are set even when the package never arrives.
        TermsLinkHelper.setupTermsLinks(activity, view);

        return view;
    }

    @Override
    public void onResume() {
        // Runs again after returning from the system picker or another screen, so the button state
        // matches the current wallpaper service.
        super.onResume();
        //check already has live wallpaper active
        serviceExists = WallpaperServiceUtils.isLiveWallpaperActive(activity);
        if (!serviceExists) {
            if (rootView != null) {
                if (downloadButton == null) {
                    downloadButton = (Button) rootView.findViewById(R.id.download_button);
                }
                // Applies only once a download has reported progress and the file exists; canApply
                // tells a finished download (apply label) from one still running (dialog shown
                // again).
                if (storagePath != null && (new File(storagePath)).exists() && downloading) {
                    if (canApply) {
                        progressDialog.hide();
                        downloadButton.setEnabled(true);
                        downloadButton.setText(R.string.detailview_button_apply);
                    } else {
                        progressDialog.show();
                        downloadButton.setEnabled(false);
                    }
                }
            }
        } else {
            if (rootView != null) {
                if (downloadButton == null) {
                    downloadButton = (Button) rootView.findViewById(R.id.download_button);
                }
                // When the application reports exit mode, the button is offered again even though
                // a live wallpaper is active.
                if (Live2DOXApplication.isExitModeActive(activity)) {
                    downloadButton.setEnabled(true);
                    downloadButton.setText(R.string.detailview_button_apply);
                }
            }
        }
    }

    @Override
    public void onStop() {
        // Indexing is ended only if it was started, and the flag is cleared so a later stop does
        // not end it twice.
        super.onStop();
        if (iwpLoaded) {
            AppIndex.AppIndexApi.end(activity.getApiClient(), createAction());
            activity.getApiClient().disconnect();
            iwpLoaded = false;
        }
    }

    private Drawable getDownloadIcon() {
        Drawable downloadIcon = BitmapUtils.getDrawableCompat(activity, R.drawable.ic_arrow_downward);
        // setCompoundDrawables uses the drawable's bounds as given, so without them the icon would
        // not show; this places an 80-by-80 icon shifted 80 pixels right.
        downloadIcon.setBounds(80, 0, 160, 80);
        return downloadIcon;
    }

    /**
     * Requires iwpInfo; the same view action describing the package is built for both the start
     * and the end of indexing.
     */
    public Action createAction() {
        Thing theme = new Thing.Builder().setName(iwpInfo.title).setUrl(Uri.parse("http://wallpapers.example/theme/" + iwpId)).setDescription(iwpInfo.description).build();
        return new Action.Builder("http://schema.org/ViewAction").setObject(theme).setActionStatus("http://schema.org/CompletedActionStatus").build();
    }

    @Override
    public void onItem(IwpPackage iwpPackage) {
        // Derives the file name, storage path and author from the package itself, overriding
        // whatever the intent supplied.
        LogUtils.logDebug(IWPPageFragment.class.getSimpleName(), "handleQueryIWPResult");
        iwpInfo = iwpPackage;
        // Same slash-including name as in onCreateView, e.g. "/pkg.zip" for a URL ending in
        // "/pkg.zip".
        iwpFileName = iwpInfo.iwp_pkg_cdn_url.substring(iwpInfo.iwp_pkg_cdn_url.lastIndexOf('/'), iwpInfo.iwp_pkg_cdn_url.length());
        // The path becomes the files directory plus iwpFileName, whose leading slash follows
        // File.separator.
        storagePath = activity.getFilesDir().getAbsolutePath() + File.separator + iwpFileName;
        authorId = iwpInfo.author_id;
        localVersion = queryLocalVersion(iwpFileName);
        IwpBackendMgr.getInstance().queryAuthorById(authorId, this);
        // If the view is not created yet, onCreateView later finds iwpInfo, storagePath and
        // authorId all set and binds there.
        if (rootView != null) {
            bindThemeView(rootView);
        }

        iwpLoaded = true;
        activity.getApiClient().connect();
        //set indexing for google services
        AppIndex.AppIndexApi.start(activity.getApiClient(), createAction());
    }

    @Override
    public void onCancel() {
        // Only a message is shown; the button stays hidden and the progress bar keeps spinning.
        LogUtils.logDebug(IWPPageFragment.class.getSimpleName(), "handleQueryIWPError");

        Toast.makeText(activity, R.string.detailview_find_theme_fail, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void handleQueryAuthorResult(Developer developer) {
        LogUtils.logDebug(IWPPageFragment.class.getSimpleName(), "handleQueryAuthorResult");
        // The result is bound only once a view exists.
        authorInfo = developer;
        if (rootView != null) {
            hideProgress();
            bindAuthorView(rootView);
        }
    }

    @Override
    public void handleQueryAuthorError() {
        LogUtils.logDebug(IWPPageFragment.class.getSimpleName(), "handleQueryAuthorError");
        // Cleared so bindAuthorView will not bind stale data; the picture view is disabled
        // instead.
        authorInfo = null;
        if (rootView != null) {
            hideProgress();
            if (authorPictureView == null) {
                authorPictureView = (ImageView) rootView.findViewById(R.id.author_picture_iv);
            }
            authorPictureView.setEnabled(false);
        }
        Toast.makeText(activity, R.string.detailview_find_author_fail, Toast.LENGTH_SHORT).show();
    }

    private void hideProgress() {
        // Looked up again if the field is unset; requires rootView.
        if (progressBar == null) {
            progressBar = (ProgressBar) rootView.findViewById(R.id.theme_page_progress_bar);
        }
        progressBar.setVisibility(View.INVISIBLE);
    }

    private void bindThemeView(View view) {
        if (iwpInfo != null) {
            // Logs a page event named after the class, with the package title as the item.
            analytics.logEvent(IWPPageFragment.class.getSimpleName(), EventBundles.createItemBundle("button", iwpInfo.title));

            if (downloadButton != null) {
                downloadButton = (Button) rootView.findViewById(R.id.download_button);
            }
            // Download button show
            downloadButton.setVisibility(View.VISIBLE);

            // Show download icon
            if ((storagePath != null && !(new File(storagePath)).exists()) || !isVersionCurrent()) {
                // The download arrow is shown when the file is missing or its stored version
                // differs from the package version.
                downloadButton.setCompoundDrawables(getDownloadIcon(), null, null, null);
            }

            downloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // An existing file at the current version is applied; anything else is
                    // downloaded again.
                    if ((new File(storagePath)).exists() && isVersionCurrent()) {
                        // While the interlude service still runs outside the app's own launch
                        // mode, a toast asks the user to wait instead of applying.
                        if (isWaitingForService()) {
                            Toast.makeText(activity.getBaseContext(), R.string.interlude_waiting, Toast.LENGTH_SHORT).show();
                        } else {
                            //set apply button
                            downloadButton.setEnabled(false);
                            downloadButton.setText(R.string.detailview_button_useing);
                            // The downloaded file path is passed as the model path to apply.
                            applyIwp(storagePath, iwpInfo, iwpId);
                        }
                    } else {
                        // Analytics event
                        FirebaseAnalytics.getInstance(activity).logEvent("DOWNLOAD_WALLPAPER", EventBundles.createItemBundle("button", "iwp download"));

                        //set download button
                        downloadButton.setEnabled(false);
                        downloadButton.setText(R.string.detailview_button_downloading);

                        //set progressbar
                        progressDialog.show();

                        // An outdated file is removed along with its Realm record, so a failed
                        // download leaves neither the old file nor the old version behind.
                        if ((new File(storagePath)).exists()) {
                            FileUtils.deleteRecursively(new File(storagePath));
                            removeRecord(iwpFileName);
                        }
                        // The request streams the package URL into storagePath and reports into
                        // the shared dialog; the callbacks below update the button.
                        DownloadRequestFactory.createDownloadRequest(activity.getApplicationContext(), iwpInfo.iwp_pkg_cdn_url).progressDialog(progressDialog).progress(new ProgressCallback() {
                            @Override
                            public void onProgress(long downloaded, long total) {
                                // Downloading
                                downloading = true;
                                // Lets onResume know the download is still running and show the
                                // dialog again.
                                canApply = false;
                                downloadButton.setEnabled(false);
                                progressDialog.show();
                            }
                        }).write(new File(storagePath)).setCallback(new FutureCallback<File>() {
                            @Override
                            public void onCompleted(Exception e, File dfile) {
                                // The button is re-enabled on both outcomes; only the label and
                                // icon differ.
                                progressDialog.hide();
                                canApply = true;
                                downloadButton.setEnabled(true);

                                if (e == null) {
                                    // Save downloaded version
                                    saveRecord(new IwpRecord(iwpFileName, iwpInfo.version));
                                    // Re-read from Realm so that isVersionCurrent now holds for
                                    // the new file and the next tap applies it.
                                    localVersion = queryLocalVersion(iwpFileName);
                                    downloadButton.setText(R.string.detailview_button_apply);
                                    downloadButton.setCompoundDrawables(null, null, null, null);
                                } else {
                                    downloadButton.setText(R.string.detailview_button_download);
                                    downloadButton.setCompoundDrawables(getDownloadIcon(), null, null, null);

                                    //Download failed, remove the partial file.
                                    LogUtils.logDebug(IWPPageFragment.class.getSimpleName(), "load iwp fail");
                                    // Deleting the partial file makes the next tap download again,
                                    // since the file-exists check fails.
                                    FileUtils.deleteRecursively(new File(storagePath));

                                    // The message tells a missing network apart from any other
                                    // failure.
                                    if (!NetworkUtils.isNetworkAvailable(activity)) {
                                        Toast.makeText(activity, R.string.need_network, Toast.LENGTH_SHORT).show();
                                    } else {
                                        Toast.makeText(activity, R.string.download_fail, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                        });
                    }
                }
            });
            // For a ready file the label depends on whether this package's model is already in
            // use. E.g. a stored path ending "abc.model.json" matches a model JSON of
            // "ABC.model.json" after lowercasing, and the button then reads as in use and is
            // disabled.
            if ((new File(storagePath)).exists() && isVersionCurrent()) {
                String lastFileName;
                if (avatarPath != null) {
                    lastFileName = FileUtils.getLastPathSegment(avatarPath);
                } else {
                    // When nothing is stored, a default model path is used for the comparison.
                    lastFileName = FileUtils.getLastPathSegment("graychan/graychan.model.json");
                }
                // Lowercased so the match ignores case; a null model JSON never equals the
                // segment.
                String modelJson = iwpInfo.iwp_model_json != null ? iwpInfo.iwp_model_json.toLowerCase() : null;

                if (WallpaperServiceUtils.isLiveWallpaperActive(activity.getApplicationContext()) && TextUtils.equals(lastFileName.toLowerCase(), modelJson)) {
                    downloadButton.setEnabled(false);
                    downloadButton.setText(R.string.detailview_button_useing);
                } else {
                    downloadButton.setEnabled(true);
                    downloadButton.setText(R.string.detailview_button_apply);
                }
            }

            Toolbar toolbar = (Toolbar) view.findViewById(R.id.ipm_title_tb);
            // The toolbar becomes the support action bar, and its up arrow acts like back.
            toolbar.setTitle(iwpInfo.title);
            activity.setSupportActionBar(toolbar);
            activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            activity.getSupportActionBar().setHomeButtonEnabled(true);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.onBackPressed();
                }
            });

            ((TextView) view.findViewById(R.id.ipm_type_title_tv)).setText(getString(R.string.detailview_iwp_type));

            //snapshot image
            ImageView imageView = (ImageView) view.findViewById(R.id.iwp_preview_image);
            // Only the first preview URL is loaded; an empty or null list leaves the image unset.
            if (iwpInfo.iwp_preview_image_cdn != null && iwpInfo.iwp_preview_image_cdn.size() > 0) {
                DownloadRequestFactory.createDownloadRequest(activity, iwpInfo.iwp_preview_image_cdn.get(0)).intoImageView(imageView);
            }

            //open snapshot dialog
            imageView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    showSnapshot();
                    // Returning false lets the touch continue, so the dialog opens without
                    // consuming the gesture.
                    return false;
                }
            });

            TextView descView = (TextView) view.findViewById(R.id.iwp_description_tv);
            descView.setText(iwpInfo.description);
            // The description scrolls on its own; the listener below keeps the parent from taking
            // the drag.
            descView.setMovementMethod(ScrollingMovementMethod.getInstance());
            descView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            //disallow RecyclerView to intercept touch events of it's children.
                            v.getParent().requestDisallowInterceptTouchEvent(true);
                            break;

                        // Allows the parent to intercept again on UP.
                        case MotionEvent.ACTION_UP:
                            v.getParent().requestDisallowInterceptTouchEvent(false);
                            break;
                        default:
                            break;
                    }
                    return false;
                }
            });

            ImageView iconView = (ImageView) view.findViewById(R.id.iwp_icon_iv);
            // Only the first icon URL is used.
            if (iwpInfo.iwp_icon_cdn_url != null && iwpInfo.iwp_icon_cdn_url.size() > 0) {
                DownloadRequestFactory.createDownloadRequest(activity, iwpInfo.iwp_icon_cdn_url.get(0)).intoImageView(iconView);
            }

            //Websites
            RecyclerView websitesRV = (RecyclerView) view.findViewById(R.id.theme_websites);
            websitesRV.setHasFixedSize(true);
            LinearLayoutManager websitesLM = new LinearLayoutManager(activity);
            websitesLM.setOrientation(LinearLayoutManager.VERTICAL);
            websitesRV.setLayoutManager(websitesLM);
            // The adapter gets the package's map of websites directly.
            WebsitesAdapter adapter = new WebsitesAdapter(activity, iwpInfo.websites);
            websitesRV.setAdapter(adapter);
            // A map holding just one entry with an empty value, e.g. {"site": ""}, has nothing to
            // show, so the list and its separator are hidden.
            if (iwpInfo.websites.size() == 1 && TextUtils.equals(new ArrayList<String>(iwpInfo.websites.values()).get(0), "")) {
                websitesRV.setVisibility(View.GONE);
                view.findViewById(R.id.separation_line).setVisibility(View.GONE);
            }

            // Version number
            if (versionView != null && iwpInfo.version != null) {
                // The version label text is followed by the package version, e.g. the label then
                // "4".
                StringBuilder sb = new StringBuilder(getString(R.string.detailview_iwp_version)).append(iwpInfo.version);
                versionView.setText(sb);
            }

        } else {
            // Reached when bindThemeView runs before a package is known.
            Toast.makeText(activity, R.string.detailview_find_theme_fail, Toast.LENGTH_SHORT).show();
        }
    }

    private void bindAuthorView(View view) {
        // Nothing is bound when the author query failed; handleQueryAuthorError has already
        // disabled the picture.
        if (authorInfo != null) {
            TextView textView = (TextView) view.findViewById(R.id.author_name_tv);
            textView.setText(authorInfo.name);

            ImageView imageView = (ImageView) view.findViewById(R.id.author_picture_iv);
            if (authorInfo.avatar_picture != null) {
                // The avatar is loaded only when the author has a picture URL.
                DownloadRequestFactory.createDownloadRequest(activity, authorInfo.avatar_picture).intoImageView(imageView);
            }

            textView = (TextView) view.findViewById(R.id.author_description);
            textView.setText(authorInfo.description);

            authorLayout = (LinearLayout) view.findViewById(R.id.author_layout_ll);
            authorLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent i = new Intent(activity, DesignerPageActivity.class);
                    // The designer page is started in a new task and gets the current authorId.
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    i.putExtra("authorID", authorId);
                    activity.startActivity(i);
                }
            });
        }
    }

    private String getWallpaperAction() {
        // The check also rewrites the stored service class when it returns true, so the monitor
        // trigger is sent only after the setting has been switched; otherwise the change action is
        // used.
        return applyIwpServiceChanged(true)
                ? "android.wallpaper.trigger_monitor_service" : "android.wallpaper.change_charat";
    }

    // Apply the IWP as wallpaper
    public void applyIwp(String avatarPath, IwpPackage iwp, String iwpID) {
        // The parameter avatarPath is the downloaded file and shadows the field, which is accessed
        // as this.avatarPath below. The builder collects a trace that is logged at the end.
        iwpInfo = iwp;
        StringBuilder sb = new StringBuilder("[applyIWP]");
        sb.append("avatarPath:").append(avatarPath);
        sb.append("\nmIwp:").append(iwpInfo != null && iwpInfo.iwp_type != null ? iwpInfo.iwp_type : "null");
        //avatar
        if (avatarPath != null) {
            try {
                // Stays empty for any non-zip path; only zip files are searched for a model by
                // findModelFile.
                String unzipFilePath = "";
                if (TextUtils.equals(FileUtils.getExtension(avatarPath), "zip")) {
                    unzipFilePath = FileUtils.findModelFile(activity, avatarPath);
                }
                String modelFilePath = FileUtils.getFileNameContaining(unzipFilePath, "model.json");
                // Without a model.json the file is unusable, so it is deleted and the button goes
                // back to download with the arrow.
                if (modelFilePath.isEmpty()) {
                    // Not a valid model package
                    FileUtils.deleteRecursively(new File(storagePath));
                    if (downloadButton == null) {
                        downloadButton = (Button) rootView.findViewById(R.id.download_button);
                    }
                    downloadButton.setEnabled(true);
                    downloadButton.setText(R.string.detailview_button_download);
                    downloadButton.setCompoundDrawables(getDownloadIcon(), null, null, null);
                    canApply = false;
                    Toast.makeText(activity, R.string.avatar_filename_ext_fail, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Re-read so the comparison uses the value stored now, not the one read in
                // onCreate.
                this.avatarPath = prefs.getString("AVATAR", null);
                sb.append("\nunzipFilePath:").append(unzipFilePath).append(" mAvatarPath:").append(this.avatarPath).append(" mIsExistWallpaperPickerService:").append(serviceExists);
                // A new model, or active exit mode, triggers a full apply; otherwise only the
                // picker is opened when no service runs.
                if (isAvatarChanged(unzipFilePath) || Live2DOXApplication.isExitModeActive(activity)) {
                    // Exit mode is cleared only for packages of type "spine".
                    if (iwpInfo != null && TextUtils.equals(iwpInfo.iwp_type, "spine")) {
                        Live2DOXApplication.setExitMode(activity, false);
                    }
                    this.avatarPath = unzipFilePath;
                    Toast.makeText(activity, R.string.avatar_path_change, Toast.LENGTH_SHORT).show();
                    // Stores the model path, package id and author ("null" when unknown), which
                    // later page opens read back.
                    prefs.edit().putString("AVATAR", this.avatarPath)
                            .putString("IWP_ID", iwpID)
                            .putString("AUTHOR",iwpInfo != null && iwpInfo.author_id != null ? iwpInfo.author_id : "null")
                            .apply();
                    //update UserPreference
                    UserProfile up = IwpBackendMgr.getInstance().getCurrentUser();
                    // Passes the package's own title and first icon to the current user profile;
                    // the id comes from the backend manager.
                    up.currentIWPName = iwp.title;
                    // A package without icon URLs leaves the profile without an icon. Any exception
                    // in this block ends in the catch below, which gives the button back and says
                    // so, and the log line after the block still runs.
                    up.currentIWPIcon = iwp.iwp_icon_cdn_url != null && iwp.iwp_icon_cdn_url.size() > 0 ? iwp.iwp_icon_cdn_url.get(0) : null;
                    up.currentIWPID = IwpBackendMgr.getInstance().getCurrentIwpId();
                    // Anonymous users' profiles are updated in memory only.
                    if (!up.isAnonymous()) {
                        IwpBackendMgr.getInstance().saveUserData(up);
                    }

                    // A running service is told by a package-scoped broadcast; without one, the
                    // picker lets the user pick the wallpaper.
                    if (serviceExists) {
                        Intent localIntent = new Intent();
                        localIntent.setPackage(activity.getPackageName());
                        String action = getWallpaperAction();
                        localIntent.setAction(action);
                        activity.sendBroadcast(localIntent);
                        sb.append("\nsend intent action:").append(action);
                    } else {
                        openWallpaperPicker();
                    }
                } else if (!serviceExists) {
                    // The same model is already stored, but no service runs, so the picker is
                    // still needed.
                    openWallpaperPicker();
                }
                //Analytics on ChangeCharacter
                String ipType = EventBundles.readModelJson(unzipFilePath);
                // The IP type is read from the unpacked model and logged with the package author.
                analytics.logEvent("iwp_apply", EventBundles.createCharacterBundle(ipType));
                analytics.setUserProperty("iwp_ip_type", ipType);
                analytics.setUserProperty("iwp_author", iwpInfo.author_id);
            } catch (Exception e) {
                e.printStackTrace();
                // Gives the button back in the apply state after any failure in the block.
                downloadButton.setEnabled(true);
                downloadButton.setText(R.string.detailview_button_apply);
                Toast.makeText(activity, R.string.detailview_apply_fail, Toast.LENGTH_SHORT).show();
            }
        } else {
            // A null path means clearing the stored model before notifying the service or opening
            // the picker.
            clearAvatar();
            if (serviceExists) {
                activity.sendBroadcast(new Intent("android.wallpaper.change_charat"));
            } else {
                openWallpaperPicker();
            }
        }
        LogUtils.logInfo("IWPPageFragment", sb.toString());
    }

    private void clearAvatar() {
        // Acts only when a model path is stored; both keys are removed and the field is cleared.
        if (isAvatarChanged(null)) {
            avatarPath = null;
            Toast.makeText(activity, R.string.avatar_path_change, Toast.LENGTH_SHORT).show();
            prefs.edit().remove("AVATAR").apply();
            prefs.edit().remove("AUTHOR").apply();
        }
    }

    //Checks if the interlude wallpaper is still running and must be waited for
    private boolean isWaitingForService() {
        // True when the stored service is the interlude class and the launch mode is empty or
        // anything other than "IWP_LAUNCH"; otherwise the launch mode is reset to empty.
        boolean result = false;
        String lwService = LWProvider.getDefaultServiceClass(activity.getBaseContext());
        String launch_mode = LWProvider.getLaunchMode(activity.getBaseContext());
        LogUtils.logInfo(getTag(), "[waitingProcess]currentLWService:" + lwService + " mode:" + launch_mode);
        if (!TextUtils.isEmpty(lwService) && lwService.equals(InterludeWallpaper.class.getCanonicalName())
                && (TextUtils.isEmpty(launch_mode) || !launch_mode.equals("IWP_LAUNCH"))) {
            result = true;
        } else {
            LWProvider.setLaunchMode(activity, "");
        }
        return result;
    }

    private boolean applyIwpServiceChanged(boolean checkSpine) {
        boolean result = false;
        // The needed class is the spine class for any type other than "live2d", and
        // LiveWallpaperService for "live2d", a null type or no package.
        String lwService = LWProvider.getDefaultServiceClass(activity.getBaseContext());
        String spineService = new SpineClassFinder().findSpine2dClassName();
        String confirmService;
        if (iwpInfo != null && iwpInfo.iwp_type != null && !iwpInfo.iwp_type.equals("live2d")) {
            confirmService = spineService;
        } else {
            confirmService = LiveWallpaperService.class.getCanonicalName();
        }
        // The setting is rewritten when no service is stored or the stored one differs from the
        // one this type needs. With checkSpine it is also rewritten when the stored service is
        // already the spine one, so getWallpaperAction always picks the monitor trigger for spine.
        if (lwService == null || !lwService.equals(confirmService) || (checkSpine && spineService != null && spineService.equals(lwService))) {
            // The setting is written before the caller broadcasts or opens the picker, so the
            // service reads the new class.
            LWProvider.setDefaultServiceClass(activity.getBaseContext(), confirmService);
            result = true;
            LogUtils.logInfo("IWPPageFragment", "[checkwithPref]update LWService from:" + lwService + " to:" + confirmService + " confirm:" + LWProvider.getDefaultServiceClass(activity.getBaseContext()) + " change:" + result);
        }
        return result;
    }

    private void openWallpaperPicker() {
        try {
            // The return value is ignored; only the write of the service class matters before the
            // picker opens.
            applyIwpServiceChanged(false);
            // After an "IWP_LAUNCH" launch, the mode is reset and the monitor is triggered so the
            // service resets.
            if (LWProvider.getLaunchMode(activity).equals("IWP_LAUNCH")) {
                LWProvider.setLaunchMode(activity, "");
                //trigger reset
                Intent resetIntent = new Intent();
                resetIntent.setPackage(activity.getPackageName());
                resetIntent.setAction("android.wallpaper.trigger_monitor_service");
                activity.sendBroadcast(resetIntent);
                LogUtils.logInfo(getTag(), "previewIWP trigger reset intent");
            }
            WallpaperServiceUtils.openLiveWallpaperPicker(activity);
        } catch (ActivityNotFoundException e) {
            View layout = LayoutInflater.from(activity).inflate(R.layout.oops, null);
            new AlertDialog.Builder(activity).setTitle(getString(R.string.msg_change_phone)).setView(layout).create().show();
        }
    }

    private boolean isAvatarChanged(String avatarPath) {
        // TextUtils.equals treats two nulls as equal, so clearing an already-cleared model counts
        // as no change.
        return !TextUtils.equals(this.avatarPath, avatarPath);
    }

    private boolean isVersionCurrent() {
        // With no record (-1) the file counts as current; a record of 3 against package version 4
        // returns false and forces a download.
        return localVersion == -1L || localVersion == iwpInfo.version;
    }

    private long queryLocalVersion(String filename) {
        // Looks up the first record with this file name; its value is the version saved after a
        // download.
        IwpRecord query = realm.where(IwpRecord.class).equalTo("name", filename).findFirst();
        return query != null ? query.getValue() : -1L;
    }

    public void saveRecord(final IwpRecord iwp) {
        //Save
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                realm.copyToRealm(iwp);
            }
        });
    }

    public void removeRecord(String filename) {
        // A null name does nothing; the lookup runs outside the transaction and the delete inside
        // it.
        if (filename != null) {
            //Find
            final IwpRecord query = realm.where(IwpRecord.class).equalTo("name", filename).findFirst();

            //Delete
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    if (query != null) {
                        query.deleteFromRealm();
                    }
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (realm != null) {
            // After close, this instance can no longer be queried or written, so record access
            // must happen before destruction.
            realm.close();
        }
    }

    private void showSnapshot() {
        // A new layout is inflated on every call, but the image view and dialog are kept from the
        // first call and reused.
        View layout = LayoutInflater.from(activity).inflate(R.layout.detailview_iwp_snapshot_dialog, null);
        if (snapshotImage == null) {
            snapshotImage = (ImageView) layout.findViewById(R.id.iwp_snapshot_image);
        }
        if (iwpInfo.iwp_preview_image_cdn != null && iwpInfo.iwp_preview_image_cdn.size() > 0) {
            DownloadRequestFactory.createDownloadRequest(activity, iwpInfo.iwp_preview_image_cdn.get(0)).intoImageView(snapshotImage);
        }
        if (snapshotDialog == null) {
            snapshotDialog = new AlertDialog.Builder(activity).setView(layout).create();
        }
        snapshotDialog.show();
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the inflated layout cancels the dialog.
                snapshotDialog.cancel();
            }
        });
    }

}
