package com.ixtenix.talkingfriends.activity;

/**
 * A screen that its views can cancel, e.g. when back is pressed while a text field has the focus.
 */
public interface CancelableActivity {

	/**
	 * Called by the screen's views; what cancelling means is up to the screen.
	 */
	void cancel();

}
