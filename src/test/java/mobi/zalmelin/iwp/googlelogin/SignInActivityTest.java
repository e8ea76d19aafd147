/*
 * Drives SignInActivity under Robolectric with a "caller" extra and checks where it sends the user
 * next. Each test starts signed out of Firebase and opens the activity through start, which idles
 * the main looper so the dialog and any posted work settle. next then reads the class name of the
 * activity that was started. The skip test works the dialog's buttons. The Google test calls
 * onActivityResult directly with a built account intent, once per caller, and checks the Firebase
 * user and the destination.
 */
package mobi.zalmelin.iwp.googlelogin;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import mobi.zalmelin.iwp.LandingActivity;
import mobi.zalmelin.iwp.R;
import mobi.zalmelin.iwp.medals.MedalsActivity;
import mobi.zalmelin.iwp.medals.MedalsFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The sign-in dialog, its skip (anonymous) path and the Google result, back to the caller. */
@RunWith(RobolectricTestRunner.class)
public class SignInActivityTest {

    /**
     * Firebase keeps its current user across tests in one process, so each test begins with no
     * user; both the anonymous check and the non-anonymous check depend on that.
     */
    @Before
    public void signOut() {
        FirebaseAuth.getInstance().signOut();
    }

    private SignInActivity start(String caller) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SignInActivity.class).putExtra("caller", caller);
        SignInActivity activity = Robolectric.buildActivity(SignInActivity.class, intent).setup().get();
        // setup() takes the activity up to resumed, but work it posts, such as showing the dialog,
        // only runs once the looper is idled.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private String next(SignInActivity activity) {
        // If nothing was started, getNextStartedActivity gives null and this throws, so a missing
        // navigation fails the test instead of passing.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void skipSignsInAnonymouslyAndOpensLanding() {
        SignInActivity activity = start("LandingActivity");
        // The dialog is found by its fragment tag, so the tag used here must match the one the
        // activity shows the dialog under.
        View dialog = ((DialogFragment) activity.getFragmentManager().findFragmentByTag("SignInDialog")).getView();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.sign_in_button).getVisibility());
        assertEquals("Terms of Service and Privacy Policy",
                ((TextView) dialog.findViewById(R.id.terms_link_tv)).getText().toString());

        dialog.findViewById(R.id.skip_sign_in_button).performClick();
        ShadowLooper.idleMainLooper();

        assertTrue(FirebaseAuth.getInstance().getCurrentUser().isAnonymous());
        assertEquals(LandingActivity.class.getName(), next(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void googleResultSignsInToFirebaseAndReturnsToTheCaller() throws Exception {
        // What Google's sign-in screen hands back: the account with its ID token.
        Intent result = new Intent().putExtra("googleSignInAccount", GoogleSignInAccount.zaa(
                "{\"id\":\"g1\",\"tokenId\":\"ann_token\",\"email\":\"ann@example.com\",\"displayName\":\"Ann\","
                        + "\"expirationTime\":\"4102444800\",\"obfuscatedIdentifier\":\"g1\",\"grantedScopes\":[\"email\"]}"));

        SignInActivity fromMedals = start(MedalsFragment.TAG);
        // The request code 9001 has to be the one the activity's result handling expects, or none
        // of the sign-in and navigation asserted below happens.
        fromMedals.onActivityResult(9001, Activity.RESULT_OK, result);
        ShadowLooper.idleMainLooper();
        assertFalse(FirebaseAuth.getInstance().getCurrentUser().isAnonymous());
        // googleSignInSuccessful is a static field on LandingActivity, so once this path sets it,
        // it stays set for later tests in the same run.
        assertTrue(LandingActivity.googleSignInSuccessful);
        assertEquals(MedalsActivity.class.getName(), next(fromMedals));

        // The same result intent goes to a second activity so that only the caller extra differs:
        // MedalsFragment.TAG leads to MedalsActivity, and "LandingActivity" leads to
        // LandingActivity.
        SignInActivity fromLanding = start("LandingActivity");
        fromLanding.onActivityResult(9001, Activity.RESULT_OK, result);
        ShadowLooper.idleMainLooper();
        assertEquals(LandingActivity.class.getName(), next(fromLanding));
    }
}
