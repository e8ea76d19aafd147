/*
 * Applies a picked model file. It stores the local path, asks the backend for a customize package,
 * and hands the answer to AnimeFragment.applyIwp. Each callback finds the fragment through the
 * activity's fragment manager using its class name as the tag. This needs the context to be an
 * AppCompatActivity hosting that fragment. If the backend call fails, a fallback live2d package
 * with author "admin" and the id "customize_iwp2" is applied instead. Every apply logs an
 * iwp_apply event and sets user properties.
 */
package mobi.zalmelin.iwp.anime;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;

import com.google.firebase.analytics.FirebaseAnalytics;

import mobi.zalmelin.common_module.utils.FileUtils;
import mobi.zalmelin.iwpbn.sdk.CustomizeIwpCallback;
import mobi.zalmelin.iwpbn.sdk.IwpBackendMgr;
import mobi.zalmelin.iwpbn.sdk.config.EventBundles;
import mobi.zalmelin.iwpbn.sdk.model.IwpPackage;

public class AvatarApplier implements CustomizeIwpCallback {
    private Context context;

    private String avatarPath;

    public AvatarApplier(Context context) {
        this.context = context;
    }

    public void applyAvatar(String localPath)
    {
        avatarPath = localPath;

        IwpBackendMgr.getInstance().queryCustomizeIwp(this);
    }

    @Override
    public void handleCustomizeIwpResult(String errorCode, IwpPackage iwpInfo) {
        AnimeFragment fragment = (AnimeFragment)((AppCompatActivity)context).getSupportFragmentManager().findFragmentByTag(AnimeFragment.class.getSimpleName());
        // With no fragment found, for example after it was removed, the result is dropped and
        // nothing is logged.
        if (fragment != null) {
            logApplyEvent(iwpInfo);

            // The errorCode string is passed as the iwpId argument, which applyIwp stores under
            // IWP_ID.
            fragment.applyIwp(avatarPath, iwpInfo, errorCode);
        }
    }

    @Override
    public void handleCustomizeIwpError() {
        AnimeFragment fragment = (AnimeFragment)((AppCompatActivity)context).getSupportFragmentManager().findFragmentByTag(AnimeFragment.class.getSimpleName());
        if (fragment != null) {
            IwpPackage iwpInfo = new IwpPackage();

            iwpInfo.author_id = "admin";
            iwpInfo.iwp_type = "live2d";
            logApplyEvent(iwpInfo);

            //Calls applyIwp directly!
            fragment.applyIwp(avatarPath, iwpInfo, "customize_iwp2");
        }
    }

    private void logApplyEvent(IwpPackage iwpInfo) {
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);
        // The character id is the base name of the file whose name contains model.json, found
        // under the stored avatar path.
        String modelPath = FileUtils.getFileNameContaining(avatarPath, "model.json");
        String characterId = FileUtils.getBaseName(modelPath);
        analytics.logEvent("iwp_apply",
                EventBundles.createCharacterBundle(characterId));

        analytics.setUserProperty("iwp_ip_type", characterId);
        analytics.setUserProperty("iwp_author", iwpInfo.author_id);
    }
}
