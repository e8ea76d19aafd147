/*
 * Holds one received campaign's title, time window, target id and type, read flag and receive
 * time.
 */
package mobi.zalmelin.iwpbn.sdk.model;

public class CampaignRecord {
    public String campaignID;
    public String title;
    public String opening_time;
    public String closing_time;
    public String iwp_id;
    public String iwp_type;
    public boolean is_read;
    /**
     * Starts at 0 until a receive time is set.
     */
    public long received_time = 0;
}
