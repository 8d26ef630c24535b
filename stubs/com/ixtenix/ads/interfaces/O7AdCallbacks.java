/*
 * Stand-in for the ads mediation SDK (com.ixtenix.ads): what an ad manager reports to the app about its ads.
 */
package com.ixtenix.ads.interfaces;

public interface O7AdCallbacks {
    void onAdLoadSuccess(O7AdInfo adInfo);

    void onAdLoadFail(O7AdType adType);

    void onAdShowSuccess(O7AdInfo adInfo);

    void onAdShowFail(O7AdType adType);

    void onAdClicked(O7AdInfo adInfo);

    /** @param rewarded true when a rewarded ad was watched to the end */
    void onAdClosed(O7AdInfo adInfo, boolean rewarded);
}
