/*
 * Defines how Spine character assets are looked up by type. A subclass answers single values
 * through getAsset and name lists through getArrayAsset, and reports availability through hasAsset
 * and isReady; this base returns null or false for all of them. Subclasses set logTag, which
 * getTag passes to the logger.
 */
package mobi.zalmelin.iwp_spine.assets;

public abstract class AssetSource {
    public enum AssetType{
        SPINE_ATLAS,
        SPINE_JASON,
        SPINE_SKIN,
        SPINE_BACKGROUND,
        SPINE_BACKGROUND_RECT,
        SPINE_RIGHT,
        SPINE_ACTOR_HEIGHT,
        SPINE_ACTOR_SCREEN_RATIO,

        HAPPY,
        TALKING,
        IDLE,
        WALK,
        SAD_BORING,
        EXCITING,
        GOT_NOTIFY,
        RUNNING,
        DIG,
        CAMPAIGN_LIKE,
        CAMPAIGN_DISLIKE,
        CAMPAIGN_COMMENT
    }
    /**
     * Indexed by AssetType ordinal, so the order must match the enum exactly; for example
     * SPINE_BACKGROUND_RECT, ordinal 4, reads "locatearea", and WALK, ordinal 11, reads
     * "IWP_STATE_WALKING".
     */
    public String keys[] = {"atlas","jason","skin","background","locatearea",
            "defaultRight","spine_height","spine_actor_screen_ratio",
            "IWP_STATE_HAPPY","IWP_STATE_TALKING","IWP_STATE_IDLE","IWP_STATE_WALKING","IWP_STATE_SAD_BORING","IWP_STATE_EXCITING","IWP_STATE_GOT_NOTIFY",
            "IWP_STATE_RUNNING","IWP_STATE_DIG",
            "CAMPAIGN_LIKE",
            "CAMPAIGN_DISLIKE",
            "CAMPAIGN_COMMENT"
    };
    protected String logTag;
    protected String getTag(){
        return logTag;
    }
    public Object getAsset(AssetType type){
        return null;
    }
    public String[] getArrayAsset(AssetType type){
        return null;
    }
    public boolean hasAsset(AssetType type){
        return false;
    }
    public boolean isReady(){
        return false;
    }
}
