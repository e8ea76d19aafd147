/*
 * Drives a single Spine AnimationState from named character states. The constructor creates one
 * BaseState subclass for each asset type that SpineAssets reports as present, and each of these
 * loads its animation names once. updateState asks the matching state to replace track 0, and
 * playAnimations does the same for a list of names supplied by the caller. Every state shares the
 * AnimationState passed in, so whichever call runs last decides what plays.
 */
package mobi.zalmelin.iwp_spine.animation;

import com.esotericsoftware.spine.AnimationState;

import mobi.zalmelin.iwp_spine.assets.AssetSource;
import mobi.zalmelin.iwp_spine.assets.SpineAssets;

public class AnimationManager {

    public enum StateType {
        IDLE,
        WALK,
        HAPPY,
        SAD_BORING,
        EXCITING,
        GOT_NOTIFY,
        TALKING,
        RUNNING,
        DIG
    }

    /**
     * updateState resets this to 0 for the types that have no state object here: SAD_BORING,
     * EXCITING and GOT_NOTIFY.
     */
    public int currentIndex = 0;
    private String tag = "IWPAnimationManager";
    private AnimationState animationState;

    HappyState happyState = null;
    WalkState walkState = null;
    RunningState runningState = null;

    IdleState idleState = null;
    DigState digState = null;
    TalkingState talkingState = null;


    public AnimationManager(AnimationState mAnimationState) {
        animationState = mAnimationState;
        // A state is created only when its asset exists. Otherwise its field stays null, and
        // updateState silently ignores that type.
        if (SpineAssets.hasAsset(AssetSource.AssetType.HAPPY)) {
            happyState = new HappyState(animationState);
        }
        if (SpineAssets.hasAsset(AssetSource.AssetType.WALK)) {
            walkState = new WalkState(animationState);
        }
        if (SpineAssets.hasAsset(AssetSource.AssetType.RUNNING)) {
            runningState = new RunningState(animationState);
        }
        if (SpineAssets.hasAsset(AssetSource.AssetType.IDLE)) {
            idleState = new IdleState(animationState);
        }
        if (SpineAssets.hasAsset(AssetSource.AssetType.DIG)) {
            digState = new DigState(animationState);
        }
        if (SpineAssets.hasAsset(AssetSource.AssetType.TALKING)) {
            talkingState = new TalkingState(animationState);
        }
    }

    public void updateState(StateType state) {
        // state must be non-null, because switching on a null enum throws NullPointerException.
        switch (state) {
            case HAPPY:
                if (happyState != null) {
                    happyState.setup();
                }
                break;
            case WALK:
                if (walkState != null) {
                    walkState.setup();
                }
                break;
            case RUNNING:
                if (runningState != null) {
                    runningState.setup();
                }
                break;
            case IDLE:
                if (idleState != null) {
                    idleState.setup();
                }
                break;
            case DIG:
                if (digState != null) {
                    digState.setup();
                }
                break;
            case TALKING:
                if (talkingState != null) {
                    talkingState.setup();
                }
                break;
            default:
                currentIndex = 0;
                break;
        }
    }

    public void playAnimations(String[] anims) {
        // Each call builds a new state that holds only these names and replaces track 0. For
        // example, {a, b, c} plays a and b once and then loops c.
        PlayAnimationState playAnimationState = new PlayAnimationState(animationState);
        playAnimationState.play(anims);
    }
}
