/*
 * Unchecked bean failure built on Spring's BeansException, carrying a message and an optional
 * cause.
 */
package com.ixtenix.talkingfriends.context;

import org.springframework.beans.BeansException;

public class BeanException extends BeansException {

	public BeanException(String msg) {
		super(msg);
	}

	public BeanException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
