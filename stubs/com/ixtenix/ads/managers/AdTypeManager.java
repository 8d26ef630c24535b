/*
 * Stand-in for the ads mediation SDK (com.ixtenix.ads): what the managers of the ad formats share.
 * A manager holds the adapters registered for its format and orders them into a waterfall: the
 * providers picked in the debug settings if any, else the grid's provider priority if the grid
 * gave one, else every registered adapter. Work with adapters runs on the main thread.
 */
package com.ixtenix.ads.managers;

import android.os.Handler;
import android.os.Looper;

import com.ixtenix.ads.adapters.BaseAdapter;
import com.ixtenix.ads.interfaces.O7AdCallbacks;
import com.ixtenix.ads.interfaces.O7AdType;

import java.util.ArrayList;
import java.util.List;

public abstract class AdTypeManager<A extends BaseAdapter<?>> {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final O7AdType adType;
    private final List<A> adapters = new ArrayList<A>();
    private List<String> providerPriority;
    private List<String> manuallySelectedProviders;
    protected O7AdCallbacks callback;

    protected AdTypeManager(O7AdType adType) {
        this.adType = adType;
    }

    public O7AdType getAdType() {
        return adType;
    }

    public void setCallback(O7AdCallbacks callback) {
        this.callback = callback;
    }

    /** Replaces the registered adapters of this format. */
    public synchronized void setAdapters(List<A> registered) {
        adapters.clear();
        adapters.addAll(registered);
    }

    /** The grid's provider names in priority order; null when the grid gave none. */
    public synchronized void setProviderPriority(List<String> providerPriority) {
        this.providerPriority = providerPriority;
    }

    public synchronized void setManuallySelectedProviders(List<String> providers) {
        manuallySelectedProviders = providers == null || providers.isEmpty() ? null : new ArrayList<String>(providers);
    }

    protected synchronized List<A> waterfall() {
        List<String> order = manuallySelectedProviders != null ? manuallySelectedProviders : providerPriority;
        if (order == null) {
            return new ArrayList<A>(adapters);
        }
        List<A> ordered = new ArrayList<A>();
        for (String name : order) {
            for (A adapter : adapters) {
                if (adapter.getName().equals(name) && !ordered.contains(adapter)) {
                    ordered.add(adapter);
                }
            }
        }
        return ordered;
    }

    protected void runOnMain(Runnable work) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            work.run();
        } else {
            mainHandler.post(work);
        }
    }
}
