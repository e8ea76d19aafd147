/*
 * Dialog offering Google sign-in or a skip that signs in anonymously. Both buttons cast the host
 * activity to SignInActivity and call its matching method, so the dialog works only inside that
 * activity. Cancelling the dialog finishes the host activity, and the view also gets the terms
 * links.
 */
package mobi.zalmelin.iwp.googlelogin;

import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.android.gms.common.SignInButton;

import mobi.zalmelin.iwp.LandingActivity;
import mobi.zalmelin.iwp.R;
import mobi.zalmelin.iwp.util.TermsLinkHelper;

public class SignInDialogFragment extends DialogFragment {
    /**
     * Captured in onCreate and used only to set up the terms links once the view exists.
     */
    private Context activity;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.sign_in_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Listener for the sign in button.
        SignInButton signInButton = (SignInButton) view.findViewById(R.id.sign_in_button);
        Button skipSignInButton = (Button) view.findViewById(R.id.skip_sign_in_button);
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((SignInActivity) getActivity()).startGoogleSignIn();
                // Set right after the sign-in intent is launched, whether or not the Google
                // sign-in later succeeds.
                LandingActivity.gamesSignInPending = true;
            }
        });
        skipSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((SignInActivity) getActivity()).signInAnonymously();
            }
        });

        // Passes the context captured in onCreate together with the inflated view.
        TermsLinkHelper.setupTermsLinks(activity, view);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Dismissing without a choice, for example with the back button, finishes SignInActivity
        // with no sign-in done.
        getActivity().finish();
    }
}
