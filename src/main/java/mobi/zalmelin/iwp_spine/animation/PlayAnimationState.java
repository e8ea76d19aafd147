/*
 * Plays a list of animation names supplied by the caller instead of a configured one. play fills
 * the list and then calls setup, which replaces track 0.
 */
package mobi.zalmelin.iwp_spine.animation;

import com.esotericsoftware.spine.AnimationState;

import java.util.ArrayList;

import mobi.zalmelin.common_module.utils.LogUtils;

public class PlayAnimationState extends BaseState {

    public PlayAnimationState(AnimationState state) {
        super(state);
        stateName = "PlayAnimation";
    }

    @Override
    public void setup() {
        super.setup();
    }

    @Override
    protected void loadAnimations() {
        //leave empty
    }

    protected void play(String[] anims) {
        // A fresh list is built on each call, so names from an earlier call never carry over.
        animationNames = new ArrayList<String>();
        for (int i = 0; i < anims.length; i++) {
            LogUtils.logDebug(stateName, "[PlayAnimation]:" + anims[i].toString());
            animationNames.add(anims[i].toString());
        }
        setup();
    }
}
