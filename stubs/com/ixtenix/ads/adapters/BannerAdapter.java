/*
 * Stand-in for the ads mediation SDK (com.ixtenix.ads): adapter of the banner format, shown in
 * a container of the app's layout.
 */
package com.ixtenix.ads.adapters;

import android.app.Activity;
import android.content.Context;
import android.widget.FrameLayout;

import com.ixtenix.ads.interfaces.O7AdType;

public abstract class BannerAdapter<G extends BaseAdapter.GridParams> extends BaseAdapter<G> {

    public BannerAdapter(Context context, String sdk, O7AdType adType) {
        super(context, sdk, adType);
    }

    /** Shows the loaded banner in the container. */
    public abstract void show(Activity activity, FrameLayout container);

    /** Takes the banner out of its container; it can be shown again. */
    public abstract void hide();
}
