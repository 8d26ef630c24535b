package com.ixtenix.funnetworks.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * The answer of a request made by {@link RESTClient}: code, message and body stream of the open
 * connection. The caller closes it.
 */
public class MyHttpResponse {
    private final HttpURLConnection connection;
    private final int responseCode;
    private final String responseMessage;

    MyHttpResponse(HttpURLConnection connection) throws IOException {
        this.connection = connection;
        // getResponseCode sends the request if needed and waits for the status line, so this
        // constructor blocks and can throw.
        this.responseCode = connection.getResponseCode();
        this.responseMessage = connection.getResponseMessage();
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getResponseMessage() {
        return responseMessage;
    }

    /** @return the body (the error body for an error code; null when there is none) */
    public InputStream getResponse() throws IOException {
        // HttpURLConnection.getInputStream throws for codes of 400 and up, so the error stream is
        // read there instead.
        if (responseCode >= 400) {
            return connection.getErrorStream();
        }
        return connection.getInputStream();
    }

    /** @return the body length the server announced, -1 when unknown */
    public long getContentLength() {
        return connection.getContentLength();
    }

    public void closeConnection() {
        connection.disconnect();
    }
}
