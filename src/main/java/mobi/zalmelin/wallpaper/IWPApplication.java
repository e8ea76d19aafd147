/*
 * Process-wide setup that runs once per app process. It stores the singleton and sets
 * AppConfig.enabled from the package's debug flag. In every process whose name lacks "popup" it
 * starts Firebase, the backend manager with prefix "v1" and remote config. Realm gets a default
 * configuration in every process, the "popup" one included.
 */
package mobi.zalmelin.wallpaper;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.google.firebase.FirebaseApp;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import mobi.zalmelin.common_module.utils.AppConfig;
import mobi.zalmelin.common_module.utils.LogUtils;
import mobi.zalmelin.iwpbn.sdk.IwpBackendMgr;
import mobi.zalmelin.iwpbn.sdk.config.RemoteConfigLoader;

public class IWPApplication extends Application {
    /**
     * Assigned in onCreate, so getInstance returns null until the application object has been
     * created.
     */
    private static IWPApplication instance;

    public static IWPApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        instance = this;
        // If reading the flags throws, isDebuggable falls back to true.
        AppConfig.enabled = isDebuggable(this);

        String processName = getProcessName(this);
        // An empty name, returned when no running process matches this pid, does not contain
        // "popup", so that case still gets the full initialization.
        if (!processName.contains("popup")) {
            LogUtils.logDebug("IWPApplication", "IWPApplication onCreate");
            LogUtils.logDebug("IWPApplication", "BuildConfig.DATABASE_TREE_PREFIX:v1");
            FirebaseApp.initializeApp(this);
            IwpBackendMgr.init(IWPApplication.this, "v1");
            RemoteConfigLoader.initRemoteConfig();
        }

        Realm.init(this);
        RealmConfiguration config = new RealmConfiguration.Builder().build();
        Realm.setDefaultConfiguration(config);
    }

    private static String getProcessName(Context context) {
        int pid = android.os.Process.myPid();
        String processName = "";

        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        // Matches this process by pid; if no entry matches, the empty string from the declaration
        // is returned.
        for (ActivityManager.RunningAppProcessInfo process : manager.getRunningAppProcesses()) {
            if (process.pid == pid) {
                processName = process.processName;
                break;
            }
        }

        return processName;
    }

    public boolean isDebuggable(Context context) {
        boolean debuggable = true;
        try {
            ApplicationInfo appinfo = context.getApplicationInfo();
            // Only the FLAG_DEBUGGABLE bit of the manifest flags decides the result; all other
            // bits are masked away.
            debuggable = (0 != (appinfo.flags & ApplicationInfo.FLAG_DEBUGGABLE));
        } catch (Exception e) {
        }

        return debuggable;
    }
}
