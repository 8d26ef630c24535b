/*
 * Stores analytics events in a local database and uploads them in batches, doing all database and
 * network work on one background HandlerThread. init creates the thread, handler and database and
 * schedules an initial count of stored rows. postAddEvent and postSendEvents queue tasks that
 * insert rows, or that load, POST and delete them, keeping pendingEventCount in step. Each posted
 * task cancels the pending close timer first and restarts it when it ends, so the database stays
 * open while work keeps arriving and closes a minute after the last task. A failed send to the
 * override URL is retried once against the default URL built from FunNetworks.
 */
package com.ixtenix.funnetworks.analytics.bigquery;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;

import com.ixtenix.funnetworks.AppConfig;
import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.analytics.bigquery.db.BigQueryEventDatabase;
import com.ixtenix.funnetworks.exceptions.NonFatalReporting;
import com.ixtenix.funnetworks.repackaged.com.google.common.base.Preconditions;
import com.ixtenix.funnetworks.signature.Signature;
import com.ixtenix.funnetworks.signature.SignatureType;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.MyHttpResponse;
import com.ixtenix.funnetworks.util.RESTClient;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.db.DatabaseExecuteCallback;
import com.ixtenix.talkingfriends.task.HandlerTaskFeedbackWrapper;
import com.ixtenix.talkingfriends.task.TaskFeedback;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.util.StringUtils;

/**
 * This class takes care of saving BQ events to the database and
 * sending them to the backend.
 */
public class BigQueryWorker {
    private static final String TAG = "BigQueryWorker";

    private static final String HANDLER_NAME = "BigQueryWorker";
    private static final int SEND_TIMEOUT_MS = 20000;

    /**
     * How long does it take to close the database after the last database
     * access?
     */
    private static final long DATABASE_CLOSE_AFTER_MS = 1000 * 60;

    private final Context context;
    private BigQueryEventDatabase database;
    /**
     * Stored, unsent events: read from the table at startup, raised by one per insert, and lowered
     * by each delivered batch's size. The tracker compares it with its batch threshold.
     */
    private long pendingEventCount;
    private Handler handler;
    private Runnable dbCloser;
    /**
     * When this has text it is tried first for each send; a null or blank value sends straight to
     * the default URL.
     */
    private String urlOverride;

    /**
     * The most recently posted send task, kept so that a newer postSendEvents can remove it from
     * the handler queue before it runs.
     */
    private Runnable sender;

    public BigQueryWorker(Context context) {
        this.context = context;

        Preconditions.checkNotNull(context, "context must not be null");
    }

    public void init() {
        // For performance reasons, we will create a separate Handler for
        // BigQuery saving/sending. All work with the database will be
        // done in that Handler, therefore keeping the UI thread unblocked
        // and increasing overall performance and throughput.
        HandlerThread handlerThread = new HandlerThread(HANDLER_NAME,
                Process.THREAD_PRIORITY_BACKGROUND);
        // The thread must be started before getLooper, which returns null for a HandlerThread that
        // has not been started.
        handlerThread.start();

        Looper looper = handlerThread.getLooper();
        handler = new Handler(looper);
        database = new BigQueryEventDatabase(context);

        // The close runs on the handler thread like every database task, so it cannot run in the
        // middle of another task posted here.
        dbCloser = new Runnable() {
            @Override
            public void run() {
                getDatabase().close();

                Logger.debug(TAG, "Database closed");
            }
        };

        postReadPendingEventCount();
    }

    private void postReadPendingEventCount() {
        dbCloseStop();

        Runnable readPendingEventCount = new Runnable() {
            @Override
            public void run() {
                getDatabase().executeInTransaction(new DatabaseExecuteCallback<Void>() {
                    @Override
                    public Void doInDatabase(SQLiteDatabase dbConnection) {
                        pendingEventCount = getDatabase().getBigQueryEventTable().countAll(dbConnection);

                        return null;
                    }
                });

                dbCloseStart();
            }
        };

        // Until this runs, pendingEventCount counts only events added since init. When it runs,
        // countAll replaces that value with the full table count, which already includes those
        // events.
        handler.postDelayed(readPendingEventCount, 5000);
    }

    public void postAddEvent(BigQueryEvent bqEvent) {
        postAddEvent(bqEvent, null);
    }

    /**
     * Add a new event to the list of pending events (to be sent as soon
     * as possible).
     *
     * @param bqEvent The new event to be added to the queue (not yet sent
     *    to the backend).
     * @param taskFeedback Called with the pending event count once the
     *    event has been added; may be null.
     */

    public void postAddEvent(final BigQueryEvent bqEvent, TaskFeedback<Long> taskFeedback) {
        // Cancelling the close before queuing keeps the database open until the task runs; the
        // task restarts the timer when it completes.
        dbCloseStop();

        final HandlerTaskFeedbackWrapper<Long> feedbackWrapper;

        if (taskFeedback == null) {
            feedbackWrapper = null;
        } else {
            feedbackWrapper = new HandlerTaskFeedbackWrapper<Long>(taskFeedback, handler);
        }

        Runnable addEvent = new Runnable() {
            @Override
            public void run() {
                try {
                    addEvent(bqEvent);

                    if (feedbackWrapper != null) {
                        // The count passed already includes this event: 9 stored before makes 10,
                        // which lets the tracker's threshold check send.
                        feedbackWrapper.onFinish(pendingEventCount);
                    }
                } catch (Exception e) {
                    // A failed insert returns before dbCloseStart and never calls the feedback, so
                    // the tracker attempts no send for this event.
                    NonFatalReporting.postNonFatalException(e);
                    return;
                }

                dbCloseStart();
            }
        };

        handler.post(addEvent);
    }

    private void addEvent(final BigQueryEvent bqEvent) {
        getDatabase().executeInTransaction(new DatabaseExecuteCallback<Void>() {
            @Override
            public Void doInDatabase(SQLiteDatabase dbConnection) {
                getDatabase().getBigQueryEventTable().add(dbConnection, bqEvent);

                ++pendingEventCount;

                return null;
            }
        });
    }

    public void postSendEvents(TaskFeedback<Long> taskFeedback) {
        postSendEvents(false, taskFeedback);
    }

    /**
     * Sends added BigQuery events to backend.
     *
     * @param useFallbackUrl Whether we should send the events to the backend
     *        location defined by FunNetworks.
     * @param taskFeedback We call onFinish() when a batch of events has been
     *        sent, onCancel() when there are no new events to send and
     *        onError() when sending to the fallback URL failed.
     */
    private void postSendEvents(final boolean useFallbackUrl, TaskFeedback<Long> taskFeedback) {
        dbCloseStop();

        if (sender != null) {
            handler.removeCallbacks(sender);
        }

        final HandlerTaskFeedbackWrapper<Long> feedbackWrapper;

        if (taskFeedback == null) {
            feedbackWrapper = null;
        } else {
            feedbackWrapper = new HandlerTaskFeedbackWrapper<Long>(taskFeedback, handler);
        }

        sender = new Runnable() {
            @Override
            public void run() {
                // The URL is resolved when the task runs, not when it is posted, so an override
                // set in between is used.
                BackendUrl backendUrl = getEventsBaseUrl(useFallbackUrl);

                try {
                    boolean eventsSent = sendEvents(backendUrl);

                    if(feedbackWrapper != null) {
                        // true means a batch was delivered and deleted; false means there was no
                        // uid or no stored event, and that is reported as onCancel.
                        if(eventsSent) {
                            feedbackWrapper.onFinish(pendingEventCount);
                        } else {
                            feedbackWrapper.onCancel();
                        }
                    }
                } catch (BigQueryEventSendException e) {
                    // Only a failure against the override URL is retried. The retry passes
                    // useFallbackUrl=true and gets a default URL with isFallbackUrl=true, so a
                    // second failure reaches onError instead of retrying again.
                    if (!useFallbackUrl && !backendUrl.isFallbackUrl) {
                        Logger.warning(TAG, "Sending to BE failed; retrying with fallback URL");

                        postSendEvents(true, feedbackWrapper);

                        // Returning here skips dbCloseStart; the retry task restarts the timer
                        // when it ends.
                        return;
                    }

                    if (feedbackWrapper != null) {
                        feedbackWrapper.onError(e);
                    }
                } catch (Exception e) {
                    NonFatalReporting.postNonFatalException(e);
                    return;
                }

                dbCloseStart();
            }
        };

        handler.post(sender);
    }

    private boolean sendEvents(final BackendUrl backendUrl) {
        // Loading, posting and deleting happen in one transaction callback, and rows are deleted
        // only after sendToBe returns without throwing, which requires HTTP 200.
        return getDatabase().executeInTransaction(new DatabaseExecuteCallback<Boolean>() {
            @Override
            public Boolean doInDatabase(SQLiteDatabase dbConnection) {
                // Without a uid nothing is loaded, and false makes the sender report onCancel.
                if (!FunNetworks.isUidAvailable()) {
                    Logger.debug(TAG, "Not sending events; uid null");

                    return false;
                }

                List<BigQueryEvent> bqEvents = getDatabase().getBigQueryEventTable().load(dbConnection);

                if (bqEvents == null || bqEvents.size() == 0) {
                    Logger.debug(TAG, "Not sending events; no new events");

                    return false;
                }

                Logger.debug(TAG, "Sending events to backend...");
                Logger.verbose(TAG, "* Got %s new events", bqEvents.size());

                // Logging every event only happens in development builds,
                // because there might be lots of stored events.
                if (AppConfig.getO7BuildType() <= AppConfig.DEVEL) {
                    for (BigQueryEvent event : bqEvents) {
                        Logger.verbose(TAG, "* %s", event);
                    }
                }

                try {
                    sendToBe(bqEvents, backendUrl);
                } catch (Exception e) {
                    Logger.error(TAG, "Cannot send events to backend", e);

                    // The sender catches this exception type to decide on the fallback retry; any
                    // other exception there is only reported as non-fatal.
                    throw new BigQueryEventSendException(e);
                }

                Logger.debug(TAG, "Events sent successfully");

                getDatabase().getBigQueryEventTable().delete(bqEvents, dbConnection);

                // With 12 counted and a batch of 10, 2 remain. If more rows were sent than were
                // counted, the clamp below sets the count to 0.
                pendingEventCount -= bqEvents.size();

                if (pendingEventCount < 0) {
                    Logger.error(TAG, "pendingEventCount < 0 = %s", pendingEventCount);
                    pendingEventCount = 0;
                }

                Logger.verbose(TAG, "%s events cleared", bqEvents.size());

                return true;
            }
        });
    }

    private void sendToBe(List<BigQueryEvent> eventsList, BackendUrl backendUrlInfo) throws Exception {
        // Create a JSONArray of all events.
        JSONArray jA = new JSONArray();

        for(BigQueryEvent event : eventsList) {
            // Each event's data is parsed as a JSON object and given its sequence number, so the
            // body is an array such as [{...,"seqNum":5}].
            JSONObject o = new JSONObject(event.data);
            o.put("seqNum", event.sequenceNumber);
            jA.put(o);
        }

        String platform = FunNetworks.getPlatformUrlPath();
        long ts = System.currentTimeMillis();

        String uid = Util.getUID();
        // s is Util.SHA1 applied to the signature built from the event signature type, this
        // timestamp and the context; the same ts goes out as its own parameter.
        String t = Util.SHA1(Signature.getSignature(SignatureType.EVENT, ts, context));
        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.appendQueryParameter("uid", uid)
                .appendQueryParameter("ts", ts + "")
                .appendQueryParameter("s", t)
                .appendQueryParameter("platform", platform)
                .appendQueryParameter("appId", FunNetworks.getPackageName())
                .appendQueryParameter("appVersion", FunNetworks.getVersion())
                .appendQueryParameter("cc", Util.getCountryCode(context))
                .appendQueryParameter("etid", Util.getAppToken(context));

        // f=true marks a request to the default URL made while an override was set, which happens
        // only on the retry after the override failed.
        if (backendUrlInfo.fellBackToDefaultUrl) {
            uriBuilder.appendQueryParameter("f", "true");
        }

        if(FunNetworks.getAccountId() != null) {
            uriBuilder.appendQueryParameter("acId", FunNetworks.getAccountId());
        }

        // The builder has no scheme, host or path, so it yields only a query such as
        // "?uid=...&ts=...", which is appended to the base URL.
        String postURL = backendUrlInfo.baseUrl + uriBuilder.build().toString();
        String body = jA.toString();

        Logger.verbose(TAG, "REST post: %s\nwith body: %s", postURL, body);

        // All query parameters are already in postURL, so the builder passed here stays empty.
        StringBuilder queryParams = new StringBuilder();
        Map<String, String> headerParams = new TreeMap<String, String>();
        headerParams.put("Content-Type", "application/json");
        String userAgent = FunNetworks.getUserAgent();
        Integer timeout = SEND_TIMEOUT_MS;
        MyHttpResponse response = RESTClient.getResponse(postURL, body, RESTClient.RequestType.POST, userAgent, queryParams, timeout, headerParams);

        int responseCode = response.getResponseCode();
        String responseMessage = response.getResponseMessage();

        // The code and message are copied out first, so the connection is closed before the status
        // check, including on the path that throws.
        response.closeConnection();
        Logger.verbose(TAG, "REST response code: %s, with reason: %s", responseCode, responseMessage);

        // Any status other than 200, including other 2xx codes, counts as failure and leaves the
        // rows stored for a later send.
        if (responseCode != HttpURLConnection.HTTP_OK) {
            Logger.error(TAG, "Check signature magic (file 'assets/signature.json')");

            throw new Exception("BigQueryWorker Error in response: code: " + responseCode + ", msg: " + responseMessage);
        }
    }

    private BackendUrl getEventsBaseUrl(boolean useFallbackUrl) {
        // On a first attempt, an override with text is used, with isFallbackUrl=false so that a
        // failure can still retry.
        if (!useFallbackUrl && StringUtils.hasText(urlOverride)) {
            return new BackendUrl(urlOverride, false, false);
        }

        // Build the default backend URL.
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("https")
                .authority(FunNetworks.replaceApps2Maybe("apps.example", FunNetworks.getBaseUrl(context), context))
                .appendPath("rest")
                .appendPath("data")
                .appendPath("1")
                .appendPath("events");  // ORDER IMPORTANT

        Uri uri = builder.build();

        Logger.debug(TAG, "builder sends events to: %s", uri);

        return new BackendUrl(uri.toString(), true, StringUtils.hasText(urlOverride));
    }

    /** Starts a timer that will automatically close the database. */
    private void dbCloseStart() {
        // The close is queued behind tasks already posted, and any task posted later cancels it
        // through dbCloseStop.
        handler.postDelayed(dbCloser, DATABASE_CLOSE_AFTER_MS);
    }

    /** Stops the database auto-close timer. */
    private void dbCloseStop() {
        handler.removeCallbacks(dbCloser);
    }

    public BigQueryEventDatabase getDatabase() {
        return database;
    }

    public long getPendingEventCount() {
        return pendingEventCount;
    }

    public String getUrlOverride() {
        return urlOverride;
    }

    public void setUrlOverride(String urlOverride) {
        this.urlOverride = urlOverride;

        Logger.debug(TAG, "setUrlOverride sends events to: %s", urlOverride);
    }

    /**
     * isFallbackUrl marks the default URL and prevents a further retry; fellBackToDefaultUrl marks
     * the default URL chosen while an override existed, and adds f=true to the request.
     */
    private class BackendUrl {
        private String baseUrl;

        private boolean isFallbackUrl;

        private boolean fellBackToDefaultUrl;

        public BackendUrl(String baseUrl, boolean isFallbackUrl, boolean fellBackToDefaultUrl) {
            this.baseUrl = baseUrl;
            this.isFallbackUrl = isFallbackUrl;
            this.fellBackToDefaultUrl = fellBackToDefaultUrl;
        }
    }
}
