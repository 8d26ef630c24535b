package com.ixtenix.engine.touchzone;

import android.view.MotionEvent;

/**
 * Gesture that triggers the listener when touch is tracked
 * @see #setListener(TrackGestureListener)
 */
public class TrackGesture extends Gesture {

	private boolean tracking = false;
	private TrackGestureListener listener;
	
	public TrackGesture(TouchZone tz) {
		super(tz);
	}
	
	@Override
	protected void processEvent(int action, int repeat, int x, int y) {
		
		if(action != MotionEvent.ACTION_DOWN) {
			super.processEvent(action, repeat, x, y);
			return;
		}
		
		// track
		if(!tracking) {
			tracking = true;
			if(listener != null) {
				listener.startTracking(x, y);
			}
		}
		
		// repeat of 1 cancels the event
		if(repeat == 1) {
			tz.cancelEvent(action, repeat, x, y);
		} else {
			if(listener != null && listener.track(x, y) == false) {
				// cancel event if it returns false, no more tracking
				tz.cancelEvent(action, repeat, x, y);
			}
		}
		
		super.processEvent(action, repeat, x, y);
	}
	
	/**
	 * Both cancel paths reset tracking and notify the listener before the base class handles the
	 * cancel.
	 */
	protected void cancelEvent(int repeat) {
		tracking = false;
		// no event/tracking
		if(listener != null) {
			listener.stopTracking();
		}
		super.cancelEvent(repeat);
	}
	
	protected void cancelEvent(int action, int repeat, int x, int y) {
		tracking = false;
		if(listener != null) {
			listener.stopTracking();
		}
		super.cancelEvent(action, repeat, x, y);
	}

	public TrackGestureListener getListener() {
		return listener;
	}

	public void setListener(TrackGestureListener listener) {
		this.listener = listener;
	}
	
}
