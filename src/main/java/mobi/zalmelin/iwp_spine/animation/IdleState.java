/*
 * Reads the IDLE animation names from SpineAssets at construction and plays them on track 0,
 * through BaseState.setup, whenever setup is called.
 */
package mobi.zalmelin.iwp_spine.animation;

import com.esotericsoftware.spine.AnimationState;

import java.util.ArrayList;

import mobi.zalmelin.iwp_spine.assets.AssetSource;
import mobi.zalmelin.iwp_spine.assets.SpineAssets;

public class IdleState extends BaseState {
    /*
        Do nothing
    */
    public IdleState(AnimationState state) {
        super(state);
        stateName = "IdleState";
        loadAnimations();
    }

    @Override
    public void setup() {
        super.setup();
    }

    @Override
    protected void loadAnimations() {
        animationNames = new ArrayList<String>();
        String[] anims = SpineAssets.getArrayAsset(AssetSource.AssetType.IDLE);
        // Names are copied in array order, which is the order they play. An empty name anywhere
        // makes setup skip the whole sequence.
        for (int i = 0; i < anims.length; i++) {
            animationNames.add(anims[i].toString());
        }
    }
}
