/*
 * Stand-in for the ads mediation SDK (com.ixtenix.ads): manager of the native format. No ad
 * network of this build serves native ads, so a fetch always ends in onAdLoadFail and there is
 * never a native ad to show.
 */
package com.ixtenix.ads.managers;

import android.app.Activity;
import android.view.View;

import com.ixtenix.ads.adapters.BaseAdapter;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.interfaces.O7NativeAd;

import java.util.Map;

public class NativeAdManager extends AdTypeManager<BaseAdapter<?>> implements O7NativeAd {

    public NativeAdManager() {
        super(O7AdType.NATIVE_AD);
    }

    @Override
    public void fetch(Activity activity) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onAdLoadFail(O7AdType.NATIVE_AD);
                }
            }
        });
    }

    @Override
    public boolean isLoaded() {
        return false;
    }

    @Override
    public boolean showNativeAd(Activity activity, Map<String, View> clickableAreasMap, Map<String, Object> serviceObjectsMap) {
        return false;
    }

    @Override
    public void closeNativeAd() {
    }
}
