package com.ixtenix.talkingfriends.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.ixtenix.talkingginger.Main;
import com.ixtenix.talkingginger.StartGameTest;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** What the player does in this area's job tests: start the game from the launcher, wait, tap. */
public final class Player {

	private Player() {
	}

	/** StartGameTest.startGame(), which is package private there. */
	public static Main startGame() throws Exception {
		Method start = StartGameTest.class.getDeclaredMethod("startGame");
		start.setAccessible(true);
		try {
			return (Main) start.invoke(null);
		} catch (InvocationTargetException e) {
			if (e.getCause() instanceof Error) {
				throw (Error) e.getCause();
			}
			throw (Exception) e.getCause();
		}
	}

	/** Runs the main looper, its clock following the real one, until the condition holds. */
	public static boolean idleUntil(long timeoutMs, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.getAsBoolean()) {
				return true;
			}
			Thread.sleep(20);
		}
		return false;
	}

	/**
	 * A finger down and up on the middle of the view, given to its window as the screen does; the
	 * view must be laid out and shown.
	 */
	public static void tap(View view) {
		assertTrue(view + " is shown", view.isShown() && view.getWidth() > 0);
		int[] at = new int[2];
		view.getLocationInWindow(at);
		float x = at[0] + view.getWidth() / 2f;
		float y = at[1] + view.getHeight() / 2f;
		touch(view.getRootView(), MotionEvent.ACTION_DOWN, x, y);
		touch(view.getRootView(), MotionEvent.ACTION_UP, x, y);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** One touch event at a point of the window whose root view is given. */
	public static void touch(View root, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		root.dispatchTouchEvent(event);
		event.recycle();
	}

	/** Taps the top row of the wheel, each tap going back one value, until it shows the value. */
	public static void turnTo(NumberPicker picker, String value) {
		int[] at = new int[2];
		picker.getLocationInWindow(at);
		float x = at[0] + picker.getWidth() / 2f;
		for (int taps = 0; taps < 150 && !value.equals(picker.getDisplayedValues()[picker.getValue()]); taps++) {
			touch(picker.getRootView(), MotionEvent.ACTION_DOWN, x, at[1] + 2);
			touch(picker.getRootView(), MotionEvent.ACTION_UP, x, at[1] + 2);
		}
		assertEquals(value, picker.getDisplayedValues()[picker.getValue()]);
	}
}
