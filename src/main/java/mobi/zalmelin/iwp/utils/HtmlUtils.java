package mobi.zalmelin.iwp.utils;

import android.os.Build;
import android.text.Html;
import android.text.Spanned;

/**
 * Turns the HTML that backend texts carry into styled text.
 */
public class HtmlUtils {
    public static Spanned toSpanned(String html) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        }
        return Html.fromHtml(html);
    }
}
