/*
 * The scene root: it holds the Director and the viewport size and orthographic projection that
 * touch unprojection needs. It times frames for update and turns raw touches into down, move and
 * up dispatches that remember which node took the down.
 */
package com.vallenor.scene;

import android.opengl.Matrix;
import android.os.SystemClock;

import core.app.screen.util.ScreenSizeUtil;

import javax.microedition.khronos.opengles.GL10;

/**
 * 
 * Root Node Class for Drawing
 */

public class RootNode extends Node {
	Director director;
	
	int width, height;
	float left, right, top, bottom;
	float projection[];
	int viewport[];
	
	long lastFrameTime = 0L;
	Node.HitResult pendingHit = null;
	

	
	/**
	 * Constructor
	 * parent : Director
	 */
	public RootNode(Director director) {
		super("desktop");
		this.director = director;		
	}

	/**
	 * set to viewport
	 */
	public void setViewport(GL10 gl, int w, int h, float left, float right, float bottom, float top) {
		this.width = w;
		this.height = h;
		
		gl.glViewport(0, 0, w, h);
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		// Near 0.5 and far -0.5 bracket z = 0, where the 2D scene lies; the same ortho is copied
		// into projection so that unprojection matches rendering.
		gl.glOrthof(left, right, bottom, top, 0.5f, -0.5f);
		
		projection = new float[16];
		Matrix.orthoM(projection, 0, left, right, bottom, top, 0.5f, -0.5f);
		
		viewport = new int[]{0, 0, w, h};
		
		this.left = left;
		this.right = right;
		this.top = top;
		this.bottom = bottom;
		
	}
	
	/**
	 * onFrame
	 */
	public void onFrame(GL10 gl) {
		long currentFrameTime = SystemClock.uptimeMillis();
		long frameDuration = currentFrameTime - lastFrameTime;
		// The first frame reports a duration of 0, so tweens do not jump by the whole uptime.
		if (lastFrameTime == 0L) {
			frameDuration = 0L;
		}
		lastFrameTime = currentFrameTime;
		ScreenSizeUtil.init(null, width, height);
		
		super.update(gl, frameDuration);
	}

	@Override
	public void draw(GL10 gl, float alpha) {
		// The alpha passed in is ignored; the root's own alpha is the starting factor for the
		// whole tree.
		super.draw(gl, this.alpha);
	}
	
	public void touchDown(int x, int y) {
		// setViewport must have run first. y is flipped into GL's bottom-up window space, and
		// pendingHit survives only if some node claimed the down.
		y = height - y;
		HitResult hit = new HitResult();
		if (super.dispatchTouchDown(x, y, new Matrix2().getValues(), projection, viewport, hit)) {
			pendingHit = hit;
		}
		else {
			pendingHit = null;
		}
	}
	
	public void touchUp(int x, int y) {
		y = height - y;
		if (pendingHit != null) {
			super.dispatchTouchUp(x, y, new Matrix2().getValues(), projection, viewport, pendingHit);
			pendingHit = null;
		}		
	}
	
	public void touchMove(int x, int y) {
		y = height - y;
		if (pendingHit != null) {
			super.dispatchTouchMove(x, y, new Matrix2().getValues(), projection, viewport, pendingHit);
		}
	}
	
	public float[] getProjection() {
		return projection;
	}

	public int[] getViewport() {
		return viewport;
	}

	public int getWidth() {
		return width;
	}
	
	public int getHeight() {
		return height;
	}

	public float getLeft() {
		return left;
	}
	
	public float getRight() {
		return right;
	}
	
	public float getTop() {
		return top;
	}
	
	public float getBottom() {
		return bottom;
	}
}
