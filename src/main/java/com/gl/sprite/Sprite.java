package com.gl.sprite;

import javax.microedition.khronos.opengles.GL10;

/**
 * draw takes the node's opacity: TexturedSprite draws with it, GestureSprite ignores it.
 */
public interface Sprite
{
	public void update(GL10 gl, long deltaTime);
	public void draw(GL10 gl, float alpha);
	public void release();
	public boolean contains(float x, float y);
}
