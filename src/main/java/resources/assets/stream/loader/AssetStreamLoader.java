package resources.assets.stream.loader;

import android.content.Context;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Opens a file of the app's assets, or a file by its path.
 */
public class AssetStreamLoader {
    public static InputStream open(Context context, String path, boolean isAsset) throws IOException {
        return isAsset ? context.getAssets().open(path) : new FileInputStream(path);
    }
}
