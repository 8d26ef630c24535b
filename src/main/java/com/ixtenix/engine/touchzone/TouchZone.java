package com.ixtenix.engine.touchzone;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.ixtenix.talkingfriends.MainProxy;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;
import com.ixtenix.util.Bounds;

import java.util.ArrayList;
import java.util.List;

/**
 * A touchable area of the scene. Its Bounds are on the game's fixed design grid and are mapped to
 * the screen the way the character is (MainProxy.fixedScalingMatrix). DefaultTouchZoneListener
 * hands the zone the touches that fall on it, or all of them while the zone holds the focus
 * (grabFocus), and the zone passes them to its gestures in its own coordinates.
 */
public class TouchZone extends android.view.View {

	/**
	 * One focus for the whole app: grabbing it with one zone takes it from any other.
	 */
	private static TouchZone focus;

	private final List<Gesture> gestures = new ArrayList<Gesture>();
	private Bounds bounds;
	/** Where the zone is, in the coordinates of the view group it was added to. */
	private final Rect rect = new Rect();

	private boolean touched;
	private boolean pressedHere;
	private boolean cancelled;

	public TouchZone(Context context) {
		super(context);
	}

	public void setGeom(Bounds bounds) {
		this.bounds = bounds;
		layout();
	}

	/**
	 * Places the zone again from its Bounds, as the screen is now.
	 */
	public void layout() {
		if (bounds == null) {
			return;
		}
		RectF r = new RectF(bounds.getX(), bounds.getY(), bounds.getX() + bounds.getWidth(),
				bounds.getY() + bounds.getHeight());
		MainProxy main = TalkingFriendsApplication.getMainActivity();
		// Before the main activity or its matrix exists, the Bounds are taken as pixels, unscaled.
		Matrix m = main == null ? null : main.fixedScalingMatrix;
		if (m != null) {
			m.mapRect(r);
		}
		r.round(rect);

		ViewGroup.LayoutParams lp = getLayoutParams();
		// contains() tests rect, not the view's layout, so hits follow the Bounds even before the
		// view has been laid out.
		if (lp instanceof ViewGroup.MarginLayoutParams) {
			ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
			mlp.leftMargin = rect.left;
			mlp.topMargin = rect.top;
			mlp.width = rect.width();
			mlp.height = rect.height();
			setLayoutParams(mlp);
		} else {
			setLayoutParams(new ViewGroup.MarginLayoutParams(rect.width(), rect.height()));
		}
	}

	public void newGesture(Gesture gesture) {
		gestures.add(gesture);
	}

	/**
	 * All touches go to this zone, wherever they are, until releaseFocus.
	 */
	public static void grabFocus(TouchZone tz) {
		focus = tz;
	}

	public static void releaseFocus() {
		focus = null;
	}

	static TouchZone getFocus() {
		return focus;
	}

	/**
	 * A gesture cancels the touch at this event: every gesture of the zone is told, and the rest of
	 * the touch is ignored.
	 */
	public void cancelEvent(int action, int repeat, int x, int y) {
		// Once per touch. endTouch() clears the flag for the next touch.
		if (cancelled) {
			return;
		}
		cancelled = true;
		// Iterates a copy, so a gesture may add gestures while it is being told.
		for (Gesture g : new ArrayList<Gesture>(gestures)) {
			g.cancelEvent(action, repeat, x, y);
		}
	}

	boolean contains(int x, int y) {
		return getVisibility() == VISIBLE && rect.contains(x, y);
	}

	/**
	 * True while the current touch is one that went down on this zone, rather than one that slid
	 * in from elsewhere.
	 */
	boolean isPressedHere() {
		return pressedHere;
	}

	int getZoneWidth() {
		// Before layout the view's size is 0, and the mapped rect stands in.
		return getWidth() > 0 ? getWidth() : rect.width();
	}

	int getZoneHeight() {
		return getHeight() > 0 ? getHeight() : rect.height();
	}

	/**
	 * The finger is down at (x, y) in the view group's coordinates; pressed tells a finger that
	 * has just gone down from one that slid onto the zone.
	 */
	void touch(int repeat, int x, int y, boolean pressed) {
		// pressedHere is set only on the first event of a touch, so a finger that slid in never
		// turns into a press later.
		if (!touched) {
			touched = true;
			pressedHere = pressed;
			cancelled = false;
		}
		dispatch(MotionEvent.ACTION_DOWN, repeat, x, y);
	}

	/**
	 * The finger lifted.
	 */
	void release(int repeat, int x, int y) {
		if (!touched) {
			return;
		}
		dispatch(MotionEvent.ACTION_UP, repeat, x, y);
		endTouch();
	}

	/**
	 * The touch left this zone or was cancelled by the system.
	 */
	void leave(int repeat) {
		if (!touched) {
			return;
		}
		// After a gesture's cancel, the gestures have already been told, so they get no second
		// end.
		if (!cancelled) {
			for (Gesture g : new ArrayList<Gesture>(gestures)) {
				g.cancelEvent(repeat);
			}
		}
		endTouch();
	}

	private void dispatch(int action, int repeat, int x, int y) {
		for (Gesture g : new ArrayList<Gesture>(gestures)) {
			// Checked before each gesture, so a cancel raised in one gesture keeps this event from
			// the ones after it.
			if (cancelled) {
				return;
			}
			// In zone coordinates, where (0, 0) is the zone's top left.
			g.processEvent(action, repeat, x - rect.left, y - rect.top);
		}
	}

	private void endTouch() {
		touched = false;
		pressedHere = false;
		cancelled = false;
	}
}
