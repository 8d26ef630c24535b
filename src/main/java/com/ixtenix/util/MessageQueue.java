package com.ixtenix.util;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.ixtenix.funnetworks.util.Logger;

import java.util.LinkedList;

/**
 * Shows notification bubbles ({@link NotifyMessage}) one at a time, in the order added, while processing
 * is on (a game scene is up). A bubble closed by the player leaves the queue; one hidden because
 * processing stopped stays queued unless it was up for long enough (then it is dropped). A message
 * added while processing is off is kept only when it asks for it (queueOnStoppedQueue).
 */
public class MessageQueue {
    private static final String TAG = MessageQueue.class.getName();

    private final LinkedList<NotifyMessage> queue = new LinkedList<NotifyMessage>();

    private boolean processing;

    /** A message is on screen (or about to be). */
    private boolean messageShown;

    /**
     * Messages are always shown on the main thread, whatever thread adds or removes them.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final Runnable showNextRunnable = new Runnable() {
        @Override
        public void run() {
            NotifyMessage head;
            synchronized (MessageQueue.this) {
                // Everything is checked again when the task runs, since the state may have changed
                // after posting. Extra posts therefore do nothing.
                if (!processing || messageShown || queue.isEmpty()) {
                    return;
                }
                head = queue.getFirst();
                // The flag is set before exec, so a second posted run cannot show the same head
                // again.
                messageShown = true;
            }
            // Outside the queue's lock: the message takes its own lock and calls back into the queue
            if (!head.exec()) {
                // If exec returns false, nothing is shown: the message leaves the queue and the
                // next one is tried.
                synchronized (MessageQueue.this) {
                    queue.remove(head);
                    messageShown = false;
                }
                showNext();
            }
        }
    };

    public synchronized void addMessage(NotifyMessage message) {
        if (!processing && !message.queueOnStoppedQueue) {
            Logger.debug(TAG, "Queue stopped; message discarded");
            return;
        }
        // This lets the message call back into this queue.
        message.messageQueue = this;
        queue.addLast(message);
        showNext();
    }

    public synchronized void startProcessing(Activity activity) {
        processing = true;
        showNext();
    }

    /** Stops showing; a bubble on screen is taken down. */
    public void stopProcessing() {
        NotifyMessage shown;
        synchronized (this) {
            processing = false;
            // Only the head can be on screen. It is taken down outside the lock because the bubble
            // calls back into the queue.
            shown = messageShown ? queue.peekFirst() : null;
        }
        if (shown != null) {
            shown.removeBubbles(false, 0);
        }
    }

    /** Shows the first message, on the main thread, when processing and none is on screen. */
    private void showNext() {
        mainHandler.post(showNextRunnable);
    }

    public synchronized void msgShown() {
        messageShown = true;
    }

    public synchronized void msgHidden() {
        messageShown = false;
    }

    /** The bubble on screen was closed: the message leaves the queue and the next one shows. */
    public synchronized void removeMessage() {
        if (!queue.isEmpty()) {
            // The head is the message on screen. An empty queue is tolerated.
            queue.removeFirst();
        }
        showNext();
    }

    /** The message was seen long enough: it leaves the queue. */
    public void dropMessage() {
        // This has the same effect as removeMessage.
        removeMessage();
    }
}
