package com.ixtenix.funnetworks.util;

import android.content.Context;
import android.net.Uri;

import com.ixtenix.funnetworks.FunNetworks;

import com.google.common.io.ByteStreams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipInputStream;

/**
 * HTTP requests to the backend and helpers for its JSON, where a list may come as an array or as a lone
 * value.
 */
public class RESTClient {
    private static final String TAG = RESTClient.class.getName();

    /**
     * 20 s, used for both the connect and the read timeout.
     */
    private static final int DEFAULT_TIMEOUT_MS = 20000;

    public enum RequestType {
        GET, POST, PUT
    }

    public static MyHttpResponse getResponse(String url) throws IOException {
        // A GET with no body, the app's user agent and no extra headers.
        return getResponse(url, null, RequestType.GET, FunNetworks.getUserAgent());
    }

    public static MyHttpResponse getResponse(String url, String body, RequestType type, String userAgent)
            throws IOException {
        // The status goes into a builder nobody reads.
        return getResponse(url, body, type, userAgent, new StringBuilder());
    }

    public static MyHttpResponse getResponse(String url, String body, RequestType type, String userAgent,
            StringBuilder status) throws IOException {
        return getResponse(url, body, type, userAgent, status, null, null);
    }

    /**
     * Sends the request and returns the open answer.
     *
     * @param status receives the response code as text
     * @param timeoutMs connect and read timeout, the default when null
     * @param headers extra request headers, may be null
     */
    public static MyHttpResponse getResponse(String url, String body, RequestType type, String userAgent,
            StringBuilder status, Integer timeoutMs, Map<String, String> headers) throws IOException {
        Logger.verbose(TAG, "%s %s", type, url);
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Null means the default. In HttpURLConnection, 0 means waiting without limit.
        int timeout = timeoutMs != null ? timeoutMs : DEFAULT_TIMEOUT_MS;
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        connection.setRequestMethod(type.name());
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        if (body != null) {
            connection.setDoOutput(true);
            // Only an exact "Content-Type" key in headers stops this JSON default.
            if (headers == null || !headers.containsKey("Content-Type")) {
                connection.setRequestProperty("Content-Type", "application/json");
            }
            OutputStream out = connection.getOutputStream();
            try {
                // The body is always sent as UTF-8 bytes.
                out.write(body.getBytes("UTF-8"));
            } finally {
                out.close();
            }
        }
        // Reading the status here completes the request before the caller gets the answer.
        MyHttpResponse response = new MyHttpResponse(connection);
        if (status != null) {
            // The builder is cleared first so it holds only the code, e.g. "404".
            status.setLength(0);
            status.append(response.getResponseCode());
        }
        return response;
    }

    /**
     * Sends the request and reads the whole body as text.
     *
     * @param zipped the body is a zip (first entry) or gzip archive of the text
     * @param throwOnError a code other than 2xx throws {@link InvalidResponseCodeException}; else the
     *        error body is returned (null when empty)
     */
    public static String getString(String url, String body, RequestType type, String userAgent,
            StringBuilder status, boolean zipped, Map<String, String> headers, boolean throwOnError)
            throws IOException {
        MyHttpResponse response = getResponse(url, body, type, userAgent, status, null, headers);
        try {
            int code = response.getResponseCode();
            // With throwOnError, a code outside 2xx throws before any body is read; the outer
            // finally still disconnects.
            if (throwOnError && (code < 200 || code >= 300)) {
                throw new InvalidResponseCodeException(code, response.getResponseMessage());
            }
            InputStream in = response.getResponse();
            if (in == null) {
                return null;
            }
            try {
                // Only a 2xx body is unpacked; an error body is read as plain text.
                if (zipped && code >= 200 && code < 300) {
                    in = unpack(in);
                }
                String text = readAll(in);
                // An empty body gives null for a code of 300 or more, and "" otherwise.
                return text.length() == 0 && code >= 300 ? null : text;
            } finally {
                in.close();
            }
        } finally {
            response.closeConnection();
        }
    }

    public static JSONObject getJSONObject(String url, String body, RequestType type, String userAgent,
            StringBuilder status, boolean zipped) throws IOException, JSONException {
        return getJSONObject(url, body, type, userAgent, status, zipped, null);
    }

    public static JSONObject getJSONObject(String url, String body, RequestType type, String userAgent,
            StringBuilder status, boolean zipped, Map<String, String> headers) throws IOException, JSONException {
        return getJSONObject(url, body, type, userAgent, status, zipped, headers, false);
    }

    /**
     * Sends the request and parses the body as a JSON object. The HTTP code is put in the object as
     * "responseCode" when the body has no such field; a body that is not JSON gives an object with that
     * field only (unless throwOnError, which throws for a code other than 2xx).
     */
    public static JSONObject getJSONObject(String url, String body, RequestType type, String userAgent,
            StringBuilder status, boolean zipped, Map<String, String> headers, boolean throwOnError)
            throws IOException, JSONException {
        // A caller's status builder is reused so the caller sees the code too. Without one, a
        // local builder is still needed because the code is parsed back out of it.
        StringBuilder codeText = status != null ? status : new StringBuilder();
        String text = getString(url, body, type, userAgent, codeText, zipped, headers, throwOnError);
        // getResponse always writes the code as decimal text, so this parse gets the HTTP code
        // back.
        int code = Integer.parseInt(codeText.toString());
        JSONObject json;
        // A missing or blank body gives an object that holds only responseCode.
        if (text == null || text.trim().length() == 0) {
            json = new JSONObject();
        } else if (code >= 200 && code < 300) {
            // A 2xx body that is not JSON throws JSONException to the caller; only error bodies
            // fall back to an empty object.
            json = new JSONObject(text);
        } else {
            try {
                json = new JSONObject(text);
            } catch (JSONException e) {
                json = new JSONObject();
            }
        }
        // A body's own "responseCode" field is kept, so it can differ from the HTTP code.
        if (!json.has("responseCode")) {
            json.put("responseCode", code);
        }
        return json;
    }

    private static InputStream unpack(InputStream in) throws IOException {
        InputStream buffered = new java.io.BufferedInputStream(in);
        // mark(2) lets the two-byte peek be rewound, so the unpacking stream reads the body from
        // its first byte.
        buffered.mark(2);
        int b1 = buffered.read();
        int b2 = buffered.read();
        buffered.reset();
        // 0x1f 0x8b is the gzip magic number; any other start is read as a zip.
        if (b1 == 0x1f && b2 == 0x8b) {
            return new GZIPInputStream(buffered);
        }
        ZipInputStream zip = new ZipInputStream(buffered);
        // Positions the stream at the first entry; reading ends at that entry's end, so later
        // entries are never read.
        if (zip.getNextEntry() == null) {
            throw new IOException("Empty zip answer");
        }
        return zip;
    }

    private static String readAll(InputStream in) throws IOException {
        // The whole body is held in memory and decoded as UTF-8.
        return new String(ByteStreams.toByteArray(in), StandardCharsets.UTF_8);
    }

    /**
     * @return the query part (starting with "?") that signed backend calls share: app, version, user id,
     *         time and the signature of the user id and time made with the given signature magic
     */
    public static String getCommonQueryParams(Context context, String signatureMagic, String packageName) {
        // ts goes both into the query and into the signed text, so the backend can check the pair.
        // With magic "m", uid "u" and ts 1000, s is SHA1("mu1000").
        long ts = System.currentTimeMillis();
        // Expects the user id to be loaded or saved (Util.loadUid or saveUID) before the call.
        String uid = Util.getUID();
        Uri.Builder builder = new Uri.Builder();
        builder.appendQueryParameter("appId", packageName)
                .appendQueryParameter("appVersion", FunNetworks.getVersion())
                .appendQueryParameter("platform", FunNetworks.getPlatformUrlPath())
                .appendQueryParameter("uid", uid)
                .appendQueryParameter("ts", String.valueOf(ts))
                .appendQueryParameter("s", Util.SHA1(signatureMagic + uid + ts))
                .appendQueryParameter("cc", Util.getCountryCode(context));
        // With no scheme or host set, the result starts with "?", and Uri.Builder percent-encodes
        // every value.
        return builder.build().toString();
    }

    /** @return the array under the key; a lone object is put in an array of one; empty when missing */
    public static JSONArray JSONArrayOrJSONObjectToJSONArray(JSONObject json, String key) {
        Object value = json.opt(key);
        if (value instanceof JSONArray) {
            // The array held in json itself, not a copy; changes to it show in json.
            return (JSONArray) value;
        }
        JSONArray array = new JSONArray();
        // A JSON null counts as missing and gives an empty array.
        if (value != null && value != JSONObject.NULL) {
            array.put(value);
        }
        return array;
    }

    /**
     * @return the strings under the key: the items of an array, or a lone string (split at commas when
     *         splitCommas); empty when missing
     */
    public static String[] JSONArrayOrStringToStringArray(JSONObject json, String key, boolean splitCommas) {
        Object value = json.opt(key);
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            String[] strings = new String[array.length()];
            for (int i = 0; i < strings.length; i++) {
                // Items that are not strings come out as their text, e.g. 5 as "5".
                strings[i] = array.optString(i);
            }
            return strings;
        }
        if (value == null || value == JSONObject.NULL) {
            return new String[0];
        }
        // A lone number or object is used as its text.
        String text = value.toString();
        if (splitCommas) {
            // "a, b" gives {"a", "b"}. split drops trailing empty parts, so "a," gives {"a"}, but
            // ",a" gives {"", "a"}.
            String[] parts = text.split(",");
            for (int i = 0; i < parts.length; i++) {
                parts[i] = parts[i].trim();
            }
            return parts;
        }
        return new String[] {text};
    }

    /** @return the first object of the array whose field idKey equals id, null when none */
    public static JSONObject findJSONObjectWithId(JSONArray array, String idKey, String id) {
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            // Items that are not objects are skipped; a null id matches nothing.
            if (item != null && id != null && id.equals(item.optString(idKey, null))) {
                return item;
            }
        }
        return null;
    }
}
