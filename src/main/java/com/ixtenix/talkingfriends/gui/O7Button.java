/*
 * Lets a widget be bound to the cancelable activity it works for.
 */
package com.ixtenix.talkingfriends.gui;

import com.ixtenix.talkingfriends.activity.CancelableActivity;

public interface O7Button {
	void setPhoto(CancelableActivity photo);
}
