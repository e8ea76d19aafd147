package mobi.zalmelin.common_module.utils;

import android.util.Log;

/**
 * Easy access to log for a print.
 */
public class Slog {
    /**
     * Tag for overloads that take no tag. The tagged overloads log under "IWP_" plus the given
     * tag, so "Net" becomes "IWP_Net".
     */
    public static final String TAG = "IWP";

    /**
     * log verbose message
     * 
     * @param tag
     *            TAG instance
     * @param msg
     *            message
     */
    public static int v(String tag, String msg) {
        // Returns 0 when AppConfig.enabled is off; otherwise returns the result of Log.v.
        int ret = 0;
        if (AppConfig.enabled) {
            String nameTag = "IWP" + "_" + tag;
            ret = Log.v(nameTag, msg);
        }
        return ret;
    }

    /**
     * log verbose message
     * 
     * @param msg
     *            The message
     * @param args
     *            The arguments
     */
    public static void v(String msg, Object... args) {
        if (AppConfig.enabled) {
            // The message is formatted only when arguments are given. A message with a literal '%'
            // and no arguments is logged as is instead of going through String.format.
            if (args == null || args.length == 0) {
                Log.v(TAG, msg);
            } else {
                Log.v(TAG, String.format(msg, args));
            }
        }
    }

    /**
     * Debug message under the shared tag, emitted only when AppConfig.enabled is set.
     */
    public static void d(String msg, Object... args) {
        if (AppConfig.enabled) {
            if (args == null || args.length == 0) {
                Log.d(TAG, msg);
            } else {
                Log.d(TAG, String.format(msg, args));
            }
        }
    }

    /**
     * log verbose message
     * 
     * @param tag
     *            Log TAG instance
     * @param msg
     *            The message
     * @param args
     *            The arguments
     */
    public static void v(String tag, String msg, Object... args) {
        if (AppConfig.enabled) {
            String nameTag = "IWP" + "_" + tag;
            if (args == null || args.length == 0) {
                Log.v(nameTag, msg);
            } else {
                Log.v(nameTag, String.format(msg, args));
            }
        }
    }

    /**
     * log debug message
     * 
     * @param tag
     *            Log TAG instance
     * @param msg
     *            The message
     */
    public static int d(String tag, String msg) {
        int ret = 0;
        if (AppConfig.enabled) {
            String nameTag = "IWP" + "_" + tag;
            ret = Log.d(nameTag, msg);
        }
        return ret;
    }

    /**
     * log debug message
     * 
     * @param tag
     *            Log TAG instance
     * @param msg
     *            The message
     * @param tr
     *            Throwable
     */
    public static int d(String tag, String msg, Throwable tr) {
        int ret = 0;
        if (AppConfig.enabled) {
            String nameTag = "IWP" + "_" + tag;
            ret = Log.d(nameTag, msg, tr);
        }
        return ret;
    }

    /**
     * log information message
     * 
     * @param tag
     *            Log TAG instance
     * @param msg
     *            The message
     */
    public static int i(String tag, String msg) {
        int ret = 0;
        if (AppConfig.enabled) {
            String nameTag = "IWP" + "_" + tag;
            ret = Log.i(nameTag, msg);
        }
        return ret;
    }

    public static void i(String msg, Object... args) {
        if (AppConfig.enabled) {
            if (args == null || args.length == 0) {
                Log.i(TAG, msg);
            } else {
                Log.i(TAG, String.format(msg, args));
            }
        }
    }

    /**
     * log information message
     * 
     * @param tag
     *            Log TAG instance
     * @param msg
     *            The message
     * @param args
     *            The arguments
     */
    public static void i(String tag, String msg, Object... args) {
        if (AppConfig.enabled) {
            String nameTag = "IWP" + "_" + tag;
            if (args == null || args.length == 0) {
                Log.i(nameTag, msg);
            } else {
                Log.i(nameTag, String.format(msg, args));
            }
        }
    }

    /**
     * log warning message
     * 
     * @param tag
     *            Log TAG instance
     * @param msg
     *            The message
     */
    public static int w(String tag, String msg) {
        // Warnings and errors skip the AppConfig.enabled check and are always logged.
        String nameTag = "IWP" + "_" + tag;
        return Log.w(nameTag, msg);
    }

    /**
     * log error message
     * 
     * @param tag
     *            Log TAG instance
     * @param msg
     *            The message
     */
    public static int e(String tag, String msg) {
        String nameTag = "IWP" + "_" + tag;
        return Log.e(nameTag, msg);
    }

    /**
     * Error message under the shared tag, not gated by AppConfig.enabled.
     */
    public static void e(String msg, Object... args) {
        if (args == null || args.length == 0) {
            Log.e(TAG, msg);
        } else {
            Log.e(TAG, String.format(msg, args));
        }
    }

    /**
     * log error message
     * 
     * @param tag
     *            Log TAG instance
     * @param msg
     *            The message
     * @param args
     *            The arguments
     */
    public static void e(String tag, String msg, Object... args) {
        String nameTag = "IWP" + "_" + tag;
        if (args == null || args.length == 0) {
            Log.e(nameTag, msg);
        } else {
            Log.e(nameTag, String.format(msg, args));
        }
    }

    /**
     * log error message
     * 
     * @param tag
     *            Log TAG instance
     * @param msg
     *            The message
     * @param tr
     *            Throwable
     */
    public static int e(String tag, String msg, Throwable tr) {
        String nameTag = "IWP" + "_" + tag;
        return Log.e(nameTag, msg, tr);
    }

    /**
     * log error message
     * 
     * @param msg
     *            The message
     * @param e
     *            The exception
     */
    public static void e(String msg, Exception e) {

        // Logged under the shared tag.
        Log.e(TAG, msg, e);
    }

    /**
     * log error message
     * 
     * @param tag
     *            Log TAG instance
     * @param msg
     *            The message
     * @param e
     *            The exception
     */
    public static void e(String tag, String msg, Exception e) {
        String nameTag = "IWP" + "_" + tag;
        Log.e(nameTag, msg, e);
    }

    /**
     * log warning message
     * 
     * @param tag
     *            Log TAG instance
     * @param msg
     *            The message
     * @param tr
     *            Throwable
     */
    public static int w(String tag, String msg, Throwable tr) {
        String nameTag = "IWP" + "_" + tag;
        return Log.w(nameTag, msg, tr);
    }

    /**
     * log failure message
     * 
     * @param msg
     *            The message
     * @param args
     *            The argument
     */
    public static void wtf(String msg, Object... args) {
        // Not gated by AppConfig.enabled.
        if (args == null || args.length == 0) {
            Log.wtf(TAG, msg);
        } else {
            Log.wtf(TAG, String.format(msg, args));
        }
    }

    /**
     * log debug message in sensitive situation
     * 
     * @param tag
     *            Log TAG instance
     * @param msg
     *            The message
     */
    public static int sensitive(String tag, String msg) {
        // Behaves like d(String, String): logged at debug level, only when AppConfig.enabled is
        // set.
        int ret = 0;
        if (AppConfig.enabled) {
            String nameTag = "IWP" + "_" + tag;
            ret = Log.d(nameTag, msg);
        }
        return ret;
    }
}
