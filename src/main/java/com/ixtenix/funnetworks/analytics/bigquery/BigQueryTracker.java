/*
 * Decides which analytics events get queued and when the queue is flushed, and hands the storage
 * and network work to a BigQueryWorker. init starts the worker and, if grid data is already
 * stored, loads the active event groups. addEvent filters by analytics consent and event group,
 * then posts the event to the worker. Both worker callbacks call sendEventsToBackend again, so
 * each stored event re-checks the batch threshold and each delivered batch starts another send
 * until fewer than the threshold remain. Grid state (activeGroupIds, haveGridData) is written by
 * the load path and read by the send and group checks.
 */
package com.ixtenix.funnetworks.analytics.bigquery;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixtenix.funnetworks.AppConfig;
import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.repackaged.com.google.common.base.Preconditions;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.task.TaskFeedback;

import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;

public class BigQueryTracker {
    protected final String TAG = "BigQueryTracker";

    /**
    * Minimum number of events to be held in the queue. When a
    * new event is added to the queue and it already contains this
    * many events, the queue is sent.
    */
    protected final int MIN_PENDING_EVENTS_TO_SEND = 10;

    /** Set of active groups for current app from GRID data. */
    protected HashSet<String> activeGroupIds;

    /** Indicates initialization state. */
    private boolean initialized = false;

    /**
     * Owns the background handler and event database; its init runs only through this class's
     * init, so addEvent and sends expect init to have been called first.
     */
    private final BigQueryWorker bigQueryWorker;

    private final Context context;

    private final TaskFeedback<Long> onEventAdded;
    private final TaskFeedback<Long> onEventsSent;

    private String pid;

    /**
     * Set when stored grid data is found at init or when onGridLoad runs; sends only consult it
     * when ignoreMissingGridData is false, which neither shorter overload passes.
     */
    private boolean haveGridData;

    public BigQueryTracker(Context context) {
        this(context, new BigQueryWorker(context));
    }

    /**
     * Taking the worker as a parameter lets a caller supply its own; the one-argument constructor
     * builds a default worker from the same context.
     */
    public BigQueryTracker(Context context, BigQueryWorker bigQueryWorker) {
        this.haveGridData = false;
        this.context = context;

        this.bigQueryWorker = bigQueryWorker;

        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(bigQueryWorker);

        onEventAdded = new TaskFeedback<Long>() {
            @Override
            public void onStart() {
            }

            @Override
            public void onFinish(Long pendingEventCount) {
                Logger.verbose(TAG, "Event added; events in queue = %s", pendingEventCount);

                // The send is not immediate, so it only posts once the queue reaches
                // MIN_PENDING_EVENTS_TO_SEND; with 9 pending it returns without sending.
                sendEventsToBackend();
            }

            @Override
            public void onError(Exception e) {
            }

            @Override
            public void onCancel() {
            }
        };

        onEventsSent = new TaskFeedback<Long>() {
            @Override
            public void onStart() {
            }

            @Override
            public void onFinish(Long pendingEventCount) {
                Logger.debug(TAG, "Not all events sent, sending new batch: events in queue = %s",
                        pendingEventCount);

                // Runs after a batch was delivered; the count is what remains, and the follow-up
                // send repeats only while at least the threshold is still pending. When the worker
                // finds nothing to send it calls onCancel, which does nothing and ends the chain.
                sendEventsToBackend();
            }

            @Override
            public void onError(Exception e) {
            }

            @Override
            public void onCancel() {
            }
        };
    }

    public void init() {
        Logger.debug(TAG, "init");

        // Repeated calls stop here, so the worker's init, which starts a new background thread
        // each time, runs once per tracker.
        if (initialized) {
            Logger.debug(TAG, "Already initialized, skipping...");

            return;
        }

        bigQueryWorker.init();
        // The set must exist before onGridLoad clears and fills it, and isGroupActive reads it
        // outside development builds.
        activeGroupIds = new HashSet<String>();
        haveGridData = Util.haveData(this.context, "jsonResponse");
        if(haveGridData) {
            onGridLoad();
        }
        initialized = true;
    }

    /**
     * Refreshes grid-derived state: points the worker at the events URL from FunNetworks, replaces
     * the active group set, and then sends whatever is queued at once.
     */
    public void onGridLoad() {
        SharedPreferences sp = Util.getGridSharedPreferences(context);

        haveGridData = true;

        bigQueryWorker.setUrlOverride(FunNetworks.getEventsUrl(context));

        activeGroupIds.clear();

        String aeg = sp.getString("activeEventGroups", null);

        if (aeg != null) {
            try {
                JSONArray groupArray = new JSONArray(aeg);
                for (int i = 0; i < groupArray.length(); i++) {
                    // A stored value of ["a","b"] yields the set {a, b}. A missing key leaves the
                    // set empty, so only development builds track events. Malformed JSON is logged
                    // and leaves the set as far as it was filled.
                    activeGroupIds.add(groupArray.getString(i));
                }
            } catch (JSONException e) {
                Logger.error(TAG, e.getMessage(), e);
            }
        }

        Logger.verbose(TAG, "urlOverride = %s, activeGroupIds = %s", bigQueryWorker.getUrlOverride(), aeg);

        // immediately=true skips the batch minimum, so newly loaded grid data flushes a backlog
        // even when fewer than ten events are pending.
        sendEventsToBackend(true);
    }

    public void addEvent(BigQueryEvent bqEvent) {
        addEvent(bqEvent, false);
    }

    public void addEvent(BigQueryEvent bqEvent, boolean overrideActiveStatus) {
        if (!Util.canTrackAnalytics(this.context)) {
            Logger.warning(TAG, "User opted out of Analytics. Won't add event: %s", bqEvent);

            return;
        }

        // overrideActiveStatus=true bypasses only the group filter; the opt-out check above still
        // applies.
        if (!overrideActiveStatus && !isGroupActive(bqEvent.getGroupID())) {
            return;
        }

        bigQueryWorker.postAddEvent(bqEvent, onEventAdded);

        Logger.debug(TAG, "Added event: %s", bqEvent);
    }

    public HashSet<String> getActiveGroupIds() {
        return activeGroupIds;
    }

    /**
    * Check whether GRID lists the given event group as active. Used to
    * determine if the local application should track a specific event
    * group at all. In development builds every group is active.
    *
    * @param groupID BigQuery "group id" which the event belongs to.
    *
    * @return True if the given event group is active, otherwise false.
    */
    public boolean isGroupActive( String groupID ) {
        // DEVEL is 0 and the unset value in AppConfig is -1, so development builds and builds
        // whose type was never set both treat every group as active.
        if ( AppConfig.getO7BuildType() <= AppConfig.DEVEL )
            return true;
        if( activeGroupIds.contains( groupID ) ) {
            return true;
        }
        return false;
    }

    public boolean sendEventsToBackend() {
        return sendEventsToBackend(false);
    }

    public boolean sendEventsToBackend(boolean immediately) {
        return sendEventsToBackend(immediately, true);
    }
    /**
     * Send queued events to the backend API, if conditions are met.
     *
     * @return True if sending was scheduled, otherwise false.
     */
    public boolean sendEventsToBackend(boolean immediately, boolean ignoreMissingGridData) {
        // The checks run in order: connectivity, consent, grid data, then queue size. The first
        // one that fails returns false without posting any work.
        if (!Util.isOnline(context)) {
            Logger.warning(TAG, "Won't send events to backend. Not online");

            return false;
        }

        if (!Util.canTrackAnalytics(this.context)) {
            Logger.warning(TAG, "Won't send events to backend. User opted out of Analytics");

            return false;
        }

        if (!ignoreMissingGridData && !haveGridData ) {
            Logger.warning(TAG, "Won't send events to backend. No GRID data");
            return false;
        }

        if (!immediately) {
            long pendingEventCount = bigQueryWorker.getPendingEventCount();
            if (
                    pendingEventCount < MIN_PENDING_EVENTS_TO_SEND) {
                Logger.debug(TAG, "Won't send events to backend. Not enough events: %s/%s",
                        pendingEventCount, MIN_PENDING_EVENTS_TO_SEND);

                return false;
            }
        }

        // The worker drops any send task still waiting in its queue when a new one is posted, so
        // repeated calls collapse into one pending send.
        bigQueryWorker.postSendEvents(onEventsSent);

        return true;
    }

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }
}
