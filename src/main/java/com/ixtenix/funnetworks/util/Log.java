package com.ixtenix.funnetworks.util;

/**
 * android.util.Log look-alike that goes through {@link Logger}, so it is silenced with the rest of the
 * logging in release builds.
 */
public class Log {
    /**
     * No format arguments are passed, so the message is never run through String.format and a % in
     * it is logged as given.
     */
    public static void i(String tag, String msg) {
        Logger.info(tag, msg);
    }
}
