/*
 * Loads the DIG animation names from SpineAssets once, at construction, and replays them through
 * BaseState.setup each time setup is called, which replaces track 0.
 */
package mobi.zalmelin.iwp_spine.animation;

import com.esotericsoftware.spine.AnimationState;

import java.util.ArrayList;

import mobi.zalmelin.iwp_spine.assets.AssetSource;
import mobi.zalmelin.iwp_spine.assets.SpineAssets;

public class DigState extends BaseState {
    /*
        挖土
    */
    public DigState(AnimationState state) {
        super(state);
        stateName = "DigState";
        loadAnimations();
    }

    @Override
    public void setup() {
        super.setup();
    }

    @Override
    protected void loadAnimations() {
        animationNames = new ArrayList<String>();
        // A null array throws at anims.length. An empty one makes setup log a message and leave
        // the current track alone.
        String[] anims = SpineAssets.getArrayAsset(AssetSource.AssetType.DIG);
        for (int i = 0; i < anims.length; i++) {
            animationNames.add(anims[i].toString());
        }
    }
}
