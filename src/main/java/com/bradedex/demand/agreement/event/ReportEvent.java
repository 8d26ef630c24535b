/*
 * Base for event reporters. It keeps one mutable JSONObject for the current event and a JSONArray
 * of serialized events that were not sent, loaded from the "ReportEvent" preferences under the
 * subclass's key. While reportEvent is false, report only adds to that queue. Once it is true,
 * report sends the current event, then sends the whole queue once as a single array and clears it.
 * gameOver writes a non-empty queue back to storage.
 */
package com.bradedex.demand.agreement.event;

import android.content.Context;
import android.content.SharedPreferences;

import com.bradedex.demand.agreement.util.Logger;
import com.quanorix.Initialization;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

abstract class ReportEvent {
    protected final String TAG = ReportEvent.class.getName();
    protected JSONObject jsonEvent;
    protected Context mContext;
    /**
     * Written through setReportEvent and read in report; it is volatile so a change made on
     * another thread is seen.
     */
    protected volatile boolean reportEvent = false;
    /**
     * Holds each event as a JSON string, not as a nested object. It becomes null after the first
     * flush, and stays null if the stored data fails to parse.
     */
    protected JSONArray jsonArrayEvent;
    private SharedPreferences mPreferences;

    protected ReportEvent(Context context, String key) {
        try {
            mContext = context;
            jsonEvent = new JSONObject();
            // readReportedData returns "" when nothing is stored, and report also stores "" after
            // a flush, so both cases start a new empty queue.
            String json = readReportedData(key);
            if ("".equals(json))
                jsonArrayEvent = new JSONArray();
            else
                jsonArrayEvent = new JSONArray(json);
        } catch (JSONException e) {
            // On malformed stored data the queue stays null, so later events are neither queued
            // nor flushed.
            e.printStackTrace();
        }
    }

    protected void storageReportedData(String key, String json) {
        if (mPreferences == null) {
            mPreferences = mContext.getSharedPreferences("ReportEvent", Context.MODE_PRIVATE);
        }
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString(key, json);
        // commit writes synchronously, so the data is on disk before the method returns.
        editor.commit();
        if (!"".equals(json))
            Logger.e("LogUtils", key + "数据存储在本地" + key);
    }

    protected String readReportedData(String key) {
        if (mPreferences == null) {
            mPreferences = mContext.getSharedPreferences("ReportEvent", Context.MODE_PRIVATE);
        }
        return mPreferences.getString(key, "");
    }

    /**
     * Example: if steps 0 and 1 were queued while reporting was off, the first report after
     * enabling sends the current jsonEvent (step 1), then the two-entry array. It then drops the
     * queue and clears the stored copy, so later calls send only the current event.
     */
    protected void report(String id, String key) {
        if (reportEvent) {
            Initialization.customizeEvent(id, jsonEvent.toString());
            if (jsonArrayEvent != null && jsonArrayEvent.length() > 0) {
                Logger.e(TAG, id + "ReportEvent  " + jsonArrayEvent.toString());
                Initialization.customizeEvent(id, jsonArrayEvent.toString());
                jsonArrayEvent = null;
                storageReportedData(key, "");
            }
        } else {
            if (jsonArrayEvent != null)
                jsonArrayEvent.put(jsonEvent.toString());
        }
    }

    protected void gameOver(String key) {
        // Skips an empty or null queue, so a previously stored value is not overwritten with
        // nothing.
        if (jsonArrayEvent != null && jsonArrayEvent.length() > 0) {
            storageReportedData(key, jsonArrayEvent.toString());
        }
    }

    public void setReportEvent(boolean reportEvent) {
        this.reportEvent = reportEvent;
    }
}
