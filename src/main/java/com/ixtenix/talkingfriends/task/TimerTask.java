package com.ixtenix.talkingfriends.task;

import android.os.Handler;
import android.os.Looper;

/**
 * Repeating task on the main thread: after {@link #start()} it runs {@link #runTask()} every delay
 * (the delay may be changed from inside runTask, it applies to the next run) until {@link #stop()}.
 */
public abstract class TimerTask {
    /**
     * Runs always happen on the main thread, whichever thread posts them.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private long delayMs;

    private boolean running;

    private boolean completed;

    private final Runnable runner = new Runnable() {
        @Override
        public void run() {
            if (!running) {
                return;
            }
            runTask();
            // runTask may call stop; then no further run is posted.
            if (running) {
                // delayMs is read after runTask, so a change made inside it applies to this next
                // run.
                handler.postDelayed(this, delayMs);
            }
        }
    };

    protected abstract void runTask();

    public void setDelayMs(long delayMs) {
        this.delayMs = delayMs;
    }

    /** Starts (or restarts) the task; the first run comes after the delay. */
    public void start() {
        // Drops any pending run, so a restart never leaves two chains posted.
        handler.removeCallbacks(runner);
        running = true;
        completed = false;
        handler.postDelayed(runner, delayMs);
    }

    public void stop() {
        // completed only becomes true when a running task is stopped; stop before start leaves it
        // false.
        if (running) {
            completed = true;
        }
        running = false;
        handler.removeCallbacks(runner);
    }

    /** @return whether the task was stopped since its last start */
    public boolean isCompleted() {
        return completed;
    }
}
