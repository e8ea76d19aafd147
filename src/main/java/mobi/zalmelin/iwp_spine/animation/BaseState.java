package mobi.zalmelin.iwp_spine.animation;

import android.text.TextUtils;

import com.esotericsoftware.spine.AnimationState;

import java.util.List;

import mobi.zalmelin.common_module.utils.LogUtils;

public abstract class BaseState {
    protected String stateName = "";
    // animation names holder
    protected List<String> animationNames;
    // animation state
    protected AnimationState animationState;

    /**
     * Every state drives this one AnimationState, so a null one is refused at once rather than
     * failing later in setup().
     */
    public BaseState(AnimationState state) {
        if (state == null) {
            throw new RuntimeException("animationSate null");
        }
        this.animationState = state;
    }

    protected String getStateName() {
        return stateName;
    }

    /**
     * prepare for using.
     * generally it is used for setting animations and other customized operations.
     */
    public void setup() {
        if ((animationNames == null) || (animationNames.size() == 0)) {
            LogUtils.logInfo(getStateName(), "no related animation state.");
            return;
        }
        //check if animation names list contains empty.
        for (int i = 0; i < animationNames.size(); i++) {
            // One empty name aborts the whole setup before clearTracks(), so the previous
            // animation keeps playing unchanged.
            if (TextUtils.isEmpty(animationNames.get(i))) {
                LogUtils.logInfo(getStateName(), "[setup]index:" + i + " is empty");
                return;
            }
        }
        /*
         * setting animation mode
         * 1,animation has single animation, loop forever
         * 2,animation has mutiple animations, set looping for the last animation
         */
        animationState.clearTracks();
        // With names [a, b, c], a plays once, b is queued once and c is queued looping, all on
        // track 0.
        if (animationNames.size() == 1) {
            animationState.setAnimation(0, animationNames.get(0).toString(), true);
        } else {
            animationState.setAnimation(0, animationNames.get(0).toString(), false);
            boolean loop = false;
            for (int i = 1; i < animationNames.size(); i++) {
                if (i == animationNames.size() - 1) {
                    loop = true;
                }
                // A delay of 0 queues each entry after the one before it, in list order.
                animationState.addAnimation(0, animationNames.get(i).toString(), loop, 0);
            }
        }
        LogUtils.logInfo(getStateName(), "[setup]mListAnimation:" + animationNames.toString());
    }

    /**
     * A no-op by default; subclasses fill animationNames here, otherwise setup() only logs.
     */
    protected void loadAnimations() {

    }
}
