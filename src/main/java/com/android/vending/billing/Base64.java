package com.android.vending.billing;

/**
 * Base64 helpers of the in-app billing code.
 */
public class Base64 {

    /**
     * Web-safe alphabet ('-' and '_' for '+' and '/'), on one line; without padding the trailing
     * '=' are left out.
     */
    public static String encodeWebSafe(byte[] source, boolean doPadding) {
        // NO_WRAP keeps the output on one line, as the web-safe form is expected to be a single
        // token.
        int flags = android.util.Base64.URL_SAFE | android.util.Base64.NO_WRAP;
        if (!doPadding) {
            // Padding is dropped only on request: one input byte then gives 2 characters instead
            // of 4.
            flags |= android.util.Base64.NO_PADDING;
        }
        return android.util.Base64.encodeToString(source, flags);
    }
}
