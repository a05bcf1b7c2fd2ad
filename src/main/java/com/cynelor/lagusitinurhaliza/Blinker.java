/*
 * Wraps an action in a runnable that runs it, then posts itself again after intervalMillis, so
 * ticks repeat until removed from the handler.
 */
package com.cynelor.lagusitinurhaliza;

import android.os.Handler;

/**
 * Runs an action every intervalMillis once its tick is posted, until the tick is removed.
 * The owner posts tick and keeps running in step.
 */
final class Blinker {
    boolean running;
    /**
     * Bound to the looper of the thread that builds the Blinker, so the action runs on that
     * thread.
     */
    final Handler handler = new Handler();
    final long intervalMillis = 500;
    final Runnable tick;

    Blinker(final Runnable action) {
        tick = new Runnable() {
            @Override
            public void run() {
                action.run();
                handler.postDelayed(this, intervalMillis);
            }
        };
    }
}
