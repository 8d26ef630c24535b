package com.ixtenix.funnetworks.analytics.bigquery;

/**
 * Sending stored events to the backend failed; thrown inside the database transaction so the events
 * stay stored.
 */
public class BigQueryEventSendException extends RuntimeException {
    /**
     * Unchecked, so it can be thrown from code that declares no exceptions.
     */
    public BigQueryEventSendException(Throwable cause) {
        super(cause);
    }
}
