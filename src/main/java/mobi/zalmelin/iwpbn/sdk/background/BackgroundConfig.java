package mobi.zalmelin.iwpbn.sdk.background;

import java.util.HashMap;

/**
 * The server backgrounds by their key, as the last query read them.
 */
public class BackgroundConfig {
    public HashMap<String, Background> backgrounds = new HashMap<>();
}
