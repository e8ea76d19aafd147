/*
 * A clickable text span that opens its URI with an ACTION_VIEW intent and draws the link in the
 * system dark holo blue.
 */
package mobi.zalmelin.iwp;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

public class LinkSpan extends ClickableSpan {

    private Context context;
    private Uri uri;

    public LinkSpan(Context context, String uri) {
        this.context = context;
        this.uri = Uri.parse(uri);
    }

    @Override
    public void onClick(View view) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        // API 23 and later use the theme-aware getColor overload; older versions fall back to the
        // single-argument form.
        if (Build.VERSION.SDK_INT >= 23) {
            ds.setColor(context.getResources().getColor(android.R.color.holo_blue_dark, context.getTheme()));
        } else
            ds.setColor(context.getResources().getColor(android.R.color.holo_blue_dark));
    }
}
