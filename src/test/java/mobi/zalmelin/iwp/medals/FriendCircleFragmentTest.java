/*
 * Checks the friend circle screen, which is opened from the medals screen by a Google-signed-in
 * user who holds a Facebook token with user_friends. The show checkbox is pushed to the backend as
 * isPublicIWP and kept in the "config" preferences. Each push only reaches the database once
 * runBackendRequests has run the queued FBBackendService intents and TestDatabase.read reads the
 * stored value. Last, the invite button is tapped and must start nothing.
 */
package mobi.zalmelin.iwp.medals;

import android.content.Context;
import android.widget.CheckBox;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;

import mobi.zalmelin.iwp.R;
import mobi.zalmelin.iwp.view.CustomButton;

import static mobi.zalmelin.iwp.medals.MedalsActivityTest.app;
import static mobi.zalmelin.iwp.TestDatabase.read;
import static mobi.zalmelin.iwp.medals.MedalsActivityTest.runBackendRequests;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The friend circle, opened from the medals screen once Facebook is linked. */
@RunWith(RobolectricTestRunner.class)
public class FriendCircleFragmentTest {

    @Test
    public void showMyWallpaperSwitchIsSentAsIsPublicIwp() throws Exception {
        String uid = MedalsActivityTest.signInWithGoogle("circle_user");
        MedalsActivity activity = MedalsActivityTest.startMedals();
        // The token is set after startMedals has loaded the screen, so the friends button then
        // finds Facebook logged in and opens the circle, not the warning toast that
        // MedalsActivityTest checks.
        AccessToken.setCurrentAccessToken(new AccessToken("fb_token", FacebookSdk.getApplicationId(), "fb_circle",
                Collections.singleton("user_friends"), null, null, null, null, null));
        activity.findViewById(R.id.medal_item_friends_list_btn).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals("Friend circle", activity.getSupportActionBar().getTitle());
        CheckBox show = (CheckBox) activity.findViewById(R.id.friend_circle_show_cb);
        assertTrue(show.isChecked());
        // The checked state is sent when the circle opens, so the queued request must run before
        // the database can hold true.
        runBackendRequests();
        assertEquals(true, read("v1/users/" + uid + "/isPublicIWP"));

        show.performClick();
        runBackendRequests();
        // The lookup defaults to true, so reading false proves the click wrote the preference.
        assertFalse(app().getSharedPreferences("config", Context.MODE_PRIVATE).getBoolean("friend_circle_show", true));
        assertEquals(false, read("v1/users/" + uid + "/isPublicIWP"));

        CustomButton invite = (CustomButton) activity.findViewById(R.id.fb_friend_bnt);
        assertEquals("Invite friends", invite.getCustomTextView().getText().toString());
        invite.performClick();
        // Facebook SDK 4.40 no longer offers App Invites: the tap opens nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
