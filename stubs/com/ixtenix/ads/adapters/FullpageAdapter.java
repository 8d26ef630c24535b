/*
 * Stand-in for the ads mediation SDK (com.ixtenix.ads): adapter of a full-page format
 * (interstitial or rewarded video), which covers the screen when shown.
 */
package com.ixtenix.ads.adapters;

import android.app.Activity;
import android.content.Context;

import com.ixtenix.ads.interfaces.O7AdType;

public abstract class FullpageAdapter<G extends BaseAdapter.GridParams> extends BaseAdapter<G> {

    public FullpageAdapter(Context context, String sdk, O7AdType adType) {
        super(context, sdk, adType);
    }

    /** Shows the loaded ad; the result comes back through onAdShowSuccess or onAdShowFail. */
    public abstract void show(Activity activity);
}
