/*
 * Repeats a task every 500 ms on the looper of the thread that created it: the tick runnable
 * reposts itself after each run. start and stop both remove any pending tick, so calling start
 * twice never runs two chains.
 */
package com.alneRia;

import android.os.Handler;

/**
 * Runs a task every half second on the main thread until stopped.
 */
final class BlinkTimer {
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler();
    private final Runnable task;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    BlinkTimer(Runnable task) {
        this.task = task;
    }

    void start() {
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MILLIS);
    }

    void stop() {
        handler.removeCallbacks(tick);
    }
}
