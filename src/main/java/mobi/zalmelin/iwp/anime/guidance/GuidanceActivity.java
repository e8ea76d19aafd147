/*
 * Shows an anime-wallpaper guide by running a short chain of checks as messages on a private
 * HandlerThread. onStart posts the tips check. Each route method reads its state and posts the
 * next message id it was given, ending either at msgShowGuide or at msgFinish. msgShowGuide puts a
 * GuidanceFragment built from the current static wallpaper into the layout. A saved copy of the
 * background image is tracked by its file path under the key BACKGROUND in the WALLPAPER
 * preferences; the save methods write it, clearBackground empties it, and onDestroy reports it to
 * analytics.
 */
package mobi.zalmelin.iwp.anime.guidance;

import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import java.io.File;

import mobi.zalmelin.common_module.utils.Slog;
import mobi.zalmelin.iwp.R;
import mobi.zalmelin.iwp.util.BitmapUtils;
import mobi.zalmelin.iwp.utils.DeviceSupportChecker;
import mobi.zalmelin.iwpbn.sdk.config.EventBundles;

public class GuidanceActivity extends FragmentActivity {
    private GuidanceFragment guideFragment;

    /**
     * Message ids for the step chain. They are final and set from constants, so they can serve as
     * case labels in handleMessage.
     */
    private final int msgStart = 1;
    private final int msgCheckTips = 2;
    private final int msgCheckWallpaper = 3;
    private final int msgShowGuide = 4;
    private final int msgFinish = 5;
    private HandlerThread handlerThread;
    private Handler handler;

    private String getLogTag()
    {
        return "GuidanceActivity";
    }

    /**
     * Builds the handler once, on handlerThread's looper, so every step below runs off the main
     * thread, one at a time and in posting order. The thread must already be started.
     */
    private void initHandler()
    {
        if(handler != null) return;
        // handler
        handler = new Handler(handlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                Slog.i(getLogTag(), "msg.what:"+msg.what+" msg:"+msg.what);
                switch (msg.what) {
                    case msgStart: {
                        // handle device support
                        routeByDeviceSupport(msgCheckTips, msgFinish);
                        } break;
                    // If the tips were already shown, the activity just finishes; otherwise the
                    // wallpaper is checked next.
                    case msgCheckTips: {
                        // handle tips shown
                        routeByTipsShown(msgCheckWallpaper, msgFinish);

                        } break;
                    // The first argument is posted when a live wallpaper is set, so a live
                    // wallpaper finishes the activity and a static one leads to the guide.
                    case msgCheckWallpaper: {
                        // handle wallpaper state
                        routeByWallpaperState(msgFinish, msgShowGuide);

                    } break;

                    case msgShowGuide: {
                        // show
                        showGuideFragment();
                    } break;

                    case msgFinish: {
                        // finish the activity
                        finish();
                    } break;
                }
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // init the handler
        handlerThread = new HandlerThread("HandlerThread");
        // The thread is started before initHandler because getLooper returns null for a thread
        // that is not alive.
        handlerThread.start();
        initHandler();

        setContentView(R.layout.guidance_main);

    }

    @Override
    protected void onStart() {
        // Each onStart begins the chain again at the tips check, so coming back to the activity
        // repeats the checks.
        super.onStart();

        // send msg
        sendMessage(msgCheckTips);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        updateOobeProperty();

        if(null != handlerThread)
        {
            // quitSafely lets messages that are already due run before the looper stops. Nulling
            // handler afterwards makes sendMessage drop any later posts.
            handlerThread.quitSafely();
            handlerThread = null;
        }
        handler = null;
        GuidanceFragment.release();
    }

    /**
     * Sets the user property keep_original_background_oobe to true only when a background path is
     * still stored. For example, it is true after saveBackgroundBitmap with no later
     * clearBackground, and false after clearBackground.
     */
    private void updateOobeProperty() {
        String backgroundImagePath = getSharedPreferences("WALLPAPER", MODE_PRIVATE).getString("BACKGROUND", "");
        com.google.firebase.analytics.FirebaseAnalytics analytics = com.google.firebase.analytics.FirebaseAnalytics.getInstance(this);
        analytics.setUserProperty("keep_original_background_oobe",
                EventBundles.fromBoolean(!TextUtils.isEmpty(backgroundImagePath)));
    }

    private void routeByDeviceSupport(int msgIdWhenSupport, int msgIdWhenNotSupport)
    {
        if(DeviceSupportChecker.isSupported(GuidanceActivity.this))
        {
            sendMessage(msgIdWhenSupport);
        }
        else
        {
            sendMessage(msgIdWhenNotSupport);
        }
    }

    private void routeByTipsShown(int msgIdWhenNotShown, int msgIdWhenShown)
    {
        boolean hasShownTips = getSharedPreferences("WALLPAPER", MODE_PRIVATE)
                .getBoolean("has_show_anime_tips",false);
        if(hasShownTips)
        {
            sendMessage(msgIdWhenShown);
        }
        else
        {
            sendMessage(msgIdWhenNotShown);
        }
    }

    private void routeByWallpaperState(int msgWhenLiveWallpaper, int msgWhenNoLiveWallpaper)
    {
        final WallpaperManager wallpaperManager = WallpaperManager.getInstance(GuidanceActivity.this);

        // a null WallpaperInfo means no live wallpaper is set
        final WallpaperInfo wallpaperInfo = wallpaperManager.getWallpaperInfo();
        if (wallpaperInfo == null) {
            // The drawable is fetched only for a static wallpaper. It is kept for
            // showGuideFragment, which runs later on the same thread once msgShowGuide is handled.
            wallpaperDrawable = wallpaperManager.getDrawable();
            sendMessage(msgWhenNoLiveWallpaper);
        } else  {
            // With a live wallpaper, any saved background copy is deleted and its stored path is
            // emptied before the activity finishes.
            clearBackground();
            wallpaperDrawable = null;
            sendMessage(msgWhenLiveWallpaper);
        }
    }


    /**
     * Written by routeByWallpaperState and read by showGuideFragment. Both run on the handler
     * thread, and the write comes before the post of msgShowGuide.
     */
    private Drawable wallpaperDrawable = null;

    /**
     * Both save methods write under the fixed name background_image.jpg, so a new save replaces
     * the old file. They store the path from getFileStreamPath for that name under BACKGROUND. A
     * null input changes nothing.
     */
    public void saveBackgroundBitmap(Bitmap bm) {
        if (bm != null) {
            BitmapUtils.saveBitmap(GuidanceActivity.this, bm,
                    "background_image.jpg");
            String targetPath = getFileStreamPath("background_image.jpg").getPath();
            Slog.i(getLogTag(), "[setBackground][B]targetPath:" + targetPath);
            if (!TextUtils.isEmpty(targetPath)) {
                getSharedPreferences("WALLPAPER", MODE_PRIVATE).edit().putString("BACKGROUND", targetPath).apply();
            }
        }
    }

    public void saveBackgroundDrawable(Drawable drawable) {
        if (drawable != null) {
            // The drawable is first rendered into a bitmap; the rest is the same as
            // saveBackgroundBitmap.
            Bitmap bm = BitmapUtils.drawableToBitmap(drawable);
            BitmapUtils.saveBitmap(GuidanceActivity.this, bm,
                    "background_image.jpg");
            String targetPath = getFileStreamPath("background_image.jpg").getPath();
            Slog.i(getLogTag(), "[setBackground][D]targetPath:" + targetPath);
            if (!TextUtils.isEmpty(targetPath)) {
                getSharedPreferences("WALLPAPER", MODE_PRIVATE).edit().putString("BACKGROUND", targetPath).apply();
            }
        }
    }

    public void clearBackground() {
        String oldBackgroundPath = getSharedPreferences("WALLPAPER", MODE_PRIVATE).
                getString("BACKGROUND", "");
        Slog.i(getLogTag(), "[clearBackground]background_path:"+oldBackgroundPath);
        // An empty stored path means nothing was saved, so no file is touched. Otherwise the key
        // is reset to empty even if the delete failed.
        if (!TextUtils.isEmpty(oldBackgroundPath)) {
            deleteBackgroundFile(oldBackgroundPath);
            getSharedPreferences("WALLPAPER", MODE_PRIVATE).edit().putString("BACKGROUND", "").apply();
        }
    }

    private void deleteBackgroundFile(String backgroundPath){
        if (!TextUtils.isEmpty(backgroundPath)) {
            // Exceptions are printed and swallowed, and delete's boolean result is not checked, so
            // clearBackground goes on either way.
            try {
                File file = new File(backgroundPath);
                if(file.exists()) {
                    file.delete();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void showGuideFragment()
    {
        // wallpaperDrawable is null unless routeByWallpaperState has just found a static
        // wallpaper.
        guideFragment = GuidanceFragment.newInstance(GuidanceActivity.this,wallpaperDrawable);
        // The chain may end after the activity was stopped and its state saved.
        getSupportFragmentManager().beginTransaction().replace(R.id.guideframeLayout,guideFragment,GuidanceFragment.class.getSimpleName()).commitAllowingStateLoss();
    }

    /**
     * Once onDestroy has cleared handler, posts are dropped silently instead of throwing. The field
     * is read once, as onDestroy clears it on another thread.
     */
    private void sendMessage(int what)
    {
        Handler stepHandler = handler;
        if(stepHandler != null) stepHandler.sendEmptyMessage(what);
    }
}
