/*
 * Stand-in for the advertising-id client (Google Play services). This host has no advertising-id
 * provider, so no id is ever known: the info and the id are null.
 */
package com.ixtenix.funnetworks.ads;

import android.content.Context;
import android.util.Log;

public class AdvertisingIdUtils {
    private static final String TAG = "AdvertisingIdUtils";

    public static void updateAdvertisingId(Context context) {
        Log.d(TAG, "no advertising-id provider on this device");
    }

    /** null: no advertising id is known */
    public static AdvertisingIdInfo getAdvertisingIdInfo() {
        return null;
    }

    /** null: no advertising id is known */
    public static String getAdvertisingId() {
        return null;
    }
}
