/*
 * Checks that AnimationStarter, run as a Runnable, starts its animation only on a visible view; a
 * GONE view is left with no animation at all.
 */
package com.mivorio.dev658544.app960989;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AnimationStarterTest {
    @Test
    public void leavesGoneViewAloneAndAnimatesVisibleOne() {
        View view = new View(RuntimeEnvironment.getApplication());
        Animation animation = new AlphaAnimation(0f, 1f);
        view.setVisibility(View.GONE);
        new AnimationStarter(view, animation).run();
        assertNull(view.getAnimation());

        // The same animation object is reused: a new starter on the now visible view attaches it,
        // and assertSame confirms it is that instance.
        view.setVisibility(View.VISIBLE);
        new AnimationStarter(view, animation).run();
        assertSame(animation, view.getAnimation());
    }
}
