package mobi.zalmelin.iwpbn.sdk;

import android.content.Context;
import android.widget.ImageView;

/**
 * Loads a package's image (icon, preview) from its url, as a download request of the SDK, into
 * the view that into() names.
 */
public class IwpImageLoader {
    private final Context context;
    private final String url;

    private IwpImageLoader(Context context, String url) {
        this.context = context;
        this.url = url;
    }

    public static IwpImageLoader load(Context context, String url) {
        return new IwpImageLoader(context, url);
    }

    public void into(ImageView view) {
        DownloadRequestFactory.createDownloadRequest(context, url).intoImageView(view);
    }
}
