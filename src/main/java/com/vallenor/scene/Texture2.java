/*
 * Contract for GL textures: binding, the texture-coordinate offset and scale an image occupies,
 * per-frame update and release.
 */
package com.vallenor.scene;

import javax.microedition.khronos.opengles.GL10;

/**
 * 
 * 2D Texture interface
 */
public interface Texture2 {
	public void bind(GL10 gl);
	public float getOffsetX();
	public float getOffsetY();
	public float getScaleX();
	public float getScaleY();
	public void release();
	public void update(long frameDuration);
}
