/*
 * Stand-in for the ads mediation SDK (com.ixtenix.ads): the native ad format, drawn by the app in its own views.
 */
package com.ixtenix.ads.interfaces;

import android.app.Activity;
import android.view.View;

import java.util.List;
import java.util.Map;

public interface O7NativeAd {
    void setCallback(O7AdCallbacks callback);

    void fetch(Activity activity);

    boolean isLoaded();

    /**
     * @param clickableAreasMap the app's views that open the ad, by role
     * @param serviceObjectsMap other objects the provider needs, by name
     * @return whether the ad was shown
     */
    boolean showNativeAd(Activity activity, Map<String, View> clickableAreasMap, Map<String, Object> serviceObjectsMap);

    void closeNativeAd();

    /** Providers to use instead of the waterfall (debug settings); null for the waterfall. */
    void setManuallySelectedProviders(List<String> providers);
}
