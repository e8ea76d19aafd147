/*
 * Holds one banner: its CDN image URL, link and sequence number.
 */
package mobi.zalmelin.iwpbn.sdk.model;

public class Banner2 {
    public String banner_url_cdn;
    public String link;
    public Integer sequence;
}
