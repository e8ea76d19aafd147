/*
 * Starts the AssetUpgrade service when this app's own package has been replaced by an update,
 * provided AppConfig.upgradeEnabled is set. A broadcast with a missing intent, context or action
 * is logged and dropped, and any other action is ignored.
 */
package mobi.zalmelin.iwp.assetservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import mobi.zalmelin.common_module.utils.Slog;

public class UpgradeBroadcastReceiver extends BroadcastReceiver
{
    private String getLogTag()
    {
        return "UpgradeBR";
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent == null || context == null || intent.getAction() == null)
        {
            Slog.e(getLogTag(),"No available content");
            return;
        }


        String action = intent.getAction();
        // The enabled flag is tested first. ACTION_MY_PACKAGE_REPLACED is delivered only to the
        // package that was replaced.
        if(mobi.zalmelin.common_module.utils.AppConfig.upgradeEnabled
                && action.equals(Intent.ACTION_MY_PACKAGE_REPLACED))
        {
            // the app is just upgraded
            Slog.i(getLogTag(),"receive upgrade and execute upgrade asset service");
            Intent upgradeIntent = new Intent();
            upgradeIntent.setClass(context, AssetUpgrade.class);
            context.startService(upgradeIntent);
        }
    }
}
