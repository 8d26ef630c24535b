/*
 * Callback contract for objects that finish their setup once all their properties are set.
 */
package com.ixtenix.talkingfriends.context;

public interface InitializingBean {
	public void afterPropertiesSet () throws Exception;
}
