/*
 * Repeats a Runnable on the main looper every half second until stopped. A single Runnable, loop,
 * both runs the tick and schedules its own next run, and running keeps start() from posting a
 * second chain.
 */
package com.mivorio.dev883951.app1032951;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every INTERVAL_MS between start() and stop(). start() while
 * running changes nothing, so callers may call it on every state update.
 */
public final class BlinkTimer {

    static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    /**
     * The first tick comes one interval after the first start().
     */
    void start() {
        if (!running) {
            running = true;
            handler.postDelayed(loop, INTERVAL_MS);
        }
    }

    void stop() {
        running = false;
        // loop never checks running, so removing the posted loop is the only thing that ends the
        // chain; without it ticks would continue after stop().
        handler.removeCallbacks(loop);
    }
}
