/*
 * Supplies a fixed built-in character pack for use when no usable configuration file exists.
 * File-valued types come back as internal-asset FileHandles rather than path strings, so callers
 * must accept either form depending on which source answered. Scalar settings are string constants
 * and animation lists are literal arrays. hasAsset and isReady report true for every type.
 */
package mobi.zalmelin.iwp_spine.assets;

import com.badlogic.gdx.Gdx;

import mobi.zalmelin.common_module.utils.LogUtils;

public class DefaultAssetSource extends AssetSource {
    public String skin = "default";
    /**
     * Paths are relative to the application's internal assets and are resolved through
     * Gdx.files.internal.
     */
    public String jsonPath = "snowball/snow.json";
    public String atlasPath = "snowball/snow.atlas";
    public String backgroundPath = "snowball/background2.png";

    public DefaultAssetSource(){
        super();
        logTag = "DefaultAsset";
    }

    @Override
    public Object getAsset(AssetType type) {
        Object obj = null;
        switch (type){
            case SPINE_ATLAS:
                // Each call creates a new FileHandle; none is cached.
                obj = Gdx.files.internal(atlasPath);
                break;
            case SPINE_JASON:
                obj = Gdx.files.internal(jsonPath);
                break;
            case SPINE_SKIN:
                obj = skin;
                break;
            case SPINE_BACKGROUND:
                obj = Gdx.files.internal(backgroundPath);
                break;
            case SPINE_RIGHT:
                // Scalars are strings, the same shape the JSON source returns from getString.
                obj = "false";
                break;
            case SPINE_ACTOR_HEIGHT:
                obj = "1096.72";
                break;
            case SPINE_ACTOR_SCREEN_RATIO:
                obj = "0.3";
                break;
            default:
                break;
        }
        LogUtils.logInfo(getTag(), "[getAsset]type:" + type + " obj:" + obj.toString());
        return obj;
    }

    @Override
    public String[] getArrayAsset(AssetType type){
        String[] obj = null;
        switch (type){
            case SPINE_BACKGROUND_RECT:
                // The background rectangle as four numeric strings.
                obj = new String[]{"100","210","1000","512"};
                break;
            case HAPPY:
                obj = new String[]{"Hand-wave"};
                break;
            case TALKING:
                obj = new String[]{"Idle", "Wonder"};
                break;
            case IDLE:
                obj = new String[]{"Idle"};
                break;
            case WALK:
                obj = new String[]{"Walk"};
                break;
            case SAD_BORING:
                // A single empty name, not an empty array, so callers still receive one entry for
                // this state.
                obj = new String[]{""};
                break;
            case EXCITING:
                obj = new String[]{""};
                break;
            case GOT_NOTIFY:
                obj = new String[]{""};
                break;
            case RUNNING:
                obj = new String[]{"Jump"};
                break;
            case DIG:
                obj = new String[]{"Pick"};
                break;
            case CAMPAIGN_LIKE:
                obj = new String[]{"Hand-wave"};
                break;
            case CAMPAIGN_DISLIKE:
                obj = new String[]{"Wonder"};
                break;
            case CAMPAIGN_COMMENT:
                obj = new String[]{"Jump"};
                break;
            default:
                break;
        }
        String value = new String("");
        // Logs the entries joined with a trailing colon, so {"Idle","Wonder"} logs "Idle:Wonder:".
        for(int i=0; i<obj.length; i++){
            value = value.concat(obj[i] + ":");
        }
        LogUtils.logInfo(getTag(), "[getArrayAsset]type:" + type + " value:" + value);
        return obj;
    }

    @Override
    public boolean hasAsset(AssetType type) {
        return true;
    }

    @Override
    public boolean isReady() {
        return true;
    }
}
