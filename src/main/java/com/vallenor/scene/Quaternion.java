/*
 * A rotation stored as a quaternion (x, y, z, w), the identity by default, that converts to a 4x4
 * rotation matrix and interpolates with slerp.
 */
package com.vallenor.scene;

/*
 * あるベクトル（軸）を指定の角度で回転する行列
 */
public class Quaternion {
	public float x = 0.0f;
	public float y = 0.0f;
	public float z = 0.0f;
	public float w = 1.0f;

	public Quaternion() {
	}
	
	public Quaternion(float x, float y, float z, float w) {
		this.x = x;
		this.y =y;
		this.z =z;
		this.w = w;
	}

	public Matrix2 toMatrix() {
	    float fTx  = 2.0f * x;
	    float fTy  = 2.0f * y;
	    float fTz  = 2.0f * z;
	    float fTwx = fTx * w;
	    float fTwy = fTy * w;
	    float fTwz = fTz * w;
	    float fTxx = fTx * x;
	    float fTxy = fTy * x;
	    float fTxz = fTz * x;
	    float fTyy = fTy * y;
	    float fTyz = fTz * y;
	    float fTzz = fTz * z;
	    
	    // Column-major, as glMultMatrixf reads it; the formula assumes a unit quaternion.
	    float[] v = new float[]{
	        1.0f-(fTyy+fTzz), fTwz+fTxy, fTxz-fTwy, 0.0f,
	        fTxy-fTwz, 1.0f-(fTxx+fTzz), fTwx+fTyz, 0.0f,
	        fTxz+fTwy, fTyz-fTwx, 1.0f-(fTxx+fTyy), 0.0f,
	        0.0f,0.0f,0.0f,1.0f 
	    };
	    Matrix2 m = new Matrix2();
	    m.setValues(v);
	    return m;
	}
	
	static public Quaternion slerp(Quaternion a, Quaternion b, float t){
		float[] buf = new float[4];
		float cosHalftheta = a.x * b.x + a.y * b.y  + a.z*b.z +a.w*b.w;
		// A negative dot product means b lies on the far side, so -b, which is the same rotation,
		// is used to take the shorter arc.
		if (cosHalftheta < 0) {
			buf[0] = - b.x;
			buf[1] = - b.y;
			buf[2] = - b.z;
			buf[3] = - b.w;
			cosHalftheta = -cosHalftheta;
		}
		else {
			buf[0] = b.x;
			buf[1] = b.y;
			buf[2] = b.z;
			buf[3] = b.w;
		}
		
		float k0, k1;
		// When the two are close (cos of 0.9 or more), it uses linear weights to avoid dividing by
		// a tiny sine; the result is not renormalised.
		if ( cosHalftheta < (1.0 - 0.1f)) {
			float halfTheta = (float) Math.acos(cosHalftheta);
			float sinHalfTheta = (float) Math.sin(halfTheta);
			k0 = (float) Math.sin((1.0 - t) * halfTheta) / sinHalfTheta;
			k1 = (float) Math.sin(t * halfTheta) / sinHalfTheta;
		}
		else {
			k0 = 1.0f -t;
			k1 = t;
		}
		return new Quaternion(
				a.x * k0 + buf[0] * k1,
				a.y * k0 + buf[1] * k1,
				a.z * k0 + buf[2] * k1,
				a.w * k0 + buf[3] * k1
				);
	}
}
