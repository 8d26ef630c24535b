package com.ixtenix.engine.touchzone;

import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * Reports a slide when the finger, while down, has moved a fifth of the zone's width (X) or
 * height (Y) from where it started (at least the system's touch slop); when both axes have a
 * listener, the one moved further relative to its size wins. With resetTouch the touch has done its
 * work after one slide: nothing more is reported until the finger goes down again. Without it the
 * slide is measured anew from where it was reported, so rubbing back and forth reports slide after
 * slide. A touch that ends without any slide reports slide(0) to one listener (X if it has one).
 */
public class SlideGesture extends Gesture {

	private static final float MIN_FRACTION = 0.2f;

	private final boolean resetTouch;
	private SlideGestureListener listenerX, listenerY;
	private boolean down, done, slid;
	private int startX, startY;

	public SlideGesture(TouchZone tz, boolean resetTouch) {
		super(tz);
		this.resetTouch = resetTouch;
	}

	public void setListenerX(SlideGestureListener listenerX) {
		this.listenerX = listenerX;
	}

	public void setListenerY(SlideGestureListener listenerY) {
		this.listenerY = listenerY;
	}

	@Override
	protected void processEvent(int action, int repeat, int x, int y) {
		// Only events with no other finger down count. The first DOWN of a touch sets the start,
		// and each later DOWN is a move.
		if (action == MotionEvent.ACTION_DOWN && repeat == 0) {
			if (!down) {
				down = true;
				done = false;
				slid = false;
				startX = x;
				startY = y;
			} else if (!done) {
				slideMaybe(x, y);
			}
		}
		super.processEvent(action, repeat, x, y);
	}

	private void slideMaybe(int x, int y) {
		int dx = x - startX;
		int dy = y - startY;
		// The distance counted in thresholds, where 1 is just far enough. For a zone 300 px wide
		// and a slop under 60, the threshold is 60, so moving 90 px gives fx 1.5.
		float fx = listenerX == null ? 0 : Math.abs(dx) / threshold(tz.getZoneWidth());
		float fy = listenerY == null ? 0 : Math.abs(dy) / threshold(tz.getZoneHeight());
		if (fx < 1 && fy < 1) {
			return;
		}
		slid = true;
		if (resetTouch) {
			done = true;
		} else {
			startX = x;
			startY = y;
		}
		// Ties go to X. An axis with no listener counts 0, so the other axis wins. With no
		// listener at all, nothing gets past the check above.
		if (fx >= fy) {
			listenerX.slide(dx);
		} else {
			listenerY.slide(dy);
		}
	}

	private float threshold(int size) {
		int slop = ViewConfiguration.get(tz.getContext()).getScaledTouchSlop();
		return Math.max(slop, size * MIN_FRACTION);
	}

	/**
	 * End of the touch.
	 */
	@Override
	protected void cancelEvent(int repeat) {
		// Read before reset(), which clears slid.
		boolean tap = down && !slid;
		reset();
		if (tap) {
			if (listenerX != null) {
				listenerX.slide(0);
			} else if (listenerY != null) {
				listenerY.slide(0);
			}
		}
		super.cancelEvent(repeat);
	}

	@Override
	protected void cancelEvent(int action, int repeat, int x, int y) {
		// A touch that a gesture cancelled reports nothing, not even slide(0).
		reset();
		super.cancelEvent(action, repeat, x, y);
	}

	private void reset() {
		down = false;
		done = false;
		slid = false;
	}
}
