/*
 * Supplies the ads library with this app's fixed set of ad adapters. getInstance lazily creates
 * one provider and keeps it in the inherited baseProvider field. getAdapters builds a new set of
 * five adapters on each call: two banner, two interstitial and one rewarded, using two placement
 * keys.
 */
package com.ixtenix.talkingfriends.ad.provider;

import android.content.Context;
import android.util.Log;

import com.ixtenix.ads.adapters.BaseAdapter;
import com.ixtenix.ads.adapters.BaseProvider;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.talkingfriends.ad.adapter.XiaomiBannerAdapter;
import com.ixtenix.talkingfriends.ad.adapter.XiaomiBannerNativeAdapter;
import com.ixtenix.talkingfriends.ad.adapter.XiaomiInterstitialAdapter;
import com.ixtenix.talkingfriends.ad.adapter.XiaomiInterstitialNativeAdapter;
import com.ixtenix.talkingfriends.ad.adapter.XiaomiRewardAdapter;

import java.util.HashSet;
import java.util.Set;

public class ChinaAdProvider extends BaseProvider {

    private final String TAG = "LIBADS_" + ChinaAdProvider.class.getName();

    /**
     * Returns whatever baseProvider already holds and creates a ChinaAdProvider only while it is
     * still null, so the first caller decides which instance is stored.
     */
    public static BaseProvider getInstance() {

        if (baseProvider == null) {
            baseProvider = new ChinaAdProvider();
        }
        return baseProvider;
    }

    @Override
    public Set<BaseAdapter> getAdapters(Context applicationContext) {

        Log.i(TAG, "Xiaomi AD provider start register adapter");

        // A fresh set is built on every call, so each caller receives new adapter objects bound to
        // the context it passed in.
        Set<BaseAdapter> adapterSet = new HashSet<BaseAdapter>();

        //Register Banner Ad Adapter
        adapterSet.add(new XiaomiBannerAdapter(applicationContext, "miad", O7AdType.BANNER));
        //Register Banner Native Ad Adapter
        adapterSet.add(new XiaomiBannerNativeAdapter(applicationContext, "miadtwo", O7AdType.BANNER));
        //Register Interstitial Ad Adapter
        adapterSet.add(new XiaomiInterstitialAdapter(applicationContext, "miad", O7AdType.INTERSTITIAL));
        //Register Interstitial Native Ad Adapter
        adapterSet.add(new XiaomiInterstitialNativeAdapter(applicationContext, "miadtwo", O7AdType.INTERSTITIAL));
        //Register Reward Ad Adapter
        adapterSet.add(new XiaomiRewardAdapter(applicationContext, "miad", O7AdType.REWARDED));

        Log.i(TAG, "Xiaomi AD provider all adapters registered");

        return adapterSet;
    }

    private void ChinaAdProvider() {

    }
}
