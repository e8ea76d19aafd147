/*
 * Lets a ValueAnimator animate Quaternion orientations by spherical interpolation from start to
 * end, using fraction as the amount.
 */
package com.raltaria;

import android.animation.TypeEvaluator;

import com.vallenor.scene.Quaternion;

public class TransformEvaluator implements TypeEvaluator {

	
	@Override
	public Object evaluate(float fraction, Object startValue, Object endValue) {
		Quaternion start = (Quaternion) startValue;
		Quaternion end = (Quaternion) endValue;
		return interpolate(fraction, start, end);
	}
	
	public Quaternion interpolate(float alpha, Quaternion startQuat, Quaternion endQuat)
	{

		return Quaternion.slerp(startQuat, endQuat, alpha);
		
	}


}
