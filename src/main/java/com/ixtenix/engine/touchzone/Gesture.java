package com.ixtenix.engine.touchzone;

import android.view.MotionEvent;

/**
 * A gesture recognised on a touch zone. The zone hands every gesture the finger's events in zone
 * coordinates: ACTION_DOWN when the finger goes down on the zone and again for each place it moves
 * to while down, ACTION_UP when it lifts; repeat is the number of other fingers down at the time.
 * A touch that ends without an event of its own (the finger left the zone, the system cancelled
 * it) comes as cancelEvent(repeat); one that a gesture cancelled through its zone comes to all the
 * zone's gestures as cancelEvent(action, repeat, x, y), and nothing more of it follows.
 */
public abstract class Gesture {

	protected TouchZone tz;

	public Gesture(TouchZone tz) {
		this.tz = tz;
	}

	/**
	 * The base turns the end of the touch into cancelEvent(repeat); a subclass handles the rest and
	 * passes the event on here.
	 */
	protected void processEvent(int action, int repeat, int x, int y) {
		// A subclass must pass its events on to here. If it does not, the end of the touch never
		// becomes cancelEvent(repeat). TouchZone dispatches only ACTION_DOWN and ACTION_UP.
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			cancelEvent(repeat);
		}
	}

	/**
	 * The touch is over with no event to go with it.
	 */
	protected void cancelEvent(int repeat) {
	}

	/**
	 * A gesture of this zone cancelled the touch at this event.
	 */
	protected void cancelEvent(int action, int repeat, int x, int y) {
	}
}
