package mobi.zalmelin.iwp.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import mobi.zalmelin.iwp.util.NetworkUtils;

/**
 * What the device offers the app: live wallpapers and a network.
 */
public class DeviceSupportChecker {

    /**
     * True when the device can show live wallpapers.
     */
    public static boolean isSupported(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LIVE_WALLPAPER);
    }

    public static boolean isNetworkAvailable(Context context) {
        return NetworkUtils.isNetworkAvailable(context);
    }
}
