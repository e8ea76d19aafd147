package mobi.zalmelin.iwpbn.sdk;

/**
 * handleQueryAuthorResult carries one author; handleQueryAuthorError takes no data.
 */
public interface AuthorCallback {
    void handleQueryAuthorResult(mobi.zalmelin.iwpbn.sdk.model.Developer author);
    void handleQueryAuthorError();
}
