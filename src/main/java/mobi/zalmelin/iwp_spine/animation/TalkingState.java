/*
 * Keeps the TALKING animation names read from SpineAssets at construction. setup restarts them on
 * track 0 through BaseState.setup.
 */
package mobi.zalmelin.iwp_spine.animation;

import com.esotericsoftware.spine.AnimationState;

import java.util.ArrayList;

import mobi.zalmelin.iwp_spine.assets.AssetSource;
import mobi.zalmelin.iwp_spine.assets.SpineAssets;

public class TalkingState extends BaseState {

    public TalkingState(AnimationState state) {
        super(state);
        stateName = "TalkingState";

        loadAnimations();
    }

    @Override
    public void setup() {
        super.setup();
    }

    @Override
    protected void loadAnimations() {
        animationNames = new ArrayList<String>();
        String[] anims = SpineAssets.getArrayAsset(AssetSource.AssetType.TALKING);
        for (int i = 0; i < anims.length; i++) {
            // For example, {a, b} plays a once and then loops b, while a single name loops
            // forever.
            animationNames.add(anims[i].toString());
        }
    }
}
