/*
 * Interpolates PointF values linearly for a ValueAnimator: each coordinate moves by fraction times
 * the distance, so going from (0, 0) to (10, 20) at 0.25 gives (2.5, 5).
 */
package com.raltaria;

import android.animation.TypeEvaluator;
import android.graphics.PointF;

public class PointEvaluator implements TypeEvaluator {

	private PointF cachedPoint;

	@Override
	public Object evaluate(float fraction, Object startValue, Object endValue) {
		PointF start = (PointF) startValue;
		PointF end = (PointF) endValue;
		return interpolate(fraction, start, end);
	}
	
	public PointF interpolate(float alpha, PointF startPointF, PointF endPointF)
	{
		float x, y;

		x = startPointF.x + (alpha * (endPointF.x - startPointF.x));
		y = startPointF.y + (alpha * (endPointF.y - startPointF.y));

		if (cachedPoint != null) {
			cachedPoint.set(x, y);
			return cachedPoint;
		} else {
			return new PointF(x, y);
		}
	}

}
