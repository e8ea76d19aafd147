package org.zalmelin.iwp_util.tunnel;

import android.app.Application;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.view.MotionEvent;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import mobi.zalmelin.wallpaper.WallpaperProviderService;
import wallpaper.ipc.IWallpaperConnection;
import wallpaper.ipc.IWallpaperEngine;
import wallpaper.ipc.IWallpaperService;

import static org.robolectric.Shadows.shadowOf;

/**
 * The two ends the tunnel talks to, as the tests see them: the system's connection, which keeps
 * the engine it is handed, and an engine service standing for an engine process that cannot run
 * here (its engines record what reaches them). Also the steps the system takes around them.
 */
public final class WallpaperHost {
    /** Action of the provider's tunnel starts: the provider's class name. */
    public static final String TUNNEL = WallpaperProviderService.class.getCanonicalName();

    /** Lets bindService reach this engine service under the engine class the provider names. */
    public static void register(Application app, String engineClass, IBinder engineService) {
        Intent bind = new Intent(InterludeWallpaperService.SERVICE_INTERFACE).setPackage(app.getPackageName())
                .setClassName(app, engineClass);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), engineService);
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
    }

    /** Binds the provider and calls attach on it, as the system's wallpaper manager does. */
    public static IWallpaperService attachAsSystem(Application app, Connection system, IBinder windowToken)
            throws Exception {
        Intent intent = new Intent(InterludeWallpaperService.SERVICE_INTERFACE).setClass(app, WallpaperProviderService.class);
        WallpaperProviderService provider = Robolectric.buildService(WallpaperProviderService.class, intent).create().get();
        IWallpaperService service = IWallpaperService.Stub.asInterface(provider.onBind(intent));
        shadowOf(Looper.getMainLooper()).idle();
        service.attach(system, windowToken, 2013, false, 1080, 1920, new Rect());
        return service;
    }

    /** The intents started or bound so far (Robolectric lists both) with this action and class. */
    public static List<Intent> started(Application app, String action, String className) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : shadowOf(app).getAllStartedServices()) {
            if (action.equals(intent.getAction()) && className.equals(intent.getComponent().getClassName())) {
                found.add(intent);
            }
        }
        return found;
    }

    /** The engine's n-th start with the tunnel, once the provider has sent it. */
    public static Intent tunnelStart(Application app, String engineClass, int n) throws Exception {
        await(() -> started(app, TUNNEL, engineClass).size() > n);
        return started(app, TUNNEL, engineClass).get(n);
    }

    /** Lets the main looper run until the condition holds; the provider works on its own threads. */
    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.nanoTime() + 60_000_000_000L;
        while (!holds(condition)) {
            if (System.nanoTime() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private static boolean holds(Callable<Boolean> condition) throws Exception {
        try {
            return condition.call();
        } catch (ConcurrentModificationException stillChanging) {
            return false;
        }
    }

    public static final class Connection extends IWallpaperConnection.Stub {
        public final List<IWallpaperEngine> engines = new CopyOnWriteArrayList<>();
        public volatile int shown;

        @Override
        public void attachEngine(IWallpaperEngine engine) {
            engines.add(engine);
        }

        @Override
        public void detachEngine(IWallpaperEngine engine) {
            shown++;
        }

        @Override
        public ParcelFileDescriptor openFile(String fileName) {
            return null;
        }
    }

    public static final class Engine extends IWallpaperEngine.Stub {
        public final IWallpaperConnection connection;
        public final IBinder windowToken;
        public volatile Boolean visible;
        public volatile MotionEvent touch;
        public volatile String command;
        public volatile boolean destroyed;

        Engine(IWallpaperConnection connection, IBinder windowToken) {
            this.connection = connection;
            this.windowToken = windowToken;
        }

        @Override
        public void setDimensions(int width, int height) {
        }

        @Override
        public void setFrame(Rect rect) {
        }

        @Override
        public void setVisible(boolean visible) {
            this.visible = visible;
        }

        @Override
        public void dispatchTouch(MotionEvent event) {
            touch = event;
        }

        @Override
        public void sendCommand(String action, int x, int y, int z, Bundle bundle) {
            command = action;
        }

        @Override
        public void destroy() {
            destroyed = true;
        }
    }

    /** Attaching makes an engine and hands it to the connection, as an engine process does. */
    public static final class EngineService extends IWallpaperService.Stub {
        public final List<Engine> engines = new CopyOnWriteArrayList<>();

        @Override
        public void attach(IWallpaperConnection connection, IBinder windowToken, int windowType,
                           boolean isPreview, int reqWidth, int reqHeight, Rect padding) {
            Engine engine = new Engine(connection, windowToken);
            engines.add(engine);
            try {
                connection.attachEngine(engine);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
    }
}
