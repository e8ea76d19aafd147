/*
 * Shows the bundled acknowledge.html asset in a WebView that fills the whole screen, built in code
 * with no layout file.
 */
package mobi.zalmelin.iwp;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class AcknowledgeActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WebView webView = new WebView(this);
        setContentView(webView);
        webView.loadUrl("file:///android_asset/acknowledge.html");
    }
}
