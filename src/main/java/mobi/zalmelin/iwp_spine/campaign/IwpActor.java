/*
 * A scene2d actor that draws a Spine skeleton and roams inside a rectangle, switching between
 * idle, walking, happy, running and digging animations. Position lives on the skeleton, because
 * getX, getY and setPosition read and write it. Each act runs update, which moves the skeleton
 * according to the state code, advances the AnimationState and places the emoji balloon and dialog
 * bubble above it. State changes come from the complete listener callback, which counts finished
 * loops in the AnimationManager and then picks a random next state. Campaign results fill the
 * bubble, which is shown after a delay measured from resetShowTimer.
 */
package mobi.zalmelin.iwp_spine.campaign;

import android.os.SystemClock;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.utils.FloatArray;
import com.esotericsoftware.spine.AnimationState;
import com.esotericsoftware.spine.AnimationState.AnimationStateListener;
import com.esotericsoftware.spine.AnimationState.TrackEntry;
import com.esotericsoftware.spine.AnimationStateData;
import com.esotericsoftware.spine.Event;
import com.esotericsoftware.spine.Skeleton;
import com.esotericsoftware.spine.SkeletonBounds;
import com.esotericsoftware.spine.SkeletonData;
import com.esotericsoftware.spine.SkeletonJson;
import com.esotericsoftware.spine.SkeletonRenderer;

import java.util.Random;

import mobi.zalmelin.common_module.utils.LogUtils;
import mobi.zalmelin.iwp_spine.animation.AnimationManager;
import mobi.zalmelin.iwp_spine.reader.AssetReader;
import mobi.zalmelin.iwp_spine.reader.GdxAssetReader;
import mobi.zalmelin.iwp_spine.campaign.BalloonActor.BalloonStyle;
import mobi.zalmelin.iwpbn.sdk.CampaignCallback;
import mobi.zalmelin.iwpbn.sdk.model.Campaign;

public class IwpActor extends Actor implements AnimationStateListener, CampaignCallback {
	public static String modelJsonPath = "11001_2.1.27/11001.json";
	public static String atlasPath = "11001_2.1.27/11001.atlas.txt";
	private static String getTag(){
		return "IwpActor";
	}
	private AnimationManager stateController;
	private SkeletonRenderer renderer;
	AnimationState animationState;
	private TextureAtlas atlas;
	public Skeleton skeleton;
	SkeletonBounds boundsUpdater;
	private Vector2 tempPos;
	/**
	 * initialFlip is the side the skeleton faces unmirrored and flipped is the current facing;
	 * walk moves right when flipped is true.
	 */
	private boolean initialFlip = false, flipped = initialFlip;
	private Vector2 speed;
	Rectangle bounds;
	public BalloonActor emoji;
	public DialogGroup bubble ;
	/**
	 * State code read by updateMovement and complete: 0 idle, 1 walking, 2 happy, 7 running to
	 * target, 8 digging.
	 */
	private int state = 0;
	boolean hasNewCampaign = false;
	boolean hasFoundSomething = false;
	private long animStartTime;
	/**
	 * Set by runToTarget; complete leaves digging only once this is true.
	 */
	private boolean arrived = false;
	/**
	 * Only x and y are used, as the destination for runToTarget.
	 */
	private Vector3 target = new Vector3();
	/**
	 * When true, touches are not claimed and chooseNextState always picks happy; the constructor
	 * also skips its random flip.
	 */
	boolean disabled = false;
	
	Random random = new Random();
	
	public IwpActor(Rectangle bounds) {
		this(bounds,false);
	}
	public IwpActor(Rectangle bounds, boolean disable){
		disabled = disable;
		renderer = new SkeletonRenderer();
        renderer.setPremultipliedAlpha(false);
		// Walking step per frame: two units in x, added when flipped and subtracted otherwise.
		speed = new Vector2(2, 0);
		this.bounds = bounds;
		
		// The atlas must exist before SkeletonJson is built from it.
		loadAtlas();
		GdxAssetReader assetReader = new GdxAssetReader();
		SkeletonJson skeletonJson = new SkeletonJson(atlas);
        
        try {
        	// If the scale rate cannot be read, the skeleton loads at the default scale instead of
        	// aborting construction.
        	float rate = assetReader.calculateScaleRate();
        	LogUtils.logDebug(getTag(), "skeleton has load with scale rate:"+rate);
        	skeletonJson.setScale(rate);
        } catch (Exception e) {
        	e.printStackTrace();
        	LogUtils.logWarning(getTag(), "skeletonJson setScale failure. Can not load scale rate from ovoy.model.json,ex:"+e.toString());
        }
        
		SkeletonData skeletonData = skeletonJson.readSkeletonData(assetReader.loadFileHandle(AssetReader.AssetType.SPINE_JASON));
		// Both are set to the same value before any flip, so the skeleton starts unmirrored and
		// later flips compare against this side.
		initialFlip = flipped = assetReader.isRightSide();
		skeleton = new Skeleton(skeletonData);
		skeleton.setSkin(assetReader.getSkinName());
		skeleton.setToSetupPose();
		
		try {
			// check bounding box
			skeleton.getAttachment("head", "head");
		} catch (Exception e) {
			LogUtils.logWarning(getTag(), "skeleton has no head boundingbox");
		}
		boundsUpdater = new SkeletonBounds();
		Random random = new Random();
		// An enabled actor starts facing the other way half of the time.
		if (!disabled && random.nextBoolean()) {
			flip();
		}

		tempPos = new Vector2(0, 0);
		AnimationStateData stateData = new AnimationStateData(skeletonData);
		animationState = new AnimationState(stateData);
		// All animations play at 70 percent speed.
		animationState.setTimeScale(0.7f);
		
	
		// Registering itself is what feeds complete, which drives every timed state change.
		animationState.addListener(this);
		stateController = new AnimationManager(animationState);
		// Needs stateController, so it must follow the AnimationManager construction.
		setHappyState(); // default
		// emoji
		emoji = new BalloonActor(BalloonStyle.supprise);
		
		// bubble Actor
		bubble = new DialogGroup();
		// default don't show
		bubble.setVisible(false);
        
		// A zero-length update applies the first pose and sets the actor bounds before the first
		// draw; it reads bubble, so it must come after bubble is created.
		update(0);
	
		addListener(new InputListener() {
			@Override
			public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
				LogUtils.logDebug(getTag(),"[wallpaper]iwpActor touchUp check,hit,x:"+event.getStageX()+",y:"+event.getStageY());
				super.touchUp(event, x, y, pointer, button);
				// Touch-up switches to happy unless already happy, so repeated taps do not restart
				// that animation.
				if (state != 2) { // not already happy
					setHappyState();
				}
			}
			@Override
	        public boolean touchDown (InputEvent event, float x, float y, int pointer, int button) {
			        // Returning true claims the touch so touchUp is delivered; a disabled actor
			        // returns false and gets no touchUp.
			        return !disabled;
	        }	      
		});
	
	}
	private void loadAtlas(){
		// Loads once; later calls keep the existing atlas.
		if(atlas == null){
			GdxAssetReader assetReader = new GdxAssetReader();
			atlas = new TextureAtlas(assetReader.loadFileHandle(AssetReader.AssetType.SPINE_ATLAS));
		}
		
	}
	private void setEmoji(BalloonStyle emojiStyle) {
		// Frames change only when the style differs, so setting the same style again keeps the
		// running balloon animation; a temporary BalloonActor of the new style supplies the
		// frames.
		if ( emoji.getStyleIndex() != emojiStyle.getValue() ) {
			// reset frames
			emoji.setFrames(new BalloonActor(emojiStyle).getFrames()).reset();
			emoji.setStyleIndex(emojiStyle.getValue());
		}
	}

	/**
	 * Skeleton.getBounds writes the offset into temp and the bounding size into vector2, so
	 * callers read the skeleton's height from vector2.y.
	 */
	public void toBonePosition(Vector2 vector2 ){
		Vector2 temp = new Vector2();
		skeleton.getBounds(temp, vector2, new FloatArray());
	}
	
	public boolean isFindingSomething(){
		return hasFoundSomething;
	}
	/**
	 * Running starts at once, and setRunState also raises the found-something flag with the
	 * supprise emoji.
	 */
	public void setTarget(float x, float y) {
		target.x = x;
		target.y = y;
		setRunState();
	}
	
	/**
	 * Clearing hasFoundSomething stops the emoji from updating in update; the animation state is
	 * left as it is.
	 */
	public void reset(){

		hasNewCampaign = hasFoundSomething = false;
		
		// hide bubble
		bubble.setVisible(false);
	}
	/**
	 * Position is delegated to the skeleton; the Actor's own x and y change only through setBounds
	 * in update.
	 */
	@Override
	public float getX() {
		return skeleton.getX();
	}

	@Override
	public float getY() {
		return skeleton.getY();
	}

	@Override
	public void setPosition(float x, float y) {
		skeleton.setPosition(x, y);
	}
	
	public void placeRandomly() {
		Random random = new Random();
		// x falls in [bounds.x, bounds.x + round(width)), and y likewise over the height; nextInt
		// throws if a rounded size is zero or less.
		float x = bounds.getX() + random.nextInt(Math.round(bounds.getWidth()));
		float y = bounds.getY();
		setPosition(x, y + random.nextInt(Math.round(bounds.getHeight())));
	}

	@Override
	public void act(float delta) {
		super.act(delta);
		update(delta);
	}

	/**
	 * Order matters: the skeleton moves first, then the pose is applied and the world transform
	 * computed, so bounds, balloon and bubble placement all use this frame's pose.
	 */
	private void update(float deltaTime) {
		// update choko movement based on his current state
		updateMovement();
		
		// update animation
		animationState.update(deltaTime);
		// apply writes the pose onto the bones; update alone only advances time.
		animationState.apply(skeleton);
		
		// update skeleton to world transform
		skeleton.updateWorldTransform();
		// update actor bounds
		setBounds(skeleton.getX() - 150, skeleton.getY(), 300, 300);
		// Refreshes bounding-box polygons after the world transform; the hit area set just above
		// is a fixed 300 by 300 square starting 150 units left of the skeleton x.
		boundsUpdater.update(skeleton, true);
		
		// if bubble visible, update bubble state
		if ( bubble.isVisible() ) {
			updateBubble(deltaTime);
		}
		
		// The emoji animates and follows only while the flag is set, sitting 10 units above the
		// skeleton's bounding height.
		if (isFindingSomething()) {
				Vector2 bonepos = new Vector2();
				toBonePosition(bonepos );
				emoji.act(deltaTime);
				
				emoji.setPosition(skeleton.getX(), skeleton.getY() + bonepos.y + 10);
		}
	}

	
	/**
	 * Keeps the bubble 30 units above the skeleton's bounding height and on screen: it is pinned
	 * to the right edge when skeleton x plus bubble width passes the screen width, and to x 0 when
	 * skeleton x is negative. Example: screen 1080, bubble width 400, skeleton x 800 gives 1200 >
	 * 1080, so the bubble goes to x 680.
	 */
	public void updateBubble(float deltaTime) {
		bubble.act(deltaTime);
		// Nothing is placed until the bubble has a table.
		if ( bubble.table != null ) {
			Vector2 bonepos = new Vector2();
			toBonePosition(bonepos );
			
			Vector2 nowBubblePoint = new Vector2();
			nowBubblePoint.x = bubble.getX();
			nowBubblePoint.y = bubble.getY();
			
			float leftSide = bubble.getWidth();
			float rightSide = skeleton.getX() + bubble.getWidth();
			float rightPos = Gdx.graphics.getWidth() - leftSide;
			
			if (skeleton.getX() + bubble.getWidth() > Gdx.graphics.getWidth()) {
				// bubble at the right screen edge
				bubble.setPosition(rightPos, skeleton.getY() + bonepos.y + 30);
			} else if ( skeleton.getX() < 0 ) {
				bubble.setPosition(0, skeleton.getY() + bonepos.y + 30);
			} else {
				// bubble follows the skeleton
				bubble.setPosition(skeleton.getX(), skeleton.getY() + bonepos.y + 30);
			}
			
			// Active only while the skeleton x is not past the bubble's horizontal midpoint; in
			// the example above the midpoint is 680 + 200 = 880, so skeleton x 800 keeps it
			// active.
			if ( skeleton.getX() > bubble.getX() + leftSide/2 ) {
				bubble.setActive(false);
			} else {
				bubble.setActive(true);
			}
		}
	}

	private void setIdleState() {
		LogUtils.logDebug(getTag(), "choko setIdleState");
		state = 0;
		stateController.updateState(AnimationManager.StateType.IDLE);
	}
	private void setRunState() {
		LogUtils.logDebug(getTag(), "choko setRunState");
		state = 7;
		stateController.updateState(AnimationManager.StateType.RUNNING);
		
		setFoundSomething();
	}
	private void setDigState() {
		LogUtils.logDebug(getTag(), "choko setDigState");
		state = 8;
		stateController.updateState(AnimationManager.StateType.DIG);
		
	}
	private void setHappyState() {
		LogUtils.logDebug(getTag(), "choko settHappyState");
		state = 2;
		stateController.updateState(AnimationManager.StateType.HAPPY);
		

	}
	
	/**
	 * Hands the names to the AnimationManager without changing the state code, so movement keeps
	 * following the previous state.
	 */
	public void setAnimations(String[] animations)
	{
		stateController.playAnimations(animations);
	}
	/**
	 * Each time walking starts, there is a one-in-five chance to reverse direction.
	 */
	private void setWalkingState() {
		LogUtils.logDebug(getTag(), "choko settWalkingState");
		state = 1;
		stateController.updateState(AnimationManager.StateType.WALK);
		// calculate new direction
		if (random.nextInt(5) == 1)
			flip();
		if (random.nextInt(3) == 1) {
		}
	}

	/**
	 * Stops the current track-0 entry from looping and resets the loop counter before the next
	 * state is set. A random 8 or 9 (20%) gives happy, 0 to 3 (40%) idle and 4 to 7 (40%) walking;
	 * disabled always gives happy.
	 */
	private void chooseNextState() {
		animationState.getCurrent(0).setLoop(false);
		stateController.currentIndex = 0;
		int choice = random.nextInt(10);
		if ( choice > 7 || disabled) {
			setHappyState();
		}
		else 
		if (choice < 4 ) {
			setIdleState();
		} else {
			setWalkingState();
		}
	}

	/**
	 * If the step leaves the bounds the actor flips but still takes that step, so the next step
	 * heads back inside.
	 */
	private void walk() {
		tempPos.x = getX();
		tempPos.y = getY();
		if (flipped) {
			tempPos.add(speed);
		} else {
			tempPos.sub(speed);
		}

		if (!bounds.contains(tempPos)) {
			flip();
		}

		setPosition(tempPos.x, tempPos.y);
	}
	/**
	 * Moves up to 8 units in x and 6 in y per frame, snapping to the target once within that
	 * distance, and faces the direction of travel. Every moving branch clears its complete flag,
	 * so arrival is only seen on the frame after both coordinates already equal the target.
	 * Example: x from 0 to 20 goes 8, 16, snaps to 20, and digging starts one frame later. Digging
	 * sets state 8, so runToTarget then stops being called.
	 */
	private void runToTarget() {
		boolean moveXComplete = true;
		boolean moveYComplete = true;
		tempPos.x = getX();
		tempPos.y = getY();
		float speedX = 8;
		float speedY = 6;
		if ( target.x != tempPos.x ) {
			//We still have to move the skeleton horizontally.
			//Make sure to keep moving just enough to reach the destination
			if (Math.abs(target.x - tempPos.x) <= speedX)  {
				tempPos.x = target.x;
				moveXComplete = false;
			} else if ( tempPos.x < target.x ) {
				tempPos.x += speedX;
				if ( !flipped ) flip();
				moveXComplete = false;
			} else {
				tempPos.x -= speedX;
				if ( flipped ) flip();
				moveXComplete = false;
			}
		} 
		
		if( target.y != tempPos.y ) {
			//We still have to move the skeleton vertically
			//Make sure to keep moving just enough to reach the destination
			if (Math.abs(target.y - tempPos.y) <= speedY)  {
				tempPos.y = target.y;
				moveYComplete = false;
			} else if ( tempPos.y < target.y ) {
				tempPos.y += speedY;
				moveYComplete = false;
			}  else {
				tempPos.y -= speedY;
				moveYComplete = false;
			}
		}
		arrived = (moveXComplete && moveYComplete);
		if ( arrived ) {
			setDigState();
		}
		setPosition(tempPos.x, tempPos.y);
		
	}
	
	/**
	 * The skeleton is mirrored exactly when the current facing differs from initialFlip.
	 */
	private void flip() {
		flipped = !flipped;
		skeleton.setFlipX(initialFlip == flipped ? false : true);
	}

	/**
	 * Only walking and running move the skeleton; other states stand still.
	 */
	private void updateMovement() {
		if (state == 1)
			walk();
		else if (state == 7) {
			runToTarget();
		}
	}

	private void onNewCampaign() {
		LogUtils.logDebug(getTag(), "setEmojiGotNewCampaign");
		hasNewCampaign = true;
	}

	private void setFoundSomething() {
		LogUtils.logDebug(getTag(), "setEmojiFindSometing");
		hasFoundSomething = true;
		setEmoji(BalloonStyle.supprise);
		
	}

	private void clearFoundSomething() {
		
		LogUtils.logDebug(getTag(), "disableEmojiFindSometing");
		// The flag is cleared only while the emoji shows the supprise style.
		if (hasFoundSomething && (emoji.getStyleIndex() == BalloonStyle.supprise.getValue())) {
			hasFoundSomething = false;
		}
	}

	@Override
	public void draw(Batch batch, float parentAlpha) {
		// Writing parentAlpha into the skeleton colour makes a parent fade apply to the skeleton.
		skeleton.getColor().a = parentAlpha;
		// The stage batch must be a PolygonSpriteBatch, or this cast throws ClassCastException.
		renderer.draw((PolygonSpriteBatch) batch, skeleton);
		super.draw(batch, parentAlpha);
	    drawExtras(batch);
	}
	private void drawExtras(Batch batch)
	{
	}
	/**
	 * Releases the atlas textures, so the skeleton cannot be drawn after this.
	 */
	public void dispose() {
		atlas.dispose();
		emoji.dispose();
		bubble.dispose();
	}

	@Override
	public void start(TrackEntry entry) {
		// Stored in whole seconds, so end logs the elapsed time truncated to seconds.
		animStartTime = System.currentTimeMillis()/1000;
		LogUtils.logDebug(getTag(), "animate start ["+entry + "] track["+entry.getTrackIndex()+"] iwpstate["+ state + "]");
		
	}
	@Override
	public void interrupt(TrackEntry entry) {
	}
	@Override
	public void end(TrackEntry entry) {
		Long now  = System.currentTimeMillis()/1000;
		now -= animStartTime;
		LogUtils.logDebug(getTag(), "animate end ["+entry + "] track["+entry.getTrackIndex()+"] timePass["+now+" sec] iwpstate["+ state + "]");
		
	}
	@Override
	public void dispose(TrackEntry entry) {
	}
	@Override
	public void complete(TrackEntry entry) {
		// Counts completed loops. Walking picks a new state after the fifth completion, other
		// looping states after the third. Running keeps on until the target is reached, and
		// digging picks one on the first completion after arrival.
		stateController.currentIndex++;
		
		// The counter is raised before these checks and reset to 0 by chooseNextState, so each
		// state counts only its own completions.
		if ( state == 1 ) {
			if ( entry.isComplete() ) {
				if ( stateController.currentIndex > 4 ) {
					chooseNextState();
				}
			}
		} else
			if ( state == 8 && arrived ) {
			// arrived
				chooseNextState();
				// end digging cause we already got something for our emoji
				clearFoundSomething();
		} else {
			if ( state != 7 && entry.isComplete() ) {
				if ( stateController.currentIndex > 2 ){ // animation count
					chooseNextState();
				}
			}
		}
	}

	@Override
	public void event(TrackEntry entry, Event event) {
	}

	/**
	 * Scales the root bone instead of the Actor scale, then refreshes the world transform and
	 * bounding boxes at once instead of waiting for the next update.
	 */
	@Override
	public void setScale(float rate) {
		
		skeleton.getRootBone().setScaleX(rate);
		skeleton.getRootBone().setScaleY(rate);
		
		skeleton.updateWorldTransform();
		
		boundsUpdater.update(skeleton, true);
		
	}

	@Override
	public void onResult(Campaign result) {
		LogUtils.logDebug(getTag(), "choko onReceiveLastestUnreadCampaign");
		onNewCampaign();
		bubble.setDialogData(result);
		scheduleBubble();
	}
	
	/**
	 * Uptime in milliseconds at the last resetShowTimer. While it is still 0, the computed delay
	 * is negative, so the bubble shows at once.
	 */
	long startUptime = 0;
	private final long showDelayMs = 2500;
	public void resetShowTimer() {
		startUptime = SystemClock.uptimeMillis();
		scheduleBubble();
	}
	private void scheduleBubble() {
		// Without dialog data nothing is scheduled, so calling resetShowTimer before any result
		// only restarts the timer.
		if ( bubble.getDialogData() != null )
		{
			// Remaining delay is 2500 ms minus the time since startUptime, clamped at zero and
			// converted to seconds. Example: a reset 1000 ms ago gives 1.5 s. Each call adds its
			// own action.
			long scheduleTime = showDelayMs - (SystemClock.uptimeMillis() - startUptime );
			addAction(
				Actions.sequence(
					Actions.delay(((scheduleTime>=0)?scheduleTime:0)/1000f),
					Actions.run( new Runnable() {
						@Override
						public void run() {
							// Runs during act once the delay has passed; the bubble is shown,
							// rescaled and reinitialised each time.
							bubble.setVisible(true);
							bubble.resetScale();
							bubble.requestInit();
						}
					})
				)
			);
		}
	}
	
	/**
	 * The new value takes effect at the next touch and the next state choice; reset also clears
	 * both flags and hides the bubble.
	 */
	public void setDisabled(boolean value) {
		// reset waiting state.
		disabled = value;
		reset();
		
	}
	
}
