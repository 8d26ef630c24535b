/*
 * Keeps the touch start point for subclasses; track returning false makes TrackGesture stop
 * tracking.
 */
package com.ixtenix.engine.touchzone;

public abstract class TrackGestureListener {

	protected int startX, startY;

	public void startTracking(int x, int y) {
		this.startX = x;
		this.startY = y;
	}
	
	public void stopTracking() {
	}
	
	public abstract boolean track(int x, int y);
	
}
