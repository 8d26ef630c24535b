/*
 * Stand-in for the ads mediation SDK (com.ixtenix.ads): the parameters of one logged event.
 */
package com.ixtenix.ads.events;

import com.ixtenix.ads.events.enums.O7EventParamType;

import java.util.EnumMap;
import java.util.Map;

public class O7EventParams {
    private final Map<O7EventParamType, String> params = new EnumMap<O7EventParamType, String>(O7EventParamType.class);

    public O7EventParams addParam(O7EventParamType type, String value) {
        params.put(type, value);
        return this;
    }

    @Override
    public String toString() {
        return params.toString();
    }
}
