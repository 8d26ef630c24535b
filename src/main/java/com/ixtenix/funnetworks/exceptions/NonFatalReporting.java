package com.ixtenix.funnetworks.exceptions;

import com.ixtenix.funnetworks.util.Logger;

/**
 * Report of an exception the app survives. No crash-reporting service is linked in this build, so the
 * report goes to the log.
 */
public class NonFatalReporting {
    private static final String TAG = NonFatalReporting.class.getName();

    /**
     * The exception is only logged with its stack trace, never rethrown, so the caller carries on.
     */
    public static void postNonFatalException(Exception e) {
        Logger.error(TAG, "Non-fatal exception", e);
    }
}
