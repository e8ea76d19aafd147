package mobi.zalmelin.iwpbn.sdk.model;

/**
 * A prize of a lucky-draw event, as its node under prize_pool holds it. The descriptions may hold
 * the placeholders ($ID), ($NAME) and the copy markers ($COPY_START) and ($COPY_END).
 */
public class PrizeInfo {
    public String name;
    public String action_label;
    public String desc;
    public String desc2;
    public String action_url;
    public String action_url2;
    public String app_icon;
    public String app_name;
    public String download_app_url;
    public boolean is_virtual_prize;

    public PrizeInfo() {}
}
