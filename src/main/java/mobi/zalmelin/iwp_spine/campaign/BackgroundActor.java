/*
 * Shows one full-screen background picture behind the scene. It takes its bounds from the asset
 * reader's background rectangle and loads either a given picture file or the package background.
 * When drawn, it stretches that texture over the whole screen. setPicture can swap the picture
 * later and frees the texture it replaces.
 */
package mobi.zalmelin.iwp_spine.campaign;

import android.text.TextUtils;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.scenes.scene2d.Actor;

import java.io.File;

import mobi.zalmelin.iwp_spine.Spine2dLW;
import mobi.zalmelin.iwp_spine.reader.AssetReader;
import mobi.zalmelin.iwp_spine.reader.GdxAssetReader;

public class BackgroundActor extends Actor {
    Rectangle bounds;
    public Texture texture;
    public BackgroundActor(String picturePath){
        GdxAssetReader gdxAssetReader = new GdxAssetReader();
        this.bounds = gdxAssetReader.getBackgroundRect();
        setBounds(bounds.getX(),bounds.getY(),bounds.getWidth(),bounds.getHeight());
        setPicture(picturePath);
    }

    /**
     * Draws the picture file at picturePath, or the package's own background when the path is
     * empty or names no file. Needs the GL thread.
     */
    public void setPicture(String picturePath) {
        // Keeps the previous texture until the new one is built, so if loading throws, the field
        // still points at a live texture.
        Texture old = texture;
        texture = new Texture(!TextUtils.isEmpty(picturePath) && new File(picturePath).exists()
                ? new FileHandle(picturePath)
                : new GdxAssetReader().loadFileHandle(AssetReader.AssetType.SPINE_BACKGROUND));
        if (old != null) {
            old.dispose();
        }
    }

    public Rectangle getBounds(){
        return bounds;
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        // Draws at the origin, sized to the screen, and ignores the bounds set in the constructor.
        batch.draw(texture,0,0, Spine2dLW.screenWidth, Spine2dLW.screenHeight);
    }

    public void dispose() {
        texture.dispose();
    }
}
