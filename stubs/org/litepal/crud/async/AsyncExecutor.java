/*
 * Stand-in for the LitePal ORM (org.litepal, not served): the pending result of an asynchronous
 * operation. The work runs on LitePal's worker thread; the result is handed to the callback on
 * the main thread, whether listen is called before or after the work ends.
 */
package org.litepal.crud.async;

import android.os.Handler;
import android.os.Looper;

public abstract class AsyncExecutor<R> {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private boolean finished;
    private boolean listening;
    private R result;

    /** Called by the worker thread when the work is done. */
    public synchronized void finish(R result) {
        this.result = result;
        finished = true;
        if (listening) {
            post();
        }
    }

    protected synchronized void startListening() {
        listening = true;
        if (finished) {
            post();
        }
    }

    private void post() {
        final R delivered = result;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                deliver(delivered);
            }
        });
    }

    protected abstract void deliver(R result);
}
