package com.ixtenix.engine.touchzone;

import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Touch listener of the view group that holds the touch zones. The first finger drives the zones:
 * its touch goes to the zone holding the focus, else to the zone under it (the last added wins where
 * zones overlap), and moves on to another zone as the finger does. A finger that goes down on one of
 * the buttons is given to that button instead, as a touch of its own: the first finger always, the
 * others only with multi-touch buttons on.
 */
public class DefaultTouchZoneListener implements View.OnTouchListener {

	private final ArrayList<TouchZone> touchZones;
	private List<View> buttons = new LinkedList<View>();
	private boolean useMultiTouchButtons;

	private int zonePointerId = -1;
	private TouchZone currentZone;
	/** Fingers handed to buttons, by pointer id. */
	private final Map<Integer, View> buttonPointers = new HashMap<Integer, View>();

	/**
	 * The list is read live, so zones added to it later take touches too.
	 */
	public DefaultTouchZoneListener(ArrayList<TouchZone> touchZones) {
		this.touchZones = touchZones;
	}

	public void setUseMultiTouchButtons(boolean useMultiTouchButtons) {
		this.useMultiTouchButtons = useMultiTouchButtons;
	}

	public void setButtons(List<View> buttons) {
		this.buttons = buttons;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int action = event.getActionMasked();
		int index = event.getActionIndex();
		int id = event.getPointerId(index);
		// The number of other fingers down. On ACTION_UP and ACTION_POINTER_UP the lifting finger
		// is still counted, so a lone finger lifting gives 0.
		int repeat = event.getPointerCount() - 1;

		switch (action) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN: {
			boolean first = action == MotionEvent.ACTION_DOWN;
			// Without multi-touch buttons a later finger is never given to a button, even when it
			// lands on one.
			View button = (first || useMultiTouchButtons) ? buttonAt(v, event.getX(index), event.getY(index)) : null;
			if (button != null) {
				buttonPointers.put(id, button);
				sendToButton(v, button, event, index, MotionEvent.ACTION_DOWN);
			} else if (first) {
				zonePointerId = id;
				moveTo(event, index, repeat, true);
			} else {
				// another finger down: the zone's gestures hear of it through repeat
				zoneMove(event, repeat);
			}
			break;
		}
		case MotionEvent.ACTION_MOVE: {
			// Each finger on a button gets its own move from its own pointer index. A finger this
			// event does not carry is skipped.
			for (Map.Entry<Integer, View> e : buttonPointers.entrySet()) {
				int i = event.findPointerIndex(e.getKey());
				if (i >= 0) {
					sendToButton(v, e.getValue(), event, i, MotionEvent.ACTION_MOVE);
				}
			}
			zoneMove(event, repeat);
			break;
		}
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP: {
			// Removed first, so a finger given to a button never reaches the zone branch below.
			View button = buttonPointers.remove(id);
			if (button != null) {
				sendToButton(v, button, event, index, MotionEvent.ACTION_UP);
			} else if (id == zonePointerId) {
				if (currentZone != null) {
					currentZone.release(repeat, (int) event.getX(index), (int) event.getY(index));
				}
				currentZone = null;
				zonePointerId = -1;
			}
			break;
		}
		case MotionEvent.ACTION_CANCEL: {
			for (Map.Entry<Integer, View> e : buttonPointers.entrySet()) {
				int i = event.findPointerIndex(e.getKey());
				// The cancel may not carry the pointer. Index 0 stands in then, so every button
				// still gets its cancel.
				sendToButton(v, e.getValue(), event, i < 0 ? 0 : i, MotionEvent.ACTION_CANCEL);
			}
			buttonPointers.clear();
			if (currentZone != null) {
				// A system cancel ends the zone touch the way leaving does: the gestures get
				// cancelEvent(repeat) and no position.
				currentZone.leave(repeat);
			}
			currentZone = null;
			zonePointerId = -1;
			break;
		}
		}
		return true;
	}

	private void zoneMove(MotionEvent event, int repeat) {
		if (zonePointerId < 0) {
			return;
		}
		int i = event.findPointerIndex(zonePointerId);
		if (i >= 0) {
			moveTo(event, i, repeat, false);
		}
	}

	/**
	 * The zone finger is at pointer index i; if that is another zone now, the last one's touch ends.
	 */
	private void moveTo(MotionEvent event, int i, int repeat, boolean pressed) {
		int x = (int) event.getX(i);
		int y = (int) event.getY(i);
		TouchZone target = TouchZone.getFocus();
		// The focus counts only for a visible zone of this listener's list. Otherwise the zone
		// under the finger is taken.
		if (target == null || !touchZones.contains(target) || target.getVisibility() != View.VISIBLE) {
			target = zoneAt(x, y);
		}
		// The old zone's touch ends before the new zone is touched. On a move pressed is false, so
		// a finger sliding into a zone is not pressed there.
		if (target != currentZone) {
			if (currentZone != null) {
				currentZone.leave(repeat);
			}
			currentZone = target;
		}
		if (target != null) {
			target.touch(repeat, x, y, pressed);
		}
	}

	private TouchZone zoneAt(int x, int y) {
		// Searched from the end, so the zone added last wins where zones overlap.
		for (int i = touchZones.size() - 1; i >= 0; i--) {
			TouchZone tz = touchZones.get(i);
			if (tz.contains(x, y)) {
				return tz;
			}
		}
		return null;
	}

	/**
	 * The visible button under (x, y) of the view group, by screen position.
	 */
	private View buttonAt(View group, float x, float y) {
		int[] origin = new int[2];
		group.getLocationOnScreen(origin);
		// Zone touches use the group's coordinates, but buttons may sit anywhere, so both sides
		// are compared on the screen.
		int sx = origin[0] + (int) x, sy = origin[1] + (int) y;
		Rect r = new Rect();
		int[] loc = new int[2];
		for (View b : buttons) {
			if (b == null || b.getVisibility() != View.VISIBLE || !b.isShown()) {
				continue;
			}
			b.getLocationOnScreen(loc);
			r.set(loc[0], loc[1], loc[0] + b.getWidth(), loc[1] + b.getHeight());
			if (r.contains(sx, sy)) {
				return b;
			}
		}
		return null;
	}

	/**
	 * One finger's event as a single-finger touch of the button, in the button's coordinates.
	 */
	private void sendToButton(View group, View button, MotionEvent event, int i, int action) {
		int[] origin = new int[2];
		int[] loc = new int[2];
		group.getLocationOnScreen(origin);
		button.getLocationOnScreen(loc);
		float x = origin[0] + event.getX(i) - loc[0];
		float y = origin[1] + event.getY(i) - loc[1];
		// Built as a single finger with meta state 0, so the button sees a lone touch whatever
		// else is down. It is recycled after dispatch, so a button must not keep it.
		MotionEvent e = MotionEvent.obtain(event.getDownTime(), SystemClock.uptimeMillis(), action, x, y, 0);
		button.dispatchTouchEvent(e);
		e.recycle();
	}
}
