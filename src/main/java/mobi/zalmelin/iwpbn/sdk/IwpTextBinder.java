package mobi.zalmelin.iwpbn.sdk;

import android.widget.TextView;

/**
 * Shows a package's text (e.g. its alarm title) in a view.
 */
public class IwpTextBinder {
    public static void bindText(String text, TextView view) {
        view.setText(text);
    }
}
