package mobi.zalmelin.OXApp.guide;

import android.graphics.PointF;

import com.vallenor.scene.Director;
import com.vallenor.scene.Director.TouchListener;
import com.vallenor.scene.Node;
import com.vallenor.scene.RootNode;
import com.raltaria.Tween;
import com.raltaria.Tween.TweenListener;
import com.raltaria.Tween.TweenProperty;
import com.gl.sprite.TexturedSprite;

import java.io.InputStream;

import mobi.zalmelin.wallpaper.IWPApplication;
import resources.assets.stream.loader.AssetStreamLoader;

/**
 * Scene node that shows a finger hint sprite and reacts to touch by scaling up and fading out. The
 * node itself stays at alpha 0.6.
 */
public class FingerGuide extends Node{
	boolean animating = false;	
	Node fingerSprite ;
	boolean touchEnabled = true;
	boolean fadingOut = false;
	FingerCallback callback = null;
	
	public interface FingerCallback{
		public void onMove();
		public void onReset();
		public void onFadeEnd();
	}
	
	TouchListener touchListener = new TouchListener() {
		float lastY = 0;
		@Override
		public void onTouchDown(RootNode node, int[] xs, int[] ys) {
			hideFinger();
		}
		@Override
		public void onTouchUp(RootNode node, int[] xs, int[] ys) {
			lastY = 0;
			if (!fadingOut){
				setScale(1,1);
				if (callback!=null)
					callback.onReset();
			}
		}
		@Override
		public void onTouchMove(RootNode node, int[] xs, int[] ys) {
			if (!fadingOut){
				// A move that misses the node while no start Y is recorded only resets.
				// Anything else is treated as a drag and may scale the node.
				if (!hitTest(xs[0], ys[0])&&lastY==0){
					if (callback!=null)
						callback.onReset();
				}else{
					// Flips the touch y against the root height before converting it to local
					// coordinates.
					int yy = node.getHeight()-ys[0];
					PointF localPoint = screenToLocal(xs[0], yy);
					// lastY == 0 means no start point is recorded. onTouchUp resets it to that
					// state.
					if (lastY==0)
						lastY = localPoint.y;
					// dragging upwards grows the node; beyond 1.2x it fades out
					if (localPoint.y>=lastY){
						// The scale grows one unit per local unit dragged upward. For example,
						// lastY 0.30 and y 0.45 give a scale of 1.15. Anything past 1.2 starts the
						// fade.
						float value = 1+(localPoint.y-lastY);
						setScale(value, value);
						if (value>1.2f){
							if (callback!=null)
								callback.onReset();
							playFadeOut();
						}
					}
					if (callback!=null)
						callback.onMove();
				}
			}
		}
	};
	
	public FingerGuide(boolean touchEnabled){
		this.touchEnabled = touchEnabled;
		if (this.touchEnabled){
			setTouchHandler(new TouchHandler() {
				
				@Override
				public boolean onTouchDown(Node node, float x, float y) {
					return true;
				}
				@Override
				public void onTouchUp(float x, float y) {
					showFinger();
				}
				@Override
				public void onTouchOutside() {
				}
				@Override
				public void onTouchMove(float x, float y) {
				}
			});
		}
		setAlpha(0.6f);
	}
	
	/**
	 * Guarded by animating, so repeated taps add no extra finger sprites until hideFinger clears
	 * the flag.
	 */
	public void showFinger(){
		if (animating)
			return;
		animating = true;
		// The sprite spans 0.2 wide by 0.24 tall, centred on the child node's origin.
		float left = -0.1f;
		float right = 0.1f;
		float top = 0.12f;
		float bottom = -0.12f;
		
		InputStream is = null;
		try {
			is = AssetStreamLoader.open(IWPApplication.getInstance(), "image/finger.png", true);
		} catch (Exception e) {
		}
		if (is!=null){
			TexturedSprite fingerImage = new TexturedSprite(null, is, left,top,right,bottom);
			fingerSprite = new Node("finger");
			addChild(fingerSprite);
			fingerSprite.setDrawable(fingerImage);
			
			// Moves the finger from y -0.2 to y 0.2 at x 0.1 over 1000 ms, with a repeat count of
			// 1.
			Tween fingerTweener = Tween.create(TweenProperty.POSITION2D).setValues(
					new PointF(0.1f, -0.2f), 
					new PointF(0.1f, 0.2f)).setDuration(1000L).setRepeatCount(1);
			fingerTweener.setListener(new TweenListener(){

				@Override
				public void onStart() {
				}

				@Override
				public void onEnd() {
					hideFinger();
				}
				
			});
			fingerSprite.addAnimation(fingerTweener);
			// The finger keeps its own alpha instead of inheriting the node's 0.6.
			fingerSprite.setIgnoreParentAlpha(true);
		} else {
			animating = false;
		}
	}	 

	/**
	 * Does nothing unless a finger sprite was added. Clearing animating lets showFinger run
	 * again.
	 */
	private void hideFinger(){
		if (animating){
			fingerSprite.dispose();
			removeChild(fingerSprite);
			animating = false;
		}
	}

	@Override
	public void onAttach(Director director) {
		super.onAttach(director);
		// The director listener is only added when touch is enabled. onDetach removes it under the
		// same condition.
		if (touchEnabled)
			director.addListener(touchListener);	
		// Clamping only takes effect once the root is a RootNode.
		clampPosition();
	}	

	@Override
	public void onDetach(Director director) {
		super.onDetach(director);
		if (touchEnabled) 
			director.removeListener(touchListener);	
	}
	
	/**
	 * Runs once per fade. Scale goes from the current value to 6 while alpha goes from 1 to 0,
	 * both over 500 ms. cancelAnimations clears the flag again.
	 */
	private void playFadeOut(){
		if (!fadingOut){
			fadingOut = true;
			
			Tween scaleTween = Tween.create(TweenProperty.SCALE).setValues(Float.valueOf(getScaleX()),Float.valueOf(6f)).setDuration(500L);
			Tween alphaTween = Tween.create(TweenProperty.ALPHA).setValues(Float.valueOf(1f),Float.valueOf(0f)).setDuration(500L).setListener(new TweenListener() {							
				@Override
				public void onStart() {
				}
				@Override
				public void onEnd() {
					// A cancelled fade also ends, after cancelAnimations has cleared fadingOut; only
					// a fade that played out calls onFadeEnd.
					if (fadingOut && callback!=null)
						callback.onFadeEnd();
				}
			});
			addAnimation(scaleTween);
			addAnimation(alphaTween);
		}
	}

	public void setCallback(FingerCallback callback) {
		this.callback = callback;
	}

	/**
	 * Cancels the tweens, restores scale 1 and alpha 0.6 and clears fadingOut, so touch input
	 * drives scaling again.
	 */
	@Override
	public void cancelAnimations() {
		super.cancelAnimations();
		setScale(1, 1);
		setAlpha(0.6f);
		fadingOut = false;		
	}

	/**
	 * Keeps a margin of 0.12 from each side, 0.34 from the top and 0.38 from the bottom of the
	 * root. For example, a root right edge of 1.0 limits x to 0.88.
	 */
	public void clampPosition() {
		Node root = getRoot();
		if (root instanceof RootNode){
			float x = getX();
			float y = getY();
			RootNode rootNode = (RootNode)root;
			if (x>rootNode.getRight()-0.12f){
				x = rootNode.getRight()-0.12f;				
			}else if (x<rootNode.getLeft()+0.12f){
				x = rootNode.getLeft()+0.12f;				
			}
			if (y>rootNode.getTop()-0.34f){
				y = rootNode.getTop()-0.34f;
			}else if (y<rootNode.getBottom()+0.38f){
				y = rootNode.getBottom()+0.38f;
			}
			
			translate2D(x,y);
		}
	}
}
