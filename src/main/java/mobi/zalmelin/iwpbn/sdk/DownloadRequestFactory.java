/*
 * Builds an Ion load request for the URL with one fixed custom header added, returned unsent so
 * callers can chain more builder calls.
 */
package mobi.zalmelin.iwpbn.sdk;

import android.content.Context;

import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;

public class DownloadRequestFactory {
    public static Builders.Any.B createDownloadRequest(Context context, String url) {
        return Ion.with(context).load(url)
                .setHeader("x-download-ovoy-mobi", "*");

    }
}
