/*
 * Delivers a UserProfile together with an untyped companion object, or signals an empty result
 * through onEmpty.
 */
package mobi.zalmelin.iwpbn.sdk;

public interface UserCallback {
    void onResult(mobi.zalmelin.iwpbn.sdk.model.UserProfile u, Object userData);
    void onEmpty();
}
