/*
 * Contract for a host whose background visibility can be read and switched on or off.
 */
package com.ixtenix.talkingfriends.gui;

public interface ActivityWithBackground {	
	public boolean isBackgroundVisible();
	
    public void setBackgroundVisible(boolean value);
}
