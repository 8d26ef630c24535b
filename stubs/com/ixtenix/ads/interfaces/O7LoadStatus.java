/*
 * Stand-in for the ads mediation SDK (com.ixtenix.ads): why an ad failed to load.
 */
package com.ixtenix.ads.interfaces;

public enum O7LoadStatus {
    OTHER
}
