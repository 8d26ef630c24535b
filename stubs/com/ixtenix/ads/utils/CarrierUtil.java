/*
 * Stand-in for the ads mediation SDK (com.ixtenix.ads): the name of the player's mobile carrier.
 */
package com.ixtenix.ads.utils;

import android.content.Context;
import android.telephony.TelephonyManager;

public class CarrierUtil {

    /** "" when the device has no carrier. */
    public static String getCarrier(Context context) {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String name = telephony != null ? telephony.getNetworkOperatorName() : null;
        return name != null ? name : "";
    }
}
