/*
 * Stand-in for the ads mediation SDK (com.ixtenix.ads): a full-page ad format (interstitial or rewarded video), filled through the provider
 * waterfall.
 */
package com.ixtenix.ads.interfaces;

import android.app.Activity;

import java.util.List;

public interface O7FullpageAd {
    void setCallback(O7AdCallbacks callback);

    void setSoftCallback(O7SoftCallbacks softCallback);

    /** Starts loading an ad unless one is loaded or loading. */
    void fetch(Activity activity);

    boolean isLoaded();

    /** Shows the loaded ad; reports onAdShowFail when none is loaded. */
    void show(Activity activity);

    /** Backend id of the provider whose ad is loaded, or null. */
    String getProviderBEIdentifier();

    /** Providers to use instead of the waterfall (debug settings); null for the waterfall. */
    void setManuallySelectedProviders(List<String> providers);
}
