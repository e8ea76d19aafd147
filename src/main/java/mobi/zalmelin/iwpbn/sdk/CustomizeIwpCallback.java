package mobi.zalmelin.iwpbn.sdk;

/**
 * handleCustomizeIwpError takes no arguments; handleCustomizeIwpResult carries the package id and
 * package.
 */
public interface CustomizeIwpCallback {
    void handleCustomizeIwpError();
    void handleCustomizeIwpResult(String iwpId, mobi.zalmelin.iwpbn.sdk.model.IwpPackage iwpPkg);
}
