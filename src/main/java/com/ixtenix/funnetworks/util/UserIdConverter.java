package com.ixtenix.funnetworks.util;

import android.content.Context;

/**
 * Turns a device id into the user id sent to the backend, so the raw device id never leaves the device.
 */
public class UserIdConverter {
    /** @return a one-way id made from the device id and this app's package (lower-case hex), null for null */
    public static String udidToUid(String udid, Context context) {
        if (udid == null) {
            return null;
        }
        // The package name in the hash gives each app a different user id for the same device id.
        return Util.SHA1(context.getPackageName() + ":" + udid);
    }
}
