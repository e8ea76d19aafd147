package mobi.zalmelin.wallpaper;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.view.MotionEvent;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.zalmelin.iwp_util.client.PassThroughTunnel;
import org.zalmelin.iwp_util.tunnel.InterludeWallpaperService;
import org.zalmelin.iwp_util.tunnel.WallpaperHost;

import java.util.List;

import mobi.zalmelin.common_module.utils.LWProvider;
import wallpaper.ipc.IWallpaperEngine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.zalmelin.iwp_util.tunnel.WallpaperHost.attachAsSystem;
import static org.zalmelin.iwp_util.tunnel.WallpaperHost.await;

/**
 * The system binds the provider and attaches; the provider binds the engine service, hands
 * its engine to the system, and restarts it on request or when its process dies. The Live2D
 * engine needs GL, so a recording engine service is registered under its name for bindService.
 */
@RunWith(RobolectricTestRunner.class)
public class WallpaperProviderServiceTest {
    private static final String LIVE2D = "mobi.zalmelin.wallpaper.LiveWallpaperService";

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    private final WallpaperHost.EngineService live2d = new WallpaperHost.EngineService();
    private final WallpaperHost.Connection system = new WallpaperHost.Connection();
    private final IBinder windowToken = new Binder();

    @Before
    public void setUp() {
        // A package has been applied, so the provider does not start in launch mode.
        app.getSharedPreferences("WALLPAPER", Context.MODE_PRIVATE).edit().putString("IWP_ID", "iwp-1").commit();
        WallpaperHost.register(app, LIVE2D, live2d);
    }

    @Test
    public void systemAttachReachesTheEngineAndItsCallsAreForwarded() throws Exception {
        attachAsSystem(app, system, windowToken);

        assertEquals(1, WallpaperHost.started(app, InterludeWallpaperService.SERVICE_INTERFACE, LIVE2D).size());
        assertEquals(1, live2d.engines.size());
        WallpaperHost.Engine engine = live2d.engines.get(0);
        assertSame(windowToken, engine.windowToken);
        assertEquals(1, system.engines.size());

        IWallpaperEngine forSystem = system.engines.get(0);
        forSystem.setVisible(true);
        forSystem.dispatchTouch(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0));
        forSystem.sendCommand("android.wallpaper.tap", 10, 20, 0, null);
        assertEquals(Boolean.TRUE, engine.visible);
        assertEquals(20f, engine.touch.getY(), 0f);
        assertEquals("android.wallpaper.tap", engine.command);
    }

    @Test
    public void restartRequestAndEngineDeathAreRecoveredAndReported() throws Exception {
        attachAsSystem(app, system, windowToken);
        system.engines.get(0).setVisible(true);
        PassThroughTunnel tunnel = startEngineWithTunnel(0);

        // Tunnel message 4: the engine is destroyed, rebound and given the system's attach again.
        tunnel.restartService(LIVE2D);
        await(() -> live2d.engines.size() == 2 && live2d.engines.get(1).visible != null);
        assertTrue(live2d.engines.get(0).destroyed);
        WallpaperHost.Engine second = live2d.engines.get(1);
        assertSame(windowToken, second.windowToken);
        assertEquals(Boolean.TRUE, second.visible);
        // The replacement is silent: the system keeps the engine it was given and sees no show.
        second.connection.detachEngine(second);
        assertEquals(1, system.engines.size());
        assertEquals(0, system.shown);

        // The engine's process dies and does not come back by itself.
        startEngineWithTunnel(1);
        List<ServiceConnection> connections = shadowApp.getBoundServiceConnections();
        connections.get(connections.size() - 1).onServiceDisconnected(new ComponentName(app, LIVE2D));
        await(() -> live2d.engines.size() == 3);
        WallpaperHost.Engine third = live2d.engines.get(2);
        assertSame(windowToken, third.windowToken);
        startEngineWithTunnel(2);
        third.connection.detachEngine(third);
        await(() -> analytics().contains("event iwp_error_recovery"));
        assertFalse(analytics().contains("event iwp_out_of_memory"));
        assertEquals(String.valueOf(android.os.Process.myPid()), LWProvider.getReleasedPid(app));
    }

    /** Takes the engine's start with the tunnel, as LiveWallpaperService.onStartCommand does. */
    private PassThroughTunnel startEngineWithTunnel(int n) throws Exception {
        Intent start = WallpaperHost.tunnelStart(app, LIVE2D, n);
        PassThroughTunnel tunnel = WallpaperProviderService.establishTunnel(
                new WallpaperProviderService.ServiceEventListener(app, FirebaseAnalytics.getInstance(app)),
                Looper.getMainLooper(), start, null);
        shadowOf(Looper.getMainLooper()).idle();
        return tunnel;
    }

    private static String analytics() {
        StringBuilder events = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            events.append(item.msg).append('\n');
        }
        return events.toString();
    }
}
