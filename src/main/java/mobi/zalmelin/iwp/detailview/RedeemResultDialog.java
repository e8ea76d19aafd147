/*
 * Shows either a redeem code card or a plain message in one layout, chosen by whether message is
 * set. The outcome goes to a static listener list that every instance shares. The OK button and
 * onDismiss make the listener calls, and onDismiss also finishes the activity given at
 * construction.
 */
package mobi.zalmelin.iwp.detailview;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import mobi.zalmelin.iwp.R;

/**
 * The answer to a redeem request over the activity that asked: the code with the partner's icon,
 * title and links, or a message. The message form's button tells the listeners that the user asks
 * to sign in; closing the dialog tells them it was dismissed and finishes the activity.
 */
public class RedeemResultDialog extends DialogFragment {
    public interface RedeemResultListener {
        void onDismissed();

        void onSignInRequested();
    }

    /**
     * Static, so a listener added before a dialog exists still hears from it; a listener stays in
     * the list until removeListener is called.
     */
    private static final ArrayList<RedeemResultListener> listeners = new ArrayList<>();

    /**
     * Kept instead of calling getActivity(), so the link taps and the final finish() act on the
     * activity passed in.
     */
    private final Activity activity;
    private Drawable icon;
    private String title;
    private String code;
    private Intent link;
    private String linkLabel;
    private String url;
    private String message;

    /**
     * The code form: a tap on the icon starts link, a tap on linkLabel opens url.
     */
    public RedeemResultDialog(Activity activity, Drawable icon, String title, String code, Intent link,
                              String linkLabel, String url) {
        this.activity = activity;
        this.icon = icon;
        this.title = title;
        this.code = code;
        this.link = link;
        this.linkLabel = linkLabel;
        this.url = url;
    }

    /**
     * The message form: only the message text and the OK button are shown, and the icon, title,
     * code and link fields stay null.
     */
    public RedeemResultDialog(Activity activity, String message) {
        this.activity = activity;
        this.message = message;
    }

    public static void addListener(RedeemResultListener listener) {
        listeners.add(listener);
    }

    public static void removeListener(RedeemResultListener listener) {
        listeners.remove(listener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.redeem_result_dialog, container, false);
        ImageView iconView = view.findViewById(R.id.redeem_icon);
        TextView linkView = view.findViewById(R.id.redeem_link);
        // Only a null message selects the code form, so an empty but non-null message still shows
        // the message form.
        if (message != null) {
            ((TextView) view.findViewById(R.id.redeem_message)).setText(message);
            iconView.setVisibility(View.GONE);
            view.findViewById(R.id.redeem_title).setVisibility(View.GONE);
            view.findViewById(R.id.redeem_code).setVisibility(View.GONE);
            linkView.setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.redeem_message).setVisibility(View.GONE);
            iconView.setImageDrawable(icon);
            ((TextView) view.findViewById(R.id.redeem_title)).setText(title);
            ((TextView) view.findViewById(R.id.redeem_code)).setText(code);
            linkView.setText(linkLabel);
            iconView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.startActivity(link);
                }
            });
            linkView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }
            });
        }
        view.findViewById(R.id.redeem_ok_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (message != null) {
                    // Looping over a copy lets a listener remove itself during its callback
                    // without a ConcurrentModificationException.
                    for (RedeemResultListener listener : new ArrayList<>(listeners)) {
                        listener.onSignInRequested();
                    }
                }
                // dismiss leads to onDismiss, so after onSignInRequested the same listeners also
                // get onDismissed and the activity finishes.
                dismiss();
            }
        });
        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        for (RedeemResultListener listener : new ArrayList<>(listeners)) {
            listener.onDismissed();
        }
        // Every dismissal, whatever its cause, ends the activity that asked for the redeem.
        activity.finish();
    }
}
