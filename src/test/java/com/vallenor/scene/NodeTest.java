/*
 * Checks scene-graph rules with Matrix2, Node and Tween. Matrix products apply the right operand
 * first, and pivot scaling leaves the pivot in place. Cancelling a tween still fires its end
 * listener but freezes the property. A tween that finishes ends once, and its end listener may add
 * the next tween.
 */
package com.vallenor.scene;

import android.opengl.Matrix;

import com.raltaria.Tween;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Rules of the scene graph that the Live2D wallpaper rests on. */
@RunWith(RobolectricTestRunner.class)
public class NodeTest {

    /**
     * Adapts a Runnable into a TweenListener that ignores onStart.
     */
    private static Tween.TweenListener atEnd(final Runnable end) {
        return new Tween.TweenListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onEnd() {
                end.run();
            }
        };
    }

    @Test
    public void matricesApplyTheRightOperandFirst() {
        Matrix2 translate = new Matrix2();
        translate.setTranslate(1, 0, 0);
        Matrix2 scale = new Matrix2();
        scale.setScale(2, 2, 1);
        float[] point = new float[4];
        // translate × scale maps (1, 1) to (2, 2) by scaling, then to (3, 2) by translating, which
        // shows the right operand acts first.
        Matrix.multiplyMV(point, 0, translate.multiply(scale).getValues(), 0, new float[]{1, 1, 0, 1}, 0);
        assertArrayEquals(new float[]{3, 2, 0, 1}, point, 1e-6f);

        // scaling around a pivot keeps the pivot in place: the offset is pivot × (1 - scale)
        Node node = new Node();
        // Scale 3 about the pivot (1, 2) gives offsets 1×(1−3) = −2 and 2×(1−3) = −4.
        node.scaleAround(3, 3, 1, 2);
        assertEquals(3, node.getScaleX(), 1e-6f);
        assertEquals(-2, node.getScaleOffsetX(), 1e-6f);
        assertEquals(-4, node.getScaleOffsetY(), 1e-6f);
    }

    @Test
    public void cancelledTweensEndAndStopChangingTheNode() {
        Node node = new Node();
        final boolean[] ended = {false};
        node.addAnimation(Tween.create(Tween.TweenProperty.ALPHA).setValues(1f, 0f).setDuration(1000)
                .setListener(atEnd(() -> ended[0] = true)));
        // Halfway through the 1000 ms fade from 1 to 0, alpha is 0.5.
        node.update(null, 500);
        assertEquals(0.5f, node.alpha, 1e-3f);
        node.cancelAnimations();
        // Later updates, even past the full duration, leave alpha where the cancel stopped it.
        node.update(null, 100);
        node.update(null, 1000);
        assertTrue(ended[0]);
        assertEquals(0.5f, node.alpha, 1e-3f);
    }

    @Test
    public void aTweenThatPlayedOutEndsOnceAndItsEndMayStartTheNext() {
        final Node node = new Node();
        final int[] ends = {0};
        node.addAnimation(Tween.create(Tween.TweenProperty.ALPHA).setValues(1f, 0f).setDuration(500)
                .setListener(atEnd(() -> {
                    ends[0]++;
                    node.addAnimation(Tween.create(Tween.TweenProperty.ALPHA).setValues(0f, 1f).setDuration(500));
                })));
        // The first update plays the fade out to alpha 0 and its end adds a 0→1 fade, which the
        // 250 ms update moves halfway, to 0.5.
        node.update(null, 500);
        node.update(null, 250);
        // The first tween is not ended a second time by the later update.
        assertEquals(1, ends[0]);
        assertEquals(0.5f, node.alpha, 1e-3f);
    }
}
