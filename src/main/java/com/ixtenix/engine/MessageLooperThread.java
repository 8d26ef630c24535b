/*
 * Runs an Android Looper on its own thread, with a MessageHandler bound to it; getMsgHandler
 * returns null until run() creates the handler.
 */
package com.ixtenix.engine;

import android.os.Looper;

public class MessageLooperThread extends Thread {
    private MessageHandler msgHandler;

    public MessageLooperThread(String threadName) {
        super(threadName);
    }

    @Override
    public void run() {
        Looper.prepare();
        // Must follow Looper.prepare(), because the no-argument Handler constructor binds to this
        // thread's Looper.
        msgHandler = new MessageHandler();
        // Wakes a thread waiting on this object once the handler exists.
        synchronized(MessageLooperThread.this) {
            MessageLooperThread.this.notify();
        }
        Looper.loop();
    }

    public MessageHandler getMsgHandler() {
        return msgHandler;
    }
}
