/*
 * Callback pair for a background query: the backgrounds read on success, or a bare error.
 */
package mobi.zalmelin.iwpbn.sdk;

import java.util.ArrayList;

import mobi.zalmelin.iwpbn.sdk.background.Background;

/**
 * The answer to IwpBackendMgr.addQueryListener.
 */
public interface BackgroundQueryListener {
    void onQueryBackgroundResult(ArrayList<Background> bgs);

    void onQueryBackgroundError();
}
