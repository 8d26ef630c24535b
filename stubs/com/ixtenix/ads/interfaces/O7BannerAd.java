/*
 * Stand-in for the ads mediation SDK (com.ixtenix.ads): the banner format, shown in a container of the app's layout.
 */
package com.ixtenix.ads.interfaces;

import android.app.Activity;
import android.widget.FrameLayout;

import java.util.List;

public interface O7BannerAd {
    void setCallback(O7AdCallbacks callback);

    /** Shows a banner in the container, loading one first if needed. */
    void show(Activity activity, FrameLayout container);

    void hide();

    /** Providers to use instead of the waterfall (debug settings); null for the waterfall. */
    void setManuallySelectedProviders(List<String> providers);
}
