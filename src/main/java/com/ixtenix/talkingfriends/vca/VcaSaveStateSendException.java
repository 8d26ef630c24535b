package com.ixtenix.talkingfriends.vca;

/**
 * An exception which gets thrown when VCA state send to backend is not successful.
 */
public class VcaSaveStateSendException extends RuntimeException {

	/**
	 * Unchecked, so it can be thrown from code that declares no checked exceptions.
	 */
	public VcaSaveStateSendException(Throwable throwable) {
		super(throwable);
	}
}
