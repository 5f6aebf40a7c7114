/*
 * Repeats a task on the main looper, with a fixed delay between the end of one run and the start
 * of the next. The loop lasts as long as running stays true.
 */
package com.valtavel.roqia;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every delayMillis. The caller posts {@link #runnable} on
 * {@link #handler} and sets {@link #running}; the runnable then posts itself again after each run
 * until {@link #stop()}.
 */
class DelayedRunner {

    final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Read at each repost, so a change takes effect from the next delay on.
     */
    long delayMillis = 500;

    // Only touched on the main thread.
    boolean running;

    /** Runs the given task, then posts itself again while running. */
    final Runnable runnable;

    DelayedRunner(final Runnable task) {
        runnable = new Runnable() {
            @Override
            public void run() {
                task.run();
                // running is checked after the task, so a task that calls stop ends the loop.
                if (running) {
                    handler.postDelayed(this, delayMillis);
                }
            }
        };
    }

    void stop() {
        // Removes any pending post; a run already in progress finishes without posting again.
        handler.removeCallbacks(runnable);
        running = false;
    }
}
