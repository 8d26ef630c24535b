package com.ixtenix.talkingfriends.billing;

import org.json.JSONObject;

/**
 * Reply of the receipt server: the JSON body and the HTTP code it carries (-1 when the request
 * failed).
 */
public class Response {

    private final JSONObject body;
    private final int code;

    public Response(JSONObject body, int code) {
        this.body = body;
        this.code = code;
    }

    /**
     * True for a definite answer of the server (2xx or 4xx with a body). No reply or a server
     * error (5xx) is not one, so the verification is tried again later.
     */
    public boolean isValid() {
        // -1 (request failed), 1xx, 3xx and 5xx fail here and are tried again. A 404 with a body
        // is final and a 503 is retried.
        return body != null && code >= 200 && code < 500;
    }

    public JSONObject getBody() {
        return body;
    }

    public int getCode() {
        return code;
    }

    @Override
    public String toString() {
        return "Response [code=" + code + ", body=" + body + "]";
    }
}
