/*
 * Runs one background verification attempt for a purchase that could not be verified right away.
 * It reads the purchase JSON and signature that the purchase manager stored as input data and
 * calls the verify endpoint once. On a valid answer it saves the body and code as output data,
 * where the purchase manager collects them on its next resume. An invalid answer asks WorkManager
 * to run the job again after its backoff delay. Missing or unreadable input ends the job as
 * failed, with no more retries.
 */
package com.ixtenix.talkingfriends.billing;

import android.content.Context;
import android.support.annotation.NonNull;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.Util;

import java.io.IOException;

public class RetryVerifyIapWorker extends Worker {

    private static final String TAG = RetryVerifyIapWorker.class.getSimpleName();
    /**
     * Output keys read back by the purchase manager when it rebuilds the response of a succeeded
     * job.
     */
    static final String RESPONSE_KEY = "response";
    static final String CODE_KEY = "code";
    static final String SIGNATURE_KEY = "signatureKey";
    /**
     * Tag shared by every retry job, so all of them can be cancelled together once nothing is
     * pending.
     */
    static final String VERIFY_IAP_WORKER_TAG = "verifyIAP";

    /**
     * @param context      - The application context
     * @param workerParams - Parameters to setup the internal state of this worker
     */
    public RetryVerifyIapWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public ListenableWorker.Result doWork() {
        Logger.debug(TAG,"Start doing work");
        ListenableWorker.Result result = null;
        try {
            PurchaseInfo purchaseInfo = Util.JSONStringToObj(getInputData().getString("data"), PurchaseInfo.class);
            String signatureKey = getInputData().getString(SIGNATURE_KEY);

            if (purchaseInfo != null && signatureKey != null) {
                Logger.verbose(TAG, "Verify IAP for orderID: %s itemID: %s", purchaseInfo.getOrderId(), purchaseInfo.getItemId());
                Response response = PurchaseUtil.verifyIap(getApplicationContext(), purchaseInfo, signatureKey);
                // Only a valid response ends the job with success. Any other answer becomes a
                // retry, which WorkManager runs again later.
                if (response.isValid()) {
                    Logger.verbose(TAG, "Got valid response %s", response);
                    result = ListenableWorker.Result.success(new Data.Builder()
                            .putString(RESPONSE_KEY, response.getBody().toString())
                            .putInt(CODE_KEY, response.getCode())
                            .build());
                } else {
                    Logger.debug(TAG, "Invalid response - retrying later");
                    result = ListenableWorker.Result.retry();
                }
            } else {
                Logger.warning(TAG, "Unable to verify IAP. PurchaseInfo or signature is null. Stopping worker");
                // A failure result is final for this job. The pending entry stays stored, so the
                // next resume verifies it directly.
                result = ListenableWorker.Result.failure();
            }
        } catch (IOException e) {
            Logger.warning(TAG, "Unable to verify IAP. Problem with JSON parsing", e);
            result = ListenableWorker.Result.failure();
        }

        return result;
    }
}
