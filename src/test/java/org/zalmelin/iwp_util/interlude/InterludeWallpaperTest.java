package org.zalmelin.iwp_util.interlude;

import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Debug;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import org.zalmelin.iwp_util.client.PassThroughTunnel;
import org.zalmelin.iwp_util.client.ServiceTunnel;
import org.zalmelin.iwp_util.tunnel.InterludeWallpaperService;
import org.zalmelin.iwp_util.tunnel.WallpaperHost;

import mobi.zalmelin.common_module.utils.AppConfig;
import mobi.zalmelin.common_module.utils.LWProvider;
import mobi.zalmelin.iwp.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.zalmelin.iwp_util.tunnel.WallpaperHost.attachAsSystem;
import static org.zalmelin.iwp_util.tunnel.WallpaperHost.await;

/**
 * The interlude wallpaper behind the provider, first as the launch screen before any package
 * is applied, then as the hand-over between two engines. The engine processes that need GL are
 * recording engine services registered for bindService; the interlude runs for real.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InterludeWallpaperTest {
    private static final String INTERLUDE = InterludeWallpaper.class.getCanonicalName();
    private static final String LIVE2D = "mobi.zalmelin.wallpaper.LiveWallpaperService";
    private static final String SPINE = "mobi.zalmelin.iwp_spine.Spine2dLW";
    private static final String TRIGGER = "android.wallpaper.trigger_monitor_service";
    private static final String LANDING_PAGE = "mobi.zalmelin.intent.action.LandingPage";

    private final Application app = RuntimeEnvironment.getApplication();
    private final WallpaperHost.EngineService interludeProcess = new WallpaperHost.EngineService();
    private final WallpaperHost.EngineService live2d = new WallpaperHost.EngineService();
    private final WallpaperHost.EngineService spine = new WallpaperHost.EngineService();
    private final WallpaperHost.Connection system = new WallpaperHost.Connection();
    private final IBinder windowToken = new Binder();
    private final boolean logging = AppConfig.enabled;
    private ServiceController<InterludeWallpaper> interlude;

    @Before
    public void setUp() {
        AppConfig.enabled = true;
        WallpaperHost.register(app, INTERLUDE, interludeProcess);
        WallpaperHost.register(app, LIVE2D, live2d);
        WallpaperHost.register(app, SPINE, spine);
    }

    @After
    public void tearDown() {
        AppConfig.enabled = logging;
    }

    @Test
    public void launchScreenOpensTheLandingPageAndTheFirstPackageReplacesIt() throws Exception {
        attachAsSystem(app, system, windowToken);
        assertEquals("IWP_LAUNCH", LWProvider.getLaunchMode(app));
        assertEquals(1, WallpaperHost.started(app, InterludeWallpaperService.SERVICE_INTERFACE, INTERLUDE).size());

        interlude = Robolectric.buildService(InterludeWallpaper.class).create();
        // Its trigger receiver hears only the app's own broadcasts.
        for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers()) {
            if (receiver.intentFilter.hasAction(TRIGGER)) {
                assertEquals(Context.RECEIVER_NOT_EXPORTED, receiver.flags);
            }
        }
        WallpaperService.Engine engine = showInterlude(0);
        launched();
        assertTrue(drawn().contains("text:" + app.getString(R.string.launcher)));
        assertEquals(LANDING_PAGE, shadowOf(app).getNextStartedActivity().getAction());

        // Only a tap on the icon opens the landing page again.
        float[] icon = ReflectionHelpers.getField(interlude.get(), "rectBounds");
        engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, icon[0] - 1, icon[1] - 1, 0));
        assertNull(shadowOf(app).getNextStartedActivity());
        engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, icon[0] + icon[2] / 2, icon[1] + icon[3] / 2, 0));
        assertEquals(LANDING_PAGE, shadowOf(app).getNextStartedActivity().getAction());

        // A Live2D package is applied: the detail page leaves launch mode, names the engine, triggers.
        LWProvider.setLaunchMode(app, "");
        LWProvider.setDefaultServiceClass(app, LIVE2D);
        app.sendBroadcast(new Intent(TRIGGER).setPackage(app.getPackageName()));
        await(() -> live2d.engines.size() == 1);
        assertSame(windowToken, live2d.engines.get(0).windowToken);
        assertTrue(interludeProcess.engines.get(0).destroyed);
        assertEquals(1, system.engines.size());
    }

    @Test
    @Config(shadows = ShadowHeldMemory.class)
    public void engineSwitchGoesThroughTheInterludeToTheTarget() throws Exception {
        app.getSharedPreferences("WALLPAPER", Context.MODE_PRIVATE).edit().putString("IWP_ID", "iwp-1").commit();
        LWProvider.setLaunchMode(app, "");
        LWProvider.setDefaultServiceClass(app, LIVE2D);
        attachAsSystem(app, system, windowToken);
        system.engines.get(0).setVisible(true);
        // The running Live2D engine needs GL; on the trigger it hands over as LiveWallpaperService does.
        final PassThroughTunnel running = ServiceTunnel.establishTunnel(new PassThroughTunnel(),
                Looper.getMainLooper(), WallpaperHost.tunnelStart(app, LIVE2D, 0), null);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                LWProvider.setServiceClass(context, LWProvider.getDefaultServiceClass(context), "IWP_INTERLUDE_SERVICE");
                LWProvider.setDefaultServiceClass(context, INTERLUDE);
                running.restartService(LWProvider.getDefaultServiceClass(context));
            }
        }, new IntentFilter(TRIGGER));
        interlude = Robolectric.buildService(InterludeWallpaper.class).create();

        // A Spine package is applied from the detail page while the Live2D process still holds its
        // memory: the interlude waits for it off the main thread, and goes on once it is freed.
        ShadowHeldMemory.held = true;
        LWProvider.setDefaultServiceClass(app, SPINE);
        app.sendBroadcast(new Intent(TRIGGER).setPackage(app.getPackageName()));
        showInterlude(0);
        assertEquals(INTERLUDE, LWProvider.getDefaultServiceClass(app));
        ShadowHeldMemory.held = false;
        launched();
        assertTrue(drawn().contains("text:" + app.getString(R.string.interlude_waiting)));
        await(() -> spine.engines.size() == 1 && spine.engines.get(0).visible != null);
        assertTrue(live2d.engines.get(0).destroyed);
        assertSame(windowToken, spine.engines.get(0).windowToken);
        assertEquals(Boolean.TRUE, spine.engines.get(0).visible);
        assertEquals(1, system.engines.size());
        assertEquals(SPINE, LWProvider.getDefaultServiceClass(app));
    }

    @Test
    public void surfaceBeforeTheTunnelKeepsTheSwitchPending() throws Exception {
        // Bound and shown before the provider's tunnel start reached it, the interlude waits with
        // the target kept.
        LWProvider.setLaunchMode(app, "");
        LWProvider.setDefaultServiceClass(app, INTERLUDE);
        LWProvider.setServiceClass(app, SPINE, "IWP_INTERLUDE_SERVICE");
        interlude = Robolectric.buildService(InterludeWallpaper.class).create();
        WallpaperService.Engine engine = interlude.get().onCreateEngine();
        engine.onCreate(engine.getSurfaceHolder());
        engine.onSurfaceCreated(engine.getSurfaceHolder());
        shadowOf(Looper.getMainLooper()).idle();
        launched();
        assertTrue(drawn().contains("text:" + app.getString(R.string.interlude_waiting)));
        assertEquals(INTERLUDE, LWProvider.getDefaultServiceClass(app));
    }

    /**
     * What the interlude's process does once the provider has bound it and forwarded the attach:
     * it takes its start with the tunnel, then makes the engine and reports its surface.
     */
    private WallpaperService.Engine showInterlude(int n) throws Exception {
        await(() -> interludeProcess.engines.size() > n);
        interlude.withIntent(WallpaperHost.tunnelStart(app, INTERLUDE, n)).startCommand(0, 1);
        WallpaperService.Engine engine = interlude.get().onCreateEngine();
        engine.onCreate(engine.getSurfaceHolder());
        engine.onSurfaceCreated(engine.getSurfaceHolder());
        shadowOf(Looper.getMainLooper()).idle();
        return engine;
    }

    /** Lets the interlude's launch thread finish what the surface started. */
    private void launched() {
        shadowOf(((HandlerThread) ReflectionHelpers.getField(interlude.get(), "launchThread")).getLooper()).idle();
    }

    /** Robolectric's activity manager, where a process uses memory while it is held. */
    @Implements(ActivityManager.class)
    public static class ShadowHeldMemory extends ShadowActivityManager {
        static volatile boolean held;

        @Implementation
        protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
            Debug.MemoryInfo info = new Debug.MemoryInfo();
            info.otherPrivateDirty = held ? 150_000 : 0;
            return new Debug.MemoryInfo[]{info};
        }
    }

    private static String drawn() {
        StringBuilder lines = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("IWP_InterludeWallpaper")) {
            lines.append(item.msg).append('\n');
        }
        return lines.toString();
    }
}
