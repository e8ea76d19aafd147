/*
 * Robolectric tests for the Spine settings screen and the background picker it opens. openGrid()
 * opens BackgroundSelectActivity with a given intent, waits for its query and lays out the grid so
 * its tiles exist. The first test follows one choice through: tap the zip's picture, crop it,
 * return the result to settings, then press finish and check the copied file, the stored path and
 * the broadcast. The other two tests expect three tiles on every visit, and expect the default
 * tile to crop a copy of the bundled asset. The shadow config lets the libGDX preview be created
 * without being drawn.
 */
package mobi.zalmelin.iwp.settingview;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

import mobi.zalmelin.iwp.BackgroundSelectActivity;
import mobi.zalmelin.iwp.R;
import mobi.zalmelin.iwp_spine.ShadowAndroidGraphics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Spine settings screen and its background choice, on the seeded backgrounds. The
 * settings' Spine preview is a libGDX view that Robolectric does not draw.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAndroidGraphics.class, instrumentedPackages = "com.badlogic.gdx.backends.android")
public class SettingSpineActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences wallpaper = app.getSharedPreferences("WALLPAPER", Context.MODE_PRIVATE);

    /** Opens the background choice as the settings screen does; the grid once the query answered. */
    private RecyclerView openGrid(Intent intent, BackgroundSelectActivity[] opened) {
        // opened is a one-element array so the caller gets the activity as well as the returned
        // grid.
        opened[0] = Robolectric.buildActivity(BackgroundSelectActivity.class, intent).setup().get();
        // Idling delivers the query results posted to the main looper, so the adapter is filled
        // before the grid is measured.
        ShadowLooper.idleMainLooper();
        RecyclerView grid = (RecyclerView) opened[0].findViewById(R.id.select_background_rv);
        // RecyclerView creates and binds item views only during layout. Without this measure and
        // layout pass, findViewHolderForAdapterPosition would find nothing.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 1920);
        return grid;
    }

    @Test
    public void zipPictureIsCroppedAndFinishCopiesAndAnnouncesIt() throws IOException {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File zipPicture = new File(app.getFilesDir(), "zip_background.png");
        // Writes a real PNG so the cropper has a picture it can decode.
        Bitmap bitmap = Bitmap.createBitmap(480, 960, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GREEN);
        try (FileOutputStream out = new FileOutputStream(zipPicture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // BACKGROUND_FROM_ZIP_PATH points at the picture just written; the grid is expected to
        // show it as its first tile.
        wallpaper.edit().putString("IWP_ID", "iwp_kuro").putString("BACKGROUND_FROM_ZIP_PATH", zipPicture.getPath()).commit();
        SettingSpineActivity settings = Robolectric.buildActivity(SettingSpineActivity.class).setup().get();

        settings.findViewById(R.id.button_bg_picker).performClick();
        // The picker is started for a result. Its intent opens the select activity and is handed
        // back later in receiveResult, so the request matches.
        ShadowActivity.IntentForResult choose = shadowOf(settings).getNextStartedActivityForResult();
        BackgroundSelectActivity[] select = {null};
        RecyclerView grid = openGrid(choose.intent, select);
        // The zip's own picture, then the two server backgrounds that have a picture to download.
        assertEquals(3, grid.getAdapter().getItemCount());

        // Tile 0 is the zip's picture.
        grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.thumbnail).performClick();
        ShadowActivity.IntentForResult crop = shadowOf(select[0]).getNextStartedActivityForResult();
        assertEquals(UCrop.REQUEST_CROP, crop.requestCode);
        // The cropper is only created. The result it has set by then is passed to the select
        // activity as if the crop had returned.
        UCropActivity cropper = Robolectric.buildActivity(UCropActivity.class, crop.intent).create().get();
        shadowOf(select[0]).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        assertTrue(select[0].isFinishing());
        Intent chosen = shadowOf(select[0]).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(select[0]).getResultCode());
        assertTrue(chosen.getBooleanExtra("background_spine_restrict_bk", false));
        // Hands the chosen picture back to settings with the original picker request, as the
        // system would on return.
        shadowOf(settings).receiveResult(choose.intent, Activity.RESULT_OK, chosen);

        // Finish is expected to copy the chosen file to background_image.jpg and store that path
        // under BACKGROUND. The byte comparison checks it against the file named by
        // background_will_change_path.
        settings.findViewById(R.id.button_finish).performClick();
        File background = app.getFileStreamPath("background_image.jpg");
        assertEquals(background.getPath(), wallpaper.getString("BACKGROUND", null));
        assertArrayEquals(Files.readAllBytes(new File(chosen.getStringExtra("background_will_change_path")).toPath()),
                Files.readAllBytes(background.toPath()));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Other broadcasts may come earlier, so only the last one is checked.
        Intent announced = sent.get(sent.size() - 1);
        assertEquals("android.wallpaper.change_background", announced.getAction());
        assertTrue(announced.getBooleanExtra("background_spine_restrict_bk", false));
        assertTrue(settings.isFinishing());
    }

    @Test
    public void aSecondVisitListsEachServerBackgroundOnce() {
        Intent intent = new Intent(app, BackgroundSelectActivity.class);
        BackgroundSelectActivity[] select = {null};
        assertEquals(3, openGrid(intent, select).getAdapter().getItemCount());
        // Opening the picker again in the same test must still give three tiles, so server
        // backgrounds must not be added a second time.
        assertEquals(3, openGrid(intent, select).getAdapter().getItemCount());
    }

    @Test
    public void theDefaultTileCropsACopyOfTheBundledPicture() throws IOException {
        BackgroundSelectActivity[] select = {null};
        RecyclerView grid = openGrid(new Intent(app, BackgroundSelectActivity.class), select);
        // No zip path is stored in this test, so tile 0 is the default background.
        grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.thumbnail).performClick();

        assertEquals(UCrop.REQUEST_CROP, shadowOf(select[0]).getNextStartedActivityForResult().requestCode);
        byte[] bundled;
        try (InputStream in = app.getAssets().open("image/background_live_01_1024x1024.png")) {
            // available() is taken as the asset's full size, and the read must fill the array in
            // one call, so the comparison covers the whole file.
            bundled = new byte[in.available()];
            assertEquals(bundled.length, in.read(bundled));
        }
        // The temporary file must match the asset byte for byte, which shows the crop works on a
        // copy rather than on the asset.
        assertArrayEquals(bundled, Files.readAllBytes(app.getFileStreamPath("default_background_temp_image.jpg").toPath()));
    }
}
