package mobi.zalmelin.iwp.detailview;

import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.service.wallpaper.WallpaperService;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric 4.18.1's own WallpaperManager shadow names an API 36 class, so on sdk 35 the
 * WallpaperManager class cannot load; this shadow takes its place and reports the live wallpaper
 * that a test sets as running (none by default).
 */
@Implements(WallpaperManager.class)
public class ShadowLiveWallpaperManager {
    private static ComponentName running;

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
}
