package com.ixtenix.talkingfriends.task;

import android.os.Handler;
import android.os.Looper;

/**
 * Hands each call of a {@link TaskFeedback} on to the wrapped one through a handler, so the feedback runs
 * on the handler's thread (the main thread when no handler is given).
 */
public class HandlerTaskFeedbackWrapper<T> implements TaskFeedback<T> {
    private final TaskFeedback<T> feedback;
    private final Handler handler;

    /** Delivers on the main thread. */
    public HandlerTaskFeedbackWrapper(TaskFeedback<T> feedback) {
        // Bound to the main looper, so the calling thread needs no Looper of its own.
        this(feedback, new Handler(Looper.getMainLooper()));
    }

    public HandlerTaskFeedbackWrapper(TaskFeedback<T> feedback, Handler handler) {
        this.feedback = feedback;
        this.handler = handler;
    }

    @Override
    public void onStart() {
        // Always posted, never run inline: even on the handler's own thread the feedback runs
        // later. Calls reach the wrapped feedback in the order they were made.
        handler.post(new Runnable() {
            @Override
            public void run() {
                feedback.onStart();
            }
        });
    }

    @Override
    public void onFinish(final T result) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The result is handed on as the task gave it, when the posted runnable runs.
                feedback.onFinish(result);
            }
        });
    }

    @Override
    public void onError(final Exception e) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                feedback.onError(e);
            }
        });
    }

    @Override
    public void onCancel() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                feedback.onCancel();
            }
        });
    }
}
