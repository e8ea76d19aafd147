package mobi.zalmelin.iwp_spine.animation;

import com.badlogic.gdx.utils.Array;
import com.esotericsoftware.spine.Animation;
import com.esotericsoftware.spine.AnimationState;
import com.esotericsoftware.spine.AnimationStateData;
import com.esotericsoftware.spine.SkeletonData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import mobi.zalmelin.iwp_spine.assets.SpineAssets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The actor's states on the built-in character (no package applied): each plays the names the
 * character gives it, and a list plays in order with its last name looping.
 */
@RunWith(RobolectricTestRunner.class)
public class AnimationManagerTest {

    private static String playing(AnimationState state) {
        return state.getCurrent(0).getAnimation().getName();
    }

    @Test
    public void statesPlayTheCharactersAnimationsAndListsLoopTheirLast() {
        SpineAssets.getInstance(null);
        SkeletonData skeleton = new SkeletonData();
        for (String name : new String[]{"Hand-wave", "Idle", "Wonder", "Walk", "Jump", "Pick"}) {
            skeleton.getAnimations().add(new Animation(name, new Array<Animation.Timeline>(), 1f));
        }
        AnimationState state = new AnimationState(new AnimationStateData(skeleton));
        AnimationManager manager = new AnimationManager(state);

        manager.updateState(AnimationManager.StateType.WALK);
        assertEquals("Walk", playing(state));
        assertTrue(state.getCurrent(0).getLoop());
        manager.updateState(AnimationManager.StateType.DIG);
        assertEquals("Pick", playing(state));
        // A state the character has no animation for keeps the current one.
        manager.updateState(AnimationManager.StateType.SAD_BORING);
        assertEquals("Pick", playing(state));

        manager.playAnimations(new String[]{"Wonder", "Jump", "Idle"});
        AnimationState.TrackEntry first = state.getCurrent(0);
        assertEquals("Wonder", first.getAnimation().getName());
        assertFalse(first.getLoop());
        assertEquals("Jump", first.getNext().getAnimation().getName());
        assertFalse(first.getNext().getLoop());
        assertEquals("Idle", first.getNext().getNext().getAnimation().getName());
        assertTrue(first.getNext().getNext().getLoop());
        // One empty name drops the whole list.
        manager.playAnimations(new String[]{"Jump", ""});
        assertEquals("Wonder", playing(state));
    }
}
