/*
 * Turns push registration changes into an event on the shared event bus, sending true when
 * registered and false when unregistered; the registration id and error ids are not passed on.
 */
package com.ixtenix.talkingfriends.push;

import com.ixtenix.funnetworks.push.PushRegistrationObserver;
import com.ixtenix.funnetworks.repackaged.com.google.common.base.Preconditions;
import com.ixtenix.talkingfriends.event.EventBus;

public class EventFiringPushRegistrationObserver implements PushRegistrationObserver {

    private final EventBus eventBus;

    public EventFiringPushRegistrationObserver(EventBus eventBus) {
        this.eventBus = eventBus;

        // The check follows the assignment, but a null bus still makes the constructor throw, so
        // no observer is ever built with a null bus.
        Preconditions.checkNotNull(eventBus, "eventBus must not be null");
    }


    // -150 is the push registration state event
    @Override
    public void onRegistered(String registrationId) {
        eventBus.postEvent(-150, true);
    }

    @Override
    public void onUnregistered() {
        eventBus.postEvent(-150, false);
    }

    @Override
    public void onError(String errorId) {
    }
}
