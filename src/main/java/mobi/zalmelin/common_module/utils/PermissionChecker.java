package mobi.zalmelin.common_module.utils;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.ContextCompat;

/**
 * Runtime permissions.
 */
public class PermissionChecker {

    /**
     * True when the app may read and write storage; otherwise asks for both, and the activity's
     * onRequestPermissionsResult gets the answer with this request code.
     */
    public static boolean checkPermission(Activity activity, int requestCode) {
        return check(activity, requestCode, "android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE");
    }

    /**
     * True when the app may read media; otherwise asks for it, and the activity's
     * onRequestPermissionsResult gets the answer with this request code.
     */
    public static boolean checkMediaPermission(Activity activity, int requestCode) {
        return check(activity, requestCode, "android.permission.READ_EXTERNAL_STORAGE");
    }

    /**
     * Read access decides; below API 23 everything was granted at install.
     */
    private static boolean check(Activity activity, int requestCode, String... permissions) {
        if (Build.VERSION.SDK_INT >= 23 && ContextCompat.checkSelfPermission(activity, permissions[0]) != PackageManager.PERMISSION_GRANTED) {
            activity.requestPermissions(permissions, requestCode);
            return false;
        }
        return true;
    }

    /**
     * "/" and the last segment of the url's path, to append to a directory: e.g.
     * "http://host/bg/sea.jpg?v=2" gives "/sea.jpg".
     */
    public static String toFileName(String url) {
        String path = Uri.parse(url).getEncodedPath();
        return path.substring(path.lastIndexOf('/'));
    }
}
