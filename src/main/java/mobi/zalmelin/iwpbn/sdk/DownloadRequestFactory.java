package mobi.zalmelin.iwpbn.sdk;

import android.content.Context;

import com.http.loader.HttpLoader;
import com.http.loader.builder.RequestBuilders;

public class DownloadRequestFactory {
    /**
     * Returns the builder with the download header already set. Callers add further options and
     * start the request themselves.
     */
    public static RequestBuilders.Generic.HeaderBuilder createDownloadRequest(Context context, String url) {
        return ((RequestBuilders.Generic.HeaderBuilder) HttpLoader.forContext(context).load(url))
                .setHeader("x-download-ovoy-mobi", "*");

    }
}
