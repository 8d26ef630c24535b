package com.ixtenix.funnetworks.util;

import android.os.Handler;

/**
 * One background queue for small jobs (file and network work of the views): jobs run one after another
 * on its thread, in the order posted; postFirst puts a job before the waiting ones.
 */
public class QueueDispatcher {
    private static QueueDispatcher instance;

    private final Handler handler;

    private QueueDispatcher() {
        handler = HandlerFactory.createHandler("QueueDispatcher");
    }

    /**
     * Made lazily under the class lock, so only one queue, and one thread, is ever created.
     */
    public static synchronized QueueDispatcher getInstance() {
        if (instance == null) {
            instance = new QueueDispatcher();
        }
        return instance;
    }

    /**
     * Returns false when the queue's looper has quit; the job is then dropped.
     */
    public boolean post(Runnable runnable) {
        return handler.post(runnable);
    }

    public boolean postFirst(Runnable runnable) {
        // Goes ahead of the waiting jobs but not the running one. Two postFirst calls run in
        // reverse order.
        return handler.postAtFrontOfQueue(runnable);
    }

    public void removeCallbacks(Runnable runnable) {
        handler.removeCallbacks(runnable);
    }
}
