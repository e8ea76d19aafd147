package mobi.zalmelin.iwpbn.sdk.model;

/**
 * A past win of a member: received_time in ms, prize_id the serial won, prize_prize_id the prize's
 * key in the pool. showDetails is the row's expanded state and is not stored.
 */
public class DrawRecord {
    public long received_time;
    public String prize_name;
    public String prize_id;
    public String prize_prize_id;
    public transient boolean showDetails;

    public DrawRecord() {}
}
