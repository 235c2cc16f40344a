/*
 * Runs the given tick over and over on a Handler until stop() is called, the tick itself doing the
 * showing and hiding. start() and stop() share one Runnable, loop, so removing that Runnable
 * cancels whatever is pending.
 */
package com.mivorio.dev658544.app960989;

import android.os.Handler;

/**
 * Blinks a view: while started, the screen's tick runs every half second on the main thread and
 * flips the view between shown and hidden. stop() ends it; the screen then shows the view.
 */
public class BlinkController {

    private static final long INTERVAL_MILLIS = 500;

    /**
     * The Handler takes the Looper of the thread that builds the controller, so it must be built
     * on the main thread for the tick to run there.
     */
    private final Handler handler = new Handler();
    private final Runnable tick;

    private final Runnable loop = new Runnable() {

        @Override
        public final void run() {
            tick.run();
            // The loop posts itself again after each tick; only removeCallbacks in start() or
            // stop() breaks the chain.
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkController(Runnable tick) {
        this.tick = tick;
    }

    /**
     * Begins blinking; a second start() keeps a single blink going.
     */
    public void start() {
        handler.removeCallbacks(loop);
        // Pending posts are removed first, so a second start() restarts the one loop instead of
        // adding another. The first tick comes after 500 ms, not at once.
        handler.postDelayed(loop, INTERVAL_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(loop);
    }
}
