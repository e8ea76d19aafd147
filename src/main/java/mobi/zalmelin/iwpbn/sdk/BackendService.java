/*
 * Queues campaign feedback for background delivery: each static start helper packs an action
 * string plus campaign and package id extras (and a comment for replies) into an explicit intent
 * and calls startService, which returns at once. The IntentService base runs onHandleIntent for
 * queued intents one at a time on its worker thread. onHandleIntent picks the private handler by
 * action, and each handler makes one call on the IwpBackendMgr singleton. Like and dislike share
 * likeCampaign, and the two removals share removeCampaignLike, with a boolean choosing the
 * variant. The service keeps no state of its own between intents.
 */
package mobi.zalmelin.iwpbn.sdk;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class BackendService extends IntentService {
    // Custom Intent actions
    public static final String ACTION_LIKE_CAMPAIGN = "mobi.zalmelin.OXApp.action.like_campaign";
    /**
     * Every action string is compared with equals in onHandleIntent; an intent carrying any other
     * action, or none, is dropped without doing work.
     */
    public static final String ACTION_DISLIKE_CAMPAIGN = "mobi.zalmelin.OXApp.action.dislike_campaign";
    public static final String ACTION_READ_CAMPAIGN = "mobi.zalmelin.OXApp.action.read_campaign";
    public static final String ACTION_REPLY_CAMPAIGN = "mobi.zalmelin.OXApp.action.reply_campaign";
    public static final String ACTION_REMOVE_LIKE_CAMPAIGN = "mobi.zalmelin.OXApp.action.remove_like_campaign";
    public static final String ACTION_REMOVE_DISLIKE_CAMPAIGN = "mobi.zalmelin.OXApp.action.remove_dislike_campaign";
    /**
     * These extra keys are written by the start helpers and read back by onHandleIntent, so both
     * sides must keep using the same constants.
     */
    public static final String EXTRA_CAMPAIGNID = "mobi.zalmelin.OXApp.extra.campaignID";
    public static final String EXTRA_IWP_ID = "mobi.zalmelin.OXApp.extra.IWP_ID";
    public static final String EXTRA_COMMENT = "mobi.zalmelin.OXApp.extra.COMMENT";
    /**
     * The name passed up labels the worker thread; the public no-argument constructor is what the
     * system uses to create the service.
     */
    public BackendService() {
        super("BackendService");
    }

    /**
     * Starts this service to like the given campaign. If the service is
     * already performing a task this action will be queued.
     *
     * @see IntentService
     */
    public static void startLike(Context context, String campaignID, String iwpID) {
        // An explicit intent aimed at this class; the work runs later on the worker thread, after
        // any intents already queued.
        Intent intent = new Intent(context, BackendService.class);
        intent.setAction(ACTION_LIKE_CAMPAIGN);
        intent.putExtra(EXTRA_CAMPAIGNID, campaignID);
        intent.putExtra(EXTRA_IWP_ID, iwpID);
        context.startService(intent);
    }

    /**
     * Same intent shape as startLike; only the action differs, and it leads to likeCampaign with
     * false.
     */
    public static void startDislike(Context context, String campaignID, String iwpID) {
        Intent intent = new Intent(context, BackendService.class);
        intent.setAction(ACTION_DISLIKE_CAMPAIGN);
        intent.putExtra(EXTRA_CAMPAIGNID, campaignID);
        intent.putExtra(EXTRA_IWP_ID, iwpID);
        context.startService(intent);
    }

    public static void startRead(Context context, String campaignID, String iwpID) {
        Intent intent = new Intent(context, BackendService.class);
        intent.setAction(ACTION_READ_CAMPAIGN);
        intent.putExtra(EXTRA_CAMPAIGNID, campaignID);
        intent.putExtra(EXTRA_IWP_ID, iwpID);
        context.startService(intent);
    }

    /**
     * The only helper that sets EXTRA_COMMENT; for every other action that extra is absent and
     * never read.
     */
    public static void startReply(Context context, String campaignID, String iwpID, String comment) {
        Intent intent = new Intent(context, BackendService.class);
        intent.setAction(ACTION_REPLY_CAMPAIGN);
        intent.putExtra(EXTRA_CAMPAIGNID, campaignID);
        intent.putExtra(EXTRA_IWP_ID, iwpID);
        intent.putExtra(EXTRA_COMMENT, comment);
        context.startService(intent);
    }

    /**
     * Leads to removeCampaignLike with true, while startRemoveDislike leads to the same call with
     * false.
     */
    public static void startRemoveLike(Context context, String campaignID, String iwpID) {
        Intent intent = new Intent(context, BackendService.class);
        intent.setAction(ACTION_REMOVE_LIKE_CAMPAIGN);
        intent.putExtra(EXTRA_CAMPAIGNID, campaignID);
        intent.putExtra(EXTRA_IWP_ID, iwpID);
        context.startService(intent);
    }

    public static void startRemoveDislike(Context context, String campaignID, String iwpID) {
        Intent intent = new Intent(context, BackendService.class);
        intent.setAction(ACTION_REMOVE_DISLIKE_CAMPAIGN);
        intent.putExtra(EXTRA_CAMPAIGNID, campaignID);
        intent.putExtra(EXTRA_IWP_ID, iwpID);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The system can hand in a null intent when it restarts the service; in that case nothing
        // is done.
        if (intent != null) {
            final String action = intent.getAction();
            // Extras are not checked here. A missing campaign or package id reaches the manager as
            // null.
            if (ACTION_LIKE_CAMPAIGN.equals(action)) {
                final String campaign = intent.getStringExtra(EXTRA_CAMPAIGNID);
                final String iwpID = intent.getStringExtra(EXTRA_IWP_ID);
                handleLike(campaign, iwpID);
            } else if (ACTION_DISLIKE_CAMPAIGN.equals(action)) {
                final String campaign = intent.getStringExtra(EXTRA_CAMPAIGNID);
                final String iwpID = intent.getStringExtra(EXTRA_IWP_ID);
                handleDislike(campaign, iwpID);
            }
            else if (ACTION_READ_CAMPAIGN.equals(action)) {
                final String campaign = intent.getStringExtra(EXTRA_CAMPAIGNID);
                final String iwpID = intent.getStringExtra(EXTRA_IWP_ID);
                handleRead(campaign, iwpID);
            }
            else if (ACTION_REPLY_CAMPAIGN.equals(action)) {
                final String campaign = intent.getStringExtra(EXTRA_CAMPAIGNID);
                final String iwpID = intent.getStringExtra(EXTRA_IWP_ID);
                final String comment = intent.getStringExtra(EXTRA_COMMENT);
                // If the intent was built without the comment extra, getStringExtra returns null
                // and that null is passed on.
                handleReply(campaign, iwpID, comment);
            }
            else if (ACTION_REMOVE_LIKE_CAMPAIGN.equals(action)) {
                final String campaign = intent.getStringExtra(EXTRA_CAMPAIGNID);
                final String iwpID = intent.getStringExtra(EXTRA_IWP_ID);
                handleRemoveLike(campaign, iwpID);
            }
            else if (ACTION_REMOVE_DISLIKE_CAMPAIGN.equals(action)) {
                final String campaign = intent.getStringExtra(EXTRA_CAMPAIGNID);
                final String iwpID = intent.getStringExtra(EXTRA_IWP_ID);
                handleRemoveDislike(campaign, iwpID);
            }
        }
    }

    /**
     * Handle the like action in the provided background thread with the provided
     * parameters.
     */
    private void handleLike(String campaignID, String iwpID) {
        // true selects a like; handleDislike reuses the same call with false.
        IwpBackendMgr.getInstance().likeCampaign(true, campaignID, iwpID);
    }

    private void handleDislike(String campaignID, String iwpID) {
        IwpBackendMgr.getInstance().likeCampaign(false, campaignID, iwpID);
    }

    private void handleRead(String campaignID, String iwpID) {
        IwpBackendMgr.getInstance().onCampaignRead(campaignID, iwpID);
    }

    private void handleReply(String campaignID, String iwpID, String comment) {
        IwpBackendMgr.getInstance().replyToCampaign(campaignID, iwpID, comment);
    }

    private void handleRemoveLike(String campaignID, String iwpID) {
        // true removes a like and false (handleRemoveDislike) removes a dislike, matching the flag
        // used by likeCampaign.
        IwpBackendMgr.getInstance().removeCampaignLike(true, campaignID, iwpID);
    }

    private void handleRemoveDislike(String campaignID, String iwpID) {
        IwpBackendMgr.getInstance().removeCampaignLike(false, campaignID, iwpID);
    }
}
