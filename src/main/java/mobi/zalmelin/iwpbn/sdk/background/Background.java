package mobi.zalmelin.iwpbn.sdk.background;

/**
 * A server background picture, under backgrounds in the database.
 */
public class Background {
    public Integer sequence;
    public String background_url_cdn;
    public String bg_preview_url_cdn;
}
