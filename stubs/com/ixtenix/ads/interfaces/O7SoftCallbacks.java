/*
 * Stand-in for the ads mediation SDK (com.ixtenix.ads): asks the app to pause its game while a full-page ad covers it, and to resume after.
 */
package com.ixtenix.ads.interfaces;

public interface O7SoftCallbacks {
    void softPause(O7AdInfo adInfo);

    void softResume(O7AdInfo adInfo);
}
