/*
 * Drives OvOyStoreActivity under Robolectric, signing out of FirebaseAuth before each test. An
 * anonymous user gets the coin notice dialog and the signed-out panel, and confirming the dialog
 * finishes the activity. A user signed in with a Google credential sees a zero balance and two
 * packs. Buying the first pack shows the unpaid message, leaves nothing under that user's coins
 * node and keeps the store open.
 */
package com.zalmelin.billingmodule;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import mobi.zalmelin.iwp.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static mobi.zalmelin.iwp.TestDatabase.read;

/** The coin store behind its sign-in check, on the seeded packs; billing answers unpaid. */
@RunWith(RobolectricTestRunner.class)
public class OvOyStoreActivityTest {

    @Before
    public void signOut() {
        // Each test starts signed out, so a session left by an earlier test cannot decide which
        // branch the store takes.
        FirebaseAuth.getInstance().signOut();
    }

    private static OvOyStoreActivity open() {
        // setup takes the activity through create, start and resume; idling the main looper then
        // runs posted work so the views settle before assertions.
        OvOyStoreActivity activity = Robolectric.buildActivity(OvOyStoreActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @Test
    public void anonymousUserIsToldToSignInAndTheStoreCloses() {
        // An anonymous session is signed in, yet the store still treats it as needing a sign-in.
        FirebaseAuth.getInstance().signInAnonymously();
        OvOyStoreActivity activity = open();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.coin_notify), shadowOf(dialog).getTitle().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.store_signed_out).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.store_content).getVisibility());
        // Confirming the notice closes the store; the looper is idled so the click's work has run
        // before isFinishing is read.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void signedInUserSeesThePacksAndAPurchaseIsAnsweredUnpaid() {
        // A Google credential gives a non-anonymous user, whose uid names the coins node checked
        // at the end.
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential("store_token", null));
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        OvOyStoreActivity activity = open();

        assertEquals("Your coins: 0", ((TextView) activity.findViewById(R.id.store_coins)).getText().toString());
        ViewGroup packs = activity.findViewById(R.id.store_packs);
        // The seeded data has two packs, the first titled 100 coins.
        assertEquals(2, packs.getChildCount());
        View first = packs.getChildAt(0);
        assertEquals("100 coins", ((TextView) first.findViewById(R.id.store_pack_title)).getText().toString());

        first.findViewById(R.id.store_pack_buy).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.store_purchase_unpaid, "100 coins"),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The node stays absent rather than holding zero, so the unpaid answer wrote nothing.
        assertNull(read("v1/users/" + uid + "/coins"));
        assertFalse(activity.isFinishing());
    }
}
