package mobi.zalmelin.iwp;

import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.service.wallpaper.WallpaperService;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric 4.18.1's own WallpaperManager shadow names an API 36 class, so on sdk 35 the
 * WallpaperManager class cannot load; this shadow (robolectric.properties) takes its place. It
 * reports the live wallpaper that a test sets as running (none by default) and the device's static
 * wallpaper (a small grey picture by default).
 */
@Implements(WallpaperManager.class)
public class ShadowWallpaperManager {
    private static ComponentName running;
    public static Drawable wallpaper;

    static {
        reset();
    }

    /** Back to no live wallpaper and the grey picture; tests that change them call it after. */
    public static void reset() {
        running = null;
        Bitmap grey = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        grey.eraseColor(Color.GRAY);
        wallpaper = new BitmapDrawable(grey);
    }

    public static void setRunning(ComponentName component) {
        running = component;
    }

    @Implementation
    protected WallpaperInfo getWallpaperInfo() throws Exception {
        if (running == null) {
            return null;
        }
        Context context = RuntimeEnvironment.getApplication();
        Intent service = new Intent(WallpaperService.SERVICE_INTERFACE).setComponent(running);
        return new WallpaperInfo(context, context.getPackageManager().resolveService(service, PackageManager.GET_META_DATA));
    }

    @Implementation
    protected Drawable getDrawable() {
        return wallpaper;
    }
}
