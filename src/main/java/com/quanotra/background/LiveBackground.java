/*
 * Draws the wallpaper background as one textured quad in the scene graph and shifts it with device
 * motion. reloadBackground reads the WALLPAPER preferences, stores the image and screen ratios,
 * sizes the quad with updateBounds and only then builds the texture and sprite in loadBackground,
 * because the sprite is made from the computed corners. reloadBounds resizes the existing quad
 * without reloading the image, and update moves the node by the tracker's angles while the effect
 * is on and exit mode is off.
 */
package com.quanotra.background;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.vallenor.scene.BitmapTexture;
import com.vallenor.scene.Node;
import com.gl.sprite.TexturedSprite;

import engine.core.input.tracking.MotionTracker;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.khronos.opengles.GL10;

import resources.assets.stream.loader.AssetStreamLoader;

public class LiveBackground extends Node {
    private final String tag = "Live2dOXBackground";
    Context context;
    private float screenAspectRatio = 1.7f;
    private float originalAspectRatio = 2;
    MotionTracker motion;

    /**
     * Quad corners in scene units, starting as a 3.6-unit square; updateBounds rewrites them and
     * loadBackground builds the sprite from them.
     */
    private float left = -1.8f;
    private float top = -1.8f;
    private float right = 1.8f;
    private float bottom = 1.8f;

    private boolean exitMode = false;
    boolean effectEnabled = false;
    TexturedSprite background = null;

    private float offsetX = 0;
    private float offsetY = 0;

    public LiveBackground(GL10 gl, Context context, MotionTracker motion) {
        super();
        this.context = context;
        this.motion = motion;
        reloadBackground();
    }

    public void reloadBackground() {
        SharedPreferences pref = context.getSharedPreferences("WALLPAPER", Context.MODE_PRIVATE);

        float ratio = pref.getFloat("BACKGROUND_ORIGINAL_ASPECT_RATIO", 1.2f);
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(metrics);
        // Height over width, e.g. 2400 by 1080 pixels gives about 2.22, the same orientation as
        // the stored image ratio.
        float screenRatio = metrics.heightPixels / (float) metrics.widthPixels;
        boolean useDefaultImage = true;
        setAspectRatios(ratio, screenRatio);
        String path = pref.getString("BACKGROUND", null);
        effectEnabled = pref.getBoolean("BACKGROUND_EFFECT", true);
        updateBounds(path, effectEnabled);
        // The stored path only signals that a custom image exists; the image itself is read from
        // temp_image.jpg in the app's files directory, opened as a file rather than an asset.
        if (path != null) {
            path = this.context.getFileStreamPath("temp_image.jpg").getPath();
            useDefaultImage = false;
        }

        loadBackground(null, path, useDefaultImage);

    }

    /**
     * Keeps the ratios from the last setAspectRatios call; only the custom-image flag and effect
     * setting are re-read.
     */
    public void reloadBounds() {
        SharedPreferences pref = context.getSharedPreferences("WALLPAPER", Context.MODE_PRIVATE);
        String path = pref.getString("BACKGROUND", null);
        effectEnabled = pref.getBoolean("BACKGROUND_EFFECT", true);
        updateBounds(path, effectEnabled);
    }

    private String defaultImagePath() {
        SharedPreferences pref = context.getSharedPreferences("WALLPAPER", Context.MODE_PRIVATE);
        String iwpId = pref.getString("IWP_ID", "");

        // One specific id selects the rabbit asset; any other value, including the empty default,
        // selects the other image.
        return iwpId.equals("-K_5ypretFF_td5yAt-1") ? "image/background_rabbit.jpeg" : "image/background_live_01_1024x1024.png";
    }

    private void loadBackground(GL10 gl, String path, boolean isAsset) {
        InputStream bgStream = null;

        try {
            // With no custom path, exit mode reads a saved file and otherwise the default asset is
            // opened.
            if (!TextUtils.isEmpty(path)) {
                bgStream = AssetStreamLoader.open(context, path, isAsset);
            } else {
                if (exitMode) {
                    bgStream = AssetStreamLoader.open(context, this.context.getFileStreamPath("iwp_exit_mode_background_file.jpg").getPath(), false);
                } else {
                    bgStream = AssetStreamLoader.open(context, defaultImagePath(), true);
                }

            }
        } catch(IOException e) {
            // A failure to open the chosen image falls back to the default asset; if that also
            // fails the stream stays null.
            e.printStackTrace();
            try {
                bgStream = AssetStreamLoader.open(context, defaultImagePath(), true);
            } catch(IOException err) {
                err.printStackTrace();
                bgStream = null;
            }
        }
        BitmapTexture bgTexture = new BitmapTexture(gl, bgStream);

        background = new TexturedSprite(gl, bgTexture, left, top, right, bottom);
        setDrawable(background);
        try {
            if (bgStream != null)
                bgStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void setAspectRatios(float originalAspectRatio, float screenAspectRatio) {
        this.originalAspectRatio = originalAspectRatio;
        this.screenAspectRatio = screenAspectRatio;
    }

    // Scales the quad so the image covers the screen; a small margin is added when the motion effect is on
    public void updateBounds(String path, boolean effectEnabled) {
        // Scale is the larger ratio over the smaller, so it is never below 1; e.g. screen 2.0 and
        // image 1.5 give 1.333, so the quad spans x ±1.333 and y ±2.0, plus 0.03 per side with the
        // effect on.
        float xScale = 1;
        float yScale = 1;
        if (screenAspectRatio > originalAspectRatio) {
            xScale = screenAspectRatio / originalAspectRatio;
            yScale = xScale;
        } else {
            xScale = originalAspectRatio / screenAspectRatio;
            yScale = xScale;
        }
        float areaSizeWithPadding = 0.03f;
        // Without a custom image, or with an image ratio of 1.2 or less, a fixed ±1.8 square is
        // used.
        if (path == null || originalAspectRatio <= 1.2f) {
            float padding = 0.03f;
            if (effectEnabled)
                setBounds(-1.8f - padding, 1.8f + padding, 1.8f + padding, -1.8f - padding);
            else
                setBounds(-1.8f, 1.8f, 1.8f, -1.8f);
        } else {
            if (effectEnabled)
                setBounds(-xScale - areaSizeWithPadding, originalAspectRatio * xScale + areaSizeWithPadding, xScale + areaSizeWithPadding, -originalAspectRatio * yScale - areaSizeWithPadding);
            else
                setBounds(-xScale, originalAspectRatio * xScale, xScale, -originalAspectRatio * yScale);
        }

        // During construction the sprite does not exist yet; later calls push the new corners to
        // it without reloading the texture.
        if (background != null)
            background.setVertices(left, top, right, bottom);
    }

    private void setBounds(float left, float top, float right, float bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    /**
     * Changes which image the next load picks and stops the motion shift in update.
     */
    public void setExitMode(boolean mode) {
        exitMode = mode;
    }

    @Override
    public void update(GL10 gl, long elapsedTime) {
        super.update(gl, elapsedTime);
        if (effectEnabled && !exitMode) {
            if (motion != null) {
                offsetX = motion.getAngleX();
                offsetY = motion.getAngleY();
                // The horizontal angle is negated and scaled by 0.05, the vertical one scaled by
                // 0.02.
                this.translate(offsetX * -0.05f, offsetY * 0.02f, 0);
            }
        }
    }
}
