package com.ixtenix.funnetworks.util;

import java.io.IOException;

/**
 * A server answered with a code other than a success code.
 */
public class InvalidResponseCodeException extends IOException {
    /**
     * The HTTP code as sent, kept apart from the message text so a caller can branch on it.
     */
    private final int responseCode;

    public InvalidResponseCodeException(int responseCode, String responseMessage) {
        super("Invalid response code " + responseCode + ": " + responseMessage);
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
