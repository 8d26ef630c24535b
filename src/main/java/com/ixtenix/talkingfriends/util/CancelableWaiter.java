/*
 * Runs a task once after a delay on its own background thread, and lets the wait be interrupted.
 * Each instance takes one runAfter call only, and cancel needs that call first.
 */
package com.ixtenix.talkingfriends.util;

import android.view.View;

import com.ixtenix.funnetworks.repackaged.com.google.common.base.Preconditions;
import com.ixtenix.funnetworks.util.Logger;

public class CancelableWaiter {

    private Thread waiterThread;

    public void runAfter(final Runnable runnable, long millis, String threadName) {
        // A waiter is single-use: a second call fails here even after the first task finished or
        // was canceled.
        Preconditions.checkState(waiterThread == null, "Already run");
        Preconditions.checkArgument(millis > 0, "millis must be > 0");
        Preconditions.checkNotNull(runnable, "runnable must not be null");

        final long waitMillis = millis;

        Runnable waiter = new Runnable() {

            public void run() {
                try {
                    Thread.sleep(waitMillis);
                } catch (InterruptedException e) {
                    Logger.debug("Waiter canceled");
                    return;
                }

                runnable.run();
            }
        };

        waiterThread = new Thread(waiter);
        if (threadName != null) {
            waiterThread.setName(threadName);
        }
        waiterThread.start();
    }

    public void runOnUiThreadAfter(final View view, final Runnable runnable, long millis, String threadName) {
        Preconditions.checkNotNull(view, "view must not be null");

        runAfter(new Runnable() {

            public void run() {
                // The delay passes on the waiter thread, and the task is then queued on the view
                // so it runs on the UI thread.
                view.post(runnable);
            }
        }, millis, threadName);
    }

    public void cancel() {
        Preconditions.checkState(waiterThread != null, "Not run yet");
        waiterThread.interrupt();
    }

    public boolean hasRun() {
        return waiterThread != null;
    }

}
