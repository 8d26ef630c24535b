package com.bradedex.demand.agreement.util;

import android.util.Log;

/**
 * Log of the privacy-agreement kit; quiet unless the build options switch debug on.
 */
public class Logger {

    /**
     * Off until registerInit copies the build's debug flag, so nothing is logged before that.
     */
    private static boolean debug;

    public static void setDebug(boolean isDebug) {
        debug = isDebug;
    }

    public static void e(String tag, String msg) {
        if (debug) {
            Log.e(tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        if (debug) {
            Log.i(tag, msg);
        }
    }
}
