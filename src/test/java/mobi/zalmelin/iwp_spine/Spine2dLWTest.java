package mobi.zalmelin.iwp_spine;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.android.AndroidLiveWallpaperService;
import com.badlogic.gdx.graphics.GL20;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.IntBuffer;

import mobi.zalmelin.iwp_spine.campaign.DialogGroup;
import mobi.zalmelin.iwp_spine.campaign.IwpActor;
import mobi.zalmelin.iwpbn.sdk.model.Campaign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J34: the Spine wallpaper as the system starts it, on the seeded database. Robolectric has no
 * GL: the test makes the listener calls that libGDX's GL thread would make (create, resize,
 * resume, render and the posted runnables), with a GL that draws nothing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAndroidGraphics.class, instrumentedPackages = "com.badlogic.gdx.backends.android")
public class Spine2dLWTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences wallpaper = app.getSharedPreferences("WALLPAPER", Context.MODE_PRIVATE);

    /** A GL that draws nothing: every name is new, shaders compile and programs link. */
    private static GL20 glThatDrawsNothing() {
        final int[] names = {0};
        return (GL20) Proxy.newProxyInstance(GL20.class.getClassLoader(), new Class<?>[]{GL20.class}, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                for (int i = 0; args != null && i < args.length; i++) {
                    if (args[i] instanceof IntBuffer) {
                        ((IntBuffer) args[i]).put(0, 1);
                    }
                }
                Class<?> type = method.getReturnType();
                return type == int.class ? ++names[0] : type == boolean.class ? true : type == String.class ? "" : null;
            }
        });
    }

    private static void touch(AndroidLiveWallpaperService.AndroidWallpaperEngine engine, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
        engine.onTouchEvent(event);
        event.recycle();
    }

    @Test
    public void wallpaperShowsTheDeliveredCampaignAndAnswersItsBroadcasts() throws IOException {
        FirebaseAuth.getInstance().signInAnonymously();
        wallpaper.edit().putString("IWP_ID", "iwp_kuro").commit();
        Spine2dLW service = Robolectric.buildService(Spine2dLW.class).create().get();
        AndroidLiveWallpaperService.AndroidWallpaperEngine engine =
                (AndroidLiveWallpaperService.AndroidWallpaperEngine) service.onCreateEngine();
        engine.onSurfaceCreated(engine.getSurfaceHolder());
        Spine2dLW.SpineWallpaperListener scene = (Spine2dLW.SpineWallpaperListener) service.getLiveWallpaper().getApplicationListener();

        Gdx.gl = Gdx.gl20 = glThatDrawsNothing();
        scene.create();
        scene.resize(1080, 1920);
        scene.resume();
        ShadowLooper.idleMainLooper();
        // The newest campaign of the applied package reaches the actor, and its bubble shows after
        // the delay.
        IwpActor actor = scene.actors.get(0);
        DialogGroup bubble = actor.bubble;
        assertEquals("c3_snow", bubble.getDialogData().UID);
        assertFalse(bubble.isVisible());
        actor.act(3f);
        assertTrue(bubble.isVisible());
        scene.render();
        actor.act(0.01f);

        // Dragging upward inside the bubble opens the campaign popup.
        float x = bubble.getX() + bubble.getWidth() / 2;
        float bottom = 1920 - bubble.getY() - 1;
        touch(engine, MotionEvent.ACTION_MOVE, x, bottom);
        touch(engine, MotionEvent.ACTION_MOVE, x, bottom - 140);
        actor.act(1f);
        Intent popup = shadowOf(app).getNextStartedActivity();
        assertEquals("mobi.zalmelin.iwp.action.SHOW_SPINE_CAMPAIGN", popup.getAction());
        assertEquals("c3_snow", ((Campaign) popup.getParcelableExtra("campaign")).UID);
        assertEquals("iwp_kuro", popup.getStringExtra("IWPID"));
        assertFalse(actor.isVisible());
        app.sendBroadcast(new Intent("mobi.zalmelin.iwp.action.PopupWindowClose"));
        ShadowLooper.idleMainLooper();
        assertTrue(actor.isVisible());

        // A new background from the settings replaces the texture on the GL thread.
        File picture = app.getFileStreamPath("background_image.jpg");
        Bitmap bitmap = Bitmap.createBitmap(48, 64, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        wallpaper.edit().putString("BACKGROUND", picture.getPath()).commit();
        app.sendBroadcast(new Intent("android.wallpaper.change_background").putExtra("background_spine_restrict_bk", false));
        ShadowLooper.idleMainLooper();
        runPosted(service);
        assertEquals(48, scene.background.texture.getWidth());
        app.sendBroadcast(new Intent("android.wallpaper.change_background").putExtra("background_spine_restrict_bk", true));
        ShadowLooper.idleMainLooper();
        runPosted(service);
        assertEquals(9, scene.background.texture.getWidth());

        // A new avatar builds the scene again.
        app.sendBroadcast(new Intent("android.wallpaper.change_charat"));
        ShadowLooper.idleMainLooper();
        runPosted(service);
        assertNotSame(actor, scene.actors.get(0));
    }

    /** What libGDX's GL thread does with posted runnables before a frame. */
    private static void runPosted(Spine2dLW service) {
        for (Runnable runnable : service.getLiveWallpaper().getRunnables()) {
            runnable.run();
        }
        service.getLiveWallpaper().getRunnables().clear();
    }
}
