/*
 * Stand-in for the ads mediation SDK (com.ixtenix.ads): manager of the banner format. show puts a
 * banner in the app's container, loading one through the waterfall first if needed; hide takes it
 * out. Each step is reported to the app's callbacks.
 */
package com.ixtenix.ads.managers;

import android.app.Activity;
import android.util.Log;
import android.widget.FrameLayout;

import com.ixtenix.ads.adapters.BannerAdapter;
import com.ixtenix.ads.adapters.BaseAdapter;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.interfaces.O7BannerAd;
import com.ixtenix.ads.interfaces.O7LoadStatus;

import java.util.List;

public class BannerAdManager extends AdTypeManager<BannerAdapter<?>> implements O7BannerAd, BaseAdapter.Listener {
    private static final String TAG = "O7Ads";

    private Activity activity;
    private FrameLayout container;
    /** Whether the app wants a banner shown. */
    private boolean wanted;

    private List<BannerAdapter<?>> waterfall;
    /** Index in the waterfall of the provider in use. */
    private int providerIndex;
    private BannerAdapter<?> loadingAdapter;
    private BannerAdapter<?> loadedAdapter;
    private boolean shown;

    public BannerAdManager() {
        super(O7AdType.BANNER);
    }

    @Override
    public synchronized void setAdapters(List<BannerAdapter<?>> registered) {
        super.setAdapters(registered);
        for (BannerAdapter<?> adapter : registered) {
            adapter.setListener(this);
        }
    }

    @Override
    public void show(final Activity activity, final FrameLayout container) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                BannerAdManager.this.activity = activity;
                if (shown && BannerAdManager.this.container != container) {
                    hideLoaded();
                }
                BannerAdManager.this.container = container;
                wanted = true;
                if (loadedAdapter != null) {
                    showLoaded();
                } else if (loadingAdapter == null) {
                    if (waterfall == null) {
                        reorder();
                    }
                    fetchFrom(providerIndex);
                }
            }
        });
    }

    @Override
    public void hide() {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                wanted = false;
                hideLoaded();
            }
        });
    }

    /** Drops the banner in use and orders the providers again (after the debug settings changed them). */
    public void setupAdProviders() {
        hideLoaded();
        loadedAdapter = null;
        loadingAdapter = null;
        reorder();
    }

    /** A new grid priority applies from the next banner loaded. */
    @Override
    public synchronized void setProviderPriority(List<String> providerPriority) {
        super.setProviderPriority(providerPriority);
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (loadingAdapter == null) {
                    reorder();
                }
            }
        });
    }

    private void reorder() {
        waterfall = waterfall();
        providerIndex = 0;
    }

    /**
     * Moves on to the next provider of the waterfall.
     *
     * @param fetchNow true to load the next provider's banner at once if a banner is wanted
     */
    public void skipCurrentProvider(boolean fetchNow) {
        if (waterfall == null) {
            reorder();
        }
        hideLoaded();
        loadedAdapter = null;
        loadingAdapter = null;
        providerIndex = waterfall.isEmpty() ? 0 : (providerIndex + 1) % waterfall.size();
        if (fetchNow && wanted && activity != null) {
            fetchFrom(providerIndex);
        }
    }

    private void fetchFrom(int index) {
        if (index >= waterfall.size()) {
            loadingAdapter = null;
            providerIndex = 0;
            Log.d(TAG, "banner: no provider filled");
            if (callback != null) {
                callback.onAdLoadFail(O7AdType.BANNER);
            }
            return;
        }
        providerIndex = index;
        loadingAdapter = waterfall.get(index);
        if (!loadingAdapter.isSetUp()) {
            loadingAdapter.setup(activity);
        }
        loadingAdapter.fetch(activity);
    }

    private void showLoaded() {
        if (!shown) {
            shown = true;
            loadedAdapter.show(activity, container);
        }
    }

    private void hideLoaded() {
        if (shown) {
            shown = false;
            if (loadedAdapter != null) {
                loadedAdapter.hide();
            }
        }
    }

    @Override
    public void onAdLoadSuccess(BaseAdapter<?> adapter) {
        if (adapter != loadingAdapter) {
            return;
        }
        loadingAdapter = null;
        loadedAdapter = (BannerAdapter<?>) adapter;
        if (callback != null) {
            callback.onAdLoadSuccess(adapter);
        }
        if (wanted) {
            showLoaded();
        }
    }

    @Override
    public void onAdLoadFailed(BaseAdapter<?> adapter, O7LoadStatus status) {
        if (adapter != loadingAdapter) {
            return;
        }
        Log.d(TAG, adapter + " failed to load: " + status);
        fetchFrom(providerIndex + 1);
    }

    @Override
    public void onAdShowSuccess(BaseAdapter<?> adapter) {
        if (callback != null) {
            callback.onAdShowSuccess(adapter);
        }
    }

    @Override
    public void onAdShowFail(BaseAdapter<?> adapter) {
        if (adapter == loadedAdapter) {
            shown = false;
            loadedAdapter = null;
        }
        if (callback != null) {
            callback.onAdShowFail(O7AdType.BANNER);
        }
    }

    @Override
    public void onAdClicked(BaseAdapter<?> adapter) {
        if (callback != null) {
            callback.onAdClicked(adapter);
        }
    }

    /** The player closed the banner: it stays away until the app shows banners again. */
    @Override
    public void onAdClosed(BaseAdapter<?> adapter, boolean rewarded) {
        if (adapter == loadedAdapter) {
            shown = false;
            loadedAdapter = null;
            wanted = false;
        }
        if (callback != null) {
            callback.onAdClosed(adapter, rewarded);
        }
    }
}
