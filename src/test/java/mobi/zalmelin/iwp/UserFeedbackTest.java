/*
 * Drives the feedback screen end to end under Robolectric. The screenshot button starts a chooser
 * that wraps a GET_CONTENT pick. The test answers it with a content URI whose bytes are a small
 * PNG, then checks the path label. The send button then starts a chooser wrapping a SENDTO mail,
 * whose attachment must be a zip in the external cache dir that holds a screenshot entry.
 */
package mobi.zalmelin.iwp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.zip.ZipFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** A picked screenshot is zipped with the log and the zip goes out with the mail. */
@RunWith(RobolectricTestRunner.class)
public class UserFeedbackTest {

    @Test
    public void sendsTheZippedScreenshotByMail() throws Exception {
        UserFeedback activity = Robolectric.buildActivity(UserFeedback.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);

        activity.findViewById(R.id.select_screenshot).performClick();
        // The started intent is a chooser, and the actual pick request sits in its EXTRA_INTENT.
        Intent chooser = shadow.getNextStartedActivityForResult().intent;
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An 8x8 PNG gives the content resolver real image bytes for the picked URI; it is
        // registered before receiveResult, so it is in place when the activity handles the result.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(activity.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png.toByteArray()));
        shadow.receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(picked.toString(), ((TextView) activity.findViewById(R.id.screenshot_path)).getText().toString());

        ((EditText) activity.findViewById(R.id.description)).setText("The avatar froze");
        activity.findViewById(R.id.send).performClick();
        // The mail also arrives wrapped in a chooser, so the SENDTO intent is read from
        // EXTRA_INTENT.
        Intent mail = shadow.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:feedback@wallpaper.example", mail.getDataString());
        assertEquals("The avatar froze", mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
        Uri attachment = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(new File(activity.getExternalCacheDir(), "feedback.zip").getPath(), attachment.getPath());
        // The entry is named screenshot.jpg although the picked bytes were PNG; only its presence
        // is checked.
        try (ZipFile zip = new ZipFile(attachment.getPath())) {
            assertNotNull(zip.getEntry("screenshot.jpg"));
        }
    }
}
