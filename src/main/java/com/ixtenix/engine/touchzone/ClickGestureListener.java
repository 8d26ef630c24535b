package com.ixtenix.engine.touchzone;

/**
 * Told when a finger goes down on a click zone and when that touch ends.
 */
public interface ClickGestureListener {

	public void click();

	/**
	 * Comes once for each click, however the touch ended.
	 */
	public void release();
}
