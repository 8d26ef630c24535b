/*
 * Stand-in for the ads mediation SDK (com.ixtenix.ads): the part of a grid response that says
 * whether the grid forces the legacy ad providers instead of this SDK.
 */
package com.ixtenix.ads.models;

import com.ixtenix.funnetworks.util.NonObfuscatable;

public class GridLegacyCheckPayload implements NonObfuscatable {

    public static class Ad implements NonObfuscatable {
        public boolean legacyAdProvidersGridForced;
    }

    public Ad ad = new Ad();
}
