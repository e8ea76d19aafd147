/*
 * Each engine hands surface events, mode changes and render requests to a RenderThread that keeps
 * all EGL state and waits on its own monitor until a surface of nonzero width is present and, in
 * when-dirty mode, a frame was requested. setRenderer must come before any other engine call or
 * surface callback, since they all go to the thread it creates. onSurfaceDestroyed blocks until
 * that thread has released the EGL surface, and a failed EGL setup is not retried until a new
 * surface is created.
 */
package gl.wallpaper.lib.base;

import android.opengl.GLSurfaceView;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

/**
 * Stand-in for the GL wallpaper library's RendererWallpaperService (not served): a wallpaper
 * service whose engines draw with a GLSurfaceView.Renderer on their own render thread, through EGL
 * on the engine's surface. GLSurfaceView.RENDERMODE_CONTINUOUSLY draws continuously,
 * RENDERMODE_WHEN_DIRTY only when requestRender asks. Where EGL cannot be set up (as on a plain
 * JVM) that is logged and nothing is drawn.
 */
public abstract class RendererWallpaperService extends WallpaperService {
    private static final String TAG = "RendererWallpaper";

    public class RendererEngine extends WallpaperService.Engine {
        private RenderThread thread;

        public void setRenderer(GLSurfaceView.Renderer renderer) {
            thread = new RenderThread(renderer);
            thread.start();
        }

        public void setRenderMode(int mode) {
            thread.setRenderMode(mode);
        }

        public void requestRender() {
            thread.requestRender();
        }

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            super.onSurfaceCreated(holder);
            thread.surfaceCreated(holder);
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            thread.surfaceChanged(width, height);
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            thread.surfaceDestroyed();
            super.onSurfaceDestroyed(holder);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            thread.quit();
        }
    }

    private static class RenderThread extends Thread {
        private final GLSurfaceView.Renderer renderer;
        private SurfaceHolder holder;
        private int width, height;
        private int renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY;
        private boolean requested = true, sizeChanged, failed, quit;
        private EGL10 egl;
        private EGLDisplay display;
        private EGLConfig config;
        private EGLContext context;
        private EGLSurface surface;
        private GL10 gl;

        RenderThread(GLSurfaceView.Renderer renderer) {
            super("RenderThread");
            this.renderer = renderer;
            setDaemon(true);
        }

        synchronized void surfaceCreated(SurfaceHolder holder) {
            this.holder = holder;
            failed = false;
            notifyAll();
        }

        synchronized void surfaceChanged(int width, int height) {
            this.width = width;
            this.height = height;
            sizeChanged = true;
            requested = true;
            notifyAll();
        }

        /**
         * Returns once the render thread has let go of the surface.
         */
        synchronized void surfaceDestroyed() {
            holder = null;
            notifyAll();
            while (surface != null && isAlive()) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    return;
                }
            }
        }

        synchronized void setRenderMode(int mode) {
            renderMode = mode;
            notifyAll();
        }

        synchronized void requestRender() {
            requested = true;
            notifyAll();
        }

        synchronized void quit() {
            quit = true;
            holder = null;
            notifyAll();
        }

        @Override
        public void run() {
            try {
                while (true) {
                    SurfaceHolder target;
                    boolean changed;
                    synchronized (this) {
                        while (!quit && (holder == null || failed || width == 0 || (renderMode == GLSurfaceView.RENDERMODE_WHEN_DIRTY && !requested))) {
                            if (holder == null && surface != null) {
                                releaseSurface();
                                notifyAll();
                            }
                            wait();
                        }
                        if (quit) {
                            return;
                        }
                        target = holder;
                        requested = false;
                        changed = sizeChanged;
                        sizeChanged = false;
                    }
                    if (surface == null) {
                        if (!createSurface(target)) {
                            synchronized (this) {
                                failed = true;
                            }
                            continue;
                        }
                        renderer.onSurfaceCreated(gl, config);
                        changed = true;
                    }
                    if (changed) {
                        renderer.onSurfaceChanged(gl, width, height);
                    }
                    renderer.onDrawFrame(gl);
                    egl.eglSwapBuffers(display, surface);
                }
            } catch (InterruptedException e) {
                // quit
            } finally {
                synchronized (this) {
                    releaseSurface();
                    if (context != null) {
                        egl.eglDestroyContext(display, context);
                        egl.eglTerminate(display);
                        context = null;
                    }
                    notifyAll();
                }
            }
        }

        private boolean createSurface(SurfaceHolder target) {
            try {
                if (context == null) {
                    egl = (EGL10) EGLContext.getEGL();
                    display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
                    egl.eglInitialize(display, new int[2]);
                    EGLConfig[] configs = new EGLConfig[1];
                    int[] count = new int[1];
                    int[] spec = {EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8, EGL10.EGL_BLUE_SIZE, 8, EGL10.EGL_NONE};
                    if (!egl.eglChooseConfig(display, spec, configs, 1, count) || count[0] == 0) {
                        throw new IllegalStateException("no EGL config");
                    }
                    config = configs[0];
                    context = egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, null);
                    if (context == null || context == EGL10.EGL_NO_CONTEXT) {
                        context = null;
                        throw new IllegalStateException("no EGL context");
                    }
                }
                EGLSurface created = egl.eglCreateWindowSurface(display, config, target, null);
                if (created == null || created == EGL10.EGL_NO_SURFACE || !egl.eglMakeCurrent(display, created, created, context)) {
                    throw new IllegalStateException("no EGL surface, error " + egl.eglGetError());
                }
                synchronized (this) {
                    surface = created;
                }
                gl = (GL10) context.getGL();
                return true;
            } catch (RuntimeException | LinkageError e) {
                Log.w(TAG, "EGL cannot be set up, nothing is drawn: " + e);
                return false;
            }
        }

        private void releaseSurface() {
            if (surface != null) {
                egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
                egl.eglDestroySurface(display, surface);
                surface = null;
            }
        }
    }
}
