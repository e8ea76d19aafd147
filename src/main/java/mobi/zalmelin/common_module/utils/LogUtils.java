/*
 * Thin wrappers over android.util.Log that prefix every tag with IWP_ and return Log's result.
 * Verbose and debug output is written only while AppConfig.enabled is true, and those calls
 * otherwise return 0; info, warning and error are always written.
 */
package mobi.zalmelin.common_module.utils;

import android.util.Log;

@SuppressWarnings("unused")
public class LogUtils {

    /**
     * The tag becomes IWP_ plus the given tag, for example IWP_FileUtils.
     */
    public static int logVerbose(String tag, String msg) {
        int result = 0;
        if (AppConfig.enabled) {
            result = Log.v("IWP_" + tag, msg);
        }
        return result;
    }

    public static int logDebug(String tag, String msg) {
        int result = 0;
        if (AppConfig.enabled) {
            result = Log.d("IWP_" + tag, msg);
        }
        return result;
    }

    public static int logDebug(String tag, String msg, Throwable throwable) {
        int result = 0;
        if (AppConfig.enabled) {
            result = Log.d("IWP_" + tag, msg, throwable);
        }
        return result;
    }

    public static int logInfo(String tag, String msg) {
        return Log.i("IWP_" + tag, msg);
    }

    public static int logInfo(String tag, String msg, Throwable throwable) {
        return Log.i("IWP_" + tag, msg, throwable);
    }

    public static int logWarning(String tag, String msg) {
        return Log.w("IWP_" + tag, msg);
    }

    public static int logError(String tag, String msg) {
        return Log.e("IWP_" + tag, msg);
    }

    public static int logError(String tag, String msg, Throwable throwable) {
        return Log.e("IWP_" + tag, msg, throwable);
    }

    public static int logWarning(String tag, String msg, Throwable throwable) {
        return Log.w("IWP_" + tag, msg, throwable);
    }

}
