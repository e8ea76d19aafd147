/*
 * Covers redeeming a code from the seeded campaign. DialogActivity starts activeRedeemCodeService,
 * and the service's answer shows in the RedeemResultDialog fragment tagged "redeem code".
 * Robolectric records service starts without running them, so runService takes the recorded
 * intent, drives the service itself and drains the main looper so the answer reaches the dialog.
 * Each activity opened is kept in opened so stop can pause and stop it after the test, and signOut
 * starts each test with no user.
 */
package mobi.zalmelin.iwp.detailview.activeRdmCode;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import mobi.zalmelin.iwp.R;
import mobi.zalmelin.iwp.detailview.RedeemResultDialog;
import mobi.zalmelin.iwp.googlelogin.SignInActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static mobi.zalmelin.iwp.TestDatabase.read;

/** The redeem dialog activity, its service and the result dialog, on the seeded campaign. */
@RunWith(RobolectricTestRunner.class)
public class DialogActivityTest {
    private static final String CAMPAIGN = "v1/redeem_codes/partner_game_code/";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<DialogActivity>> opened = new ArrayList<>();

    @Before
    public void signOut() {
        FirebaseAuth.getInstance().signOut();
    }

    /** Stopping drops the activities' callbacks, which the service and the dialog keep statically. */
    @After
    public void stop() {
        for (ActivityController<DialogActivity> controller : opened) {
            controller.pause().stop();
        }
    }


    /** Opens the activity and runs the service it starts. */
    private DialogActivity redeem() {
        ActivityController<DialogActivity> controller = Robolectric.buildActivity(DialogActivity.class).setup();
        opened.add(controller);
        runService();
        return controller.get();
    }

    /** Runs the service last started, as the system would. */
    private void runService() {
        // Checks that the recorded start targets activeRedeemCodeService, so an unexpected service
        // start fails here instead of building the wrong class.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(activeRedeemCodeService.class.getName(), service.getComponent().getClassName());
        // Runs onCreate and then onStartCommand with flags 0 and start ID 1, as a system start
        // would.
        Robolectric.buildService(activeRedeemCodeService.class, service).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();
    }

    private static View resultDialog(DialogActivity activity) {
        return ((RedeemResultDialog) activity.getFragmentManager().findFragmentByTag("redeem code")).getView();
    }

    private static String text(View dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void signedInUserGetsACodeWithItsLinksAndTheSameCodeAgain() {
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential("redeem_token", null));
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();

        DialogActivity activity = redeem();
        View dialog = resultDialog(activity);
        String code = text(dialog, R.id.redeem_code);
        assertTrue(code, code.startsWith("GIFT-"));
        // The code handed out is stored under the user's UID in redeemed and removed from the
        // campaign's pool, so it can't go to another user.
        assertEquals(code, read(CAMPAIGN + "redeemed/" + uid));
        assertNull(read(CAMPAIGN + "codes/" + code));
        assertEquals("立即下載御界神紀", text(dialog, R.id.redeem_link));
        dialog.findViewById(R.id.redeem_link).performClick();
        assertEquals("https://goo.gl/8rnAf2", shadowOf(activity).getNextStartedActivity().getDataString());
        dialog.findViewById(R.id.redeem_icon).performClick();
        assertEquals("http://partner-game.example/game_code/", shadowOf(activity).getNextStartedActivity().getDataString());

        // A second redeem by the same user returns the same code instead of taking a new one from
        // the pool.
        assertEquals(code, text(resultDialog(redeem()), R.id.redeem_code));
    }

    @Test
    public void withNoCodeLeftTheSoldOutTextIsShown() {
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential("soldout_token", null));
        // Saves the pool, empties it for this test, and restores it in finally so other tests
        // still see the seeded codes.
        Object codes = read(CAMPAIGN + "codes");
        FirebaseDatabase.getInstance().getReference(CAMPAIGN + "codes").setValue(null);
        try {
            View dialog = resultDialog(redeem());
            assertEquals(app.getString(R.string.redeem_sold_out), text(dialog, R.id.redeem_message));
            assertEquals(View.GONE, dialog.findViewById(R.id.redeem_code).getVisibility());
        } finally {
            FirebaseDatabase.getInstance().getReference(CAMPAIGN + "codes").setValue(codes);
        }
    }

    /** Anonymous counts as signed out: the request needs a Google account. */
    @Test
    public void anonymousUserIsOfferedSignInWhichOpensSignInWithTheCaller() {
        FirebaseAuth.getInstance().signInAnonymously();

        DialogActivity activity = redeem();
        View dialog = resultDialog(activity);
        assertEquals("Please sign in with Google first", text(dialog, R.id.redeem_message));
        // The OK button opens SignInActivity with DialogActivity as the caller, and the anonymous
        // user is signed out by then.
        dialog.findViewById(R.id.redeem_ok_button).performClick();

        Intent signIn = shadowOf(activity).getNextStartedActivity();
        assertEquals(SignInActivity.class.getName(), signIn.getComponent().getClassName());
        assertEquals("DialogActivity", signIn.getStringExtra("caller"));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    /** The user leaves while the redeem runs, its answer comes meanwhile, and the user returns. */
    @Test
    public void anAnswerMissedWhileAwayIsShownOnReturn() {
        FirebaseAuth.getInstance().signInAnonymously();
        ActivityController<DialogActivity> controller = Robolectric.buildActivity(DialogActivity.class).setup();
        opened.add(controller);
        // The activity is stopped before the service runs, so the answer arrives while the
        // activity isn't in the foreground.
        controller.pause().stop();
        runService();

        // Returning to the activity starts the service again, and the dialog shown then must carry
        // the sign-in message.
        controller.restart().resume();
        runService();
        assertEquals("Please sign in with Google first", text(resultDialog(controller.get()), R.id.redeem_message));
    }
}
