package mobi.zalmelin.iwp.utils;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Whether the device offers the app live wallpapers.
 */
public class DeviceSupportChecker {

    /**
     * True when the device can show live wallpapers.
     */
    public static boolean isSupported(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LIVE_WALLPAPER);
    }
}
