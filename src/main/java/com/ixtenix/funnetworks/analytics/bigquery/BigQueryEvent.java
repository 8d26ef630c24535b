package com.ixtenix.funnetworks.analytics.bigquery;

import android.content.Context;

import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One analytics event: its JSON data, and the sequence number the event table gave it (null until
 * stored). Built with {@link Builder}.
 */
public class BigQueryEvent {
    public static final String KEY_GROUP_ID = "gId";
    public static final String KEY_EVENT_ID = "eId";

    /** Row id in the event table; null while the event is not stored. */
    public Long sequenceNumber;

    /** The event as JSON text. */
    public String data;

    /**
     * For an event read back from the table together with its row id.
     */
    public BigQueryEvent(long sequenceNumber, String data) {
        this.sequenceNumber = sequenceNumber;
        this.data = data;
    }

    /**
     * Only Builder makes events this way, so sequenceNumber stays null until the event is stored.
     */
    private BigQueryEvent(String data) {
        this.data = data;
    }

    /** @return the event group named in the data, null when the data has none */
    public String getGroupID() {
        try {
            // A missing gId and unparsable data both give null.
            return new JSONObject(data).optString(KEY_GROUP_ID, null);
        } catch (JSONException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        return "BigQueryEvent [sequenceNumber=" + sequenceNumber + ", data=" + data + "]";
    }

    /**
     * Collects the fields of an event of a group; build() adds the time, the app and the user.
     */
    public static class Builder {
        /**
         * put with a null value removes the key, so a null groupId leaves gId out and getGroupID
         * then returns null.
         */
        private final String groupId;
        private final String eventId;
        private String p1;
        private String p2;
        private String p5;
        private String customData;
        private Long elapsedTime;

        public Builder(String groupId, String eventId) {
            this.groupId = groupId;
            this.eventId = eventId;
        }

        public Builder setP1(String p1) {
            this.p1 = p1;
            return this;
        }

        public Builder setP2(String p2) {
            this.p2 = p2;
            return this;
        }

        public Builder setP5(String p5) {
            this.p5 = p5;
            return this;
        }

        public Builder setCustomData(String customData) {
            this.customData = customData;
            return this;
        }

        public Builder setElapsedTime(Long elapsedTime) {
            this.elapsedTime = elapsedTime;
            return this;
        }

        public BigQueryEvent build(Context context) {
            JSONObject json = new JSONObject();
            try {
                json.put(KEY_GROUP_ID, groupId);
                json.put(KEY_EVENT_ID, eventId);
                // Milliseconds since the epoch, taken when build() runs, not when the Builder was
                // made.
                json.put("ts", System.currentTimeMillis());
                json.put("appId", context.getPackageName());
                json.put("appVersion", FunNetworks.getVersion());
                json.put("uid", Util.getUID());
                // Unset fields are left out of the JSON instead of being written as null.
                putIfSet(json, "p1", p1);
                putIfSet(json, "p2", p2);
                putIfSet(json, "p5", p5);
                putIfSet(json, "cD", customData);
                if (elapsedTime != null) {
                    json.put("eT", elapsedTime.longValue());
                }
            } catch (JSONException e) {
                // put is declared to throw; turning it unchecked means build() needs no throws
                // clause.
                throw new IllegalStateException(e);
            }
            // Compact JSON text, which is what getGroupID parses back.
            return new BigQueryEvent(json.toString());
        }

        private static void putIfSet(JSONObject json, String key, String value) throws JSONException {
            if (value != null) {
                json.put(key, value);
            }
        }
    }
}
