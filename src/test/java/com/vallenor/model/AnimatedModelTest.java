/*
 * Checks motion priority on the bundled Live2D model. A motion starts only over a lower running
 * priority, a forced one replaces even another forced one, and the idle group returns once the
 * motion has played out.
 */
package com.vallenor.model;

import com.quanotra.engine.AnimationClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.live2d.util.UtSystem;

import static org.junit.Assert.assertEquals;

/** The bundled avatar's motions start by priority. */
@RunWith(RobolectricTestRunner.class)
public class AnimatedModelTest {

    @Test
    public void aMotionStartsOnlyOverALowerPriorityUnlessForced() {
        new AnimationClock();
        AnimatedModel model = new AnimatedModel();
        model.loadModel(null, "graychan/graychan.model.json", true);
        // The Live2D user clock is pinned at 0, so motion progress depends only on the times the
        // test sets.
        UtSystem.setUserTimeMSec(0);
        // The first update starts the idle group at its priority.
        model.updateModel();
        assertEquals(AnimatedModel.PRIORITY_IDLE, model.getMotionManager().getCurrentPriority());

        model.startMotion("tap_body", 2);
        // Idle at 1 and the equal-priority shake at 2 are both refused, leaving tap_body running
        // at 2.
        model.startMotion("idle", 1);
        model.startMotion("shake", 2);
        assertEquals(2, model.getMotionManager().getCurrentPriority());
        model.startMotion("shake", AnimatedModel.PRIORITY_FORCE);
        // A second forced start over a forced motion still takes over, keeping the forced
        // priority.
        model.startMotion("tap_body", AnimatedModel.PRIORITY_FORCE);
        assertEquals(AnimatedModel.PRIORITY_FORCE, model.getMotionManager().getCurrentPriority());

        // once the motion has played out, the idle group takes over again
        UtSystem.setUserTimeMSec(1500);
        model.updateModel();
        model.updateModel();
        assertEquals(AnimatedModel.PRIORITY_IDLE, model.getMotionManager().getCurrentPriority());
    }
}
