package mobi.zalmelin.iwpbn.sdk.model;

/**
 * One prize won by a draw: id is the serial the member got, prize_id the prize's key in the pool.
 */
public class DrawResult {
    public String id;
    public String prize_id;
    public PrizeInfo prizeInfo;

    public DrawResult() {}
}
