/*
 * A screen where the user picks a background from a local tile, from remote backgrounds downloaded
 * on tap, or from the gallery. Every route feeds an image into uCrop. A successful crop saves the
 * path in preferences, returns it to the caller with restrictBackground, and closes the screen.
 * onCreate seeds the list from the cached backend config and registers for a backend query. The
 * grid, toolbar and progress dialog are built only when that query reports a result or an error.
 * The downloading flag and progressDialog are shared between the tile click handlers, the download
 * callback and the lifecycle methods.
 */
package mobi.zalmelin.iwp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.ProgressCallback;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import mobi.zalmelin.common_module.utils.DimenUtils;
import mobi.zalmelin.common_module.utils.PermissionChecker;
import mobi.zalmelin.common_module.utils.Slog;
import mobi.zalmelin.iwp.util.BitmapUtils;
import mobi.zalmelin.iwp.util.NetworkUtils;
import mobi.zalmelin.iwp.utils.BackgroundCopier;
import mobi.zalmelin.iwp.view.ScrollSpeedGridLayoutManager;
import mobi.zalmelin.iwpbn.sdk.BackgroundQueryListener;
import mobi.zalmelin.iwpbn.sdk.DownloadRequestFactory;
import mobi.zalmelin.iwpbn.sdk.IwpBackendMgr;
import mobi.zalmelin.iwpbn.sdk.background.Background;
import mobi.zalmelin.iwpbn.sdk.background.BackgroundConfig;
import resources.assets.stream.loader.AssetStreamLoader;

public class BackgroundSelectActivity extends AppCompatActivity implements
        BackgroundQueryListener {

    /**
     * The "WALLPAPER" preferences supply the extracted-zip image path for the first tile and
     * receive the cropped path.
     */
    private SharedPreferences preferences;
    private Activity activity;
    private Context context;
    private ProgressBar progressBar;

    private RecyclerView recyclerView;
    /**
     * Grid position n > 0 shows backgrounds.get(n - 1), because position 0 is the local tile.
     */
    private ArrayList<Background> backgrounds;
    private ProgressDialog progressDialog;

    /**
     * Downloaded full-size images are written into this cache subdirectory.
     */
    private String backgroundDir;
    /**
     * Set from a download tap until its completion callback. While set, further taps only toast,
     * and onResume reshows the dialog.
     */
    private boolean downloading = false;
    /**
     * Set to true by the first tile and false by remote tiles; a gallery pick leaves the previous
     * value. It is sent back in the result intent.
     */
    private boolean restrictBackground = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.background_select_main);

        activity = this;
        context = getApplicationContext();
        preferences = getSharedPreferences("WALLPAPER",
                Context.MODE_PRIVATE);

        backgrounds = new ArrayList<>();
        backgroundDir = getCacheDir().toString() + "/background";
        if (!BackgroundCopier.ensureDirectory(backgroundDir)) {
            onBackPressed();
        }

        this.progressBar = (ProgressBar) findViewById(R.id.bg_select_page_progress_bar);
        // The spinner stays visible until a backend callback reaches setupViews.
        this.progressBar.setVisibility(View.VISIBLE);

        // onQueryBackgroundResult or onQueryBackgroundError will later call setupViews.
        IwpBackendMgr.getInstance().addQueryListener(this);
        BackgroundConfig backgroundConfig = IwpBackendMgr.getInstance().getConfig();

        // The config map's values are collected, skipping nulls, and sorted in ascending order of
        // sequence.
        if (backgroundConfig.backgrounds != null && backgroundConfig.backgrounds.size() > 0) {
            ArrayList<Background> newBgs = new ArrayList<Background>();
            for (Object obj : backgroundConfig.backgrounds.keySet()) {
                Background bg = backgroundConfig.backgrounds.get(obj);
                if (bg != null)
                    newBgs.add(bg);
            }
            Collections.sort(newBgs, new Comparator() {
                @Override
                public int compare(Object lhs, Object rhs) {
                    return compareBackgrounds((Background) lhs, (Background) rhs);
                }

                public int compareBackgrounds(Background bgOne, Background bgTwo) {
                    return bgOne.sequence.compareTo(bgTwo.sequence);
                }
            });
            // Query results are appended after these entries, so the grid shows config entries
            // first, then query entries.
            addValidBackgrounds(newBgs);
        }
    }

    private void addValidBackgrounds(List<Background> newBgs) {
        // Only entries with a non-empty background_url_cdn are kept, since that URL is both the
        // download source and the basis of the file name.
        for (Background bg : newBgs) {
            if (!TextUtils.isEmpty(bg.background_url_cdn) && !TextUtils.isEmpty(bg.background_url_cdn)) {
                backgrounds.add(bg);
            }
        }
    }

    @Override
    public void onQueryBackgroundResult(ArrayList<Background> bgs) {
        Slog.d("BackgroundSelectActivity", "handleQueryBackgroundResult");

        // A null result adds nothing, but the views are still built so the local tile and gallery
        // button work.
        if (bgs != null) {
            addValidBackgrounds(bgs);
        }

        setupViews();
    }

    @Override
    public void onQueryBackgroundError() {
        Slog.d("BackgroundSelectActivity", "handleQueryBackgroundError");
        setupViews();
    }

    /**
     * Runs once per backend callback. Each run replaces the dialog and the adapter.
     */
    private void setupViews() {
        if (progressBar == null) {
            this.progressBar = (ProgressBar) findViewById(R.id.bg_select_page_progress_bar);
        }
        this.progressBar.setVisibility(View.GONE);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.background_select_page_title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // progressDialog is null until this point, which is why onResume, onPause and onDestroy
        // check it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getResources().getString(R.string.detailview_button_downloading));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);


        recyclerView = (RecyclerView) findViewById(R.id.select_background_rv);
        // Three columns, matching the 3.0F item width used when binding.
        recyclerView.setLayoutManager(new ScrollSpeedGridLayoutManager(this, 3, LinearLayoutManager.VERTICAL));
        recyclerView.setAdapter(new BackgroundAdapter(this));

        Button pickImage = (Button) findViewById(R.id.select_image_button);
        pickImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 1002: storage permission request code
                if (PermissionChecker.checkPermission(activity, 1002)) {
                    pickImage();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Brings back a dialog that onPause hid while a download is still running.
        if (downloading) {
            if (progressDialog != null) {
                progressDialog.show();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (progressDialog != null) {
            // hide, not dismiss, keeps the same dialog available for onResume; it is dismissed
            // only in onDestroy.
            progressDialog.hide();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case 1002:
                    pickImage();
                    break;
            }
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick or crop returns silently; only a uCrop error shows a toast.
        if (resultCode != RESULT_OK) {
            if (requestCode == UCrop.REQUEST_CROP && resultCode == UCrop.RESULT_ERROR) {
                final Throwable cropError = UCrop.getError(data);
                Toast.makeText(context, cropError.getMessage(), Toast.LENGTH_LONG).show();
            }
            return;
        }

        // 9973: image picker request
        if (requestCode == 9973) {
            // The picked image is passed to uCrop and the screen stays open.
            Uri selectedUri = data.getData();
            if (selectedUri != null) {
                BitmapUtils.startCrop(this, selectedUri);
            }
            return;
        }

        if (requestCode == UCrop.REQUEST_CROP) {
            // A null path toasts and keeps the screen open so the user can choose again.
            String backgroundPath = BitmapUtils.cropResultToPath(getApplicationContext(), data);
            if (backgroundPath != null) {
                // Written before finishing so the chosen path is also available to readers of the
                // preferences.
                preferences.edit().putString("BACKGROUND_WILL_CHANGE_PATH", backgroundPath).apply();

                Intent intent = new Intent();
                intent.putExtra("background_will_change_path", backgroundPath);
                intent.putExtra("background_spine_restrict_bk", restrictBackground);
                setResult(RESULT_OK, intent);

                finish();
            } else {
                Toast.makeText(context, R.string.bg_path_fail, Toast.LENGTH_LONG).show();
            }
        }
    }

    private void pickImage() {
        Intent photoPickerIntent = new Intent();
        photoPickerIntent.setAction(Intent.ACTION_PICK);
        photoPickerIntent.setType("image/*");
        // The request code must match the 9973 check in onActivityResult.
        startActivityForResult(photoPickerIntent, 9973);
    }

    public void copyBackground(String path) {
        // Every bundled-asset copy uses this one file name in the background directory, then its
        // result is cropped.
        String name = "default_background_temp_image.jpg";
        BackgroundCopier.copyToBackgroundDir(this, path, name, true, new BackgroundCopier.CopyCallback() {
            @Override
            public void onSuccess(String newPath) {
                BitmapUtils.startCrop(BackgroundSelectActivity.this, Uri.fromFile(new File(newPath)));
            }

            @Override
            public void onError(Exception e) {
                Toast.makeText(context, R.string.msg_copy_bg_data_failed, Toast.LENGTH_SHORT).show();
                Slog.w("BackgroundSelectActivity", "Copy data failed, can not change background, e = " + e);
            }
        });
    }

    /**
     * Item count is backgrounds.size() + 1: position 0 is the local tile and the rest are remote
     * backgrounds.
     */
    public class BackgroundAdapter extends RecyclerView.Adapter {
        private Context context;

        public BackgroundAdapter(Context context) {
            this.context = context;
        }

        @Override
        public ThumbnailHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            View view = layoutInflater.inflate(R.layout.cardview_backgroud_select_item, parent, false);
            return new ThumbnailHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindThumbnailHolder((ThumbnailHolder) holder, position);
        }

        @Override
        public int getItemCount() {
            return BackgroundSelectActivity.this.backgrounds.size() + 1;
        }

        public void bindThumbnailHolder(ThumbnailHolder holder, int position) {
            CardView cardView = (CardView) holder.itemView.findViewById(R.id.cardview);

            ViewGroup.LayoutParams layoutParams = cardView.getLayoutParams();
            // The card's layout params are changed in place to one third of the width computed by
            // DimenUtils.
            layoutParams.width = DimenUtils.calculateItemWidth(context, 3.0F);

            Bitmap bitmap = null;
            if (position == 0) {
                // The first tile prefers an image extracted from a zip when its file exists, and
                // otherwise falls back to the bundled asset.
                final String backgroundPath = preferences.getString("BACKGROUND_FROM_ZIP_PATH", "");
                if (!TextUtils.isEmpty(backgroundPath) && new File(backgroundPath).exists()) {
                    bitmap = BackgroundCopier.loadThumbnail(backgroundPath, 10);
                    holder.thumbnail.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            restrictBackground = true;
                            BitmapUtils.startCrop(BackgroundSelectActivity.this, Uri.fromFile(new File(backgroundPath)));
                        }
                    });
                } else {
                    try {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // The decoder rounds inSampleSize down to a power of two, so 10 acts as 8;
                        // a 1024x1024 asset decodes to 128x128.
                        options.inSampleSize = 10;
                        bitmap = BitmapFactory.decodeStream(AssetStreamLoader
                                .open(context, "image/background_live_01_1024x1024.png", true), null, options);
                        holder.thumbnail.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                restrictBackground = true;
                                copyBackground("image/background_live_01_1024x1024.png");
                            }
                        });
                    } catch (Exception e) {
                        // If the asset fails to open or decode, no image and no click listener are
                        // set on the tile.
                        e.printStackTrace();
                    }
                }

                if (bitmap != null) {
                    holder.thumbnail.setImageBitmap(bitmap);
                }
            } else {
                final Background background = BackgroundSelectActivity.this.backgrounds.get(position - 1);
                // The file name comes from the full-size URL, so a given background always
                // downloads to the same path.
                final String downloadPath = BackgroundSelectActivity.this.backgroundDir + PermissionChecker.toFileName(background.background_url_cdn);
                // The tile shows the preview URL, while a tap downloads the full-size
                // background_url_cdn.
                DownloadRequestFactory.createDownloadRequest(context, background.bg_preview_url_cdn).intoImageView(holder.thumbnail);
                holder.thumbnail.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        restrictBackground = false;
                        if (downloading) {
                            Toast.makeText(context, R.string.msg_downloading_bg_data, Toast.LENGTH_SHORT).show();
                        } else {
                            downloading = true;
                            DownloadRequestFactory.createDownloadRequest(context, background.background_url_cdn)
                                    .progressDialog(progressDialog)
                                    .progress(new ProgressCallback() {
                                        float lastProgress = 0;
                                        float progress = 0;

                                        @Override
                                        public void onProgress(long downloaded, long total) {
                                            // Progress is the fraction downloaded, from 0 to 1.
                                            progress = (float) downloaded / total;
                                            if (progress - lastProgress < 0.1) {
                                                progressDialog.show();
                                            }
                                            lastProgress = progress;
                                        }
                                    })
                                    .write(new File(downloadPath)).setCallback(new FutureCallback<File>() {
                                @Override
                                public void onCompleted(Exception e, File file) {
                                    // The dialog is hidden and the flag cleared before branching,
                                    // so a failure also allows another tap.
                                    if (progressDialog != null) {
                                        progressDialog.hide();
                                    }
                                    downloading = false;

                                    if (e == null) {
                                        BitmapUtils.startCrop(BackgroundSelectActivity.this, Uri.fromFile(new File(downloadPath)));
                                    } else {
                                        // The toast distinguishes no network from other download
                                        // failures.
                                        if (!NetworkUtils.isNetworkAvailable(BackgroundSelectActivity.this)) {
                                            Toast.makeText(context, R.string.need_network, Toast.LENGTH_SHORT).show();
                                        } else {
                                            Toast.makeText(context, R.string.msg_download_bg_data_failed, Toast.LENGTH_SHORT).show();
                                        }
                                        Slog.w("BackgroundSelectActivity", "Copy data failed, can not change background, e = " + e);
                                    }
                                }
                            });
                        }
                    }
                });
            }
        }

    }

    /**
     * Holds the thumbnail view found once per inflated card.
     */
    public static class ThumbnailHolder extends RecyclerView.ViewHolder {
        public ImageView thumbnail;
        public View itemView;

        public ThumbnailHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            this.thumbnail = (ImageView) itemView.findViewById(R.id.thumbnail);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.recyclerView != null) {
            // Detaching the adapter releases the bound holders and their click listeners.
            this.recyclerView.setAdapter(null);
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }
}
