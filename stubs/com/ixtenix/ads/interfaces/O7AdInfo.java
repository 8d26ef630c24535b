/*
 * Stand-in for the ads mediation SDK (com.ixtenix.ads): which ad an event is about.
 */
package com.ixtenix.ads.interfaces;

import com.ixtenix.ads.adapters.BaseAdapter;

public interface O7AdInfo {
    O7AdType getAdType();

    BaseAdapter<?> getAdapter();
}
