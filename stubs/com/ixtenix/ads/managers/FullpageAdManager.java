/*
 * Stand-in for the ads mediation SDK (com.ixtenix.ads): manager of a full-page format
 * (interstitials or rewarded videos). fetch walks the waterfall until an adapter loads an ad;
 * show shows that ad, soft-pausing the app until it is closed; a rewarded video plays in an activity
 * of its own, which pauses the app's. Each step is reported to the app's callbacks.
 */
package com.ixtenix.ads.managers;

import android.app.Activity;
import android.util.Log;

import com.ixtenix.ads.adapters.BaseAdapter;
import com.ixtenix.ads.adapters.FullpageAdapter;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.interfaces.O7FullpageAd;
import com.ixtenix.ads.interfaces.O7LoadStatus;
import com.ixtenix.ads.interfaces.O7SoftCallbacks;

import java.util.List;

public class FullpageAdManager extends AdTypeManager<FullpageAdapter<?>> implements O7FullpageAd, BaseAdapter.Listener {
    private static final String TAG = "O7Ads";

    private O7SoftCallbacks softCallback;
    private boolean refetchAfterClose;

    private Activity fetchActivity;
    private List<FullpageAdapter<?>> loadingWaterfall;
    private int loadingIndex;
    private FullpageAdapter<?> loadingAdapter;
    private FullpageAdapter<?> loadedAdapter;
    private FullpageAdapter<?> showingAdapter;

    public FullpageAdManager(O7AdType adType) {
        super(adType);
    }

    @Override
    public synchronized void setAdapters(List<FullpageAdapter<?>> registered) {
        super.setAdapters(registered);
        for (FullpageAdapter<?> adapter : registered) {
            adapter.setListener(this);
        }
    }

    @Override
    public void setSoftCallback(O7SoftCallbacks softCallback) {
        this.softCallback = softCallback;
    }

    /** When set, a new ad is fetched as soon as the shown one is closed or failed to show. */
    public void setRefetchAfterClose(boolean refetchAfterClose) {
        this.refetchAfterClose = refetchAfterClose;
    }

    @Override
    public void fetch(final Activity activity) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (loadedAdapter != null || loadingAdapter != null) {
                    return;
                }
                fetchActivity = activity;
                loadingWaterfall = waterfall();
                loadingIndex = 0;
                fetchNext();
            }
        });
    }

    private void fetchNext() {
        if (loadingIndex >= loadingWaterfall.size()) {
            loadingAdapter = null;
            Log.d(TAG, getAdType() + ": no provider filled");
            if (callback != null) {
                callback.onAdLoadFail(getAdType());
            }
            return;
        }
        loadingAdapter = loadingWaterfall.get(loadingIndex++);
        if (!loadingAdapter.isSetUp()) {
            loadingAdapter.setup(fetchActivity);
        }
        loadingAdapter.fetch(fetchActivity);
    }

    @Override
    public boolean isLoaded() {
        return loadedAdapter != null;
    }

    @Override
    public String getProviderBEIdentifier() {
        FullpageAdapter<?> loaded = loadedAdapter;
        return loaded != null ? loaded.getAdProviderBEIdentifier() : null;
    }

    @Override
    public void show(final Activity activity) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (loadedAdapter == null || showingAdapter != null) {
                    if (callback != null) {
                        callback.onAdShowFail(getAdType());
                    }
                    return;
                }
                showingAdapter = loadedAdapter;
                loadedAdapter = null;
                if (softCallback != null && getAdType() != O7AdType.REWARDED) {
                    softCallback.softPause(showingAdapter);
                }
                showingAdapter.show(activity);
            }
        });
    }

    @Override
    public void onAdLoadSuccess(BaseAdapter<?> adapter) {
        if (adapter != loadingAdapter) {
            return;
        }
        loadingAdapter = null;
        loadedAdapter = (FullpageAdapter<?>) adapter;
        if (callback != null) {
            callback.onAdLoadSuccess(adapter);
        }
    }

    @Override
    public void onAdLoadFailed(BaseAdapter<?> adapter, O7LoadStatus status) {
        if (adapter != loadingAdapter) {
            return;
        }
        Log.d(TAG, adapter + " failed to load: " + status);
        fetchNext();
    }

    @Override
    public void onAdShowSuccess(BaseAdapter<?> adapter) {
        if (callback != null) {
            callback.onAdShowSuccess(adapter);
        }
    }

    @Override
    public void onAdShowFail(BaseAdapter<?> adapter) {
        if (adapter != showingAdapter) {
            return;
        }
        endShow(adapter);
        if (callback != null) {
            callback.onAdShowFail(getAdType());
        }
        refetchIfWanted();
    }

    @Override
    public void onAdClicked(BaseAdapter<?> adapter) {
        if (callback != null) {
            callback.onAdClicked(adapter);
        }
    }

    @Override
    public void onAdClosed(BaseAdapter<?> adapter, boolean rewarded) {
        if (adapter != showingAdapter) {
            return;
        }
        endShow(adapter);
        if (callback != null) {
            callback.onAdClosed(adapter, rewarded);
        }
        refetchIfWanted();
    }

    private void refetchIfWanted() {
        if (refetchAfterClose && fetchActivity != null) {
            fetch(fetchActivity);
        }
    }

    private void endShow(BaseAdapter<?> adapter) {
        showingAdapter = null;
        if (softCallback != null && getAdType() != O7AdType.REWARDED) {
            softCallback.softResume(adapter);
        }
    }
}
