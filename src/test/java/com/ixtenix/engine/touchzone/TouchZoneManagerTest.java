/*
 * Tests TouchZoneManager by laying touch zones out in a 320x480 FrameLayout, dispatching
 * MotionEvents to that group and reading back the action numbers that reach the current state.
 * Before each test the StateManager singleton gets a SilentState whose onAction only records the
 * action, so the list holds exactly what the manager fired. A test adds zones with zone(), gives
 * each a gesture kind (slide, click or track), sends touches or strokes, and drains the list with
 * fired() so each assertion sees only the actions since the one before.
 */
package com.ixtenix.engine.touchzone;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.ixtenix.gamelogic.SilentState;
import com.ixtenix.gamelogic.State;
import com.ixtenix.gamelogic.StateManager;
import com.ixtenix.util.Bounds;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The gesture rules of the touch zones: the actions a TouchZoneManager fires for the touches of a
 * view group, read back from the state the actions reach.
 */
@RunWith(RobolectricTestRunner.class)
public class TouchZoneManagerTest {

	/**
	 * Filled by the recording state's onAction, emptied by fired().
	 */
	private final List<Integer> actions = new ArrayList<>();
	private FrameLayout group;
	private TouchZoneManager manager;

	@Before
	public void setUp() {
		StateManager stateManager = StateManager.getInstance();
		// onAction returns the same state, so the current state never changes and every later
		// action still lands in the list.
		stateManager.setCurrentState(new SilentState() {
			@Override
			public State onAction(int action) {
				actions.add(action);
				return this;
			}
		});
		group = new FrameLayout(RuntimeEnvironment.getApplication());
		// The manager gets the same StateManager the recording state was set on.
		manager = new TouchZoneManager(stateManager, group);
	}

	/**
	 * Each call measures and lays the group out again at exactly 320x480, so the zone just added
	 * has its place in the group before any touch is sent.
	 */
	private TouchZone zone(int x, int y, int w, int h) {
		TouchZone tz = new TouchZone(group.getContext());
		manager.addTouchZone(tz, new Bounds(x, y, w, h));
		group.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
		group.layout(0, 0, 320, 480);
		return tz;
	}

	private void touch(int action, int x, int y) {
		// Down time and event time are the same moment; the last argument is a meta state of 0.
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
		group.dispatchTouchEvent(e);
		e.recycle();
	}

	/** Down at the first point, through the others, up at the last. */
	private void stroke(int... xy) {
		// Coordinates come as x,y pairs: the first pair is the down point, each later pair a move,
		// and the last pair is sent again as the up point; one pair alone, as in stroke(75, 50),
		// is a tap.
		touch(MotionEvent.ACTION_DOWN, xy[0], xy[1]);
		for (int i = 2; i < xy.length; i += 2) {
			touch(MotionEvent.ACTION_MOVE, xy[i], xy[i + 1]);
		}
		touch(MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1]);
	}

	private List<Integer> fired() {
		List<Integer> ret = new ArrayList<>(actions);
		actions.clear();
		return ret;
	}

	@Test
	public void eachSlideDirectionFiresItsOwnActionOncePerTouch() {
		TouchZone tz = zone(0, 0, 200, 200);
		// The four action numbers are fired for a slide left, right, up and down.
		manager.addHorizontalAndVerticalSlideZone(tz, 1, 2, 3, 4); // left, right, up, down

		stroke(100, 100, 40, 100);
		assertEquals(Arrays.asList(1), fired());
		stroke(100, 100, 160, 100);
		assertEquals(Arrays.asList(2), fired());
		stroke(100, 100, 100, 40);
		assertEquals("finger moved up", Arrays.asList(3), fired());
		// The finger goes 60 px down and then 30 more in the same touch, and only one action 4 is
		// expected.
		stroke(100, 100, 100, 160, 100, 190);
		assertEquals("finger moved down, then on: one slide per touch", Arrays.asList(4), fired());
		// A move of 5 px across and 3 down fires nothing.
		stroke(100, 100, 105, 103);
		assertEquals("a tap is no slide", Arrays.asList(), fired());

		TouchZone vertical = zone(200, 0, 100, 200);
		manager.addVerticalOnlySlideZone(vertical, 5, 6); // down, up
		// The finger goes 100 px up and then 40 px sideways in this vertical-only zone; only the
		// up action 6 is expected.
		stroke(250, 150, 250, 50, 290, 50);
		assertEquals(Arrays.asList(6), fired());
	}

	@Test
	public void clickFiresOnDownAndReleaseWhenTheTouchEnds() {
		TouchZone a = zone(0, 0, 100, 100);
		// Zone a fires 10 on the down and 11 on the release; zone b is given only the down action
		// 12.
		manager.addClickZone(a, 10, 11);
		TouchZone b = zone(100, 0, 100, 100);
		manager.addClickZone(b, 12);

		touch(MotionEvent.ACTION_DOWN, 50, 50);
		assertEquals(Arrays.asList(10), fired());
		touch(MotionEvent.ACTION_UP, 50, 50);
		assertEquals(Arrays.asList(11), fired());

		// Sliding from a onto b releases a and does not click b; b's release fires nothing.
		stroke(50, 50, 150, 50);
		// Down on a fires 10, and the move onto b fires a's release 11 instead of b's 12.
		assertEquals(Arrays.asList(10, 11), fired());
		stroke(150, 50, 160, 60);
		assertEquals(Arrays.asList(12), fired());

		// Overlapping zones: the last added takes the touch.
		TouchZone c = zone(50, 0, 100, 100);
		// Zone c spans x 50 to 150 over both a and b; the tap at x 75 lies in a and c and goes to
		// c.
		manager.addClickZone(c, 13);
		stroke(75, 50);
		assertEquals(Arrays.asList(13), fired());
		// A hidden zone takes none.
		manager.setTouchZonesVisible(false);
		stroke(75, 50);
		assertEquals(Arrays.asList(), fired());
	}

	@Test
	public void trackFollowsTheFingerInZoneCoordinatesUntilRefused() {
		// Tracked points are relative to the zone's corner at (100, 100), so the down at (110,
		// 120) is reported as 10,20.
		TouchZone tz = zone(100, 100, 100, 100);
		final List<String> calls = new ArrayList<>();
		manager.addTrackZone(tz, new TrackGestureListener() {
			@Override
			public void startTracking(int x, int y) {
				super.startTracking(x, y);
				calls.add("start " + x + "," + y);
			}

			@Override
			public boolean track(int x, int y) {
				calls.add(x + "," + y);
				// Points with x 60 or more are refused: in the first stroke, 200,300 is refused,
				// "stop" follows, and the move to (180, 150) is never reported.
				return x < 60;
			}

			@Override
			public void stopTracking() {
				calls.add("stop");
			}
		});

		// While the zone holds the focus it takes the finger outside it too.
		TouchZone.grabFocus(tz);
		// The move to (300, 400) lies outside the zone and is still reported, as 200,300, because
		// the zone holds the focus.
		stroke(110, 120, 130, 140, 300, 400, 180, 150, 150, 150);
		TouchZone.releaseFocus();
		assertEquals(Arrays.asList("start 10,20", "10,20", "30,40", "200,300", "stop"), calls);

		calls.clear();
		stroke(150, 150, 250, 150);
		// The move to (250, 150) is past the zone's right edge at 200; it ends the tracking
		// without reaching track.
		assertEquals("leaving the zone ends the tracking", Arrays.asList("start 50,50", "50,50", "stop"), calls);
	}
}
