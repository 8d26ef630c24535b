/*
 * Stand-in for the ads mediation SDK (com.ixtenix.ads): the parameters of one logged event. The
 * app's only logger of these events drops them (NativeInterstitialEvents.logEvent).
 */
package com.ixtenix.ads.events;

import com.ixtenix.ads.events.enums.O7EventParamType;

public class O7EventParams {

    public O7EventParams addParam(O7EventParamType type, String value) {
        return this;
    }
}
