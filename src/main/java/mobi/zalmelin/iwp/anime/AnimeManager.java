package mobi.zalmelin.iwp.anime;

import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.google.firebase.database.Query;

import java.io.File;
import java.util.Hashtable;

import mobi.zalmelin.iwp.R;
import mobi.zalmelin.iwp.detailview.IWPPageActivity;
import mobi.zalmelin.iwpbn.sdk.DownloadRequestFactory;
import mobi.zalmelin.iwpbn.sdk.IwpBackendMgr;
import mobi.zalmelin.iwpbn.sdk.model.IwpPackage;

/**
 * Process-wide singleton that builds the anime list adapter and keeps every published package it
 * binds, keyed by id, for the detail page.
 */
public class AnimeManager {

    private static AnimeManager instance;

    private AnimeManager() {

    }
    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized AnimeManager getInstance() {
        if (instance == null) {
            instance = new AnimeManager();
        }

        return instance;
    }

    private Hashtable<String, IwpPackage> items = new Hashtable<>();
    private boolean firstItemShown;

    private LoadListener listener;
    /**
     * Also resets the first-item flag, so each newly set listener gets its own single onLoaded
     * call.
     */
    public void setListener(LoadListener listener) {
        this.listener = listener;
        firstItemShown = false;
    }

    /**
     * Returns null when no AnimeFragment is found under its simple class name. The context is cast
     * to AppCompatActivity, so any other kind of Context throws ClassCastException.
     */
    public RecyclerView.Adapter createAdapter(final Context context, String keyword) {
        final AnimeFragment fragment = (AnimeFragment) ((AppCompatActivity)context).getSupportFragmentManager().findFragmentByTag(AnimeFragment.class.getSimpleName());
        if (fragment == null) {
            return null;
        }

        Query query = IwpBackendMgr.getDatabase()
                .getReference().child("v1")
                .child("iwps")
                .orderByChild("sequence")
                .startAt(-999.0);

        return new FirebaseRecyclerAdapter<IwpPackage, AnimeViewHolder>(IwpPackage.class, R.layout.cardview_anime_item, AnimeViewHolder.class, query) {
            @Override
            protected void populateViewHolder(AnimeViewHolder viewHolder, IwpPackage model, int position) {
                // Get the current iwp id
                final String iwpId = getRef(position).getKey();
                // Unpublished packages and "customize_iwp1" are skipped: the holder, which may have
                // shown another package, is emptied and they are not added to items.
                if (model.published && !TextUtils.equals(iwpId, "customize_iwp1")) {
                    // Calling callback on first item loaded
                    if (!firstItemShown && null != listener) {
                        listener.onLoaded();
                        firstItemShown = true;
                    }

                    // Set the text to the title
                    viewHolder.textView.setText(model.title);
                    viewHolder.progressBar.setVisibility(View.INVISIBLE);

                    if (null != model.iwp_preview_image_cdn && model.iwp_preview_image_cdn.size() > 0) {
                        // Load the header image
                        DownloadRequestFactory.createDownloadRequest(context, model.iwp_preview_image_cdn.get(0)).intoImageView(viewHolder.imageView);
                    }

                    // Prepare avatar url
                    String avatarUrl = null;
                    // The URL must contain '/'. Otherwise lastIndexOf returns -1 and substring
                    // throws.
                    if (null != model.iwp_pkg_cdn_url) {
                        // get the base file name of zip url: take string between the last '/' and end
                        String baseName = model.iwp_pkg_cdn_url.substring(model.iwp_pkg_cdn_url.lastIndexOf('/'), model.iwp_pkg_cdn_url.length());
                        // append base file name to /files path
                        avatarUrl = context.getFilesDir().getAbsolutePath() + File.separator + baseName;
                    }

                    // Copied into finals so each click listener captures the values of its own
                    // bind.
                    final String storageAvatarPath = avatarUrl;
                    final String authorId = model.author_id;
                    viewHolder.imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Keep other iwps for fragment
                            IwpBackendMgr.getInstance().setIwpsForFragment(items);

                            Intent intent = new Intent(context, IWPPageActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra("storageAvatarPath", storageAvatarPath);
                            intent.putExtra("IWPID", iwpId);
                            intent.putExtra("authorID", authorId);
                            context.startActivity(intent);
                        }
                    });

                    // Keyed by id, so rebinding replaces the entry instead of duplicating it.
                    // Nothing here ever removes entries.
                    items.put(iwpId, model);

                } else {
                    viewHolder.textView.setText(null);
                    viewHolder.progressBar.setVisibility(View.VISIBLE);
                    viewHolder.imageView.setImageDrawable(null);
                    viewHolder.imageView.setOnClickListener(null);
                }
            }
        };
    }
}
