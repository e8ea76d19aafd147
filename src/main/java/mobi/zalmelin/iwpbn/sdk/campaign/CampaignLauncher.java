/*
 * Opens a campaign screen in another app package by sending it an explicit intent. The campaign
 * type picks the Live2D or Spine action, and the history types also add a flag marking a re-opened
 * campaign. Besides the campaign parcel and its target id, the intent carries two values read from
 * the private "WALLPAPER" preferences: the current id and the avatar path.
 */
package mobi.zalmelin.iwpbn.sdk.campaign;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import mobi.zalmelin.iwpbn.sdk.model.Campaign;

public class CampaignLauncher {

    /**
     * Each popup type and its history counterpart use the same intent action. They differ only in
     * the boolean extra that the receiving screen reads.
     */
    public enum CampaignType {
        LIVE2D_POPUP,
        LIVE2D_FROM_HISTORY,
        SPINE_POPUP,
        SPINE_FROM_HISTORY
    }

    public static void launch(Context context, Campaign campaign, String iwpId, CampaignType type) {
        Intent intent = new Intent();
        intent.setPackage("mobi.zalmelin.iwp");

        // For example, SPINE_FROM_HISTORY sets the Spine action and puts the extra as true. The
        // popup types leave the extra absent, which CampaignPopup reads as false.
        switch (type) {
            case LIVE2D_POPUP:
                intent.setAction("mobi.zalmelin.iwp.action.SHOW_LIVE2D_CAMPAIGN");
                break;
            case LIVE2D_FROM_HISTORY:
                intent.setAction("mobi.zalmelin.iwp.action.SHOW_LIVE2D_CAMPAIGN");
                intent.putExtra("LauchByHistory", true);
                break;
            case SPINE_POPUP:
                intent.setAction("mobi.zalmelin.iwp.action.SHOW_SPINE_CAMPAIGN");
                break;
            case SPINE_FROM_HISTORY:
                intent.setAction("mobi.zalmelin.iwp.action.SHOW_SPINE_CAMPAIGN");
                intent.putExtra("LauchByHistory", true);
                break;
        }

        // The context may not be an activity, and Android needs a new task to start an activity
        // from such a context. setFlags replaces any flags already set.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("campaign", campaign);
        intent.putExtra("IWPID", iwpId);
        intent.putExtra("currentIWPID", getCurrentIwpId(context));
        intent.putExtra("currentModelPath", getAvatarPath(context));
        context.startActivity(intent);
    }

    /**
     * Returns null when no avatar has been saved. CampaignPopup treats a null path as a missing
     * model.
     */
    private static String getAvatarPath(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("WALLPAPER", Context.MODE_PRIVATE);
        return preferences.getString("AVATAR", null);
    }

    /**
     * Falls back to "" rather than null when no id is stored.
     */
    private static String getCurrentIwpId(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("WALLPAPER", Context.MODE_PRIVATE);
        return preferences.getString("IWP_ID", "");
    }
}
