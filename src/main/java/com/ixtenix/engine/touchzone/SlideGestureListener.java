package com.ixtenix.engine.touchzone;

/**
 * Told of a slide along one axis.
 */
public interface SlideGestureListener {

	/**
	 * diff is the end minus the start along the axis, in pixels: negative for left or up, positive
	 * for right or down; 0 for a touch that ended without sliding.
	 */
	public void slide(int diff);
}
