/*
 * Stand-in for the MSA OAID SDK: the identifier query. This host has no OAID service, so the
 * listener is told that the device does not support OAID and the call returns an error code.
 */
package com.bun.miitmdid.core;

import android.content.Context;
import android.util.Log;

import com.bun.supplier.IIdentifierListener;

public class MdidSdkHelper {
    private static final String TAG = "MsaOaidSdk";

    /** Returned by InitSdk when the device does not support OAID. */
    public static final int INIT_ERROR_DEVICE_NOSUPPORT = -1;

    public static int InitSdk(Context context, boolean isLogOn, IIdentifierListener listener) {
        // isLogOn is ignored: this always logs.
        Log.i(TAG, "InitSdk: OAID is not supported on this device");
        if (listener != null) {
            listener.OnSupport(false, null);
        }
        return INIT_ERROR_DEVICE_NOSUPPORT;
    }
}
