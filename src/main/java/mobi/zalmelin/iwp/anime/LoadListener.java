package mobi.zalmelin.iwp.anime;

/**
 * Notified when loading has finished.
 */

public interface LoadListener {
    /**
     * Called when loading finishes. AnimeFragment uses it to hide its progress bar.
     */
    void onLoaded();
}
