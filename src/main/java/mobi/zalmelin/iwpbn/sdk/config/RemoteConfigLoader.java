package mobi.zalmelin.iwpbn.sdk.config;

import com.google.android.gms.g.e_2;
import com.google.firebase.c.f_2;

import mobi.zalmelin.common_module.utils.LogUtils;
import mobi.zalmelin.iwpbn.sdk.IwpBackendMgr;
import mobi.zalmelin.iwpbn.sdk.R2;

public class RemoteConfigLoader {
    /**
     * Initiate our Remote Config service
     */
    public static void initRemoteConfig() {
        // Get Remote Config instance.
        final com.google.firebase.c.a_2 mFirebaseRemoteConfig = com.google.firebase.c.a_2.a();

        // Build the config settings from the backend's dev flag.
        f_2 configSettings = null;
        // Exceptions are caught so the defaults and the fetch below still run; configSettings is
        // then null when passed on.
        try {
            configSettings = new f_2.a_2()
                    .a(IwpBackendMgr.getInstance().isDev()).a();
        } catch (Exception e) {
            e.printStackTrace();
        }

        mFirebaseRemoteConfig.a(configSettings);

        // Set default Remote Config parameter values.
        mFirebaseRemoteConfig.a(R2.xml.remote_config_defaults);

        // Fetching the configuration values from the Remote Config service
        fetchRemoteConfig(mFirebaseRemoteConfig);
    }

    /**
     * This method will fetch Remote Config settings from the Firebase Remote Config server.
     *
     * @param remoteConfig Remote Config instance
     */
    public static void fetchRemoteConfig(final com.google.firebase.c.a_2 remoteConfig) {
        // The fetch is started only when this chained check is true; otherwise the method returns
        // without fetching or logging.
        boolean fetchSuccess = remoteConfig.c().a().a();
        if (fetchSuccess) {
            remoteConfig.a(0L).a(new com.google.android.gms.g.a_2<Void>() {
                @Override
                public void a(e_2<Void> task) {
                    if (task.a()) {
                        LogUtils.logDebug("RemoteConfigUtils", "Fetch Succeeded");
                        // Runs only on the successful branch; a failed task is just logged and
                        // changes nothing here.
                        remoteConfig.b();
                    } else {
                        LogUtils.logDebug("RemoteConfigUtils", "Fetch Failed");
                    }
                }
            });
        }
    }
}
