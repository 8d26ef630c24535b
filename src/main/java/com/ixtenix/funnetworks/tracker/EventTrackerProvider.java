package com.ixtenix.funnetworks.tracker;

/**
 * Whatever hands out the app's event tracker (the main activity).
 */
public interface EventTrackerProvider {
    /**
     * The tracker the caller should log to; this interface hides which class holds it.
     */
    EventTracker getEventTracker();
}
