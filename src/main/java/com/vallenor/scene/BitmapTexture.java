/*
 * Wraps an Android Bitmap as an OpenGL ES 1.x texture whose sides are padded to powers of two. The
 * constructors record the sizes and scale factors in load, and upload at once when a GL is given;
 * otherwise bind uploads on first use. getScaleX and getScaleY give the fraction of the padded
 * texture that holds the image. release deletes the texture name through the GL last used for
 * upload.
 */
package com.vallenor.scene;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.opengl.GLUtils;

import java.io.InputStream;

import javax.microedition.khronos.opengles.GL10;

import mobi.zalmelin.common_module.utils.LogUtils;

public class BitmapTexture implements Texture2 {
	Bitmap bitmap;
	int width;
	int height;
	int texWidth;
	int texHeight;
	float scaleX = 1.0f;
	float scaleY = 1.0f;
	/**
	 * -1 means no GL texture name exists; bind and release both test for it.
	 */
	int textureId = -1;
	boolean uploaded = false;
	GL10 gl;
	
	public BitmapTexture(GL10 gl, Bitmap bitmap) {
		super();
		this.bitmap = bitmap;				
		load(gl, bitmap);
	}
	
	public BitmapTexture(GL10 gl, InputStream is) {
		super();
		this.bitmap = null;		
		// A stream that does not decode leaves bitmap null, so nothing is loaded and bind never
		// binds anything.
		this.bitmap = BitmapFactory.decodeStream(is);		
		if (this.bitmap == null) {
			LogUtils.logError("OX", "OXTexture:bitmap ==null");
		}else {
			load(gl, this.bitmap);
		}			
	}
	
	private void load(GL10 gl, Bitmap bitmap) {
		this.gl = gl;
		width = bitmap.getWidth();
		height = bitmap.getHeight();
		
		// テクスチャサイズは２のべき乗でないといけないので
		// 元ビットマップが２のべき乗でない場合は少し大きめのテクスチャを作り直す

		texWidth = nextPowerOfTwo(bitmap.getWidth());
		texHeight = nextPowerOfTwo(bitmap.getHeight());
		// Example: a 100x60 bitmap gets a 128x64 texture, giving scaleX 0.78125 and scaleY 0.9375.
		scaleX = (float)(bitmap.getWidth()) / (float)texWidth; 
		scaleY = (float)(bitmap.getHeight()) / (float)texHeight;
		
		if (gl != null) {
			upload(gl, bitmap);	
		}
	}
	
	/**
	 * Returns the smallest power of two not below num, e.g. 100 gives 128 and 64 gives 64; any num
	 * of 1 or less gives 1.
	 */
	private int nextPowerOfTwo(int num) {
		int v = 1;
		while (v < num) {
			v *= 2;
		}
		return v;		
	}
	private void upload(GL10 gl, Bitmap bitmap) {
		this.gl = gl;
		Bitmap converted = bitmap;
		if (scaleX != 1.0f || scaleY != 1.0f) {
			// Copies the bitmap into the top-left corner of a padded bitmap with the same config,
			// which is why both offsets are 0.
			converted = Bitmap.createBitmap(texWidth, texHeight, bitmap.getConfig());

			Canvas canvas = new Canvas(converted);
			canvas.drawBitmap(bitmap, 0, 0, null);
		}
		
	
		int tmp[] = new int[]{0};
		gl.glGenTextures(1, tmp, 0);
		textureId = tmp[0];
		
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D,GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);		    			
		// GL_MODULATE multiplies texel colours by the current GL colour.
		gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);		    			
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, converted, 0);
		converted.recycle();
		bitmap.recycle();
				
		uploaded = true;
	}	
	
	@Override
	public void bind(GL10 gl2) {
		if (!uploaded && this.bitmap != null) {
			upload(gl2, this.bitmap);
		}		
		if (textureId != -1) {
			gl2.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
		}
	}

	@Override
	public void update(long frameDuration) {
	}

	@Override
	public float getOffsetX() {
		return 0;
	}

	@Override
	public float getScaleX() {
		return scaleX;
	}

	@Override
	public float getOffsetY() {
		return 0;
	}

	@Override
	public float getScaleY() {
		return scaleY;
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}
	
	@Override
	public void release() {
		if (textureId != -1) {
			int tmp[] = new int[] {textureId}; 
			if (gl != null) {
				gl.glDeleteTextures(1, tmp, 0);
			}
			textureId = -1;
		}
	}


}
