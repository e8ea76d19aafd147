/*
 * Holds the HAPPY animation names, read once at construction. Each setup call restarts them on
 * track 0 through BaseState.setup.
 */
package mobi.zalmelin.iwp_spine.animation;

import com.esotericsoftware.spine.AnimationState;

import java.util.ArrayList;

import mobi.zalmelin.iwp_spine.assets.AssetSource;
import mobi.zalmelin.iwp_spine.assets.SpineAssets;

public class HappyState extends BaseState {

    /*
        Something good happened
    */
    public HappyState(AnimationState state) {
        super(state);
        stateName = "HappyState";

        loadAnimations();
    }

    @Override
    public void setup() {
        // Two or more names play in order, with the last one looping. A single name loops by
        // itself.
        super.setup();
    }

    @Override
    protected void loadAnimations() {
        animationNames = new ArrayList<String>();
        String[] anims = SpineAssets.getArrayAsset(AssetSource.AssetType.HAPPY);
        for (int i = 0; i < anims.length; i++) {
            animationNames.add(anims[i].toString());
        }
    }
}
