package com.ixtenix.funnetworks.tracker;

import com.ixtenix.funnetworks.analytics.bigquery.BigQueryTracker;

/**
 * The app's event log: sessions and named events of a group, with parameters given as name, value
 * pairs ("p2", value, "p3", value, ...).
 */
public interface EventTracker {
    BigQueryTracker getBQTracker();

    void startSession();

    void endSession();

    /** Starts the session of the development event log, kept in the given tracker. */
    void startSessionDevel(BigQueryTracker bqTracker);

    void endSessionDevel();

    /** Logs a restore of the app (a start after the app data was restored), once. */
    void checkAndLogRestoreEvent();

    /**
     * Parameters alternate name and value, for example "p2", "5", "p3", "x".
     */
    void logEvent(String eventId, String groupId, String... params);

    /** @param event the event id and the group id, as in {@link EventTrackerCommonEvents} */
    void logEvent(String[] event, String... params);
}
