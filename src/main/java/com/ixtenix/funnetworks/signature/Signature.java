package com.ixtenix.funnetworks.signature;

import android.content.Context;

import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.Util;

import com.google.common.io.ByteStreams;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Signatures of backend calls: the text a caller hashes is the call type's magic (assets/signature.json,
 * {"playerId": ..., "event": ..., "iap": ...}) followed by the user id and the time of the call.
 */
public class Signature {
    private static final String TAG = Signature.class.getName();

    private static final String SIGNATURE_FILE = "signature.json";

    /**
     * Read once and kept for the life of the process; guarded by the class lock in
     * getSignatureMagic.
     */
    private static JSONObject magics;

    /** @return the magic of the type, "" when the app has none */
    public static synchronized String getSignatureMagic(SignatureType type, Context context) {
        if (magics == null) {
            magics = readMagics(context);
        }
        // A missing key gives the default rather than an exception, and so does a file that failed
        // to load.
        return magics.optString(type.getKey(), "");
    }

    public static String getSignature(SignatureType type, long timestamp, Context context) {
        // No separators between the parts: magic "m", user id "u1" and time 12345 give "mu112345".
        // The caller must hash exactly this text.
        return getSignatureMagic(type, context) + Util.getUID() + timestamp;
    }

    private static JSONObject readMagics(Context context) {
        try {
            InputStream in = context.getAssets().open(SIGNATURE_FILE);
            try {
                return new JSONObject(new String(ByteStreams.toByteArray(in), StandardCharsets.UTF_8));
            } finally {
                in.close();
            }
        } catch (IOException | JSONException e) {
            Logger.warning(TAG, "No signature magic (assets/" + SIGNATURE_FILE + ")", e);
            // The empty object is cached, so a failed read is not retried until the process
            // restarts.
            return new JSONObject();
        }
    }
}
