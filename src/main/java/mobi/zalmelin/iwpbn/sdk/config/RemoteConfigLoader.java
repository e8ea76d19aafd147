package mobi.zalmelin.iwpbn.sdk.config;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import mobi.zalmelin.common_module.utils.LogUtils;
import mobi.zalmelin.iwpbn.sdk.IwpBackendMgr;
import mobi.zalmelin.iwpbn.sdk.R2;

public class RemoteConfigLoader {
    /**
     * Initiate our Remote Config service
     */
    public static void initRemoteConfig() {
        // Get Remote Config instance.
        final FirebaseRemoteConfig mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

        // Build the config settings from the backend's dev flag.
        FirebaseRemoteConfigSettings configSettings = null;
        // Exceptions are caught so the defaults and the fetch below still run; configSettings is
        // then null when passed on.
        try {
            configSettings = new FirebaseRemoteConfigSettings.Builder()
                    .setDeveloperModeEnabled(IwpBackendMgr.getInstance().isDev()).build();
        } catch (Exception e) {
            e.printStackTrace();
        }

        mFirebaseRemoteConfig.setConfigSettings(configSettings);

        // Set default Remote Config parameter values.
        mFirebaseRemoteConfig.setDefaults(R2.xml.remote_config_defaults);

        // Fetching the configuration values from the Remote Config service
        fetchRemoteConfig(mFirebaseRemoteConfig);
    }

    /**
     * This method will fetch Remote Config settings from the Firebase Remote Config server.
     *
     * @param remoteConfig Remote Config instance
     */
    public static void fetchRemoteConfig(final FirebaseRemoteConfig remoteConfig) {
        // The fetch is started only when this chained check is true; otherwise the method returns
        // without fetching or logging.
        boolean developerModeEnabled = remoteConfig.getInfo().getConfigSettings().isDeveloperModeEnabled();
        if (developerModeEnabled) {
            remoteConfig.fetch(0L).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                    if (task.isSuccessful()) {
                        LogUtils.logDebug("RemoteConfigUtils", "Fetch Succeeded");
                        // Runs only on the successful branch; a failed task is just logged and
                        // changes nothing here.
                        remoteConfig.activateFetched();
                    } else {
                        LogUtils.logDebug("RemoteConfigUtils", "Fetch Failed");
                    }
                }
            });
        }
    }
}
