/*
 * Delivers a list of Banner2 items, or signals a failure with no data.
 */
package mobi.zalmelin.iwpbn.sdk;

import java.util.List;

public interface ListCallback {
    void onList(List<mobi.zalmelin.iwpbn.sdk.model.Banner2> items);
    void onFailure();
}
