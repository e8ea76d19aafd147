package mobi.zalmelin.iwp_spine;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.android.AndroidGraphics;
import com.badlogic.gdx.backends.android.AndroidLiveWallpaperService;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import mobi.zalmelin.common_module.utils.LWProvider;
import mobi.zalmelin.iwp.StartApp;
import mobi.zalmelin.iwp_spine.campaign.BalloonActor;
import mobi.zalmelin.iwp_spine.campaign.DialogGroup;
import mobi.zalmelin.iwp_spine.campaign.IwpActor;
import mobi.zalmelin.iwpbn.sdk.model.Campaign;

import org.zalmelin.iwp_util.interlude.InterludeWallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Spine wallpaper with an applied Spine package, as the system starts it, on the seeded
 * database. Robolectric has no GL (libGDX's own GL thread stops at EGL): the test makes the calls
 * that thread would make, onSurfaceChanged and onDrawFrame, with a GL that draws nothing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAndroidGraphics.class, instrumentedPackages = "com.badlogic.gdx.backends.android")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Spine2dLWTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences wallpaper = app.getSharedPreferences("WALLPAPER", Context.MODE_PRIVATE);

    private static void picture(File file, int width, int height, int color) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Unpacks a Spine package as applying one does: the built-in character's skeleton and atlas
     * over a picture of its own, and the model file that names them. Returns the model file.
     */
    private File applySpinePackage() throws IOException {
        File dir = new File(app.getFilesDir(), "avatar/kuro");
        dir.mkdirs();
        for (String name : new String[]{"snow.json", "snow.atlas", "snow.png"}) {
            java.nio.file.Files.copy(new File("src/main/assets/snowball", name).toPath(), new File(dir, name).toPath());
        }
        picture(new File(dir, "park.png"), 20, 36, Color.GREEN);
        File model = new File(dir, "kuro.model.json");
        try (FileOutputStream out = new FileOutputStream(model)) {
            out.write(("{\"atlas\": \"snow.atlas\", \"jason\": \"snow.json\", \"skin\": \"default\", \"background\": \"park.png\","
                    + " \"locatearea\": [100, 210, 880, 400], \"defaultRight\": \"true\", \"spine_height\": \"1096.72\","
                    + " \"spine_actor_screen_ratio\": \"0.25\", \"IWP_STATE_HAPPY\": [\"Hand-wave\"], \"IWP_STATE_IDLE\": [\"Idle\"],"
                    + " \"IWP_STATE_WALKING\": [\"Walk\"], \"IWP_STATE_RUNNING\": [\"Jump\"], \"IWP_STATE_DIG\": [\"Pick\"],"
                    + " \"CAMPAIGN_LIKE\": [\"Hand-wave\"], \"CAMPAIGN_DISLIKE\": [\"Wonder\"], \"CAMPAIGN_COMMENT\": [\"Jump\"]}")
                    .getBytes("UTF-8"));
        }
        return model;
    }

    private static void touch(AndroidLiveWallpaperService.AndroidWallpaperEngine engine, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
        engine.onTouchEvent(event);
        event.recycle();
    }

    private static Texture texture(BalloonActor balloon) {
        return ((TextureRegionDrawable) balloon.getFrames()[0].getDrawable()).getRegion().getTexture();
    }

    @Test
    public void wallpaperShowsTheDeliveredCampaignAndAnswersItsBroadcasts() throws Exception {
        // The manifest runs the engine in its own process.
        StartApp.inProcess("mobi.zalmelin.iwp:vm");
        FirebaseAuth.getInstance().signInAnonymously();
        wallpaper.edit().putString("IWP_ID", "iwp_kuro").putString("AVATAR", applySpinePackage().getPath()).commit();
        Spine2dLW service = Robolectric.buildService(Spine2dLW.class).create().get();
        AndroidLiveWallpaperService.AndroidWallpaperEngine engine =
                (AndroidLiveWallpaperService.AndroidWallpaperEngine) service.onCreateEngine();
        StartApp.attach(engine);
        SurfaceHolder holder = engine.getSurfaceHolder();
        engine.onCreate(holder);
        engine.onSurfaceCreated(holder);
        engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, 1080, 1920);
        Spine2dLW.SpineWallpaperListener scene = (Spine2dLW.SpineWallpaperListener) service.getLiveWallpaper().getApplicationListener();
        // What libGDX's GL thread does once the surface has its size: the scene is created.
        AndroidGraphics graphics = (AndroidGraphics) service.getLiveWallpaper().getGraphics();
        GL10 gl = StartApp.glThatDrawsNothing(GL10.class);
        Gdx.gl = Gdx.gl20 = StartApp.glThatDrawsNothing(GL20.class);
        Gdx.files = StartApp.assetFiles();
        graphics.onSurfaceChanged(gl, 1080, 1920);
        ShadowLooper.idleMainLooper();
        // Its receivers (settings and popup) hear only the app's own broadcasts.
        int receivers = 0;
        for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers()) {
            if (receiver.broadcastReceiver.getClass().getEnclosingClass() == Spine2dLW.class) {
                assertEquals(Context.RECEIVER_NOT_EXPORTED, receiver.flags);
                receivers++;
            }
        }
        assertEquals(2, receivers);
        assertEquals(20, scene.background.texture.getWidth());
        // A placed balloon stays where it was put while its frames play.
        BalloonActor balloon = scene.actors.get(0).bubble.balloon;
        balloon.setPosition(300, 500);
        for (int i = 0; i < 11; i++) {
            balloon.act(0.01f);
        }
        assertEquals(300, balloon.getX(), 0f);
        // The newest campaign of the applied package reaches the actor, and its bubble shows after
        // the delay.
        IwpActor actor = scene.actors.get(0);
        DialogGroup bubble = actor.bubble;
        assertEquals("c3_snow", bubble.getDialogData().UID);
        assertFalse(bubble.isVisible());
        actor.act(3f);
        actor.act(0.01f);
        assertTrue(bubble.isVisible());
        // Its dialog is built while drawn, and placed over the actor.
        graphics.onDrawFrame(gl);
        actor.act(0.01f);
        // A title whose second line is the longer one makes the bubble as wide as that line.
        Campaign snow = bubble.getDialogData();
        float oneLine = bubble.getWidth();
        Campaign twoLines = new Campaign();
        twoLines.title = "Hi\n" + snow.title;
        bubble.setDialogData(twoLines);
        bubble.requestInit();
        graphics.onDrawFrame(gl);
        assertEquals(oneLine, bubble.getWidth(), 0);
        bubble.setDialogData(snow);
        bubble.requestInit();
        graphics.onDrawFrame(gl);

        // Dragging upward inside the bubble opens the campaign popup.
        float x = bubble.getX() + bubble.getWidth() / 2;
        float bottom = 1920 - bubble.getY() - 1;
        touch(engine, MotionEvent.ACTION_MOVE, x, bottom);
        touch(engine, MotionEvent.ACTION_MOVE, x, bottom - 140);
        // It grows, fades out, then opens the popup.
        actor.act(1f);
        actor.act(0.01f);
        Intent popup = shadowOf(app).getNextStartedActivity();
        assertEquals("mobi.zalmelin.iwp.action.SHOW_SPINE_CAMPAIGN", popup.getAction());
        assertEquals("c3_snow", ((Campaign) popup.getParcelableExtra("campaign")).UID);
        assertEquals("iwp_kuro", popup.getStringExtra("IWPID"));
        assertFalse(actor.isVisible());
        app.sendBroadcast(new Intent("mobi.zalmelin.iwp.action.PopupWindowClose"));
        ShadowLooper.idleMainLooper();
        assertTrue(actor.isVisible());

        // The background the settings stored replaces the package's own, on the GL thread, until
        // the settings restrict the wallpaper to its own again.
        File stored = app.getFileStreamPath("background_image.jpg");
        picture(stored, 48, 64, Color.RED);
        wallpaper.edit().putString("BACKGROUND", stored.getPath()).commit();
        app.sendBroadcast(new Intent("android.wallpaper.change_background").putExtra("background_spine_restrict_bk", false));
        ShadowLooper.idleMainLooper();
        graphics.onDrawFrame(gl);
        assertEquals(48, scene.background.texture.getWidth());
        app.sendBroadcast(new Intent("android.wallpaper.change_background").putExtra("background_spine_restrict_bk", true));
        ShadowLooper.idleMainLooper();
        graphics.onDrawFrame(gl);
        assertEquals(20, scene.background.texture.getWidth());

        // An avatar change builds the scene again.
        app.sendBroadcast(new Intent("android.wallpaper.change_charat"));
        ShadowLooper.idleMainLooper();
        graphics.onDrawFrame(gl);
        assertNotSame(actor, scene.actors.get(0));
        // The replaced scene freed both textures of each of its balloons.
        assertEquals(0, texture(actor.emoji).getTextureObjectHandle());
        assertEquals(0, texture(actor.bubble.balloon).getTextureObjectHandle());
        // Sent to a tapped point, the actor runs there however long that takes, digs, and is done.
        IwpActor runner = scene.actors.get(0);
        runner.setTarget(runner.getX() + 400, runner.getY());
        for (int i = 0; i < 300 && runner.isFindingSomething(); i++) {
            runner.act(0.5f);
        }
        assertFalse(runner.isFindingSomething());

        // Once the provider's tunnel reached it, the engine switch asks for the interlude.
        final List<Message> fromEngine = new ArrayList<>();
        Messenger provider = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                fromEngine.add(Message.obtain(msg));
            }
        });
        LWProvider.setDefaultServiceClass(app, Spine2dLW.class.getName());
        service.onStartCommand(new Intent().putExtra("Messenger", provider)
                .putExtra("org.zalmelin.iwp_util.tunnel.InterludeWallpaperService.ServiceState", 7), 0, 1);
        app.sendBroadcast(new Intent("android.wallpaper.trigger_monitor_service"));
        ShadowLooper.idleMainLooper();
        Message restart = fromEngine.get(fromEngine.size() - 1);
        assertEquals(4, restart.what);
        assertEquals(InterludeWallpaper.class.getCanonicalName(), restart.getData().getString("IWP_SERVICE"));
        assertEquals(Spine2dLW.class.getName(), LWProvider.getServiceClass(app, "IWP_INTERLUDE_SERVICE"));
    }
}
