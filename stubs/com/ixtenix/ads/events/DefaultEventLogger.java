/*
 * Stand-in for the ads mediation SDK (com.ixtenix.ads): its default event logger, which is also
 * the app's event tracker. Events go into the app's BigQuery tracker, which sends them to the
 * events backend of the grid: event id, group id, parameters p1, p2 and p5 in their own fields
 * and any other parameters as JSON custom data. Sessions are logged with their length in seconds.
 */
package com.ixtenix.ads.events;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;

import com.ixtenix.ads.interfaces.O7EventLogger;
import com.ixtenix.funnetworks.analytics.bigquery.BigQueryEvent;
import com.ixtenix.funnetworks.analytics.bigquery.BigQueryTracker;
import com.ixtenix.funnetworks.tracker.EventTracker;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class DefaultEventLogger implements EventTracker, O7EventLogger {
    private static final String TAG = "DefaultEventLogger";
    private static final String GROUP_APP = "app";
    private static final String GROUP_APP_DEVEL = "app-devel";
    private static final String PREFS_NAME = "eventLogger";
    private static final String KEY_INSTALLED = "installed";
    /** Kept out of backups, so a restored app lacks it while its restored preferences say installed. */
    private static final String INSTALL_MARKER = "eventLogger.installed";

    private final Context context;
    private final BigQueryTracker bqTracker;
    private long sessionStart = -1;
    private BigQueryTracker develTracker;
    private long develSessionStart = -1;

    public DefaultEventLogger(Context context) {
        this.context = context.getApplicationContext();
        bqTracker = new BigQueryTracker(this.context);
        bqTracker.init();
    }

    @Override
    public BigQueryTracker getBQTracker() {
        return bqTracker;
    }

    @Override
    public void startSession() {
        if (sessionStart < 0) {
            sessionStart = SystemClock.elapsedRealtime();
            logEvent("session-start", GROUP_APP);
        }
    }

    @Override
    public void endSession() {
        if (sessionStart >= 0) {
            long seconds = (SystemClock.elapsedRealtime() - sessionStart) / 1000;
            sessionStart = -1;
            logEvent("session-end", GROUP_APP, "p2", Long.toString(seconds));
        }
    }

    @Override
    public void startSessionDevel(BigQueryTracker tracker) {
        if (develSessionStart < 0) {
            develTracker = tracker;
            develSessionStart = SystemClock.elapsedRealtime();
            develTracker.addEvent(event("session-start", GROUP_APP_DEVEL));
        }
    }

    @Override
    public void endSessionDevel() {
        if (develSessionStart >= 0) {
            long seconds = (SystemClock.elapsedRealtime() - develSessionStart) / 1000;
            develSessionStart = -1;
            develTracker.addEvent(event("session-end", GROUP_APP_DEVEL, "p2", Long.toString(seconds)));
        }
    }

    @Override
    public void checkAndLogRestoreEvent() {
        File marker = new File(context.getNoBackupFilesDir(), INSTALL_MARKER);
        if (marker.exists()) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs.getBoolean(KEY_INSTALLED, false)) {
            logEvent("restore", GROUP_APP);
        }
        try {
            marker.createNewFile();
        } catch (IOException e) {
            Log.w(TAG, "cannot write " + marker, e);
        }
        prefs.edit().putBoolean(KEY_INSTALLED, true).apply();
    }

    @Override
    public void logEvent(String eventId, String groupId, String... params) {
        bqTracker.addEvent(event(eventId, groupId, params));
    }

    @Override
    public void logEvent(String[] event, String... params) {
        logEvent(event[0], event[1], params);
    }

    /** @param params name, value pairs */
    private BigQueryEvent event(String eventId, String groupId, String... params) {
        BigQueryEvent.Builder builder = new BigQueryEvent.Builder(groupId, eventId);
        JSONObject custom = new JSONObject();
        for (int i = 0; i + 1 < params.length; i += 2) {
            String name = params[i];
            String value = params[i + 1];
            if ("p1".equals(name)) {
                builder.setP1(value);
            } else if ("p2".equals(name)) {
                builder.setP2(value);
            } else if ("p5".equals(name)) {
                builder.setP5(value);
            } else {
                try {
                    custom.put(name, value);
                } catch (JSONException e) {
                    Log.w(TAG, "bad parameter " + name, e);
                }
            }
        }
        if (custom.length() > 0) {
            builder.setCustomData(custom.toString());
        }
        return builder.build(context);
    }
}
