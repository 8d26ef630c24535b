/*
 * Bean container contract: init and destroy bound its lifetime, and getBean resolves beans by
 * type, optionally also by name.
 */
package com.ixtenix.talkingfriends.context;

public interface AppContext {
	public void destroy() throws Exception;
	
	public void init() throws Exception;
	
	public <T> T getBean (Class<T> clazz) throws BeanException;

	public <T> T getBean (Class<T> clazz, String name) throws BeanException;;
}
