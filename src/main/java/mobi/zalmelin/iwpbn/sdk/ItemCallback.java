/*
 * Delivers one IwpPackage through onItem, or reports a cancellation through onCancel.
 */
package mobi.zalmelin.iwpbn.sdk;

import mobi.zalmelin.iwpbn.sdk.model.IwpPackage;

public interface ItemCallback {
    void onItem(IwpPackage iwpPkg);
    void onCancel();
}
