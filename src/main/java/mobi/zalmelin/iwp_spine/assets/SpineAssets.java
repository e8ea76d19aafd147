/*
 * Routes every asset lookup through static state. getInstance stores the configuration path and
 * builds the file-backed source from it. Each static lookup then asks selectSource which source
 * answers: the file-backed source if it parsed successfully, otherwise the built-in default.
 */
package mobi.zalmelin.iwp_spine.assets;

public class SpineAssets {
    static SpineAssets instance;
    static String basePath;
    static AtlasAssetSource atlasSource;
    static DefaultAssetSource defaultSource;
    static AssetSource currentSource;
    public static SpineAssets getInstance(String filepath){
        if (instance == null){
            // the constructor only sets up the static sources; instance stays unset
            new SpineAssets(filepath);
        }
        return instance;
    }

    private SpineAssets(String filepath){
        if (filepath == null || filepath.isEmpty()){
            basePath = null;
            atlasSource = null;
        }
        else {
            basePath = filepath;
            atlasSource = new AtlasAssetSource(filepath);
        }
    }

    public static Object getAsset(AssetSource.AssetType type){
        return selectSource().getAsset(type);
    }

    public static String[] getArrayAsset(AssetSource.AssetType type){
        return selectSource().getArrayAsset(type);
    }

    public static boolean hasAsset(AssetSource.AssetType type){
        return selectSource().hasAsset(type);
    }

    /**
     * Runs on every lookup, so each fallback builds a fresh default source. A null or empty path
     * leaves atlasSource null and forces the default.
     */
    private static AssetSource selectSource(){
        if (atlasSource != null && atlasSource.isReady()){
            currentSource = atlasSource;
        }
        else {
            defaultSource = new DefaultAssetSource();
            currentSource = defaultSource;
        }
        return currentSource;
    }
}
