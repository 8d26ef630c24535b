package com.ixtenix.talkingfriends.view.roulette.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.ixtenix.talkingfriends.view.roulette.RouletteConfig;
import com.ixtenix.talkingfriends.view.roulette.slice.RouletteSlice;
import com.ixtenix.talkingfriends.view.roulette.slice.RouletteSliceEmpty;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/** The wheel's result: the slice under the pointer; a quick drag spins the wheel once to one of its slices. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class O7RouletteViewTest {

	@Test
	public void sliceUnderThePointerIsChosenAndAQuickDragSpinsOnceToOneOfTheSlices() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		LinkedList<RouletteSlice> slices = new LinkedList<>();
		// Eight slices, 45 degrees each.
		for (int i = 0; i < 8; i++) {
			slices.add(new RouletteSliceEmpty(activity));
		}
		RouletteConfig config = new RouletteConfig();
		config.setRewardPermutationNormal(slices);
		// The same slices for a normal and a push start, so the result does not depend on which is
		// used.
		config.setRewardPermutationPush(slices);
		O7RouletteView wheel = new O7RouletteView(activity);
		activity.setContentView(wheel);
		// Laid out before init, so the wheel has the size drag takes its points from.
		shadowOf(Looper.getMainLooper()).idle();
		wheel.init(config);

		// slice i is centred i * 45 degrees clockwise from the top; the pointer is on the right
		assertEquals(2, wheel.getSliceIndexAt(0));
		// The argument turns the wheel clockwise: at 30 degrees slice 1 sits at 75, inside the
		// pointer's 67.5 to 112.5; at 100 slice 0 does.
		assertEquals(1, wheel.getSliceIndexAt(30));
		assertEquals(0, wheel.getSliceIndexAt(100));

		List<RouletteSlice> stoppedOn = new ArrayList<>();
		int[] started = new int[1];
		wheel.setOnSpinStarted(() -> started[0]++);
		wheel.setOnSpinStopped(stoppedOn::add);
		drag(wheel);
		// 16 s of main looper time lets the spin run out.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
		assertEquals(1, started[0]);
		assertEquals(1, stoppedOn.size());
		assertTrue(slices.contains(stoppedOn.get(0)));

		// one spin per wheel
		drag(wheel);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
		assertEquals(1, started[0]);
		assertEquals(1, stoppedOn.size());
	}

	/** A finger flicks a quarter turn clockwise, from the top of the wheel to its right, in 30 ms. */
	static void drag(O7RouletteView wheel) {
		float cx = wheel.getWidth() / 2f;
		float cy = wheel.getHeight() / 2f;
		// Half of the smaller half-side, so every point lies well inside the wheel.
		float r = Math.min(cx, cy) / 2f;
		long t = SystemClock.uptimeMillis();
		float[][] path = {{cx, cy - r}, {cx + r * 0.7f, cy - r * 0.7f}, {cx + r, cy}};
		// One more pass than points: down, a move, and an up at the last point, 10 ms apart, 30 ms
		// in all.
		for (int i = 0; i <= path.length; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == path.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			float[] at = path[Math.min(i, path.length - 1)];
			// Every event keeps t as its down time, so the four make one gesture.
			MotionEvent event = MotionEvent.obtain(t, t + 10L * i, action, at[0], at[1], 0);
			wheel.dispatchTouchEvent(event);
			event.recycle();
		}
	}
}
