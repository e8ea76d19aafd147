package mobi.zalmelin.iwpbn.sdk;

import java.util.Hashtable;

import mobi.zalmelin.iwpbn.sdk.model.IwpPackage;

/**
 * Answer of queryAllIwps: every package by its id, or an error.
 */
public interface IwpQueryCallback {
    void handleQueryAllIWPsResult(Hashtable<String, IwpPackage> iwps);
    void handleQueryAllIWPsError();
}
