package com.ixtenix.funnetworks.tracker;

/**
 * Events several parts of the app log: each is {event id, group id} for
 * {@link EventTracker#logEvent(String[], String...)}.
 */
public class EventTrackerCommonEvents {
    /** Gold coins got from an offer (wall, push, wheel). */
    public static final String[] eventOffersInt = {"offers-int", "gc"};
    /** Gold coins set by the backend's adjustment. */
    public static final String[] eventAdjust = {"adjust", "gc"};
    /** Add-on bought with gold coins. */
    public static final String[] eventAddonP = {"addon-p", "gc"};
    /** Add-on refunded. */
    public static final String[] eventAddonR = {"addon-r", "gc"};
    /** Add-on lost (removed from the stock). */
    public static final String[] eventAddonLF = {"addon-lf", "gc"};
}
