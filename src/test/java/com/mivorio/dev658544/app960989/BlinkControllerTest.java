/*
 * Checks that BlinkController runs its callback every 500 ms of main-looper time while started and
 * stops calling it once stopped. The callback flips a view between visible and invisible.
 */
package com.mivorio.dev658544.app960989;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class BlinkControllerTest {

    @Test
    public void togglesTheViewWhileStartedAndLeavesItAloneOnceStopped() {
        final View view = new View(RuntimeEnvironment.getApplication());
        BlinkController blink = new BlinkController(new Runnable() {
            @Override
            public void run() {
                view.setVisibility(view.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
            }
        });
        blink.start();
        // A second start must not add a second schedule: with two, each 500 ms step would toggle
        // twice and the view would stay visible.
        blink.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, view.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, view.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, view.getVisibility());

        blink.stop();
        // The view is reset after stop; five idle seconds, ten periods, must leave it untouched.
        view.setVisibility(View.VISIBLE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(View.VISIBLE, view.getVisibility());
    }
}
