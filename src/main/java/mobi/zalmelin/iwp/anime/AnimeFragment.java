/*
 * Shows the character grid and a banner carousel, and lets the user apply a chosen model as the
 * live wallpaper, set a cropped background image and share the app. An avatar pick goes through
 * the storage permission, the picker and onActivityResult, which resolves a file path.
 * AvatarApplier then queries the backend and calls back into applyIwp. applyIwp checks the file
 * for a model.json, saves the choice and either broadcasts to the running wallpaper or opens the
 * system picker. State is shared through the "WALLPAPER" preferences and through
 * wallpaperServiceSet, which onResume refreshes. The host must be a LandingActivity, and rootView
 * from onCreateView must exist before initViews runs in onActivityCreated.
 */
package mobi.zalmelin.iwp.anime;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.gms.plus.PlusShare;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.yalantis.ucrop.UCrop;
import com.youth.banner.Banner;
import com.youth.banner.Transformer;
import com.youth.banner.listener.OnBannerListener;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import mobi.zalmelin.OXApp.Live2DOXApplication;
import mobi.zalmelin.common_module.utils.AppConfig;
import mobi.zalmelin.common_module.utils.FileUtils;
import mobi.zalmelin.common_module.utils.LWProvider;
import mobi.zalmelin.common_module.utils.LogUtils;
import mobi.zalmelin.iwp.LandingActivity;
import mobi.zalmelin.iwp.R;
import mobi.zalmelin.iwp.settingview.SettingAvatarActivity;
import mobi.zalmelin.iwp.util.BitmapUtils;
import mobi.zalmelin.iwp.util.GlideImageLoader;
import mobi.zalmelin.iwpbn.sdk.ListCallback;
import mobi.zalmelin.iwpbn.sdk.model.Banner2;
import mobi.zalmelin.iwpbn.sdk.model.IwpPackage;
import mobi.zalmelin.wallpaper.LiveWallpaperService;
import mobi.zalmelin.wallpaper.SpineClassFinder;
import mobi.zalmelin.wallpaper.WallpaperProviderService;

/**
 * @Description:  AnimeFragment is for displaying Iwp to choose
 */
public class AnimeFragment extends Fragment implements OnBannerListener, ListCallback {
    /**
     * Permission request code for picking an avatar file; onRequestPermissionsResult resumes the
     * pick when this code comes back.
     */
    private final static int                    REQUEST_STORAGE_CODE = 1001;
    private final static int                    REQUEST_PHOTO_CODE = 1002;
    /**
     * Result codes for the avatar file picker and the gallery image pick, matched in
     * onActivityResult.
     */
    private final static int                    REQUEST_AVATAR_IMAGE = 9972;
    private final static int                    REQUEST_PHOTO_IMAGE = 9973;

    /**
     * The three share buttons of the floating menu. Each gets fabClickListener, which switches on
     * the view id.
     */
    private final static int[] fabIds = {
            R.id.fab_fb, R.id.fab_g_plus, R.id.fab_others
    };

    private LandingActivity                     activity;
    private View                                rootView;
    private List<Banner2>                       banners;
    private ProgressBar                         progressBar;

    private CoordinatorLayout                   coordinatorLayout;
    private RecyclerView                        recyclerView;
    private RecyclerView.Adapter                adapter;
    private SharedPreferences                   prefs;


    private String                              avatarPath;
    /**
     * Holds the gallery image between the pick and the crop result, and is cleared after either
     * outcome.
     */
    private Uri                                 pendingUri;
    private FloatingActionMenu                  fabMenu;
    /**
     * True when the active live wallpaper is one of this app's services, as isWallpaperServiceSet
     * reports. Refreshed on every resume.
     */
    private boolean                             wallpaperServiceSet;
    private CircleImageView                     avatarIcon;
    /**
     * Icon URL last loaded into avatarIcon. It starts empty, so the first real URL is always
     * loaded.
     */
    private String							    iwpIconUrl = "";
    private IwpPackage                          iwpInfo;
    /**
     * Value of wallpaperServiceSet at the last resume, used to detect a change.
     */
    private boolean                             wasWallpaperServiceSet;

    private FirebaseAnalytics                   analytics;

    @Override
    public void onAttach(Context context) {
        LogUtils.logDebug("AnimeFragment", "onAttach");
        super.onAttach(context);
        if (context instanceof Activity) {
            // The cast requires the host to be a LandingActivity; initViews uses its drawerLayout.
            activity = (LandingActivity) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Relies on activity, which onAttach set earlier.
        analytics = FirebaseAnalytics.getInstance(activity);

        rootView = inflater.inflate(R.layout.fragment_anime, container, false);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        initViews();

        // Prefs are only available from here on, so the click handlers that read them work once
        // the activity is created.
        prefs = activity.getSharedPreferences("WALLPAPER", Activity.MODE_PRIVATE);
        avatarPath = prefs.getString("AVATAR", null);
        FacebookSdk.sdkInitialize(activity.getApplicationContext());
    }

    private boolean isWallpaperServiceSet() {
        WallpaperInfo wallpaper = WallpaperManager.getInstance(activity).getWallpaperInfo();
        String spineClass = new SpineClassFinder().findWallpaperProviderClassName();
        // A static wallpaper gives null info and so false. Otherwise the service name must equal
        // WallpaperProviderService or the spine provider class that SpineClassFinder finds.
        return wallpaper != null && wallpaper.getServiceName() != null &&
                (WallpaperProviderService.class.getCanonicalName().equals(wallpaper.getServiceName()) ||
                        spineClass.equals(wallpaper.getServiceName()));
    }

    @Override
    public void onResume() {
        super.onResume();

        wallpaperServiceSet = isWallpaperServiceSet();
        // A 7 px ring around the avatar marks that this app's wallpaper is active.
        avatarIcon.setBorderWidth(wallpaperServiceSet ? 7 : 0);

        iwpInfo = mobi.zalmelin.iwpbn.sdk.IwpBackendMgr.getInstance().getCurrentIwp();
        // The icon is reloaded only when the first CDN URL differs from the one already shown, so
        // repeated resumes don't reload it.
        if (iwpInfo != null && iwpInfo.iwp_icon_cdn_url.size() > 0 && !iwpIconUrl.equals(iwpInfo.iwp_icon_cdn_url.get(0))) {
            iwpIconUrl = iwpInfo.iwp_icon_cdn_url.get(0);
            Glide.with(activity).load(iwpIconUrl).into(avatarIcon);
        }

        // Example: on the first resume with the service already active, was is false and now is
        // true, so the snackbar shows once and was becomes true. Later resumes stay silent until
        // the user switches wallpaper.
        if (wallpaperServiceSet != wasWallpaperServiceSet) {
            LogUtils.logInfo("AnimeFragment", "WallpaperPickerService change and avatar_path_change!!");
            showSnackbar(getString(R.string.avatar_path_change));
            wasWallpaperServiceSet = wallpaperServiceSet;
        }
        // The grid is rebound on each resume, after the wallpaper state above has been refreshed.
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The share menu is collapsed when leaving, so it is not still expanded on return.
        if (fabMenu.isOpened()) {
            fabMenu.close(true);
        }
    }

    private void initViews() {
        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);

        // Connects the toolbar's navigation icon to the activity's drawer; syncState sets the icon
        // to match the drawer's current open or closed state.
        ActionBarDrawerToggle drawerToggle =
                new ActionBarDrawerToggle(activity, activity.drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        activity.drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();

        coordinatorLayout = (CoordinatorLayout) rootView.findViewById(R.id.anime_coordinatorLayout);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.category_recyclerview);
        ((TextView) rootView.findViewById(R.id.category_title)).setText(getString(R.string.avatar_choose_your_avatar));
        progressBar = (ProgressBar) rootView.findViewById(R.id.category_progressbar);
        recyclerView.setHasFixedSize(true);

        //設定banner繪製的watch,容器,繪製回來才繪製banner
        mobi.zalmelin.iwpbn.sdk.IwpBackendMgr.getInstance().queryBanners(this);

        // Three vertical columns of items whose heights may differ.
        StaggeredGridLayoutManager staggeredGridLayoutManager = new StaggeredGridLayoutManager(3,
                StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(staggeredGridLayoutManager);

        // Hides the progress bar once AnimeManager reports that loading has finished.
        AnimeManager.getInstance().setListener(new LoadListener() {
            @Override
            public void onLoaded() {
                progressBar.setVisibility(View.INVISIBLE);
            }
        });
        adapter = AnimeManager.getInstance().createAdapter(activity, "");
        recyclerView.setAdapter(adapter);

        avatarIcon = (CircleImageView) rootView.findViewById(R.id.avatar_icon);
        avatarIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The avatar tap acts only when this app's wallpaper is active and a package is
                // known. A live2d package opens the avatar settings, any other type shows a toast,
                // and otherwise nothing happens.
                if (wallpaperServiceSet && iwpInfo != null){
                    if (TextUtils.equals(iwpInfo.iwp_type, "live2d")) {
                        Intent intent = new Intent(getActivity(), SettingAvatarActivity.class);
                        startActivity(intent);
                    } else
                        Toast.makeText(getContext(), getResources().getString(R.string.no_setting), Toast.LENGTH_SHORT).show();
                }
            }
        });

        fabMenu = (FloatingActionMenu) rootView.findViewById(R.id.fab_menu);

        for (int id : fabIds) {
            rootView.findViewById(id).setOnClickListener(fabClickListener);
        }
    }

    private View.OnClickListener fabClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // The menu is closed first, so it collapses whichever button was pressed.
            fabMenu.close(true);
            switch (view.getId()) {
                case R.id.fab_fb:        // Share to Facebook

                    ShareLinkContent content = new ShareLinkContent.Builder()
                            .setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=com.example.iwp"))
                            .setQuote(getString(R.string.share_text)).build();
                    com.facebook.share.widget.ShareDialog shareDialog = new com.facebook.share.widget.ShareDialog(activity);
                    shareDialog.show(content);

                    // Only a successful share is logged; cancel and error are ignored.
                    shareDialog.registerCallback(CallbackManager.Factory.create(), new FacebookCallback<Sharer.Result>() {
                        @Override
                        public void onSuccess(Sharer.Result result) {
                            analytics.logEvent("share", mobi.zalmelin.iwpbn.sdk.config.EventBundles.createValueBundle("Facebook"));
                        }

                        @Override
                        public void onCancel() {
                        }

                        @Override
                        public void onError(FacebookException error) {
                        }
                    });

                    break;

                case R.id.fab_g_plus: // Share to Google Plus

                    Intent intent = new PlusShare.Builder(activity)
                            .setType("text/plain")
                            .setText(getString(R.string.share_text)).getIntent();
                    // Request code 101 is matched in onActivityResult to log a share.
                    startActivityForResult(intent, 101);
                    break;

                case R.id.fab_others: // Share to other apps
                    intent = new Intent();
                    intent.setAction(Intent.ACTION_SEND);
                    intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.open_share_text));
                    intent.setType("text/plain");
                    startActivity(intent);
                    // The PROMOTE flag is cleared once the user shares through the system chooser.
                    prefs.edit().putBoolean("PROMOTE", false).apply();
                    analytics.logEvent("share", mobi.zalmelin.iwpbn.sdk.config.EventBundles.createValueBundle("Others"));
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * 取得 Banner 列表後設定並開啟 Banner
     */
    @Override
    public void onList(List<Banner2> banners) {
        // Kept so OnBannerClick can map a position to its link. bannerList keeps the same order,
        // so the image positions match the list indexes.
        this.banners = banners;

        List<String> bannerList = new ArrayList<>();
        for (Banner2 banner : this.banners) {
            bannerList.add(banner.banner_url_cdn);
        }
        //設定并開啟Banner
        Banner banner = (Banner) rootView.findViewById(R.id.banner);
        //設定Banner繪製的style
        banner.setImageLoader(new GlideImageLoader());
        // The image loader is set before the images, and start is called last, after all the
        // options.
        banner.setImages(bannerList);
        //設定Banner的style,含indicator or no_title
        banner.setBannerStyle(1);
        //設置Banner換圖動畫
        banner.setBannerAnimation(Transformer.DepthPage);
        //設置是否自動換圖
        banner.isAutoPlay(true);
        //設置輪播間隔
        banner.setDelayTime(5000);
        //設置監聽
        banner.setOnBannerListener(this);
        //將indicator放至座標
        banner.setIndicatorGravity(7);
        //開始配置
        banner.start();
    }

    /**
     * On failure no banner is configured.
     */
    @Override
    public void onFailure() { }

    public void showSnackbar(String msg) {
        Snackbar.make(coordinatorLayout, msg, Snackbar.LENGTH_SHORT).show();
    }

    /**
     * Returns the trigger_monitor_service action when updateWallpaperService(true) had to rewrite
     * the default service class, and change_charat otherwise. Calling this may therefore change
     * the stored default class.
     */
    private String getWallpaperAction() {
        boolean isAssignPickerService = updateWallpaperService(true);
        String action = "android.wallpaper.change_charat";
        if (isAssignPickerService)
            action = "android.wallpaper.trigger_monitor_service"; //trigger Iwp
        return action;
    }

    /**
     * Called by AvatarApplier with the picked file path. A null sourcePath resets to the default
     * avatar instead. The log text is built step by step and written once at the end, unless an
     * early return skips it.
     */
    public void applyIwp(String sourcePath, IwpPackage iwp, String iwpId) {
        if (iwp != null && iwp.iwp_icon_cdn_url.size() > 0) {
            Glide.with(activity).load(iwp.iwp_icon_cdn_url.get(0)).into(avatarIcon);
        }
        iwpInfo = iwp;

        StringBuilder stringBuilder = new StringBuilder("[applyIWP]");
        stringBuilder.append("avatarPath:" + sourcePath);
        stringBuilder.append("\nmIwp:" + (iwpInfo == null || iwpInfo.iwp_type == null ? "null" : iwpInfo.iwp_type));

        if (sourcePath != null) {
            try {
                String unzipFilePath = "";
                // Only zip files are searched for a model file. For other extensions the path
                // stays empty and goes as is into the model.json check below.
                if (TextUtils.equals(FileUtils.getExtension(sourcePath), "zip"))
                    unzipFilePath = FileUtils.findModelFile(activity, sourcePath);

                // With no model.json name found nothing is saved and the method returns early.
                if (FileUtils.getFileNameContaining(unzipFilePath, "model.json").isEmpty()) {
                    showSnackbar(getString(R.string.avatar_filename_ext_fail));
                    return;
                }

                // Re-read from prefs, so the comparison uses the persisted value rather than a
                // stale field.
                avatarPath = prefs.getString("AVATAR", null);
                stringBuilder.append("\nunzipFilePath:" + unzipFilePath + " mAvatarPath:" + avatarPath + " mIsExistWallpaperPickerService:" + wallpaperServiceSet);

                // Saves and applies when the path differs from the stored one or exit mode is on.
                // Example: applying the same zip again with exit mode off skips the save and only
                // opens the picker if this app's wallpaper is not active.
                if ((isAvatarChanged(unzipFilePath)) || Live2DOXApplication.isExitModeActive(activity)) {
                    // For spine packages exit mode is turned off before saving.
                    if (iwpInfo != null && TextUtils.equals(iwpInfo.iwp_type, "spine"))
                        Live2DOXApplication.setExitMode(activity, false);
                    avatarPath = unzipFilePath;
                    showSnackbar(getString(R.string.avatar_path_change));
                    prefs.edit()
                            .putString("AVATAR", unzipFilePath)
                            .putString("IWP_ID", iwpId)
                            .putString("AUTHOR", (iwpInfo == null || iwpInfo.author_id == null ? "null" : iwpInfo.author_id))
                            .apply();
                    // When the wallpaper is already running, a broadcast limited to this package
                    // tells it to reload. Otherwise the system picker lets the user activate it.
                    if (wallpaperServiceSet) {
                        Intent intent = new Intent();
                        intent.setPackage(activity.getPackageName());
                        String action = getWallpaperAction();
                        intent.setAction(action);
                        activity.sendBroadcast(intent);
                        stringBuilder.append("\nsend intent action:" + action);
                    } else {
                        openWallpaperPicker();
                    }
                } else if (!wallpaperServiceSet) {
                    openWallpaperPicker();
                }
            } catch (Exception e) {
                // Mostly the file could not be unzipped or searched: the user is told, as for a
                // file without a model.
                e.printStackTrace();
                showSnackbar(getString(R.string.avatar_filename_ext_fail));
            }
        } else {
            // Clears the stored avatar and author when a path was set, then notifies the running
            // wallpaper or opens the picker.
            resetAvatar();
            if (wallpaperServiceSet) {
                activity.sendBroadcast(new Intent("android.wallpaper.change_charat"));
            } else {
                openWallpaperPicker();
            }
        }
        LogUtils.logInfo("AnimeFragment", stringBuilder.toString());
    }

    private void resetAvatar() {
        // Using null here means the clear happens only when an avatar path is currently stored.
        // The two removes are applied as separate edits.
        if (isAvatarChanged(null)) {
            avatarPath = null;
            showSnackbar(getString(R.string.avatar_path_change));

            prefs.edit().remove("AVATAR").apply();
            prefs.edit().remove("AUTHOR").apply();
        }
    }

    /**
     * 更新 LWProvider defPickerService class (to default)
     */
    private boolean updateWallpaperService(boolean isSpine) {
        // Returns true only when it wrote a new default service class into LWProvider.
        boolean serviceUpdated = false;
        String defaultService = LWProvider.getDefaultServiceClass(activity.getBaseContext());
        String spineClassName = new SpineClassFinder().findSpine2dClassName();
        String serviceName;
        // A missing package, a missing type or live2d selects LiveWallpaperService; any other type
        // selects the spine class.
        if (iwpInfo == null || iwpInfo.iwp_type == null || iwpInfo.iwp_type.equals("live2d"))
            serviceName = LiveWallpaperService.class.getCanonicalName();
        else
            serviceName = spineClassName;

        // Example: the type is spine and the stored default already equals spineClassName. With
        // isSpine true the class is written again and true is returned, which makes
        // getWallpaperAction send trigger_monitor_service. With isSpine false nothing changes and
        // false is returned.
        if (defaultService == null || !defaultService.equals(serviceName) || (isSpine && spineClassName != null && spineClassName.equals(defaultService))) {
            LWProvider.setDefaultServiceClass(activity.getBaseContext(), serviceName);
            serviceUpdated = true;
            if (AppConfig.enabled) {
                LogUtils.logInfo("AnimeFragment",
                        "[checkwithPref]update LWService from:" + defaultService + " to:" + serviceName + " confirm:" + LWProvider.getDefaultServiceClass(activity.getBaseContext()) + " change:" + serviceUpdated + " spine:" + isSpine);
            }
        }
        return serviceUpdated;
    }

    /**
     * Opens the Android WallpaperChooser and lets user choose from listed wallpapers
     */
    private void openWallpaperPicker() {
        try {
            // The default class is set for the current package type before the picker opens.
            updateWallpaperService(false);
            mobi.zalmelin.iwp.util.WallpaperServiceUtils.openLiveWallpaperPicker(activity);
        } catch (ActivityNotFoundException e) {
            View view = LayoutInflater.from(activity).inflate(R.layout.oops, null);
            AlertDialog alertDialog = new AlertDialog.Builder(activity)
                    .setTitle(getString(R.string.msg_change_phone))
                    .setView(view).create();
            alertDialog.show();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
    }

    /**
     * Returns true when reading is already allowed, or below Android M where permissions are
     * granted at install. Otherwise it asks for read and write and returns false, and the caller's
     * action continues in onRequestPermissionsResult.
     */
    public boolean requestStoragePermission(int request) {
        boolean resultValue = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean readPermission = android.support.v4.content.ContextCompat.checkSelfPermission(activity,
                    Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
            if (!readPermission) {
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}
                        , request);
            } else
                resultValue = true;
        } else
            resultValue = true;

        return resultValue;
    }

    private boolean isAvatarChanged(String unzipFilePath) {
        // TextUtils.equals counts two nulls as equal, so null against null is no change.
        return (!TextUtils.equals(avatarPath, unzipFilePath));
    }

    public void pickAvatar() {
        // When permission must first be asked for, the picker is started from
        // onRequestPermissionsResult instead.
        if (requestStoragePermission(REQUEST_STORAGE_CODE)) {
            Intent in = new Intent("android.intent.action.DEFAULT_PICKER");
            in.setPackage(activity.getApplicationContext().getPackageName());
            startActivityForResult(in, REQUEST_AVATAR_IMAGE);
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent returnIntent) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_AVATAR_IMAGE) {
                Uri uri = returnIntent.getData();
                // A result without data is reported as a path failure.
                if (uri == null) {
                    showSnackbar(getString(R.string.avatar_path_fail));
                } else {
                    try {
                        String path = FileUtils.resolvePath(activity, uri);
                        if (path == null) {
                            showSnackbar(getString(R.string.avatar_path_fail));
                            return;
                        }

                        // Application finishes asynchronously: the backend callback finds this
                        // fragment by its tag and calls applyIwp.
                        AvatarApplier applier = new AvatarApplier(getContext());
                        applier.applyAvatar(path);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else if (requestCode == REQUEST_PHOTO_IMAGE) {
                // The gallery image goes to the cropper, and its result returns with
                // UCrop.REQUEST_CROP.
                pendingUri = returnIntent.getData();
                if (pendingUri != null) {
                    BitmapUtils.startCrop(activity, pendingUri);
                }
            } else if (requestCode == UCrop.REQUEST_CROP) {
                String extPath = BitmapUtils.cropResultToPath(activity.getApplicationContext(), returnIntent);
                // The stored BACKGROUND value is the picked uri. extPath only decides whether the
                // crop counts as a success.
                if (extPath != null && pendingUri != null) {
                    showSnackbar(getString(R.string.bg_path_change));
                    prefs.edit().putString("BACKGROUND", pendingUri.toString()).apply();
                    // The running wallpaper is told about the new background only if it is this
                    // app's service.
                    if (wallpaperServiceSet)
                        activity.sendBroadcast(new Intent("android.wallpaper.change_background"));
                } else {
                    showSnackbar(getString(R.string.bg_path_fail));
                }
                pendingUri = null;
            } else if (requestCode == 101) {
                analytics.logEvent("share", mobi.zalmelin.iwpbn.sdk.config.EventBundles.createValueBundle("Google+"));
            }
        } else if (requestCode == UCrop.REQUEST_CROP && resultCode == UCrop.RESULT_ERROR) {
            final Throwable cropError = UCrop.getError(returnIntent);
            showSnackbar(cropError.getMessage());
            pendingUri = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int request, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(request, permissions, grantResults);
        // Only the first result, read storage, is checked. A refusal of any request shows the same
        // message.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (request == REQUEST_STORAGE_CODE) {
                Intent in = new Intent("android.intent.action.DEFAULT_PICKER");
                in.setPackage(activity.getApplicationContext().getPackageName());
                startActivityForResult(in, REQUEST_AVATAR_IMAGE);
            } else if (request == REQUEST_PHOTO_CODE) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_PICK);
                intent.setType("image/*");
                startActivityForResult(intent, REQUEST_PHOTO_IMAGE);
            }
        } else {
            showSnackbar(getString(R.string.grant_permission_refused_media));
        }
    }

    @Override
    public void OnBannerClick(int position) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // position indexes the banners list saved in onList.
        intent.setData(Uri.parse(banners.get(position).link));
        intent.setPackage(activity.getApplicationContext().getPackageName());
        startActivity(intent);
    }
}
