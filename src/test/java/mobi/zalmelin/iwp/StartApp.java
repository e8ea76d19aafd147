package mobi.zalmelin.iwp;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.badlogic.gdx.Files;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.android.AndroidLiveWallpaperService;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.GL20;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.opengles.GL10;

import gl.wallpaper.lib.base.RendererWallpaperService;
import mobi.zalmelin.common_module.utils.AppConfig;
import mobi.zalmelin.iwp_spine.ShadowAndroidGraphics;
import mobi.zalmelin.iwpbn.sdk.IwpBackendMgr;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command of the README: starts the app under Robolectric, its host here. Robolectric
 * creates the Application that the manifest names; this then starts the component named by
 * -Dstart (default: the launcher activity) as the system would: in the process that the manifest
 * gives it, an activity through its intent, a service through start and bind, with the string
 * extras of -Dextras=key=value,... It prints the texts on screen and writes
 * target/screens/&lt;SimpleName&gt;.png. A wallpaper service gets an engine that is given a
 * surface, shown, touched, hidden and destroyed; Robolectric has no EGL, so its GL frames are drawn
 * here on a GL that draws nothing, and libGDX's graphics are those of the tests' GL shadow.
 * Surefire leaves it out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAndroidGraphics.class, instrumentedPackages = "com.badlogic.gdx.backends.android")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        AppConfig.enabled = true;
        Context app = RuntimeEnvironment.getApplication();
        String name = System.getProperty("start", "");
        Intent intent;
        if (name.isEmpty()) {
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(app.getPackageName());
            ResolveInfo info = app.getPackageManager().queryIntentActivities(launcher, 0).get(0);
            name = info.activityInfo.name;
            intent = launcher.setClassName(app, name);
        } else {
            intent = new Intent().setClassName(app, name);
        }
        String action = System.getProperty("action", "");
        if (!action.isEmpty()) {
            intent.setAction(action);
        }
        for (String extra : System.getProperty("extras", "").split(",")) {
            if (extra.contains("=")) {
                intent.putExtra(extra.substring(0, extra.indexOf('=')), extra.substring(extra.indexOf('=') + 1));
            }
        }
        Class<?> component = Class.forName(name);
        ComponentName target = new ComponentName(app, name);
        String process = Activity.class.isAssignableFrom(component)
                ? app.getPackageManager().getActivityInfo(target, 0).processName
                : app.getPackageManager().getServiceInfo(target, 0).processName;
        if (!process.equals(app.getPackageName())) {
            inProcess(process);
        }
        System.out.println("START " + name);
        if (Activity.class.isAssignableFrom(component)) {
            Activity activity = Robolectric.buildActivity(component.asSubclass(Activity.class), intent)
                    .setup().get();
            ShadowLooper.idleMainLooper();
            View root = activity.getWindow().getDecorView();
            printTexts(root);
            screenshot(root, component.getSimpleName());
        } else if (WallpaperService.class.isAssignableFrom(component)) {
            ServiceController<? extends WallpaperService> service =
                    Robolectric.buildService(component.asSubclass(WallpaperService.class), intent);
            WallpaperService.Engine engine = service.create().get().onCreateEngine();
            attach(engine);
            SurfaceHolder holder = engine.getSurfaceHolder();
            engine.onCreate(holder);
            engine.onSurfaceCreated(holder);
            engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, 1080, 1920);
            GL10 gl = gl(null);
            GLSurfaceView.Renderer renderer = null;
            if (engine instanceof RendererWallpaperService.RendererEngine) {
                renderer = renderer(engine);
                renderer.onSurfaceCreated(gl, null);
            } else if (service.get() instanceof AndroidLiveWallpaperService) {
                // libGDX's GL thread stops at EGL: its graphics get their GL here, as in the Spine tests.
                renderer = (GLSurfaceView.Renderer) ((AndroidLiveWallpaperService) service.get()).getLiveWallpaper().getGraphics();
                Gdx.gl = Gdx.gl20 = glThatDrawsNothing(GL20.class);
                Gdx.files = assetFiles();
            }
            if (renderer != null) {
                renderer.onSurfaceChanged(gl, 1080, 1920);
            }
            engine.onVisibilityChanged(true);
            drawFrame(renderer, gl);
            engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 540, 960, 0));
            engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 540, 960, 0));
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            drawFrame(renderer, gl);
            engine.onVisibilityChanged(false);
            engine.onDestroy();
            service.destroy();
        } else if (Service.class.isAssignableFrom(component)) {
            ServiceController<? extends Service> service =
                    Robolectric.buildService(component.asSubclass(Service.class), intent);
            service.create().startCommand(0, 1);
            service.get().onBind(intent);
            ShadowLooper.idleMainLooper();
            service.destroy();
        }
        System.out.println("END " + name);
    }

    /**
     * Makes the app what a new process of the given name is: the running-process list names it,
     * the backend SDK's statics are empty, and the Application's onCreate runs.
     */
    public static void inProcess(String process) {
        Application app = RuntimeEnvironment.getApplication();
        ActivityManager manager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(manager).setProcesses(Collections.singletonList(
                new ActivityManager.RunningAppProcessInfo(process, android.os.Process.myPid(), null)));
        for (String field : new String[]{"instance", "appContext", "databasePrefix"}) {
            ReflectionHelpers.setStaticField(IwpBackendMgr.class, field, null);
        }
        app.onCreate();
    }

    /**
     * Gives the engine what the system's attach gives it and its code reads: the engine wrapper
     * (not a preview). The wrapper's constructor needs the wallpaper manager, which Robolectric
     * cannot make, so it is made without it.
     */
    public static void attach(WallpaperService.Engine engine) throws Exception {
        Class<?> unsafeClass = Class.forName("sun.misc.Unsafe");
        Object unsafe = ReflectionHelpers.getStaticField(unsafeClass, "theUnsafe");
        Object wrapper = unsafeClass.getMethod("allocateInstance", Class.class).invoke(unsafe,
                Class.forName("android.service.wallpaper.WallpaperService$IWallpaperEngineWrapper"));
        ReflectionHelpers.setField(WallpaperService.Engine.class, engine, "mIWallpaperEngine", wrapper);
    }

    private static void drawFrame(GLSurfaceView.Renderer renderer, GL10 gl) {
        if (renderer != null) {
            renderer.onDrawFrame(gl);
        }
    }

    /** The renderer that the GL wallpaper library's render thread would call. */
    public static GLSurfaceView.Renderer renderer(WallpaperService.Engine engine) {
        Object thread = ReflectionHelpers.getField(engine, "thread");
        return ReflectionHelpers.getField(thread, "renderer");
    }

    /**
     * A GL that draws nothing. With a list it notes each draw: "model x" (arrays: the Live2D model,
     * x its left edge) or "quad v t" (elements: a sprite, v its widest x, t its largest texture
     * coordinate).
     */
    public static GL10 gl(final List<String> draws) {
        final int[] textures = {0};
        final FloatBuffer[] pointers = new FloatBuffer[2];
        return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[]{GL10.class}, (proxy, method, args) -> {
            String name = method.getName();
            if (name.equals("glGenTextures")) {
                for (int i = 0; i < (int) args[0]; i++) {
                    ((int[]) args[1])[(int) args[2] + i] = ++textures[0];
                }
            } else if (name.equals("glVertexPointer") || name.equals("glTexCoordPointer")) {
                pointers[name.equals("glVertexPointer") ? 0 : 1] = (FloatBuffer) args[3];
            } else if (name.equals("glDrawArrays") && draws != null) {
                draws.add(String.format(Locale.ROOT, "model %.3f", pointers[0].get(0)));
            } else if (name.equals("glDrawElements") && draws != null) {
                draws.add(String.format(Locale.ROOT, "quad %.3f %.3f", max(pointers[0], true), max(pointers[1], false)));
            }
            return method.getReturnType() == int.class ? 0 : null;
        });
    }

    /** A GL that draws nothing: every name is new, shaders compile and programs link. */
    @SuppressWarnings("unchecked")
    public static <T> T glThatDrawsNothing(Class<T> type) {
        final int[] names = {0};
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, new InvocationHandler() {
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

    /**
     * The app's assets as files: libGDX's Android asset handles close their descriptor through a
     * reflection that the test JVM refuses.
     */
    public static Files assetFiles() {
        return (Files) Proxy.newProxyInstance(Files.class.getClassLoader(), new Class<?>[]{Files.class}, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                return new FileHandle(new File("src/main/assets", (String) args[0]));
            }
        });
    }

    private static float max(FloatBuffer buffer, boolean abs) {
        float max = 0;
        for (int i = 0; i < buffer.limit(); i++) {
            max = Math.max(max, abs ? Math.abs(buffer.get(i)) : buffer.get(i));
        }
        return max;
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                System.out.println("TEXT " + text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }

    private static void screenshot(View root, String name) throws Exception {
        if (root.getWidth() == 0 || root.getHeight() == 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        File file = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("SCREEN " + file.getPath());
    }
}
