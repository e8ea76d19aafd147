/*
 * Adapts an animated model to the Sprite interface and turns touch, flick, shake and pinch input
 * into motion playback. update, draw and release pass straight to the model, and contains
 * hit-tests the point against hit-area bounding boxes in model space. Tap handling first picks a
 * tap naming style from the model's motion group names and caches it in currentTapType until the
 * next load. onTap then plays a per-area group for the "tap_" or "touch_" styles, and
 * onTapEverywhere plays a whole-model group for "tap" or "null". Every motion is started with
 * PRIORITY_FORCE.
 */
package com.gl.sprite;

import android.text.TextUtils;

import jp.live2d.framework.L2DModelMatrix;

import com.vallenor.model.AnimatedModel;

import mobi.zalmelin.common_module.utils.LogUtils;

import javax.microedition.khronos.opengles.GL10;

public class GestureSprite extends AnimatedModel implements Sprite{
	
	/**
	 * Holds the tap naming style: "tap_", "tap", "touch_" or "null". It stays null while
	 * unresolved or when no group name matched, and in that case the scan runs again on the next
	 * tap.
	 */
	private String currentTapType;
	
	/**
	 * Read by onTap, onTapEverywhere and onFlick; while false, those handlers run whatever the
	 * current motion priority is.
	 */
	private boolean gesturesEnabled = true;
	@Override
	public void update(GL10 gl, long deltaTime) {
		super.updateModel();
	}

	@Override
	public void draw(GL10 gl, float alpha) {
		super.drawModel(gl);

	}

	@Override
	public void release() {
		super.releaseModel();
	}

	@Override
	public void load(GL10 gl, String group, boolean loop)
	{
		super.load(gl, group, loop);
		// Cleared so the tap naming style is looked up again from the newly loaded model's motion
		// groups.
		currentTapType = null;
	}
	
	/**
	 * Each hit area is tested against the bounding box of its draw points, after x and y pass
	 * through the model matrix's invertTransformX and invertTransformY. The first area that contains the point returns true.
	 */
	@Override
	public boolean contains(float x, float y) {
		
		
		L2DModelMatrix matrix = getModelMatrix();
		
		float nX = matrix.invertTransformX(x);
		float nY = matrix.invertTransformY(y);

        
        int shapeCount = modelSetting.getHitAreaCount();
        
        // Only the bounding rectangle of each hit area is tested
        for (int i = 0; i < shapeCount; i++) {
			
                final String shapeName = modelSetting.getHitAreaId(i);
                int drawIndex = model.getDrawIndex(shapeName);
                
                // A hit area whose id has no drawable in the model gets a negative index and is
                // skipped.
                if(drawIndex>=0)
                {
                	  float[] vertexOffsets = model.getDrawPoints(drawIndex);
                      
                      // Starting left and top at the canvas size and right and bottom at 0 lets
                      // the first point set every edge. For the points (10, 20) and (30, 5) the
                      // box becomes left 10, right 30, top 5, bottom 20.
                      float left = model.getCanvasWidth();
                      float right = 0;
                      float top =  model.getCanvasHeight();
                      float bottom = 0;
                      
                      // Draw points are packed as x, y pairs, so the loop steps by two.
                      for (int ii = 0; ii < vertexOffsets.length; ii += 2) {
                    	  
                    	float offsetX = vertexOffsets[ii];
        				float offsetY = vertexOffsets[ii + 1];

                    	  
                      if(offsetX < left)
                    	  left = offsetX;
                      if(offsetX > right)
                    	  right = offsetX;
                      if(offsetY<top)
                    	  top = offsetY;
                      if(offsetY>bottom)
                    	  bottom = offsetY;

                      }
                      
                      if(left<=nX && nX<=right && top <=nY && nY <= bottom)
                      {
                    	  return true;
                      }

                }
        }
        return false;
        
	}
	
	public void setGesturesEnabled(boolean enabled)
	{
		this.gesturesEnabled = enabled;
	}
	
	/**
	 * Not gated by gesturesEnabled or priority.
	 */
	public void onShake()
	{
		LogUtils.logDebug(tag, "Shake event.");
		this.triggerMotion("shake");
	}
	

	
	/**
	 * 
	 * @param x: touch position x
	 * @param y: touch position y
	 * 
	 * @return Handled
	 */
	public boolean onTap(float x, float y)
	{

		

		// The tap is handled when gestures are disabled or the playing motion's priority is below
		// PRIORITY_FORCE; otherwise false is returned and the forced motion keeps playing.
		if(!gesturesEnabled || getMotionManager().getCurrentPriority() < PRIORITY_FORCE)
		{
			
			LogUtils.logDebug(tag,"tapEvent view x:" + x + " y:" +  y);
    		// Group names are scanned in order, and the first name that starts with a known prefix
    		// decides the style. "tap_" is tested before "tap" because every "tap_" name also
    		// starts with "tap", so the groups ["idle", "tap_head"] give "tap_".
    		if(currentTapType == null)
    		{
	    		String[] tapOption = modelSetting.getMotionGroupNames();
		    	for(int i=0; i<tapOption.length; i++)
		    	{
		    		if(tapOption[i].length() >= "tap_".length() && TextUtils.equals("tap_", tapOption[i].subSequence(0, "tap_".length())))
		    		{
		    			currentTapType = "tap_";
		    			break;
		    		}
		    		else if(tapOption[i].length() >= "tap".length() && TextUtils.equals("tap", tapOption[i].subSequence(0, "tap".length())))
		    		{
		    			currentTapType = "tap";
		    			break;
		    		}
		    		else if(tapOption[i].length() >= "touch_".length() && TextUtils.equals("touch_", tapOption[i].subSequence(0, "touch_".length())))
		    		{
		    			currentTapType = "touch_";
		    			break;
		    		}
		    		else if(tapOption[i].length() >= "null".length() && TextUtils.equals("null", tapOption[i].subSequence(0, "null".length())))
		    		{
		    			currentTapType = "null";
		    			break;
		    		}
		    	}
    		}
    		
    		

    		// Only the per-area styles play here. true is returned even when no motion starts.
    		if(TextUtils.equals(currentTapType, "tap_") || TextUtils.equals(currentTapType, "touch_"))
    			this.triggerMotionGroup(currentTapType, x, y);
    		
    		
    		return true;
		}
		return false;

	}
	
	public void onTapEverywhere()
	{

		if(!gesturesEnabled || getMotionManager().getCurrentPriority() < PRIORITY_FORCE)
		{
		
			LogUtils.logDebug(tag, "tapEverythere");

			    		// Same style lookup as in onTap, sharing the cached currentTapType.
			    		if(currentTapType == null)
			    		{

			    		String[] tapOption = modelSetting.getMotionGroupNames();
				    	for(int i=0; i<tapOption.length; i++)
				    	{
				    		if(tapOption[i].length() >= "tap_".length() && TextUtils.equals("tap_", tapOption[i].subSequence(0, "tap_".length())))
				    		{
				    			currentTapType = "tap_";
				    			break;
				    		}
				    		else if(tapOption[i].length() >= "tap".length() && TextUtils.equals("tap", tapOption[i].subSequence(0, "tap".length())))
				    		{
				    			currentTapType = "tap";
				    			break;
				    		}
				    		else if(tapOption[i].length() >= "touch_".length() && TextUtils.equals("touch_", tapOption[i].subSequence(0, "touch_".length())))
				    		{
				    			currentTapType = "touch_";
				    			break;
				    		}
				    		else if(tapOption[i].length() >= "null".length() && TextUtils.equals("null", tapOption[i].subSequence(0, "null".length())))
				    		{
				    			currentTapType = "null";
				    			break;
				    		}
				    	}
			    		}
			    		
		    			// Plays the style name itself as a group, for example "tap", wherever the
		    			// touch landed.
		    			if(TextUtils.equals(currentTapType, "tap") || TextUtils.equals(currentTapType, "null"))
			    			this.triggerMotion(currentTapType);
		}
	}
	

	

	
	

	/**
	 * Plays the group named by the prefix plus the name of the first hit area that hitTest finds
	 * under (x, y); "tap_" with the area "head" gives "tap_head". The search stops at that area
	 * even when its group has no motions.
	 */
	public void triggerMotionGroup(String groupName, float x, float y)
	{
		
		if(modelSetting!=null)
		{
		    	 String motionGroup = null;
			     int motionCount = modelSetting.getHitAreaCount();
			        for(int motionNo=0; motionNo < motionCount; motionNo++)
			        {
			        	if(this.hitTest(modelSetting.getHitAreaName(motionNo), x, y))
			        	{
			        		//Special motion for specific areas
			        		motionGroup = groupName + modelSetting.getHitAreaName(motionNo);

			        		LogUtils.logDebug(tag, "motionGroup=" + motionGroup);
			        		
			        		if(modelSetting.getMotionCount(motionGroup)!=0)
			        			this.startMotion(motionGroup, PRIORITY_FORCE);
			        		
			        		break;
			        	}
			        }
			        
			        
		}
	}
	
	public void triggerMotion(String groupName)
	{
		// A group with no motions is ignored, so a model without, say, a "shake" group does not
		// react.
		if(modelSetting.getMotionCount(groupName)!=0)
				this.startMotion(groupName, PRIORITY_FORCE);
		
	}

	public void onFlick(float x, float y)
	{
		

		// Same gate as onTap; the group played is "flick_" plus the name of the hit area.
		if(!gesturesEnabled || getMotionManager().getCurrentPriority() < PRIORITY_FORCE)
		{
			
			LogUtils.logDebug(tag, "flick x:" + x + " y:" +  y);
			this.triggerMotionGroup("flick_", x, y);
			
		}
		
		
	}
	
	public void onMaxScale()
	{
		LogUtils.logDebug(tag, "Max scale event.");
		this.triggerMotion("pinch_out");
	}
	
	/**
	 * True when any hit area has a group, made of the prefix plus the area name, with at least one
	 * motion and a non-null first entry. False when no setting is loaded.
	 */
	public boolean hasMotion(String motionGroup)
	{
		
		if(modelSetting != null)
		{
			String groupFullName;
			int groupNum = modelSetting.getHitAreaCount();
			for(int groupId=0; groupId < groupNum; groupId++)
			{
				groupFullName = motionGroup + modelSetting.getHitAreaName(groupId);
				if(modelSetting.getMotionCount(groupFullName)>0 && modelSetting.getMotion(groupFullName, 0)!=null)
				{
					return true;
				}

			}
		}
		
		return false;
		
	}
	
	/**
	 * Checks only the plain "tap" group, which onTapEverywhere plays for the "tap" style.
	 */
	public boolean hasTapMotion()
	{
		if(modelSetting != null)
		{
			if(modelSetting.getMotionCount("tap")>0)
			{
				return modelSetting.getMotion("tap", 0)!=null;
			}
		}
		
		return false;
	}

}
