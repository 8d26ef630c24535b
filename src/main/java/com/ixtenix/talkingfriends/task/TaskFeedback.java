package com.ixtenix.talkingfriends.task;

/**
 * Progress of a background task: started, then finished with a result, failed, or cancelled.
 */
public interface TaskFeedback<T> {
    /**
     * Comes first; then one of onFinish, onError or onCancel follows.
     */
    void onStart();

    void onFinish(T result);

    void onError(Exception e);

    void onCancel();
}
