/*
 * Stand-in for the app store's payment SDK (the payment sheet the purchase manager opens for one
 * order). There is no store on this host, so no payment is ever made: every payment answers
 * CANCELED, as if the player closed the sheet without paying. Only a test's own call to
 * payNextForTest makes the next payment of that product answer PAID, once.
 * The answer is delivered later on the main thread, as the store's sheet would deliver it.
 */
package com.storepay;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class StorePay {

    private static final String TAG = "StorePay";

    public static final int RESULT_PAID = 0;
    public static final int RESULT_CANCELED = 1;
    public static final int RESULT_FAILED = 2;

    public interface PayCallback {
        /**
         * @param result RESULT_PAID, RESULT_CANCELED or RESULT_FAILED
         */
        void onPayResult(String orderId, String productId, int result);
    }

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Product whose next payment a test has declared paid; null otherwise. */
    private static String paidForTestProductId;

    /**
     * Opens the payment for one order. A missing order or product, or a non-positive amount,
     * fails.
     */
    public static void pay(Activity activity, final String orderId, final String productId, int amountFen,
                           final PayCallback callback) {
        final int result;
        synchronized (StorePay.class) {
            if (activity == null || orderId == null || productId == null || amountFen <= 0) {
                result = RESULT_FAILED;
            } else if (productId.equals(paidForTestProductId)) {
                paidForTestProductId = null;
                result = RESULT_PAID;
            } else {
                result = RESULT_CANCELED;
            }
        }
        Log.d(TAG, "pay order=" + orderId + " product=" + productId + " amount=" + amountFen + " -> " + result);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onPayResult(orderId, productId, result);
            }
        });
    }

    /**
     * For tests only: the next payment of this product answers PAID (once).
     */
    public static synchronized void payNextForTest(String productId) {
        paidForTestProductId = productId;
    }
}
