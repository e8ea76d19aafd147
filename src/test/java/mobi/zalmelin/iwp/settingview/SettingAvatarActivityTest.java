/*
 * Drives SettingAvatarActivity through Robolectric. pickAndCrop grants storage access, answers the
 * gallery pick with a 480x960 blue PNG written to the cache directory, builds UCropActivity from
 * the crop intent and hands its result back to the editor. The cut picture is kept in the private
 * file temp_image.jpg, which backgroundFile reads, and the "WALLPAPER" preferences hold the picked
 * Uri, the aspect ratio and the shortcut flag. One test checks that Finish saves and announces the
 * change; the other checks that destroying the editor without Finish restores the earlier file.
 */
package mobi.zalmelin.iwp.settingview;

import mobi.zalmelin.iwp.ShadowWallpaperManager;
import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.view.WindowManager;
import android.widget.CheckBox;

import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import mobi.zalmelin.iwp.R;
import mobi.zalmelin.wallpaper.WallpaperProviderService;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The avatar editor's own part (its GL preview needs a GL surface): the shortcut checkbox,
 * more settings, background pick and crop, Finish, and the roll-back when leaving without Finish.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingAvatarActivityTest {
    /**
     * ShadowWallpaperManager's running wallpaper is set through a static call, so it is reset here
     * to keep it out of other tests.
     */
    @After
    public void resetWallpaper() {
        ShadowWallpaperManager.reset();
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences wallpaper = app.getSharedPreferences("WALLPAPER", Context.MODE_PRIVATE);

    /** Picks a 480x960 picture and lets the crop screen cut it; returns the picked Uri. */
    private Uri pickAndCrop(SettingAvatarActivity editor) throws IOException {
        // Both storage permissions are granted before the click, because the pick intent is
        // asserted straight after it.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        editor.findViewById(R.id.button_bg_picker).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());

        File picture = new File(app.getCacheDir(), "picked.png");
        Bitmap bitmap = Bitmap.createBitmap(480, 960, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Uri picked = Uri.fromFile(picture);
        // The pick intent itself is passed back, so Robolectric matches the result to the editor's
        // pending request.
        shadowOf(editor).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));

        ShadowActivity.IntentForResult crop = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(UCrop.REQUEST_CROP, crop.requestCode);
        // Only create() is run; that is enough here for UCropActivity to set RESULT_OK with its
        // output intent, as the next line asserts.
        UCropActivity cropper = Robolectric.buildActivity(UCropActivity.class, crop.intent).create().get();
        assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
        // The crop's result code and intent go back unchanged, as the system would deliver them.
        shadowOf(editor).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        return picked;
    }

    private byte[] backgroundFile() throws IOException {
        return Files.readAllBytes(app.getFileStreamPath("temp_image.jpg").toPath());
    }

    @Test
    public void cropSetsTheBackgroundAndFinishSavesTheShortcut() throws IOException {
        // Reports this app's provider service as the running wallpaper, like
        // SettingMainActivityTest.runWallpaper but with no package id stored.
        shadowOf(app).grantPermissions("android.permission.SET_WALLPAPER_COMPONENT");
        ShadowWallpaperManager.setRunning(new ComponentName(app, WallpaperProviderService.class));
        ActivityController<SettingAvatarActivity> controller = Robolectric.buildActivity(SettingAvatarActivity.class).setup();
        SettingAvatarActivity editor = controller.get();

        editor.findViewById(R.id.button_more_setting).performClick();
        assertEquals(SettingMoreActivity.class.getName(), shadowOf(editor).getNextStartedActivity().getComponent().getClassName());

        Uri picked = pickAndCrop(editor);
        assertEquals(picked.toString(), wallpaper.getString("BACKGROUND", null));
        // The picture is cut to the screen's shape, and that shape is stored as height / width.
        Point screen = new Point();
        ((WindowManager) app.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(screen);
        assertEquals((float) screen.y / screen.x, wallpaper.getFloat("BACKGROUND_ORIGINAL_ASPECT_RATIO", 0), 0.01f);
        // The cut bytes are kept so that after destroy the test can show Finish made the new
        // picture stay.
        byte[] cropped = backgroundFile();

        CheckBox shortcut = (CheckBox) editor.findViewById(R.id.ckb_shortcut);
        assertFalse(shortcut.isChecked());
        shortcut.performClick();
        // Nothing is stored before Finish.
        assertFalse(wallpaper.contains("SHORTCUT_VISIBLE"));
        editor.findViewById(R.id.button_finish).performClick();
        assertTrue(wallpaper.getBoolean("SHORTCUT_VISIBLE", false));
        boolean announced = false;
        // The app's broadcasts are searched for the action rather than read from a fixed position,
        // since other broadcasts may come before it.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            announced |= "android.wallpaper.change_background".equals(intent.getAction());
        }
        assertTrue(announced);
        assertTrue(editor.isFinishing());

        // After Finish the new picture stays.
        controller.pause().stop().destroy();
        assertArrayEquals(cropped, backgroundFile());
    }

    @Test
    public void leavingWithoutFinishRestoresThePreviousPicture() throws IOException {
        // The earlier file need not be a real image; only its bytes are compared.
        byte[] previous = "previous background".getBytes("UTF-8");
        try (FileOutputStream out = app.openFileOutput("temp_image.jpg", Context.MODE_PRIVATE)) {
            out.write(previous);
        }
        ActivityController<SettingAvatarActivity> controller = Robolectric.buildActivity(SettingAvatarActivity.class).setup();
        pickAndCrop(controller.get());
        // A second crop on top of the first shows that leaving restores the file from before the
        // editor opened, not the first crop.
        pickAndCrop(controller.get());
        assertFalse(Arrays.equals(previous, backgroundFile()));

        controller.pause().stop().destroy();
        assertArrayEquals(previous, backgroundFile());
        // The shortcut flag was never written, because Finish was never clicked.
        assertFalse(wallpaper.contains("SHORTCUT_VISIBLE"));
    }
}
