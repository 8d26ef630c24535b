package com.ixtenix.talkingfriends.event;

/**
 * Listener of events on the {@link EventBus}. Registered per event id.
 */
public interface EventListener {
    /**
     * One listener may be registered for several ids; eventId tells them apart.
     */
    void onEvent(int eventId, Object data);
}
