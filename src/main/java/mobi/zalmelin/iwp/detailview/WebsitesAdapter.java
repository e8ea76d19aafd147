/*
 * Shows one row per map entry, each with an icon chosen from the entry's key and its URL as blue
 * clickable text. The constructor copies the map's keys and values into two lists, and row i pairs
 * index i of each, so the pairing depends on both lists coming from one map in its own iteration
 * order. Binding stores the row position as the text view's tag. The click listener reads that tag
 * back to find the URL, opens it with an ACTION_VIEW intent and logs a Firebase Analytics event.
 */
package mobi.zalmelin.iwp.detailview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import mobi.zalmelin.iwp.R;
import mobi.zalmelin.iwpbn.sdk.config.EventBundles;

/**
 * Adapter class to hold the list of key/url for the link panel in detail view.
 */

public class WebsitesAdapter extends RecyclerView.Adapter<WebsitesAdapter.WebsiteViewHolder> {
    /**
     * The map itself is read again only by getItemCount. Binding and clicks read the two list
     * copies.
     */
    private Map<String, String> websites;
    private List keys;
    private List urls;
    private Context context;

    public WebsitesAdapter(Context context, Map<String, String> data) {
        this.context = context;
        websites = data;
        // The keys and urls lists are filled once, here. Index i in keys belongs with index i in
        // urls because both come from the same map at the same moment.
        keys = new ArrayList(websites.keySet());
        urls = new ArrayList(websites.values());
    }

    @Override
    public WebsiteViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v = inflater.inflate(R.layout.detailview_websites_item, parent, false);
        return new WebsiteViewHolder(v);
    }

    @SuppressLint("NewApi")
    @Override
    public void onBindViewHolder(WebsiteViewHolder v, int position) {
        // The key picks a bundled drawable. Any key not in the switch, for example "twitter",
        // falls through to the default website icon.
        String key = (String) keys.get(position);
        String url = (String) urls.get(position);
        int resId;
        switch (key) {
            case "facebook":
                resId = R.drawable.fb;
                break;
            case "google+":
                resId = R.drawable.g_plus;
                break;
            case "pixiv":
                resId = R.drawable.pixiv;
                break;
            case "plurk":
                resId = R.drawable.g_plurk;
                break;
            case "deviantart":
                resId = R.drawable.deviantart;
                break;
            case "artstation":
                resId = R.drawable.g_artstation;
                break;
            case "googleplay":
                resId = R.drawable.g_play;
                break;
            default:
                resId = R.drawable.websites_icon_default;
        }

        Drawable d;
        // Lollipop and newer use the theme-aware getDrawable overload, with no theme. Older
        // releases use the one-argument form. The NewApi suppression on the method covers this
        // branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            d = context.getResources().getDrawable(resId, null);
        }
        else {
            d = context.getResources().getDrawable(resId);
        }
        // When the lookup gives null, the icon is left as is, so a recycled holder keeps the icon
        // of its earlier row.
        if (d != null) v.icon.setImageDrawable(d);
        // Update the view with the url
        v.text.setText(url);
        v.text.setTextColor(Color.BLUE);
        // A new listener is attached on every bind. It reads the position from the view's tag
        // instead of the captured parameter, so a recycled holder always opens the URL of its
        // latest binding.
        v.text.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                int position = (int) view.getTag();
                String url = (String) urls.get(position);

                // For Facebook URLs the event is logged before the link opens. If logging or
                // startActivity throws, the catch opens a fixed Facebook page instead.
                if (url.startsWith("https://www.facebook.com")) {
                    try {
                        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
                        mFirebaseAnalytics.logEvent("CLICK_FACEBOOK_LINK",
                                EventBundles.createItemBundle("button", url));
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (Exception ignored) {
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/examplepage")));
                    }
                } else {
                    // Other URLs open first and are logged afterwards. If startActivity throws,
                    // for example when no app handles the URI, no event is logged and the
                    // exception leaves the listener.
                    Uri webpage = Uri.parse(url);
                    Intent webIntent = new Intent(Intent.ACTION_VIEW, webpage);
                    context.startActivity(webIntent);

                    FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
                    mFirebaseAnalytics.logEvent("CLICK_OUTSITE_LINK",
                            EventBundles.createItemBundle("button", url));
                }
            }
        });

        // Stores the index of the binding view holder position.
        // This will be utilized to access the url from this adapter.
        v.text.setTag(position);
    }

    @Override
    public int getItemCount() {
        // The count comes from the map, so it matches the two lists only while the map keeps the
        // size it had at construction.
        return websites.size();
    }

    public static class WebsiteViewHolder extends RecyclerView.ViewHolder {
        public ImageView icon;
        public TextView text;

        public WebsiteViewHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.item_image);
            text = (TextView) itemView.findViewById(R.id.item_text);
        }

    }
}
