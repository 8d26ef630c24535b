package com.ixtenix.funnetworks.util;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * Makes handlers that run their work on a new background thread of their own.
 */
public class HandlerFactory {
    /**
     * Each call starts a new thread that runs until its looper is quit; the caller must quit it,
     * or the thread stays alive.
     */
    public static Handler createHandler(String threadName) {
        HandlerThread thread = new HandlerThread(threadName);
        thread.start();
        return new Handler(thread.getLooper());
    }
}
