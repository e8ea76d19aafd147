/*
 * Runs an OpenGL live wallpaper in which each engine pairs an AnimationClock with a ModelRenderer
 * and gives the clock a Live2DOXApplication as its director. Non-preview engines register a
 * receiver for settings broadcasts; it reads the "WALLPAPER" preferences and passes each change to
 * that engine's application and to Firebase Analytics. Visibility changes switch between
 * continuous and on-demand rendering and pause or resume both the renderer and the application.
 * activeEngine records the engine most recently created or shown, so renderOnce and
 * setRenderModeContinuous reach it. onStartCommand may obtain a tunnel from
 * WallpaperProviderService, which is later used for memory checks and the switch to the interlude
 * wallpaper.
 */
package mobi.zalmelin.wallpaper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.service.wallpaper.WallpaperService;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.widget.Toast;

import core.app.screen.util.ScreenSizeUtil;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quanotra.engine.AnimationClock;
import com.quanotra.engine.ModelRenderer;

import gl.wallpaper.lib.base.RendererWallpaperService;

import mobi.zalmelin.OXApp.Live2DOXApplication;
import mobi.zalmelin.common_module.utils.LWProvider;
import mobi.zalmelin.common_module.utils.LogUtils;
import mobi.zalmelin.iwp.R;
import mobi.zalmelin.iwpbn.sdk.config.EventBundles;

import org.zalmelin.iwp_util.interlude.InterludeWallpaper;

public class LiveWallpaperService extends RendererWallpaperService {
    static final String TAG = "LiveWallpaperService";

    /**
     * Holds the engine that registered it, so a settings change reaches only that engine's clock
     * and application.
     */
    class WallpaperReceiver extends BroadcastReceiver {
        LiveWallpaperService.WallpaperEngine engine;

        public WallpaperReceiver(LiveWallpaperService.WallpaperEngine engine) {
            this.engine = engine;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null) {
                LogUtils.logInfo(TAG, "intent.getAction() = " + intent.getAction());
                // A broadcast that arrives after onDestroy has cleared the clock is logged and
                // dropped.
                if (engine.l2dManager == null) {
                    LogUtils.logError(TAG, "mL2dManager = null");
                } else {
                    SharedPreferences mSettings = LiveWallpaperService.this.getSharedPreferences("WALLPAPER", Context.MODE_PRIVATE);

                    if ("android.wallpaper.change_charat".equals(intent.getAction())) {
                        // Clearing the flag makes the scaling hint toast appear again the next
                        // time an engine becomes visible.
                        hasShowToast = false;

                        if (engine != null && engine.getApp() != null) {
                            engine.getApp().onAvatarChanged();
                        }

                    } else if ("android.wallpaper.change_background".equals(intent.getAction())) {

                        if (engine != null && engine.getApp() != null) {
                            engine.getApp().onBackgroundChanged();
                        }

                        mFirebaseAnalytics.logEvent("iwp_background", null);

                    } else if ("android.wallpaper.change_background_effect".equals(intent.getAction())) {
                        if (engine != null && engine.getApp() != null) {
                            engine.getApp().onBackgroundEffectChanged();
                        }

                        // Read only to report the new value to analytics; it defaults to true when
                        // unset.
                        boolean backgroundEffect = mSettings.getBoolean("BACKGROUND_EFFECT", true);

                        mFirebaseAnalytics.logEvent("iwp_settings", EventBundles.createCategoryBundle("Background effect", backgroundEffect));
                    } else if ("android.wallpaper.change_sound_effect".equals(intent.getAction())) {
                        boolean soundEffect = mSettings.getBoolean("SOUND_EFFECT", false);
                        if (engine != null && engine.getApp() != null) {
                            engine.getApp().setSoundEffect(soundEffect);
                        }

                        mFirebaseAnalytics.logEvent("iwp_settings", EventBundles.createCategoryBundle("Sound effect", soundEffect));
                    } else if ("android.wallpaper.change_avatar_adjust_lock".equals(intent.getAction())) {
                        boolean aaLock = mSettings.getBoolean("AVATAR_ADJUST_LOCK", false);
                        // A locked adjustment pauses the clock, which also blocks two-finger moves
                        // in onTouchEvent; the same value is passed to the application's
                        // setSettingsEnabled.
                        engine.l2dManager.setPaused(aaLock);

                        if (engine != null && engine.getApp() != null) {
                            engine.getApp().setSettingsEnabled(aaLock);
                        }

                        mFirebaseAnalytics.logEvent("iwp_settings", EventBundles.createCategoryBundle("Avatar adjust lock", aaLock));
                    } else if ("android.wallpaper.change_motion_action".equals(intent.getAction())) {

                        boolean bComplete = mSettings.getBoolean("MOTION_COMPLETE", true);

                        if (engine != null && engine.getApp() != null) {
                            engine.getApp().setMotionComplete(bComplete);
                        }

                        mFirebaseAnalytics.logEvent("iwp_settings", EventBundles.createCategoryBundle("Motion complete", bComplete));
                    } else if ("android.wallpaper.trigger_monitor_service".equals(intent.getAction())) {
                        // remember the current service, switch to the interlude wallpaper and trigger it
                        if (mWallpaperProviderService != null) {
                            // Saves the current default service class under
                            // "IWP_INTERLUDE_SERVICE" and makes InterludeWallpaper the default. It
                            // then reads the default back and asks the tunnel to restart with it;
                            // nothing happens if onStartCommand never obtained a tunnel.
                            String monitorServiceName = LWProvider.getDefaultServiceClass(mContext);
                            LWProvider.setServiceClass(mContext, monitorServiceName, "IWP_INTERLUDE_SERVICE");

                            LWProvider.setDefaultServiceClass(mContext, InterludeWallpaper.class.getCanonicalName());

                            String triggerService = LWProvider.getDefaultServiceClass(mContext);
                            LogUtils.logInfo(TAG, "[live2d]trigger:" + triggerService);
                            mWallpaperProviderService.restartService(triggerService);
                        }
                    }
                }
            }
        }
    }

    class WallpaperEngine extends RendererWallpaperService.RendererEngine {
        /**
         * Receives touch input and serves as the GL renderer; created in onCreate, then released
         * and cleared in onDestroy.
         */
        private ModelRenderer gestureHandler;
        Live2DOXApplication app;
        private AnimationClock l2dManager;
        /**
         * Stays null for preview engines, which never register, so onDestroy unregisters only when
         * it is set.
         */
        private BroadcastReceiver changeReceiver;

        public WallpaperEngine() {
            super();
            LogUtils.logDebug(TAG, "MyEngine()");
        }

        public Live2DOXApplication getApp() {
            return app;
        }

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            // The service-wide lock serializes engine setup with onCreateEngine, which initializes
            // ScreenSizeUtil under the same lock.
            synchronized (mCriticalSection) {
                super.onCreate(surfaceHolder);
                // Claims activeEngine immediately, so renderOnce and setRenderModeContinuous act
                // on the newest engine even before it is shown.
                activeEngine = this;

                LogUtils.logDebug(TAG, "MyEngine.onCreate()");

                l2dManager = new AnimationClock();
                gestureHandler = new ModelRenderer(l2dManager);
                gestureHandler.init(mContext);

                SharedPreferences mSettings = getSharedPreferences("WALLPAPER", Context.MODE_PRIVATE);
                // Restores the adjust lock from preferences before the application is built, so
                // the final setSettingsEnabled call receives the stored state.
                l2dManager.setPaused(mSettings.getBoolean("AVATAR_ADJUST_LOCK", false));

                // Preview engines get no settings receiver, so settings broadcasts reach only the
                // installed wallpaper.
                if (!isPreview()) {
                    registerChangeReceiver();
                }

                app = new Live2DOXApplication(LiveWallpaperService.this, isPreview() ? Live2DOXApplication.AppType.PREVIEW : Live2DOXApplication.AppType.WALLPAPER);
                // The clock gets the application as its director before setRenderer installs the
                // renderer that wraps the clock.
                l2dManager.setDirector(app);
                setRenderer(gestureHandler);
                app.setSettingsEnabled(l2dManager.isPaused());
            }
        }

        private void registerChangeReceiver() {
            changeReceiver = new LiveWallpaperService.WallpaperReceiver(this);
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android.wallpaper.change_charat");
            intentFilter.addAction("android.wallpaper.change_background");
            intentFilter.addAction("android.wallpaper.change_background_effect");
            intentFilter.addAction("android.wallpaper.change_sound_effect");
            intentFilter.addAction("android.wallpaper.change_avatar_adjust_lock");
            intentFilter.addAction("android.wallpaper.change_motion_action");
            intentFilter.addAction("android.wallpaper.trigger_monitor_service");

            // From Android 13 on, the receiver is registered as not exported, so only broadcasts
            // from this app are delivered; older versions use the call without flags.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                LiveWallpaperService.this.registerReceiver(changeReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                LiveWallpaperService.this.registerReceiver(changeReceiver, intentFilter);
            }
        }

        @Override
        public void onTouchEvent(MotionEvent motionEvent) {
            try {
                // The pointer count picks the gesture: one pointer gives single-touch calls,
                // exactly two give the two-pointer calls, and three or more are ignored.
                // Two-pointer moves are dropped while the adjust lock keeps the clock paused. On
                // release only the primary pointer's position is passed. Any exception is printed
                // and not passed to the framework.
                switch (motionEvent.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_POINTER_DOWN:
                        int pointerCountDown = motionEvent.getPointerCount();
                        if (pointerCountDown == 1) {
                            gestureHandler.onTouchDown(motionEvent.getX(), motionEvent.getY());
                        } else if (pointerCountDown == 2) {
                            gestureHandler.onMultiTouchDown(motionEvent.getX(0), motionEvent.getY(0), motionEvent.getX(1), motionEvent.getY(1));
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        int pointerCountMove = motionEvent.getPointerCount();
                        if (pointerCountMove == 1) {
                            gestureHandler.onTouchMove(motionEvent.getX(), motionEvent.getY());
                        } else if (pointerCountMove == 2) {
                            if (!l2dManager.isPaused())
                                gestureHandler.onMultiTouchMove(motionEvent.getX(0), motionEvent.getY(0), motionEvent.getX(1), motionEvent.getY(1));
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        gestureHandler.onTouchUp(motionEvent.getX(), motionEvent.getY());
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            LogUtils.logDebug(TAG, "MyEngine.onVisibilityChanged():" + visible);
            if (gestureHandler != null) {
                // When shown, the engine renders continuously, becomes the active engine, resumes
                // the renderer and the application, and logs APP_OPEN labelled "Preview" or
                // "Launcher_live".
                if (visible) {
                    setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
                    activeEngine = this;

                    gestureHandler.onResume();
                    app.onResume();

                    mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.APP_OPEN, EventBundles.createContentBundle(isPreview() ? "Preview" : "Launcher_live"));

                    // resume
                    if (!hasShowToast) {
                        hasShowToast = true;
                        if (! mSettings.getBoolean("AVATAR_ADJUST_LOCK", false))
                            Toast.makeText(mContext, R.string.avatar_double_touches_to_scale_and_transfer, Toast.LENGTH_LONG).show();
                    }
                } else {
                    // When hidden, the engine renders only on request, pauses both sides, ends any
                    // adjustment in progress, logs "app_close" and asks the tunnel, if there is
                    // one, for a memory check.
                    setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
                    gestureHandler.onPause();
                    app.onPause();
                    if (gestureHandler.isAdjusting())
                        gestureHandler.setAdjusting(false);

                    mFirebaseAnalytics.logEvent("app_close", null);

                    if (mWallpaperProviderService != null)
                        mWallpaperProviderService.requestMemoryCheck();
                }
            }
        }

        @Override
        public void onDestroy() {
            LogUtils.logDebug(TAG, "MyEngine.onDestroy()");
            // Releases the renderer and unregisters the receiver only if this engine registered
            // one. It destroys the application before the base engine is torn down.
            l2dManager = null;
            if (gestureHandler != null)
                gestureHandler.release();
            gestureHandler = null;
            if (changeReceiver != null) {
                LiveWallpaperService.this.unregisterReceiver(changeReceiver);
            }
            changeReceiver = null;
            app.destroy();
            super.onDestroy();
        }

        @Override
        public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset) {
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            LogUtils.logDebug(TAG, "MyEngine.onSurfaceChanged()");
        }
    }

    /**
     * Shared by all engines: set once the hint toast has been shown, and cleared by the
     * character-change broadcast.
     */
    private boolean hasShowToast = false;

    private FirebaseAnalytics mFirebaseAnalytics;
    private Context mContext;
    private SharedPreferences mSettings;

    /**
     * The last engine that was created or became visible; null until the first engine's onCreate.
     */
    private LiveWallpaperService.WallpaperEngine activeEngine = null;

    /**
     * Affects only the active engine and does nothing before one exists.
     */
    public void setRenderModeContinuous(boolean continuous) {
        LogUtils.logDebug(TAG, "setRenderModeContinuous():" + continuous);
        if (activeEngine != null) {
            activeEngine.setRenderMode(continuous ? GLSurfaceView.RENDERMODE_CONTINUOUSLY : GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        }
    }

    public void renderOnce() {
        if (activeEngine != null) {
            LogUtils.logDebug(TAG, "renderOnce");
            activeEngine.requestRender();
        }
    }

    /**
     * Lock shared by onCreateEngine and WallpaperEngine.onCreate; it is assigned in the
     * constructor, so it exists before any engine is made.
     */
    private Object mCriticalSection;

    public LiveWallpaperService() {
        LogUtils.logDebug(TAG, "LiveWallpaperService()");

        mCriticalSection = new Object();
        hasShowToast = false;
    }

    @Override
    public WallpaperService.Engine onCreateEngine() {
        LogUtils.logDebug(TAG, "WallpaperService.Engine onCreateEngine()");
        LiveWallpaperService.WallpaperEngine wallpaperEngine = new LiveWallpaperService.WallpaperEngine();

        synchronized (mCriticalSection) {
            // Screen size comes from the display metrics each time an engine is requested, before
            // the framework calls the new engine's onCreate.
            DisplayMetrics dm = getResources().getDisplayMetrics();
            ScreenSizeUtil.init(this, dm.widthPixels, dm.heightPixels);
            return wallpaperEngine;
        }
    }

    private org.zalmelin.iwp_util.client.PassThroughTunnel mWallpaperProviderService;

    @Override
    public void onCreate() {
        super.onCreate();

        LogUtils.logDebug(TAG, "onCreate()");

        // The application context, analytics and "WALLPAPER" preferences are set up here, before
        // any engine or receiver reads them.
        mContext = getApplicationContext();
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(mContext);
        mSettings = getSharedPreferences("WALLPAPER", Context.MODE_PRIVATE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtils.logDebug(TAG, "onStartCommand()");

        // Passes an analytics-reporting listener to establishTunnel. A non-null tunnel is kept for
        // later memory checks and restarts, this start is stopped by its id, and START_NOT_STICKY
        // keeps the system from recreating the service. Otherwise the base class handles the
        // command.
        WallpaperProviderService.ServiceEventListener serviceEventListener = new WallpaperProviderService.ServiceEventListener(mContext, mFirebaseAnalytics);

        org.zalmelin.iwp_util.client.PassThroughTunnel established = WallpaperProviderService.establishTunnel(serviceEventListener, getMainLooper(), intent, null);
        if (established != null) {
            mWallpaperProviderService = established;
            stopSelf(startId);
            return START_NOT_STICKY;
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtils.logDebug(TAG, "onDestroy()");
    }
}
