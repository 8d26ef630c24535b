/*
 * Batches ad event records and forwards them in groups through Initialization.adCustomizeEvent.
 * Pending records live in jsonArray and are mirrored to the "EventsReported" preferences with a
 * yyyy-MM-dd day stamp. A restart on the same day therefore resumes the batch, while a later day
 * starts empty. A batch goes out when it reaches ten records, or when EventBus delivers event -6
 * while at least one record is pending. Each send empties the array and its stored copy and
 * refreshes the stamp.
 */
package com.bradedex.events;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.quanorix.Initialization;
import com.ixtenix.talkingfriends.event.EventBus;
import com.ixtenix.talkingfriends.event.EventListener;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventsReported implements EventListener {
    private String TAG = "LIBADS_"+EventsReported.class.getName();
    /**
     * Set by the first Init before construction, which needs it for the UI thread and the
     * preferences.
     */
    private static Activity mActivity;
    private static EventsReported mEventsReported;
    private SharedPreferences mPreferences;
    private JSONArray jsonArray;
    private SimpleDateFormat simpleDateFormat;

    private EventsReported() {
        try {
            // Registration is posted to the UI thread, so when Init runs on another thread the -6
            // listener is added only after Init returns.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    EventBus.getInstance().addListener(-6,EventsReported.this);
                }
            });
            String time = readReportedData("ReportedDataTime");
            String data = readReportedData("ReportedData");
            // Stored records survive only when their stamp equals today's; anything saved on an
            // earlier day is discarded and the stamp is reset.
            if (!"".equals(time)&& time.equals(conversionTime())&& !"".equals(data)) {
                jsonArray = new JSONArray(data);
            } else {
                jsonArray = new JSONArray();
                removeJsonArray();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            jsonArray = new JSONArray();
            removeJsonArray();
        }
    }

    public static EventsReported Init(Activity activity) {
        if (mEventsReported == null) {
            mActivity =activity;
            mEventsReported = new EventsReported();
        }
        return mEventsReported;
    }

    public synchronized void EventsReportedData(String data) {
        try {
            JSONObject jsonObj = new JSONObject(data);
            jsonArray.put(jsonObj);
            // With nine records pending, the tenth call sends all ten; below that, the whole array
            // is persisted so it survives a restart.
            if (jsonArray.length() >= 10) {
                EventsReportedData();
            } else {
                storageReportedData("ReportedData",jsonArray.toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends all pending records wrapped as {"ad_data": [...]} under id 142, and clears them only
     * once the wrapper has been built.
     */
    private synchronized void EventsReportedData() {
        try {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("ad_data", jsonArray);
            Initialization.adCustomizeEvent(142, jsonObj.toString());
            removeJsonArray();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private synchronized void removeJsonArray() {
        while (jsonArray.length()>0) {
            // JSONArray.remove needs API 19, so older platforms drop the last element through the
            // reflective helper.
            if (Build.VERSION.SDK_INT < 19) {
                removeJsonArray(jsonArray.length() - 1, jsonArray);
            } else {
                jsonArray.remove(jsonArray.length() - 1);
            }
        }
        // Storing the empty array with today's stamp keeps a restart from resending what was just
        // sent.
        storageReportedData("ReportedData",jsonArray.toString());
        storageReportedData("ReportedDataTime",conversionTime());
    }

    /**
     * Removes one element from JSONArray's private "values" list by reflection; negative or
     * out-of-range indices are ignored, and failures are only printed.
     */
    private synchronized void removeJsonArray(int index, JSONArray array) {
        if (index < 0) return;
        try {
            Field valuesField = JSONArray.class.getDeclaredField("values");
            valuesField.setAccessible(true);
            // get list instance
            List values = (List) valuesField.get(array);
            if (index >= values.size()) return;
            // remove object
            values.remove(index);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Formats the current day in the default time zone; the constructor compares these strings to
     * tell whether a new day has begun.
     */
    private String conversionTime() {
        if (simpleDateFormat == null) {
            simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        }
        Date date =new Date(System.currentTimeMillis());
        return ""+simpleDateFormat.format(date);
    }

    private void storageReportedData(String key,String value) {
        if (mPreferences == null) {
            mPreferences = mActivity.getSharedPreferences("EventsReported", Context.MODE_PRIVATE);
        }
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString(key,value);
        editor.commit();
    }

    private String readReportedData(String key) {
        if (mPreferences == null) {
            mPreferences = mActivity.getSharedPreferences("EventsReported", Context.MODE_PRIVATE);
        }
        return mPreferences.getString(key,"");

    }

    @Override
    public void onEvent(int eventId, Object param) {
        switch (eventId) {
            case -6:
                // Flushes even a single pending record; other event ids are ignored.
                if (jsonArray.length() >= 1) {
                    EventsReportedData();
                }
                break;
        }
    }
}
