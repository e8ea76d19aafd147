/*
 * Renders a string into a bitmap texture once and wraps it in a TexturedSprite, which then handles
 * drawing, updating and hit-testing. A TextSprite is made only through Builder: its setters fill
 * the fields and build() rasterises them, so it must be called last.
 */
package com.gl.sprite;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.vallenor.scene.BitmapTexture;
import com.vallenor.scene.Director;

import mobi.zalmelin.common_module.graphics.WatermarkDrawer;

import javax.microedition.khronos.opengles.GL10;

public class TextSprite implements Sprite
{

	public static class Builder
	{
		
		private TextSprite textSprite;
		
		public Builder(GL10 gl)
		{
			textSprite = new TextSprite(gl);
		}
		
		public Builder setText(String text)
		{
			textSprite.text = text;
			return this;
		}
		
		public Builder setColor(int color)
		{
			textSprite.color = color;
			return this;
		}
		
		public Builder setTextSize(int size)
		{
			textSprite.textSize = size;
			return this;
		}
		
		/**
		 * Turns on wrapped layout, with lines breaking at this pixel width.
		 */
		public Builder setWrapWidth(int width)
		{
			textSprite.multiline = true;
			textSprite.wrapWidth = width;
			return this;
		}
		
		public TextSprite build()
		{
			textSprite.buildTexture();
			
			return textSprite;
		}
		
	}
	
	private GL10 gl = null;
	
	TexturedSprite sprite;
	
	String text = "";
	int color = 0xFF000000;
	int textSize = 30;
	
	boolean multiline = false;
	int wrapWidth = 0;
	BitmapTexture texture = null;

	/**
	 * Passed to TexturedSprite as the quad's left, top, right and bottom; single-line text keeps
	 * these defaults.
	 */
	float offsetX = -0.1f, offsetY = -0.1f, scaleX = 1.0f, scaleY = 1.0f;
	
	boolean shadowEnabled = false;
	
	int shadowColor;
	float shadowRadius, shadowDx, shadowDy;
	
	
	private TextSprite(GL10 gl)
	{
		this.gl = gl;
	}
	
	private void buildTexture()
	{
		TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
		paint.setColor(color);
		paint.setTextSize(textSize);
		
		if(shadowEnabled)
			paint.setShadowLayer(shadowRadius, shadowDx, shadowDy, shadowColor);
		
		Bitmap bitmap = null;
		
		if(multiline)
		{
			// The bitmap width is the widest laid-out line rather than wrapWidth, so short text
			// gets a narrow bitmap.
			StaticLayout layout = new StaticLayout(text, paint, wrapWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0, false);
			
			float maxWidth = 0;
			
			for(int i=0; i<layout.getLineCount(); i++)
			{
				float lineWidth = layout.getLineWidth(i);
				if(lineWidth > maxWidth)
					maxWidth = lineWidth;
			}
			
			int width = (int)maxWidth;
			int height = layout.getHeight();
			
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888); 
	        Canvas canvas = new Canvas(bitmap);
	        layout.draw(canvas);
	        
	        offsetX = 0.0f;
			offsetY = 0.0f;
			
			// Converts the pixel size into scene units: with a width of 200, a 1000-pixel view and
			// right minus left of 2, scaleX is 0.4. scaleY is negative, so the quad runs downward
			// from its top at 0.
			scaleX = offsetX + (float)width/Director.getCurrent().getWidth()*(Director.getCurrent().getRight()-Director.getCurrent().getLeft());
			scaleY = offsetY -(float)height/Director.getCurrent().getHeight()*(Director.getCurrent().getTop()-Director.getCurrent().getBottom());
			
		}
		else
		{
			Rect bounds = new Rect();
			// The text must give non-empty bounds, because Bitmap.createBitmap rejects a zero
			// width or height.
			paint.getTextBounds(text, 0, text.length(), bounds);
			
			int width = bounds.width();
			int height = bounds.height();
			
			
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888); 
	        // The baseline sits at y = height, the bottom edge of the bitmap.
	        new Canvas(bitmap).drawText(text, 0, height, paint);
	        
	        WatermarkDrawer.drawLabel(bitmap, text);
		}
		
		texture = new BitmapTexture(gl, bitmap);
		sprite = new TexturedSprite(gl, texture, offsetX, offsetY, scaleX, scaleY);
	}

	@Override
	public void draw(GL10 gl, float alpha) {
		
		if(sprite!=null)
			sprite.draw(gl, alpha);
	}

	@Override
	public void update(GL10 gl, long deltaTime) {
		
		if(sprite!=null)
			sprite.update(gl, deltaTime);
	}

	@Override
	public void release() {
		
		if(sprite!=null)
		{
			sprite.release();
			// Cleared so that later draw and update calls do nothing and contains returns false.
			sprite = null;
		}
		
		

	}

	@Override
	public boolean contains(float x, float y) {
		
		return sprite != null ? sprite.contains(x, y) : false;
	}

}
