/*
 * Thin wrappers over android.util.Log for error, debug and info messages; all of them stay silent
 * once setDebug(false) clears the shared static flag, which starts out true.
 */
package com.ixtenix.talkingfriends.bradedex.util;

import android.util.Log;

public final class LogUtil {

    private static boolean debug = true;

    public static void e(String tag, String message) {
        if (debug) {
            Log.e(tag, message);
        }
    }

    public static void d(String tag, String message) {
        if (debug) {
            Log.d(tag, message);
        }
    }

    public static void i(String tag, String message) {
        if (debug) {
            Log.i(tag, message);
        }
    }

    public static void setDebug(boolean isDebug) {
        debug = isDebug;
    }
}
