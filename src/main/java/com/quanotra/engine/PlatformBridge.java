/*
 * Reads a whole model file into memory for Live2D. AssetStreamLoader opens the path as an asset or
 * as a file, and the stream is copied into a growing buffer in 8 KB chunks until read stops
 * returning data.
 */
package com.quanotra.engine;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import jp.live2d.framework.IPlatformManager;
import mobi.zalmelin.wallpaper.IWPApplication;
import resources.assets.stream.loader.AssetStreamLoader;

/**
 * Live2D's platform hook on Android: model files come from the app's assets or from a file.
 */
public class PlatformBridge implements IPlatformManager {
    @Override
    public byte[] loadBytes(String path, boolean isAsset) throws IOException {
        InputStream in = AssetStreamLoader.open(IWPApplication.getInstance(), path, isAsset);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            // Sits in finally so the stream is closed even when a read throws.
            in.close();
        }
    }
}
