/*
 * Sends completed purchases to the server for verification and turns the server's answer into
 * events on the shared event bus. A purchase is first stored in a JSON-encoded pending set in the
 * "prefs" shared preferences and then sent straight to the server. If that fails, a unique
 * WorkManager job keyed by the order ID retries it in the background. Each resume reads the
 * pending set back, collects a worker's saved result or verifies again, and removes the entry once
 * a valid response is handled. Purchase tokens are kept in a separate JSON map in the same
 * preferences, and each read-modify-write of the two lists runs under its own lock.
 */
package com.ixtenix.talkingfriends.billing;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.common.util.concurrent.ListenableFuture;
import com.ixtenix.funnetworks.analytics.bigquery.BigQueryTracker;
import com.ixtenix.funnetworks.repackaged.com.google.common.base.Preconditions;
import com.ixtenix.funnetworks.signature.Signature;
import com.ixtenix.funnetworks.signature.SignatureType;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.event.EventBus;
import com.ixtenix.talkingfriends.event.EventListener;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.codehaus.jackson.type.TypeReference;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * PurchaseManager instances process handled purchases by broadcasting appropriate events.
 */

public abstract class AbstractPurchaseManager implements PurchaseManager, EventListener {

    private final static String TAG = AbstractPurchaseManager.class.getSimpleName();

    private final static String SAVED_TOKENS_KEY = "tokenList";

    private final static String VERIFY_IAP_REQUEST_LIST_KEY = "verifyIapRequestList";

    protected final Activity activity;

    protected final EventBus eventBus;

    protected final BigQueryTracker bigQueryTracker;

    /**
     * Signature value for the IAP type. It is sent with every verify call and passed to the retry
     * worker, which cannot rebuild it from the activity.
     */
    private final String signatureMagic;

    /**
     * Serializes the read-modify-write of the pending verify set between the purchase thread and
     * the thread that handles responses.
     */
    private Lock verifyIapRequestListLock = new ReentrantLock();

    private Lock tokenListLock = new ReentrantLock();

    /**
     * onResume skips recovery while this is false. It starts true, and each verify thread sets it
     * back to true once its attempt ends.
     */
    protected AtomicBoolean purchaseFlowFinished = new AtomicBoolean(true);


    public AbstractPurchaseManager(Activity activity, EventBus eventBus, BigQueryTracker bigQueryTracker) {
        this.activity = activity;
        this.eventBus = eventBus;
        this.bigQueryTracker = bigQueryTracker;
        // Computed before onResume runs, because the recovery pass below may start verify calls
        // that need it.
        signatureMagic = Signature.getSignatureMagic(SignatureType.IAP, activity.getApplicationContext());

        // The listener is registered for event -1, and onEvent forwards that event to onResume.
        this.eventBus.addListener(-1, this);

        // The flag starts true, so recovery of pending requests runs once as soon as the manager
        // is built.
        onResume();
    }

    protected void onResume(){
        Logger.debug("OnResume() - PurchaseManager");

        if (PurchaseUtil.isDisableVerifyIap()) {
            return;
        }

        if (!purchaseFlowFinished.get()) {
            return;
        }

        // Reading preferences and the blocking WorkManager and network calls below happen off the
        // calling thread.
        new Thread(() -> {
            Set<PurchaseInfo> pendingRequests = getPendingRequests();

            // With nothing pending, any leftover retry workers have no entry left to resolve, so
            // every job with the worker tag is cancelled.
            if (pendingRequests.isEmpty()) {
                Logger.debug(TAG, "No pending requests. Canceling all workers");
                WorkManager.getInstance().cancelAllWorkByTag(RetryVerifyIapWorker.VERIFY_IAP_WORKER_TAG);
                return;
            }

            for (PurchaseInfo info : pendingRequests) {
                Logger.debug(TAG, "Checking pending verify request for '%s'", info);
                Response response = getWorkerResultResponse(info);
                if (response != null) {
                    handleVerifyIapResponse(response, info);
                }
            }

        }).start();
    }

    /**
     * Settles one pending purchase from the state of its unique work. A succeeded worker's saved
     * output is rebuilt into a Response. A running or blocked worker is left alone and null is
     * returned. An enqueued worker is pre-empted by verifying now. With no worker, or only
     * finished or failed ones, it verifies directly and schedules a new retry when that also
     * fails.
     */
    @Nullable
    private Response getWorkerResultResponse(@NonNull PurchaseInfo info) {

        if (info.getOrderId() == null) {
            Logger.info(TAG, "Order ID is null");
            return null;
        }

        WorkManager workManager = WorkManager.getInstance();
        ListenableFuture<List<WorkInfo>> listListenableFuture = workManager.getWorkInfosForUniqueWork(info.getOrderId());
        List<WorkInfo> workInfos;
        try {
            // Blocks until WorkManager answers. A failure is treated like having no workers, so
            // the code falls through to a direct verify.
            workInfos = listListenableFuture.get();
        } catch (Exception e) {
            Logger.warning(TAG, "Unable to getListListenableFuture", e);
            workInfos = Collections.emptyList();
        }

        for(WorkInfo workInfo : workInfos) {
            WorkInfo.State state = workInfo.getState();
            Logger.debug(TAG, "Found worker for orderId: %s with state: %s", info.getOrderId(), state);

            switch (state) {

                case SUCCEEDED:
                    try {
                        // The worker stores the body as a string and the code as an int. A missing
                        // code reads as -1.
                        return new Response(new JSONObject(workInfo.getOutputData().getString(RetryVerifyIapWorker.RESPONSE_KEY)),
                                workInfo.getOutputData().getInt(RetryVerifyIapWorker.CODE_KEY, -1));
                    } catch (JSONException e) {
                        Logger.warning(TAG, "Unable to process verify IAP response: %s", workInfo.getOutputData().getString(RetryVerifyIapWorker
                                .RESPONSE_KEY), e);
                        // An unparseable result skips this worker and goes on to the next
                        // WorkInfo, or to the direct verify after the loop.
                        continue;
                    }

                case RUNNING:
                case BLOCKED:
                    // worker is still busy with this order
                    return null;

                case ENQUEUED:
                    // A job still waiting, for example for network, is tried right now. If that
                    // fails, null is returned and the queued job stays in place.
                    return tryVerifyIanAndCancelWorker(info, workManager);

                default:
                    break;
            }
        }

        Response response = tryVerifyIanAndCancelWorker(info, workManager);
        if (response == null) {
            scheduleVerifyIapRetry(info);
        }

        return response;
    }

    /**
     * Verifies once in the calling thread. On a valid response the order's unique work is
     * cancelled and the response is handled here, then returned. An invalid response becomes null,
     * so callers test only for null.
     */
    private Response tryVerifyIanAndCancelWorker(@NonNull PurchaseInfo info, WorkManager workManager) {
        if (info.getOrderId() == null) {
            return null;
        }

        Response response = null;
        response = PurchaseUtil.verifyIap(activity.getApplicationContext(), info, signatureMagic);
        if (response.isValid()) {
            workManager.cancelUniqueWork(info.getOrderId());
            handleVerifyIapResponse(response, info);
        } else {
            response = null;
        }

        return response;
    }

    /**
     * Starts server verification for a fresh purchase on a new thread and does nothing when
     * verification is disabled globally.
     */
    protected void verifyIap(PurchaseInfo purchaseInfo) {
        if (PurchaseUtil.isDisableVerifyIap()) {
            return;
        }

        new Thread() {
            @Override
            public void run() {

                // Saved before the network call, so the purchase can still be recovered on the
                // next resume if the app stops before an answer arrives.
                savePendingRequest(purchaseInfo);

                Response response = PurchaseUtil.verifyIap(activity.getApplicationContext(), purchaseInfo, signatureMagic);

                if (response.isValid()) {
                    handleVerifyIapResponse(response, purchaseInfo);
                } else {
                    scheduleVerifyIapRetry(purchaseInfo);
                }

                purchaseFlowFinished.set(true);
            }
        }.start();
    }

    private void handleVerifyIapResponse(Response response, PurchaseInfo info) {
        Logger.warning(TAG, "Handling response for '%s'", info);
        // Throws IllegalArgumentException for an invalid response, so every caller checks isValid
        // first.
        Preconditions.checkArgument(response.isValid());
        int code = response.getCode();
        VerificationData verificationData = VerificationData.parseVerificationResponse(response.getBody());

        // The pending entry is removed before the events are posted, so a resume that runs
        // meanwhile will not verify this order again.
        clearPendingRequest(info.getOrderId());

        // The events are fired on the main thread. Event -203 gets whether the code was 200; event
        // -204, with the item ID, fires only on 200; event -208 fires only if the body parsed into
        // verification data.
        Util.postOnMainThread(() -> {
            eventBus.fireEvent(-203, code == 200);
            if (code == 200) {
                eventBus.fireEvent(-204, info.getItemId());
            }
            if (verificationData != null) {
                eventBus.fireEvent(-208, verificationData);
            }
        });
    }

    /**
     * Enqueues background verification. Without an order ID there is no unique work name, so
     * nothing is scheduled.
     */
    private void scheduleVerifyIapRetry(@NonNull PurchaseInfo info) {
        if (info.getOrderId() == null) {
            Logger.info(TAG, "Order ID is null");
            return;
        }

        Logger.debug(TAG, "Scheduling verify IAP for: '%s'", info);

        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        try {
            // The worker reads the purchase back from the "data" key, so both sides must use the
            // same JSON form.
            String data = Util.ObjToJSONString(info);
            Data inputData =
                    new Data.Builder()
                            .putString("data", data)
                            .putString(RetryVerifyIapWorker.SIGNATURE_KEY, signatureMagic)
                            .build();

            OneTimeWorkRequest verifyIapRequest = new OneTimeWorkRequest.Builder(RetryVerifyIapWorker.class)
                    .setConstraints(constraints)
                    .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30000, TimeUnit.MILLISECONDS)
                    .setInputData(inputData)
                    .addTag(RetryVerifyIapWorker.VERIFY_IAP_WORKER_TAG)
                    .build();

            // The order ID names the unique work, and KEEP leaves a job for the same order in
            // place while it is still unfinished, so repeated scheduling does not start parallel
            // verifications.
            WorkManager.getInstance().enqueueUniqueWork(info.getOrderId(), ExistingWorkPolicy.KEEP, verifyIapRequest);
        } catch (IOException e) {
            Logger.warning(TAG, "Unable to serialize purchaseInfo. Skipping scheduling");
        }
    }


    /**
     * Adds or replaces one entry in the stored token map. If the stored JSON cannot be parsed, the
     * map starts empty, so writing it back drops every earlier entry.
     */
    protected void saveToken(String key, String purchaseToken) {
        tokenListLock.lock();
        String jsonString;
        Map<String, String> tokenList = new HashMap<>();
        jsonString = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE).getString(SAVED_TOKENS_KEY, null);
        if (jsonString != null) {
            try {
                tokenList = Util.JSONStringToObj(jsonString, new TypeReference<HashMap<String, String>>() {
                });
            } catch (IOException e) {
                Logger.warning(TAG, "Unable to load pending requests to preferences", e);
            }
        }

        tokenList.put(key, purchaseToken);

        try {
            jsonString = Util.ObjToJSONString(tokenList);
            // apply() updates the in-memory preferences at once and writes to disk asynchronously.
            activity.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putString(SAVED_TOKENS_KEY, jsonString).apply();
        } catch (Exception e) {
            Logger.warning(TAG, "Unable to save pending request to preferences", e);
        }

        tokenListLock.unlock();
    }

    /**
     * Reads without taking the lock. Returns null when nothing is stored, when parsing fails or
     * when the key is absent.
     */
    protected String getSavedToken(String key){
        String jsonString = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE).getString(SAVED_TOKENS_KEY, null);

        if (jsonString != null) {
            try {
                Map<String, String> tokenList = Util.JSONStringToObj(jsonString, new TypeReference<HashMap<String, String>>() {
                });
                return tokenList.get(key);
            } catch (IOException e) {
                Logger.warning(TAG, "Unable to load pending requests");
            }
        }

        return null;
    }


    /**
     * Adds a request to the stored pending set. As in saveToken, unreadable stored JSON is
     * replaced by a set holding only this request.
     */
    private void savePendingRequest(PurchaseInfo request) {
        verifyIapRequestListLock.lock();
        String jsonString;
        Set<PurchaseInfo> savedRequests = new HashSet<>();
        jsonString = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE).getString(VERIFY_IAP_REQUEST_LIST_KEY, null);
        if (jsonString != null) {
            try {
                savedRequests = Util.JSONStringToObj(jsonString, new TypeReference<HashSet<PurchaseInfo>>() {
                });
            } catch (IOException e) {
                Logger.warning(TAG, "Unable to load pending requests to preferences", e);
            }
        }

        savedRequests.add(request);

        try {
            jsonString = Util.ObjToJSONString(savedRequests);
            activity.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putString(VERIFY_IAP_REQUEST_LIST_KEY, jsonString).apply();
        } catch (Exception e) {
            Logger.warning(TAG, "Unable to save pending request to preferences", e);
        }
        verifyIapRequestListLock.unlock();
    }

    /**
     * Returns an empty set when nothing is stored or the JSON cannot be parsed, and onResume then
     * cancels all retry workers.
     */
    private Set<PurchaseInfo> getPendingRequests() {
        String jsonString = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE).getString(VERIFY_IAP_REQUEST_LIST_KEY, null);
        if (jsonString != null) {
            try {
                return Util.JSONStringToObj(jsonString, new TypeReference<HashSet<PurchaseInfo>>() {
                });
            } catch (IOException e) {
                Logger.warning(TAG, "Unable to load pending requests");
            }
        }
        return Collections.emptySet();
    }

    /**
     * Removes every pending entry whose order ID equals the given one. Entries with a null order
     * ID are never removed, and a null argument removes nothing.
     */
    private void clearPendingRequest(String orderId) {
        verifyIapRequestListLock.lock();
        String jsonString;
        // The empty default is only iterated and written back, so when nothing is stored an empty
        // set is saved.
        Set<PurchaseInfo> savedRequests = Collections.emptySet();
        jsonString = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE).getString(VERIFY_IAP_REQUEST_LIST_KEY, null);
        if (jsonString != null) {
            try {
                savedRequests = Util.JSONStringToObj(jsonString, new TypeReference<HashSet<PurchaseInfo>>() {
                });
            } catch (IOException e) {
                Logger.warning(TAG, "Unable to load pending requests to preferences", e);
            }
        }
        Iterator<PurchaseInfo> iterator = savedRequests.iterator();
        while (iterator.hasNext()) {
            PurchaseInfo request = iterator.next();
            if (request.getOrderId() != null && request.getOrderId().equals(orderId)) {
                iterator.remove();
            }
        }

        try {
            jsonString = Util.ObjToJSONString(savedRequests);
            activity.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putString(VERIFY_IAP_REQUEST_LIST_KEY, jsonString).apply();
        } catch (Exception e) {
            Logger.warning(TAG, "Unable to save pending request to preferences", e);
        }
        verifyIapRequestListLock.unlock();
    }

    /**
     * Only event -1 is acted on. Any other ID is logged.
     */
    @Override
    public void onEvent(int eventId, Object data) {
        switch (eventId) {
            case -1:
                onResume();
                break;
            default:
                Logger.warning(TAG, "Unknown event Id = %s", eventId);
        }
    }
}
