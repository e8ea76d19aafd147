package mobi.zalmelin.iwpbn.sdk;

import mobi.zalmelin.iwpbn.sdk.model.IwpPackage;

/**
 * Answer of queryIwp: the package, or an error when it is not found.
 */
public interface IwpCallback {
    void handleIwpResult(IwpPackage iwp);
    void handleIwpError();
}
