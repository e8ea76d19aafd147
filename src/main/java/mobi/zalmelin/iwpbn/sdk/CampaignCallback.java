/*
 * Receives a single Campaign result through onResult.
 */
package mobi.zalmelin.iwpbn.sdk;

public interface CampaignCallback {
    void onResult(mobi.zalmelin.iwpbn.sdk.model.Campaign c);
}
