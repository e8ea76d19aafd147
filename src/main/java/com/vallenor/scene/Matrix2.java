package com.vallenor.scene;

import android.opengl.Matrix;

/**
 * Column-major 4x4 matrix, laid out as OpenGL takes it (translation in slots 12, 13 and 14).
 * translate and scale collect steps in the order they act on a point; apply makes them the matrix.
 */
public class Matrix2 {
	float[] values = new float[16];
	private float[] pending = null;

	public Matrix2() {
		Matrix.setIdentityM(values, 0);
	}

	public Matrix2(float[] values) {
		setValues(values);
	}

	public float[] getValues() {
		return values;
	}

	public void setValues(float[] values) {
		System.arraycopy(values, 0, this.values, 0, 16);
	}

	public void setTranslate(float x, float y, float z) {
		Matrix.setIdentityM(values, 0);
		Matrix.translateM(values, 0, x, y, z);
	}

	public void setScale(float x, float y, float z) {
		Matrix.setIdentityM(values, 0);
		Matrix.scaleM(values, 0, x, y, z);
	}

	public void translate(float x, float y) {
		float[] step = new float[16];
		Matrix.setIdentityM(step, 0);
		Matrix.translateM(step, 0, x, y, 0.0f);
		then(step);
	}

	public void scale(float x, float y, float z) {
		float[] step = new float[16];
		Matrix.setIdentityM(step, 0);
		Matrix.scaleM(step, 0, x, y, z);
		then(step);
	}

	// A later step acts after the earlier ones, so it multiplies from the left.
	private void then(float[] step) {
		if (pending == null) {
			pending = step;
		} else {
			float[] result = new float[16];
			Matrix.multiplyMM(result, 0, step, 0, pending, 0);
			pending = result;
		}
	}

	public void apply() {
		if (pending != null) {
			setValues(pending);
			pending = null;
		}
	}

	public float getScaleX() {
		return values[0];
	}

	public float getScaleY() {
		return values[5];
	}

	/**
	 * this × m: a point goes through m first, then through this.
	 */
	public Matrix2 multiply(Matrix2 m) {
		Matrix2 result = new Matrix2();
		Matrix.multiplyMM(result.values, 0, values, 0, m.values, 0);
		return result;
	}
}
