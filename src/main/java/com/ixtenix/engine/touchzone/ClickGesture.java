package com.ixtenix.engine.touchzone;

import android.view.MotionEvent;

/**
 * Clicks when a finger goes down on the zone, and releases when that touch ends in any way (lifted,
 * left the zone, cancelled), so every click gets its release. A finger that slides in from
 * elsewhere does not click, nor does one added while another is down.
 */
public class ClickGesture extends Gesture {

	private ClickGestureListener listener;
	private boolean pressed;

	public ClickGesture(TouchZone tz) {
		super(tz);
	}

	public void setListener(ClickGestureListener listener) {
		this.listener = listener;
	}

	@Override
	protected void processEvent(int action, int repeat, int x, int y) {
		// repeat == 0 keeps a second finger from clicking, and isPressedHere keeps out a finger
		// that slid in. !pressed gives one click per touch, since ACTION_DOWN comes again on every
		// move.
		if (action == MotionEvent.ACTION_DOWN && !pressed && repeat == 0 && tz.isPressedHere()) {
			pressed = true;
			if (listener != null) {
				listener.click();
			}
		}
		super.processEvent(action, repeat, x, y);
	}

	@Override
	protected void cancelEvent(int repeat) {
		release();
		super.cancelEvent(repeat);
	}

	@Override
	protected void cancelEvent(int action, int repeat, int x, int y) {
		release();
		super.cancelEvent(action, repeat, x, y);
	}

	/**
	 * Only a click is released, so a release never comes without its click, and it comes once.
	 */
	private void release() {
		if (!pressed) {
			return;
		}
		pressed = false;
		if (listener != null) {
			listener.release();
		}
	}
}
