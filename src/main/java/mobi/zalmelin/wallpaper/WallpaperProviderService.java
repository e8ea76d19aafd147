/*
 * Configures the service tunnel for this wallpaper. It exports itself, names LiveWallpaperService
 * as the default service and "IWP_SERVICE" as the preference key for the chosen service class.
 * ServiceEventListener, created in LiveWallpaperService.onStartCommand, turns remote out-of-memory
 * and error-recovery callbacks into Firebase Analytics events tagged with the current model name.
 */
package mobi.zalmelin.wallpaper;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.analytics.FirebaseAnalytics;

import mobi.zalmelin.common_module.utils.FileUtils;
import mobi.zalmelin.common_module.utils.LogUtils;
import mobi.zalmelin.iwpbn.sdk.config.EventBundles;

import org.zalmelin.iwp_util.client.PassThroughTunnel;
import org.zalmelin.iwp_util.client.ServiceTunnel;

/*
 * How to make a tunnel:
 *
 * public class WallpaperProviderService extends ServiceTunnel
 */
public class WallpaperProviderService extends ServiceTunnel {
    private static final boolean DEVELOPMENT_DEBUG = false;

    @Override
    public Object getExportedServiceInstance() {
        return this;
    }

    @Override
    public Class getDefaultServiceClass() {
        return LiveWallpaperService.class;
    }

    @Override
    public String getServiceClassFromPreference() {
        return "IWP_SERVICE";
    }

    private static String useLogTag() {
        return LiveWallpaperService.TAG;
    }

    /**
     * With no stored avatar, the name is the folder of the bundled default model. Otherwise it is
     * the FileUtils base name of the file name in the stored value that contains "model.json".
     */
    private static String getCurrentModelName(Context context) {
        SharedPreferences mSettings = context.getSharedPreferences("WALLPAPER", Context.MODE_PRIVATE);
        String avatar = mSettings.getString("AVATAR", null);

        final String AVATAR_FILE_NAME = "graychan/graychan.model.json";
        // The first '/' in "graychan/graychan.model.json" is at index 8, so substring(0, 8) yields
        // "graychan".
        String modelName = AVATAR_FILE_NAME.substring(0, AVATAR_FILE_NAME.indexOf("/"));
        if (avatar != null) {
            avatar = FileUtils.getFileNameContaining(avatar, "model.json");
            modelName = FileUtils.getBaseName(avatar);
        }

        return modelName;
    }

    public static class ServiceEventListener extends PassThroughTunnel {
        private Context context;
        private FirebaseAnalytics analytics;

        public ServiceEventListener(Context context, FirebaseAnalytics analytics) {
            this.context = context;
            this.analytics = analytics;
        }

        @Override
        public void onRemoteEvent(int code, int outOfMemCount) {
            // The base class handles the event first; the log and the analytics event follow.
            super.onRemoteEvent(code, outOfMemCount);

            LogUtils.logDebug(useLogTag(), "out of memory(" + code + ") reset, keep health " + outOfMemCount + " sec");

            // The count is logged as seconds but reported in whole minutes through integer
            // division, so 150 becomes 2.
            analytics.logEvent("iwp_out_of_memory", EventBundles.createCharacterValueBundle(getCurrentModelName(context), code, outOfMemCount / 60));
        }

        @Override
        public void onRemoteCommand(int healthTime) {
            super.onRemoteCommand(healthTime);
            LogUtils.logDebug(useLogTag(), "error recovery reset, keep health " + healthTime + " sec");

            // healthTime is likewise converted to whole minutes, so 59 seconds reports 0.
            analytics.logEvent("iwp_error_recovery", EventBundles.createCharacterLevelBundle(getCurrentModelName(context), healthTime / 60));
        }
    }
}
