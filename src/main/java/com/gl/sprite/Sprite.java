package com.gl.sprite;

import javax.microedition.khronos.opengles.GL10;

/**
 * Each implementation decides what z means; TexturedSprite uses it as opacity.
 */
public interface Sprite
{
	public void update(GL10 gl, long deltaTime);
	public void draw(GL10 gl, float z);
	public void release();
	public boolean contains(float x, float y);
}
