/*
 * Stand-in for the ads mediation SDK (com.ixtenix.ads): the player's age gate answer, as the app
 * stored it.
 */
package com.ixtenix.ads.utils;

import android.content.Context;

import com.ixtenix.funnetworks.agegate.AgeGateState;

public class AgeGateInfo {

    public static AgeGateState getAgeGateState(Context context) {
        return com.ixtenix.funnetworks.agegate.AgeGateInfo.getAgeGateState(context);
    }
}
