package mobi.zalmelin.iwpbn.sdk;

/**
 * onCampaign carries one detail; onComplete takes no data.
 */
public interface CampaignListener {
    void onCampaign(mobi.zalmelin.iwpbn.sdk.model.Developer c);
    void onComplete();
}
