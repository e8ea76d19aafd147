/*
 * Animates one node property by driving a ValueAnimator by hand: update adds each frame's time to
 * elapsed, seeks the animator to it and writes the value to the node. Values must be PointF for
 * POSITION2D, Quaternion for ROTATE and Float for ALPHA and SCALE, to match the casts in
 * applyValue. Callers poll isFinished, which fires onEnd once.
 */
package com.raltaria;

import android.animation.ValueAnimator;
import android.graphics.PointF;

import com.vallenor.scene.Node;
import com.vallenor.scene.Quaternion;

public class Tween{
	
	public enum TweenProperty
	{
		POSITION2D,ALPHA,SCALE,ROTATE
	}
	
	ValueAnimator animator;
	
	TweenProperty type;
	
	long pauseDuration = 0;
	long pauseElapsed = 0;
	
	boolean ended = false;
	
	TweenListener listener;
	long elapsed = 0;
	
	boolean finished = false;
	
	int loopIndex = 0;
	
	int repeatCount = 0;
	
	boolean cancelled = false;
	
	private Tween(TweenProperty type)
	{
		this.type = type;
		this.animator = new ValueAnimator();
	}
	
	public static Tween create(TweenProperty type)
	{
		return new Tween(type);
	}
	
	public Tween setValues(Object...values)
	{
		// Values are set before the evaluator because ValueAnimator attaches an evaluator only to
		// values that already exist.
		animator.setObjectValues(values);
		if(type == TweenProperty.POSITION2D)
		{
			animator.setEvaluator(new PointEvaluator());
		}
		else if(type == TweenProperty.ROTATE)
		{
			animator.setEvaluator(new TransformEvaluator());
		}
		return this;
	}
	
	public Tween setDuration(long millis)
	{
		animator.setDuration(millis);
		return this;
	}
	
	public void seek(long currentTime)
	{
		animator.setCurrentPlayTime(currentTime);
	}
	
	
	public void update(long deltaTime, Node node)
	{
			
			// While a pause is pending the tween holds still; once it runs out, elapsed restarts
			// at 0 and ended is cleared so the end can fire again.
			if(pauseDuration>0)
			{
				pauseElapsed = pauseElapsed + deltaTime;
				if(pauseElapsed>=pauseDuration)
				{
					ended = false;
					pauseDuration = 0;
					pauseElapsed = 0;
					elapsed = 0;
				}
				else
					return;
				
				
			}
			
			elapsed+= deltaTime;
			
			
			// With a duration of 500 and repeatCount 1, a frame that reaches 520 restarts at 0 and
			// drops the count to 0, and the 20 ms overshoot is lost. On the next pass past 500,
			// isFinished reports true.
			if(elapsed >= getDuration() && repeatCount > 0)
			{
				elapsed = 0;
				repeatCount--;
			}
				
			
			seek(elapsed);
			applyValue(node);

	}
	
	
	
	public boolean isFinished()
	{
		if(!ended)
		{
			// True only on the first check that finds the end; after that ended stays set and
			// false is returned.
			finished = getElapsed() >= getDuration() && repeatCount == 0;
			if(finished)
			{
				ended = true;
				fireEnd();
			}
			return finished;
		}
		

		return false;
		
	}
	
	
	
	/**
	 * In milliseconds
	 */
	public long getElapsed()
	{
		return elapsed;
	}
	
	public long getDuration()
	{
		return animator.getDuration();
	}
	
	
	private void applyValue(Node node)
	{
		switch(type){
			case POSITION2D:
				PointF animatedValue = (PointF)animator.getAnimatedValue();
				node.translate2D(animatedValue.x, animatedValue.y);
				break;
			case ALPHA:
				float value = (Float)animator.getAnimatedValue();
				node.setAlpha(value);
				break;
			case SCALE:
				float scaleValue = (Float)animator.getAnimatedValue();
				node.setScale(scaleValue, scaleValue);
				break;
			case ROTATE:
				Quaternion animatedQuat = (Quaternion)animator.getAnimatedValue();
				node.setOrientation(animatedQuat);
				break;
			
		}
	}
	
	public void fireStart()
	{
		if(listener!=null)
		{
			listener.onStart();
		}
	}
	
	public void fireEnd()
	{
		if(listener!=null)
			listener.onEnd();
	}
	
	public Tween setListener(TweenListener listener)
	{
		this.listener = listener;
		return this;
	}
	
	public Tween setRepeatCount(int count)
	{
		repeatCount = count;
		return this;
	}
	
	public boolean isCancelled() {
		return cancelled;
	}

	public void cancel() {
		cancelled = true;
	}
	
	public static interface TweenListener
	{
		public void onStart();
		public void onEnd();
	}
}
