/*
 * Stand-in for the advertising-id client (Google Play services): the device's advertising id and
 * whether the user limited ad tracking.
 */
package com.ixtenix.funnetworks.ads;

public interface AdvertisingIdInfo {
    String getId();

    boolean isLimitAdTrackingEnabled();
}
