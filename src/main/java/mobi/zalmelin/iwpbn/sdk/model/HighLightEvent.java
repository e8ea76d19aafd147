package mobi.zalmelin.iwpbn.sdk.model;

/**
 * A highlight event of v1/highlight_events. ID is the event's key; EXPIRED is in epoch
 * milliseconds. ENABLE is only used for the user's saved choice ("hl_enable").
 */
public class HighLightEvent {
    public String ID;
    public boolean ENABLE;
    public long EXPIRED;
    public String MESSAGE;

    public HighLightEvent() {}
}
