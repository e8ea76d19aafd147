package mobi.zalmelin.iwp.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;

/**
 * Whether the app may read the pictures the user picks.
 */
public class FileAccessChecker {

    /**
     * True when storage read access is granted; below API 23 it was granted at install.
     */
    public static boolean hasFileAccess(Context context) {
        return Build.VERSION.SDK_INT < 23 || ContextCompat.checkSelfPermission(context,
                "android.permission.READ_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED;
    }
}
