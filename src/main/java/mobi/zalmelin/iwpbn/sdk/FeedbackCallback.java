package mobi.zalmelin.iwpbn.sdk;

/**
 * onStarted takes no arguments; onFeedback carries the campaign id and package.
 */
public interface FeedbackCallback {
    void onStarted();
    void onFeedback(String campaignId, mobi.zalmelin.iwpbn.sdk.model.IwpPackage iwpPkg);
}
