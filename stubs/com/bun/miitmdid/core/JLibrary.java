/*
 * Stand-in for the MSA OAID SDK: the native library entry. There is no native OAID library on this
 * host, so there is nothing to load.
 */
package com.bun.miitmdid.core;

import android.content.Context;
import android.util.Log;

public class JLibrary {
    private static final String TAG = "MsaOaidSdk";

    public static void InitEntry(Context context) {
        Log.i(TAG, "InitEntry: no OAID library on this device");
    }
}
