/*
 * Unchecked wrapper for a failure while sending changes.
 */
package com.ixtenix.talkingginger.toothpaste.db;

public class ToothPasteSendException extends RuntimeException {

	public ToothPasteSendException(final Throwable cause) {
		super(cause);
	}
}
