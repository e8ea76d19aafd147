package jp.live2d.framework;

import java.io.IOException;

/**
 * Stand-in for the Live2D Cubism 2 framework's IPlatformManager (not served): the platform hook a
 * model reads its files through, from the app's assets or from a file path.
 */
public interface IPlatformManager {
    byte[] loadBytes(String path, boolean isAsset) throws IOException;
}
