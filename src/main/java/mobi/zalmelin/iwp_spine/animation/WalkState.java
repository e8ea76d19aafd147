/*
 * Loads the WALK animation names once from SpineAssets and plays them through BaseState.setup,
 * which clears track 0 before queuing them.
 */
package mobi.zalmelin.iwp_spine.animation;

import com.esotericsoftware.spine.AnimationState;

import java.util.ArrayList;

import mobi.zalmelin.iwp_spine.assets.AssetSource;
import mobi.zalmelin.iwp_spine.assets.SpineAssets;

public class WalkState extends BaseState {
    /*
    Walking around
  */
    public WalkState(AnimationState state) {
        super(state);

        stateName = "WalkState";

        loadAnimations();
    }

    @Override
    public void setup() {
        super.setup();
    }

    @Override
    protected void loadAnimations() {
        animationNames = new ArrayList<String>();
        // The names are read only here, in the constructor. setup replays this list and does not
        // refresh it.
        String[] anims = SpineAssets.getArrayAsset(AssetSource.AssetType.WALK);
        for (int i = 0; i < anims.length; i++) {
            animationNames.add(anims[i].toString());
        }
    }
}
