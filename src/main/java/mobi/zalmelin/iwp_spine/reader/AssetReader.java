/*
 * Looks up Spine configuration values. Each of its own AssetType constants maps onto the
 * AssetSource.AssetType of the same name, and SpineAssets is asked for that value. readAsset
 * serves the single-value types and returns the raw Object for the caller to cast. readArrayAsset
 * serves only SPINE_BACKGROUND_RECT. Asking either method for a type it does not handle throws a
 * RuntimeException.
 */
package mobi.zalmelin.iwp_spine.reader;

import mobi.zalmelin.common_module.utils.LogUtils;
import mobi.zalmelin.iwp_spine.assets.AssetSource;
import mobi.zalmelin.iwp_spine.assets.SpineAssets;

public class AssetReader {

    /**
     * Every constant except SPINE_BACKGROUND_RECT is read through readAsset. SPINE_BACKGROUND_RECT
     * is read only through readArrayAsset.
     */
    public enum AssetType {
        // single value type
        SPINE_ATLAS,
        SPINE_JASON,
        SPINE_SKIN,
        SPINE_BACKGROUND,
        // array value type
        SPINE_BACKGROUND_RECT,
        // single value type
        SPINE_RIGHT,
        SPINE_ACTOR_HEIGHT,
        SPINE_ACTOR_SCREEN_RATIO,


    }

    private String getTag() {
        return "AssetReader";
    }

    public Object readAsset(AssetType type) {
        Object assetBody = null;

        switch (type) {
            case SPINE_ATLAS:
                assetBody = SpineAssets.getAsset(AssetSource.AssetType.SPINE_ATLAS);
                break;
            case SPINE_JASON:
                assetBody = SpineAssets.getAsset(AssetSource.AssetType.SPINE_JASON);
                break;
            case SPINE_SKIN:
                assetBody = SpineAssets.getAsset(AssetSource.AssetType.SPINE_SKIN);
                break;
            case SPINE_BACKGROUND:
                assetBody = SpineAssets.getAsset(AssetSource.AssetType.SPINE_BACKGROUND);
                break;
            case SPINE_RIGHT:
                assetBody = SpineAssets.getAsset(AssetSource.AssetType.SPINE_RIGHT);
                break;
            case SPINE_ACTOR_HEIGHT:
                assetBody = SpineAssets.getAsset(AssetSource.AssetType.SPINE_ACTOR_HEIGHT);
                break;
            case SPINE_ACTOR_SCREEN_RATIO:
                assetBody = SpineAssets.getAsset(AssetSource.AssetType.SPINE_ACTOR_SCREEN_RATIO);
                break;

            // SPINE_BACKGROUND_RECT reaches this case, because it must be read through
            // readArrayAsset instead.
            default:
                throw new RuntimeException("No available type:" + type);
        }

        // Logs every value read, including null.
        LogUtils.logInfo(getTag(), "[extractAssets]type:" + type + " obj:" + assetBody);
        return assetBody;
    }

    public String[] readArrayAsset(AssetType type) {
        String[] assetBody = null;

        switch (type) {
            case SPINE_BACKGROUND_RECT:
                assetBody = SpineAssets.getArrayAsset(AssetSource.AssetType.SPINE_BACKGROUND_RECT);
                LogUtils.logInfo(getTag(), "[extractArrayAssets]type:" + type + " value:" + assetBody);
                break;
            // Every single-value type lands here. For example, readArrayAsset(SPINE_SKIN) throws.
            default:
                throw new RuntimeException("No available type:" + type);
        }

        return assetBody;
    }
}
