/*
 * Draws a textured quad with OpenGL ES 1.x client-side arrays and tests points against its
 * rectangle. The texture's offset and scale give the corner texture coordinates, which are
 * refreshed on each update so a changing texture region is followed. draw loads this sprite's
 * arrays into buffers that every instance shares.
 */
package com.gl.sprite;

import android.graphics.Color;

import jp.live2d.utils.android.BufferUtil;

import com.vallenor.scene.BitmapTexture;
import com.vallenor.scene.Texture2;

import java.io.InputStream;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

public class TexturedSprite implements Sprite
{
	Texture2 texture;
	
	/**
	 * Static, so one set of buffers serves every sprite; draw refills them from the calling
	 * sprite's arrays before each use.
	 */
	static FloatBuffer texCoordBuffer = null;
	static FloatBuffer vertexBuffer = null;
	static ShortBuffer indexBuffer = null;
	
	float[] texCoords = null;
	float[] vertices = null;
	short[] indices = null;
	
	float red = 1.0f, green = 1.0f, blue = 1.0f;
	
	public TexturedSprite(GL10 gl, Texture2 texture, float left, float top, float right, float bottom)	
	{
		this.texture = texture;
		this.setBounds(left, top, right, bottom);
		
	}
	
	public TexturedSprite(GL10 gl, InputStream stream, float left, float top, float right, float bottom)
	{
		texture = new BitmapTexture(gl, stream);
		this.setBounds(left, top, right, bottom);
	}
	
	private void setBounds(float left, float top, float right, float bottom)
	{

		float x1 = texture.getOffsetX();
		float x2 = texture.getScaleX();
		float y2 = texture.getScaleY();
		float y1 = texture.getOffsetY();
		

		
		// Corners follow the vertex order, so the texture corner (x1, y1) maps to (left, top).
		texCoords = new float[]{
				x1, y1,
				x2, y1,
				x2, y2,
				x1, y2
			};
		
		
		vertices = new float[]{
			left, top,
			right, top,
			right, bottom,
			left, bottom
		};
		
		// Two triangles, 0-1-2 and 0-2-3, cover a quad whose corners run top-left, top-right,
		// bottom-right, bottom-left.
		indices = new short[] { 0, 1, 2, 0, 2, 3 };
		
		
	}
	
	private void updateTexCoords()
	{
		
		if(texCoords==null || texture == null)
			return;
		
		float x1 = texture.getOffsetX();
		float x2 = texture.getScaleX();
		float y2 = texture.getScaleY();
		float y1 = texture.getOffsetY();
		
		texCoords[0] = x1;
		texCoords[1] = y1;
		texCoords[2] = x2;
		texCoords[3] = y1;
		texCoords[4] = x2;
		texCoords[5] = y2;
		texCoords[6] = x1;
		texCoords[7] = y2;
	}
	
	public void setVertices(float left, float top, float right, float bottom)
	{
		vertices = new float[]{
				left, top,
				right, top,
				right, bottom,
				left, bottom
			};
	}

	@Override
	public void draw(GL10 gl, float alpha) {
		if(texture!=null)
		{
			texture.bind(gl);	
			 
		}
		
		texCoordBuffer = BufferUtil.setupFloatBuffer(texCoordBuffer, texCoords);
		vertexBuffer = BufferUtil.setupFloatBuffer(vertexBuffer, vertices);
        indexBuffer = BufferUtil.setupShortBuffer(indexBuffer, indices);


		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoordBuffer);
		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertexBuffer);

		
		
		// With the color array off, alpha scales every channel: 0.5 on white gives (0.5,
		// 0.5, 0.5, 0.5).
		gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
		
		//Blend Colors
		gl.glColor4f(red* alpha, green* alpha, blue* alpha, alpha);
		gl.glDrawElements(GL10.GL_TRIANGLES, 6, GL10.GL_UNSIGNED_SHORT, indexBuffer);
		
		
		// Restores opaque white so later drawing is not tinted by this sprite.
		gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
		
		
	}
	
	public void setColor(int color)
	{
		// Alpha is dropped and each channel becomes 0..1; 0xFF808080 gives 128/255, about 0.502,
		// for each channel.
		red = Color.red(color)/255.0f;
		green = Color.green(color)/255.0f;
		blue = Color.blue(color)/255.0f;
	}
	
	public void resetColor()
	{
		this.setColor(0xFFFFFFFF);
	}
	

	@Override
	public void update(GL10 gl, long deltaTime) {
		if(texture != null)
		{
			texture.update(deltaTime);
			// Runs after texture.update so that a region changed by the update reaches draw.
			this.updateTexCoords();
		}
		
	}

	@Override
	public boolean contains(float x, float y) {
		
		// Reads left and top from the first vertex, right from the second and bottom from the
		// third. y is taken to grow upward, so the quad (-1, 1, 1, -1) contains (0, 0).
		float left=vertices[0],top=vertices[1],right=vertices[2],bottom=vertices[5];
		
		return x>=left && x<=right && y>= bottom && y<= top;
	}

	@Override
	public void release() {
		
		if(texture!=null)
		{
			texture.release();
			texture = null;
		}
		
	}

	

}
