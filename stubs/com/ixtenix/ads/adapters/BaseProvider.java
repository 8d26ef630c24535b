/*
 * Stand-in for the ads mediation SDK (com.ixtenix.ads): supplies the adapters of the ad
 * networks this app uses. The app sets the one provider in baseProvider.
 */
package com.ixtenix.ads.adapters;

import android.content.Context;

import java.util.Set;

public abstract class BaseProvider {

    /** The app's provider, or null before the app set it. */
    public static BaseProvider baseProvider;

    public abstract Set<BaseAdapter> getAdapters(Context applicationContext);
}
