package com.ixtenix.funnetworks.util.agegate;

import android.content.Context;

import com.ixtenix.funnetworks.agegate.AgeGateInfo;

/**
 * Age gate values for the ad SDK.
 */
public class AgeGateUtil {
    /** @return the year of birth given at a passed age gate, -1 otherwise */
    public static int getYearOfBirth(Context context) {
        // A stored year is reported only once the gate was passed; otherwise callers get -1.
        if (!AgeGateInfo.getStoredAgeGatePassed(context)) {
            return -1;
        }
        return new AgeGateInfo(context).getAgeGateYearOfBirth();
    }
}
