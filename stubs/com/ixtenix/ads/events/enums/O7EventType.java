/*
 * Stand-in for the ads mediation SDK (com.ixtenix.ads): the ad events the SDK logs.
 */
package com.ixtenix.ads.events.enums;

public enum O7EventType {
    INLINE_REQUESTED,
    INLINE_LOADED,
    INLINE_LOAD_FAIL,
    INLINE_SHOW_ADS_SHOW,
    INLINE_CLICKED
}
