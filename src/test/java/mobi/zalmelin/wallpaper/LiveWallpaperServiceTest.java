package mobi.zalmelin.wallpaper;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.gl.sprite.GestureSprite;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.microedition.khronos.opengles.GL10;

import com.vallenor.scene.Director;
import mobi.zalmelin.common_module.utils.FileUtils;
import mobi.zalmelin.iwp.StartApp;
import mobi.zalmelin.iwpbn.sdk.model.Campaign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Live2D wallpaper as the system runs it, its frames drawn by its renderer on a GL that
 * notes the draws (StartApp.gl): background, model, sprites and bubble.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveWallpaperServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("WALLPAPER", 0);
    private final List<String> draws = new ArrayList<>();
    private final GL10 gl = StartApp.gl(draws);
    private LiveWallpaperService.WallpaperEngine engine;
    private GLSurfaceView.Renderer renderer;

    private void frame(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
        draws.clear();
        renderer.onDrawFrame(gl);
    }

    /** A touch by one finger, or by several given as x, y pairs. */
    private void touch(int action, float... xys) {
        MotionEvent.PointerProperties[] pointers = new MotionEvent.PointerProperties[xys.length / 2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers.length];
        for (int i = 0; i < pointers.length; i++) {
            pointers[i] = new MotionEvent.PointerProperties();
            pointers[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xys[2 * i];
            coords[i].y = xys[2 * i + 1];
        }
        engine.onTouchEvent(MotionEvent.obtain(0, 0, action, pointers.length, pointers, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    private void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
        frame(0);
    }

    private void broadcast(String action) {
        app.sendBroadcast(new Intent(action));
        frame(0);
    }

    private int motionPriority() {
        GestureSprite model = (GestureSprite) Director.getCurrent().findChild("avatar").getDrawable();
        return model.getMotionManager().getCurrentPriority();
    }

    private void image(String file, int size) throws Exception {
        try (FileOutputStream out = app.openFileOutput(file, 0)) {
            Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** An avatar zip like the catalogue's, applied as the app applies one: unzipped by FileUtils. */
    private String applyAvatarZip() throws Exception {
        File zip = new File(app.getCacheDir(), "hana.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("hana/hana.model.json"));
            out.write(("{\"model\": \"hana.moc\", \"textures\": [\"hana.png\"], \"hit_areas\": [{\"name\": \"head\", \"id\": \"D_HEAD\"}],"
                    + " \"motions\": {\"tap\": [{\"file\": \"wave.mtn\", \"sound\": \"wave.mp3\"}]}}").getBytes("UTF-8"));
            for (String name : new String[]{"hana.moc", "hana.png", "wave.mtn"}) {
                out.putNextEntry(new ZipEntry("hana/" + name));
                String asset = name.equals("hana.png") ? "graychan.png" : name.equals("wave.mtn") ? "Happy01.mtn" : "graychan.moc";
                try (InputStream in = app.getAssets().open("graychan/" + asset)) {
                    byte[] buffer = new byte[4096];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                }
            }
        }
        return FileUtils.findModelFile(app, zip.getPath());
    }

    @Test
    public void wallpaperShowsAndAnimatesTheAvatarScene() throws Exception {
        // The manifest runs the engine in its own process.
        StartApp.inProcess("mobi.zalmelin.iwp:vm");
        FirebaseAuth.getInstance().signInAnonymously();
        String avatar = applyAvatarZip();
        prefs.edit().putString("AVATAR", avatar).putString("IWP_ID", "iwp_hana").putBoolean("SHORTCUT_VISIBLE", true).commit();
        final List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));

        ServiceController<LiveWallpaperService> service = Robolectric.buildService(LiveWallpaperService.class).create();
        engine = (LiveWallpaperService.WallpaperEngine) service.get().onCreateEngine();
        StartApp.attach(engine);
        SurfaceHolder holder = engine.getSurfaceHolder();
        engine.onCreate(holder);
        engine.onSurfaceCreated(holder);
        engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, 1080, 1920);
        renderer = StartApp.renderer(engine);
        renderer.onSurfaceCreated(gl, null);
        renderer.onSurfaceChanged(gl, 1080, 1920);
        engine.onVisibilityChanged(true);
        frame(0);
        // background, the zip's avatar, the two shortcut sprites
        assertEquals(Arrays.asList("quad 1.830 1.000", "model 0.000", "quad 0.120 1.000", "quad 0.120 1.000"), draws);

        // a touch anywhere plays the zip avatar's "tap"; its sound once sound effects are on
        tap(50, 50);
        assertEquals(3, motionPriority());
        assertTrue(players.isEmpty());
        prefs.edit().putBoolean("SOUND_EFFECT", true).commit();
        broadcast("android.wallpaper.change_sound_effect");
        frame(2000);
        tap(50, 50);
        assertEquals(DataSource.toDataSource(new File(avatar).getParent() + "/wave.mp3"), players.get(0).getDataSource());

        // the campaign comes as a bubble under the avatar's face 2.5 s after showing; a tap opens it
        frame(2500);
        assertEquals(5, draws.size());
        tap(620, 1150);
        Intent campaign = shadowOf(app).getNextStartedActivity();
        assertEquals("mobi.zalmelin.iwp.action.SHOW_LIVE2D_CAMPAIGN", campaign.getAction());
        assertEquals("Winter party", ((Campaign) campaign.getParcelableExtra("campaign")).title);

        // a drag turns the model toward the finger
        frame(2000);
        touch(MotionEvent.ACTION_DOWN, 540, 960);
        touch(MotionEvent.ACTION_MOVE, 1000, 960);
        frame(20);
        frame(20);
        assertTrue(draws.get(1), Float.parseFloat(draws.get(1).substring(6)) > 0.01f);
        touch(MotionEvent.ACTION_UP, 1000, 960);

        // back to the bundled avatar: its "tap_body" plays only on its body
        prefs.edit().remove("AVATAR").commit();
        broadcast("android.wallpaper.change_charat");
        frame(2000);
        tap(50, 50);
        assertTrue(motionPriority() < 3);
        tap(540, 960);
        assertEquals(3, motionPriority());

        // a custom background (48 px in a 64 px texture), then without the drift margin
        image("temp_image.jpg", 48);
        prefs.edit().putString("BACKGROUND", "content://picked").commit();
        broadcast("android.wallpaper.change_background");
        assertEquals("quad 1.830 0.750", draws.get(0));
        prefs.edit().putBoolean("BACKGROUND_EFFECT", false).commit();
        broadcast("android.wallpaper.change_background_effect");
        assertEquals("quad 1.800 0.750", draws.get(0));
        // a background file that is no picture draws no picture, and the scene goes on
        try (FileOutputStream out = app.openFileOutput("temp_image.jpg", 0)) {
            out.write("no picture".getBytes("UTF-8"));
        }
        broadcast("android.wallpaper.change_background");
        assertEquals("quad 1.800 1.000", draws.get(0));

        // shortcut sprites dragged up open the campaign history and the avatar settings, and do
        // again once the wallpaper was hidden (by what they opened) and shown
        String[] opened = {"campaign_history.CampaignHistoryActivity", "settingview.SettingAvatarActivity"};
        for (int i = 0; i < 4; i++) {
            float x = i % 2 == 0 ? 918 : 162;
            touch(MotionEvent.ACTION_DOWN, x, 582);
            touch(MotionEvent.ACTION_MOVE, x, 575);
            touch(MotionEvent.ACTION_MOVE, x, 420);
            touch(MotionEvent.ACTION_UP, x, 420);
            frame(600);
            assertEquals("mobi.zalmelin.iwp." + opened[i % 2], shadowOf(app).getNextStartedActivity().getComponent().getClassName());
            if (i % 2 == 1) {
                engine.onVisibilityChanged(false);
                engine.onVisibilityChanged(true);
                frame(2000);
            }
        }
        // the sprites are back to their size, so a tap in the middle reaches the avatar; the
        // bubbles went with the hides
        tap(540, 960);
        assertEquals(3, motionPriority());
        assertNull(Director.getCurrent().findChild("avatar").findChild("bubble"));

        // a tap on a shortcut sprite shows the finger hint, which goes once it has played twice
        tap(918, 582);
        assertEquals(5, draws.size());
        frame(1100);
        frame(1100);
        assertEquals(4, draws.size());

        // a second finger and a spread to twice their distance make the avatar twice as large
        float scale = Director.getCurrent().findChild("avatar").getScaleX();
        touch(MotionEvent.ACTION_DOWN, 440, 960);
        touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 440, 960, 640, 960);
        touch(MotionEvent.ACTION_MOVE, 340, 960, 740, 960);
        touch(MotionEvent.ACTION_UP, 340, 960);
        assertEquals(2 * scale, Director.getCurrent().findChild("avatar").getScaleX(), 1e-3f);

        // exit mode, entered as the settings do it (custom background cleared): only the saved
        // background (32 px) is drawn
        image("iwp_exit_mode_background_file.jpg", 32);
        prefs.edit().remove("BACKGROUND").commit();
        broadcast("org.zalmelin.iwp.action.iwp_exit_mode_open");
        assertEquals(Arrays.asList("quad 1.800 1.000"), draws);

        engine.onVisibilityChanged(false);
        engine.onDestroy();
        // the scene's receiver goes with the engine
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent("org.zalmelin.iwp.action.iwp_exit_mode_open")).isEmpty());
        service.destroy();
    }
}
