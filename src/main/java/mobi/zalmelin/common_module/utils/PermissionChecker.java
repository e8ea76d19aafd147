package mobi.zalmelin.common_module.utils;

import android.app.Activity;
import android.os.Build;
import android.support.v4.content.ContextCompat;

/**
 * Runtime permissions.
 */
public class PermissionChecker {

    /**
     * True when the app may read media; otherwise asks for it, and the activity's
     * onRequestPermissionsResult gets the answer with this request code.
     */
    public static boolean checkMediaPermission(Activity activity, int requestCode) {
        String permission = "android.permission.READ_EXTERNAL_STORAGE";
        if (Build.VERSION.SDK_INT >= 23 && ContextCompat.checkSelfPermission(activity, permission) != 0) {
            activity.requestPermissions(new String[]{permission}, requestCode);
            return false;
        }
        return true;
    }
}
