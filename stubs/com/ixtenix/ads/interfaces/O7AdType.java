/*
 * Stand-in for the ads mediation SDK (com.ixtenix.ads): the ad formats.
 */
package com.ixtenix.ads.interfaces;

public enum O7AdType {
    BANNER,
    INTERSTITIAL,
    REWARDED,
    NATIVE_AD
}
