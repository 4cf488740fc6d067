/*
 * Repeats a task on the main thread. start posts tick at once, and each tick runs the task and
 * posts itself again 500 ms later while running is true. stop clears the flag and drops the
 * pending tick.
 */
package com.brivorio.ringtonesdragonballforandroid;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every half second on the main looper between start() and stop().
 */
public class Blinker {
    private static final long INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (running) {
                task.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        }
    };

    public Blinker(Runnable task) {
        this.task = task;
    }

    public void start() {
        // The guard keeps a second start from launching a second tick chain, which would double
        // the rate.
        if (!running) {
            running = true;
            handler.post(tick);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
