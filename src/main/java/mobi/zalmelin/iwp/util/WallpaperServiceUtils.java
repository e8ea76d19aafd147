/*
 * Reports whether this app's live wallpaper is the one currently set, and opens the system
 * live-wallpaper screen preselected on WallpaperProviderService.
 */
package mobi.zalmelin.iwp.util;

import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import mobi.zalmelin.wallpaper.SpineClassFinder;
import mobi.zalmelin.wallpaper.WallpaperProviderService;

public class WallpaperServiceUtils {

    private static String TAG = "ServiceUtils";

    public static boolean isLiveWallpaperActive (Context context) {

        WallpaperManager wallpaperManager = WallpaperManager.getInstance(context);
        boolean isActive = false;
        WallpaperInfo wallpaperInfo = wallpaperManager.getWallpaperInfo();

        String liveWallpaperClassName = new SpineClassFinder().findWallpaperProviderClassName();

        // The wallpaper counts as active when the current wallpaper's service name equals either
        // WallpaperProviderService's canonical name or the class name from SpineClassFinder. A
        // static image wallpaper has no WallpaperInfo, so it gives false.
        if (wallpaperInfo != null && wallpaperInfo.getServiceName() != null &&
                (WallpaperProviderService.class.getCanonicalName().equals(wallpaperInfo.getServiceName())
                        || liveWallpaperClassName.equals(wallpaperInfo.getServiceName()))) {
            isActive = true;
        }

        return isActive;
    }

    public static void openLiveWallpaperPicker (Context context) {
        Intent intent = new Intent();
        intent.setAction(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
        // This extra makes the system open straight on this app's wallpaper service instead of the
        // full list of live wallpapers.
        intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
                new ComponentName(context, WallpaperProviderService.class));
        context.startActivity(intent);
    }
}
