package com.ixtenix.talkingfriends.billing;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * What the receipt server says about a verified purchase, beyond the status code (event -208).
 */
public class VerificationData {

    private final JSONObject data;

    private VerificationData(JSONObject data) {
        this.data = data;
    }

    /**
     * Returns null when the reply holds nothing but its status.
     */
    public static VerificationData parseVerificationResponse(JSONObject body) {
        if (body == null) {
            return null;
        }
        // responseCode is left out because the status is already carried elsewhere. Every other
        // key is copied.
        JSONObject data = new JSONObject();
        Iterator<String> keys = body.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if ("responseCode".equals(key)) {
                continue;
            }
            try {
                data.put(key, body.get(key));
            } catch (JSONException e) {
                // One unreadable entry drops the whole result, not just that key.
                return null;
            }
        }
        // For example, {"responseCode":200} alone gives null.
        if (data.length() == 0) {
            return null;
        }
        return new VerificationData(data);
    }

    @Override
    public String toString() {
        return "VerificationData " + data;
    }
}
