/*
 * Stand-in for the cross-promotion news service: what the news plugin tells its host about
 * news readiness.
 */
package com.ixtenix.promo.news;

public interface OnNewsPluginController {
    void onAutoNewsReady(boolean ready);

    void onAutoNewsPending(boolean pending);

    /** Whether the automatic news state resets at app start. */
    boolean onAutoNewsResetOnStart();

    void onManualNewsReady(String newsCode);

    void onManualNewsBtnUpdate(String iconUrl, String campaignName);
}
