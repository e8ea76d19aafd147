/*
 * Turns the raw configuration values from AssetReader into libGDX types: file handles, the skin
 * name, a background Rectangle, a side flag and an actor scale factor. Each method reads its value
 * again through readAsset or readArrayAsset. The scale also depends on Spine2dLW.screenHeight.
 */
package mobi.zalmelin.iwp_spine.reader;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.math.Rectangle;

import java.io.File;

import mobi.zalmelin.common_module.utils.LogUtils;
import mobi.zalmelin.iwp_spine.Spine2dLW;

public class GdxAssetReader extends AssetReader {

    public GdxAssetReader() {
        super();
    }


    public FileHandle loadFileHandle(AssetType type) {
        Object filePath = readAsset(type);
        FileHandle fileHandle;

        // A String is treated as a filesystem path. Any other value is cast to FileHandle, so a
        // null passes through as null.
        if (filePath instanceof String) {
            File assetFile = new File((String) filePath);
            fileHandle = new FileHandle(assetFile);
        } else {
            fileHandle = (FileHandle) filePath;
        }

        return fileHandle;
    }

    public String getSkinName() {
        return (String) readAsset(AssetType.SPINE_SKIN);
    }

    public Rectangle getBackgroundRect() {
        String[] backgroundArray = readArrayAsset(AssetType.SPINE_BACKGROUND_RECT);
        // Needs at least four numeric strings, taken as x, y, width and height. A shorter array or
        // a non-number throws.
        Rectangle mRect = new Rectangle(Float.valueOf(backgroundArray[0]), Float.valueOf(backgroundArray[1]),
                Float.valueOf(backgroundArray[2]), Float.valueOf(backgroundArray[3]));
        return mRect;
    }

    public boolean isRightSide() {
        // Returns true only for the text "true" in any letter case. Null or any other text gives
        // false.
        return Boolean.parseBoolean((String) readAsset(AssetType.SPINE_RIGHT));
    }

    public float calculateScaleRate() throws Exception {
        float actorHeight = 0;
        float actorScreenRatio = 0;

        try {
            actorHeight = Float.parseFloat((String) readAsset(AssetType.SPINE_ACTOR_HEIGHT));
            actorScreenRatio = Float.parseFloat((String) readAsset(AssetType.SPINE_ACTOR_SCREEN_RATIO));
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.logInfo("AssetgdxReader", "caculateScaleRate ex:" + e.toString());
        }

        // This is also the result when either value is missing or cannot be parsed, because the
        // catch leaves that value at 0.
        float scaleRate = 1;
        // check if configuration are OK.
        if (actorHeight != 0 && actorScreenRatio != 0) {
            // actor height / screen height must lie in [0, 1)
            if (actorScreenRatio >= 1 || actorScreenRatio < 0) {
                throw new Exception("actor_screen_ratio should be smaller than 1,current:" + actorScreenRatio);
            }
            // For example, a height of 800, a ratio of 0.5 and a screen height of 1920 give 0.5 *
            // 1920 / 800 = 1.2.
            scaleRate = (actorScreenRatio * Spine2dLW.screenHeight) / actorHeight;
        }
        return scaleRate;
    }
}
