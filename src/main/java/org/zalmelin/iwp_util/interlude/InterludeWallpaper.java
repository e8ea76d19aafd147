/*
 * A live wallpaper that draws an icon and a line of text on a plain background while it waits to
 * hand over to another wallpaper service class. onStartCommand may set up a WallpaperTunnel from
 * the start intent. Later, the launch task or the trigger broadcast sends a service class name
 * through it with dispatchTrigger, then stops the service. In "IWP_LAUNCH" mode the engine draws a
 * launch message and starts the landing-page activity, and a tap ending on the icon starts it
 * again. In other modes it waits for the released process to free its memory before handing over.
 * rectBounds, written by drawPicture and read by hitTest, is the state that drawing and touch
 * share.
 */
package org.zalmelin.iwp_util.interlude;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Debug;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import mobi.zalmelin.common_module.graphics.BitmapText;
import mobi.zalmelin.common_module.utils.LWProvider;
import mobi.zalmelin.common_module.utils.Slog;
import org.zalmelin.iwp_util.IwpResources;
import org.zalmelin.iwp_util.tunnel.WallpaperTunnel;

public class InterludeWallpaper extends WallpaperService {

    /**
     * launchTask runs on this thread, so its wait for the released process leaves the main thread
     * free.
     */
    private final HandlerThread launchThread = new HandlerThread("InterludeLaunch");
    /**
     * Created in onCreate on launchThread's looper; each engine posts launchTask to it when its
     * surface is created.
     */
    private Handler handler;
    /**
     * Written in onStartCommand on the main thread and read by launchTask on launchThread, hence
     * volatile.
     */
    private volatile WallpaperTunnel wallpaperTunnel;
    /**
     * Implicit-intent action; both the launch task and a tap on the icon start an activity with
     * it.
     */
    private String launchAction = "mobi.zalmelin.intent.action.LandingPage";
    private BroadcastReceiver triggerReceiver;

    private void registerTriggerReceiver() {
        triggerReceiver = new TriggerReceiver();

        IntentFilter filter = new IntentFilter();
        filter.addAction("android.wallpaper.trigger_monitor_service");

        // register wallpaper trigger receiver; from Android 13 on, only this app's own broadcasts
        // reach it
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(triggerReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(triggerReceiver, filter);
        }

    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started before the Handler is built, because getLooper returns null for a thread that is
        // not alive.
        launchThread.start();
        handler = new Handler(launchThread.getLooper());

        String launchMode = LWProvider.getLaunchMode(getBaseContext());

        if("IWP_LAUNCH".equals(launchMode)) {
            // Registered only in launch mode; onDestroy unregisters it only when this field is
            // non-null.
            registerTriggerReceiver();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // quit discards queued tasks, including a launchTask that has not started yet.
        launchThread.quit();
        if (triggerReceiver != null) {
            this.unregisterReceiver(triggerReceiver);

            triggerReceiver = null;

        }

    }

    @Override
    public Engine onCreateEngine() {
        return new InterludeEngine();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // When a tunnel comes back, it is kept and this start request is stopped with
        // START_NOT_STICKY; otherwise the default WallpaperService handling decides the return
        // value.
        WallpaperTunnel tunnel = (WallpaperTunnel) WallpaperProviderService.establishTunnel(new WallpaperTunnel(), getMainLooper(), intent, null);
        int ret;
        if (tunnel != null) {
            wallpaperTunnel = tunnel;
            Slog.d(getLogTag(), "[onStartCommand]mWallpaperProviderService:" + wallpaperTunnel);
            stopSelf(startId);
            ret = START_NOT_STICKY;
        } else {
            ret = super.onStartCommand(intent, flags, startId);
        }

        return ret;
    }

    /**
     * Ordinals index rectBounds: X, Y, WIDTH, HEIGHT.
     */
    private enum RectIndex {
        X,
        Y,
        WIDTH,
        HEIGHT
    }

    /**
     * Shared by every engine of this service. It holds all zeros until the first drawPicture, so
     * before then hitTest only matches the point (0,0).
     */
    private float[] rectBounds = new float[4];

    class TriggerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null) {
                Slog.i(getLogTag(), "intent.getAction() = " + intent.getAction());
                if ("android.wallpaper.trigger_monitor_service".equals(intent.getAction())) {
                    // Without a tunnel the broadcast is ignored. With one, it dispatches the
                    // stored default class, writes the interlude service entry through LWProvider
                    // and stops the service.
                    if (wallpaperTunnel != null) {
                        String trigger = LWProvider.getDefaultServiceClass(getBaseContext());

                        Slog.i(getLogTag(), "[interlude]trigger:" + trigger);
                        wallpaperTunnel.dispatchTrigger(trigger);
                        LWProvider.setServiceClass(getBaseContext(), "", "IWP_INTERLUDE_SERVICE");
                        stopSelf();
                    }
                }
            }
        }
    }

    class InterludeEngine extends Engine {

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);

            String launchMode = LWProvider.getLaunchMode(getBaseContext());

            if("IWP_LAUNCH".equals(launchMode)) {
                // Touch events are only needed in launch mode, where a tap on the icon starts the
                // landing page.
                this.setTouchEventsEnabled(true);
            } else {
                this.setTouchEventsEnabled(false);
            }
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // Removes launchTask only if it is still queued; a run that has already started, such
            // as one waiting for a process to exit, goes on.
            handler.removeCallbacks(launchTask);
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
        }

        @Override
        public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset) {
        }

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            super.onSurfaceCreated(holder);
            // Posted on every surface creation, so a recreated surface runs the task again and
            // redraws the picture.
            handler.post(launchTask);
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);
        }

        @Override
        public void onTouchEvent(MotionEvent event) {
            super.onTouchEvent(event);
            String launchMode = LWProvider.getLaunchMode(getBaseContext());
            // The mode is read again on each touch. Only an ACTION_UP that lands inside the icon's
            // bounds starts the activity.
            if(!TextUtils.isEmpty(launchMode) && launchMode.equals("IWP_LAUNCH")) {
                // send the launch intent to iwp
                if(event.getAction() == MotionEvent.ACTION_UP && hitTest(event.getX(), event.getY())) {
                    Intent intent = new Intent(launchAction);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    InterludeWallpaper.this.startActivity(intent);
                }
            }
        }

        /**
         * All four edges are inclusive. Example: X 360 with WIDTH 360 accepts any x from 360 to
         * 720.
         */
        private boolean hitTest(float x, float y) {
            boolean ret = false;

            if(x >= rectBounds[RectIndex.X.ordinal()] &&
                    x <= rectBounds[RectIndex.X.ordinal()] + rectBounds[RectIndex.WIDTH.ordinal()] &&
                    y >= rectBounds[RectIndex.Y.ordinal()] &&
                    y <= rectBounds[RectIndex.Y.ordinal()] + rectBounds[RectIndex.HEIGHT.ordinal()]) {
                ret = true;
            }

            return ret;
        }

        private final Runnable launchTask = new Runnable() {
            @Override
            public void run() {
                Context context = getBaseContext();
                String launchMode = LWProvider.getLaunchMode(context);
                if ("IWP_LAUNCH".equals(launchMode)) {
                    // send back the intent
                    String toastMsg = getBaseContext().getResources().getString(IwpResources.StringResources.interlude_launch_iwp);
                    drawPicture(toastMsg);

                    Intent intent = new Intent(launchAction);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } else {
                    String activeService = LWProvider.getServiceClass(context, "IWP_SERVICE");
                    // Only runs the handover when LWProvider reports this class as the active
                    // "IWP_SERVICE"; otherwise the service stops at once.
                    if (InterludeWallpaper.class.getCanonicalName().equals(activeService)) {
                        // draw the picture
                        drawPicture(null);

                        // Blocks launchThread for up to about 15 seconds; the main thread stays
                        // free.
                        waitForProcessExit();

                        String serviceCls = LWProvider.getServiceClass(context, "IWP_INTERLUDE_SERVICE");
                        // With no interlude service stored, or no tunnel yet to send the trigger
                        // through, the service keeps running and keeps showing the picture.
                        if (!TextUtils.isEmpty(serviceCls) && wallpaperTunnel != null) {
                            LWProvider.setDefaultServiceClass(context, serviceCls);

                            Slog.i(getLogTag(), "serviceCls:" + serviceCls);

                            wallpaperTunnel.dispatchTrigger(LWProvider.getDefaultServiceClass(getBaseContext()));

                            // stop Interlude
                            stopSelf();
                        }
                    } else {
                        Slog.i(getLogTag(), "No need Interlude stopSelf");
                        stopSelf();
                    }
                }
            }
        };

        private int[] getScreenSize() {
            WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
            Display dis = wm.getDefaultDisplay();
            DisplayMetrics dm = new DisplayMetrics();
            dis.getMetrics(dm);

            Slog.d(getLogTag(), "w:" + dm.widthPixels + " h:" + dm.heightPixels);

            return new int[] {dm.widthPixels, dm.heightPixels};
        }

        // waits (up to 15 seconds) until the process with the stored pid no longer uses private memory
        private void waitForProcessExit() {
            // Start time for the total wait, logged at the end.
            final long atTime = SystemClock.elapsedRealtime();

            String pidStr = LWProvider.getReleasedPid(getBaseContext());
            if(TextUtils.isEmpty(pidStr)) {
                Slog.i(getLogTag(), "return isEmpty pid:" + pidStr);
                return;
            }
            // Throws NumberFormatException if the stored pid is not a number; nothing in this
            // method catches it.
            Integer pid = Integer.valueOf(pidStr);
            Slog.i(getLogTag(), "pid:" + pid);
            // usage starts above zero and loop at 15. Each pass that still sees usage sleeps 1 s
            // and counts down, so the loop ends when usage reads 0 or after 15 sleeps.
            long usage = 1;
            int loop = 15;
            do {
                if (pidStr != null) {
                    usage = getMemoryUsage(getBaseContext(), pid);
                }
                if (usage > 0) {
                    try {
                        Thread.sleep(1*1000);
                    } catch (Throwable ignore) { }
                    loop--;
                }
            } while (usage > 0 && loop > 0);
            final long restartTime = SystemClock.elapsedRealtime() - atTime;
            Slog.d(getLogTag(), "restart 2 -> "+usage+" in "+restartTime+" ms");
        }

        /**
         * Returns the first entry's total private dirty memory. Any exception leaves it at 0,
         * which the wait loop takes to mean the process has gone.
         */
        private long getMemoryUsage(Context context, int pid) {
            int[] mypid = {pid};
            long usage = 0;
            try {
                ActivityManager am = (ActivityManager) context
                        .getSystemService(Context.ACTIVITY_SERVICE);
                Debug.MemoryInfo[] memInfo = am.getProcessMemoryInfo(mypid);
                // calculate ram usage of target application
                usage = memInfo[0].getTotalPrivateDirty();
                Slog.d(getLogTag(), "memory usage: " + memInfo[0].getTotalPrivateDirty() + "/" + memInfo[0].getTotalPss() + "/" + memInfo[0].getTotalSharedDirty() + "/" + usage);
            } catch (Throwable e) {

            }
            return usage;
        }

        private void drawPicture(String toastMsg) {
            StringBuilder pictureMessage = new StringBuilder();
            pictureMessage.append("[drawPicture]");

            // The waiting text is the default; a non-empty toastMsg replaces it.
            String textStr = getBaseContext().getResources().getString(IwpResources.StringResources.interlude_waiting);

            if(!TextUtils.isEmpty(toastMsg)) {
                textStr = toastMsg;
            }
            pictureMessage.append(" text:" + textStr);

            // draw the picture
            Bitmap bitmap = BitmapFactory.decodeResource(getBaseContext().getResources(), IwpResources.DrawableResources.ovoy_icon_01);

            int[] screenSize = getScreenSize();

            // 1. scale the bitmap to a third of the screen width
            Integer screenWidth = screenSize[0];
            Integer screenHeight = screenSize[1];
            // screenWidth / 3 is integer division. Example: a 1080-wide screen gives 360, so a
            // 192×192 bitmap gets ratio 1.875 and is scaled to 360×360.
            float targetWidth = screenWidth / 3;
            int bitmapWidth = bitmap.getWidth();
            int bitmapHeight = bitmap.getHeight();
            float scaleRatio = targetWidth / (float) bitmapWidth;
            int drawableWidth = (int) ((float) bitmapWidth * scaleRatio);
            int drawableHeight = (int) (bitmapHeight * scaleRatio);

            pictureMessage.append(" \novoy (o_w:" + bitmapWidth + " o_h:" + bitmapHeight + ") ratio:" + scaleRatio + " -> (s_w:" + drawableWidth + " s_h:" + drawableHeight + ")");

            Bitmap drawable = Bitmap.createScaledBitmap(bitmap, drawableWidth, drawableHeight, true);

            // 2. calculate the center of the X,Y
            // ================================================
            int drawableX = (screenWidth - drawableWidth) / 2;
            BitmapText textBitmapMaker = new BitmapText(textStr, new int[]{0, 0, 0});
            Bitmap textBitmap = textBitmapMaker.getBitmap();
            // For text view: textX is the left position.
            int textX = (screenWidth - textBitmap.getWidth()) / 2;
            // ================================================

            int margin = (drawableHeight / 4);
            int drawableY = (screenHeight - (drawableHeight + margin + textBitmap.getHeight())) / 2;
            int textY = drawableY + drawableHeight + margin;
            pictureMessage.append(" \nposition:(" + drawableX + "," + drawableY + ")");
            pictureMessage.append(" text position:(" + textX + "," + textY + ")");

            // Only the icon's rectangle is stored, so hitTest ignores taps on the text.
            rectBounds[RectIndex.X.ordinal()] = drawableX;
            rectBounds[RectIndex.Y.ordinal()] = drawableY;
            rectBounds[RectIndex.WIDTH.ordinal()] = drawableWidth;
            rectBounds[RectIndex.HEIGHT.ordinal()] = drawableHeight;

            Slog.i(getLogTag(), pictureMessage.toString());

            Canvas c = null;
            SurfaceHolder holder = getSurfaceHolder();

            try {
                // Tries three ways to get a canvas: the whole holder, the holder with a
                // screen-sized rect, then the Surface directly if it is valid. If all fail nothing
                // is drawn, but rectBounds is already updated.
                c = holder.lockCanvas();

                if(c == null) {
                    c = holder.lockCanvas(new Rect(0,0,screenWidth,screenHeight));
                    Slog.i(getLogTag(), " try lock Canvas c 1:" + c);
                }

                if(c == null && holder.getSurface().isValid()) {
                    c = holder.getSurface().lockCanvas(new Rect(0,0,screenWidth,screenHeight));
                    Slog.i(getLogTag(), " try lock Canvas c 2:" + c);
                }
                Slog.i(getLogTag(), "c:" + c);
                if (c != null) {
                    c.drawColor(Color.rgb(0xF5, 0xF3, 0xE6));
                    c.drawBitmap(drawable, drawableX, drawableY, null);
                    // draw text
                    c.drawBitmap(textBitmap, textX, textY, null);
                }
            } finally {
                // Unlocks only a canvas that was actually obtained, and does so even if drawing
                // throws.
                if (c != null) {
                    holder.unlockCanvasAndPost(c);
                }
            }
        }
    }

    private static String getLogTag() {
        return InterludeWallpaper.class.getSimpleName();
    }
}
