package com.ixtenix.engine;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.ixtenix.engine.animation.ActionThread;
import com.ixtenix.talkingginger.Main;
import com.ixtenix.talkingginger.StartGameTest;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The launcher start of StartGameTest (its helpers are package-private there), the tasks the engine
 * starts, and a finger on the screen.
 */
public final class Game {

	private Game() {
	}

	private static Object call(String name, Class<?>[] types, Object... args) throws Exception {
		Method m = StartGameTest.class.getDeclaredMethod(name, types);
		m.setAccessible(true);
		try {
			return m.invoke(null, args);
		} catch (java.lang.reflect.InvocationTargetException e) {
			// what the game threw, as a direct call shows it
			if (e.getCause() instanceof Exception) {
				throw (Exception) e.getCause();
			}
			throw (Error) e.getCause();
		}
	}

	/** StartGameTest.startGame(): from the launcher to the main scene. */
	public static Main startGame() throws Exception {
		return (Main) call("startGame", new Class<?>[0]);
	}

	/** StartGameTest.idleUntil(ms, condition). */
	public static boolean idleUntil(long timeoutMs, BooleanSupplier condition) throws Exception {
		return (Boolean) call("idleUntil", new Class<?>[] { long.class, BooleanSupplier.class }, timeoutMs, condition);
	}

	/** StartGameTest.grantAsked(activity): the player grants what the activity asked for; false if nothing. */
	public static boolean grantAsked(android.app.Activity activity) throws Exception {
		return (Boolean) call("grantAsked", new Class<?>[] { android.app.Activity.class }, activity);
	}

	/** Every task the engine starts from now on, in order. */
	public static List<ActionThread> startedTasks() {
		List<ActionThread> started = new CopyOnWriteArrayList<>();
		Engine.getEngine().msgLooper.getMsgHandler().setCallback(obj -> started.add((ActionThread) obj));
		return started;
	}

	/** A finger on the window: down at the first point, moving through the others, up at the last. */
	public static void stroke(Main main, float... xy) throws Exception {
		long down = SystemClock.uptimeMillis();
		int n = xy.length / 2;
		for (int i = 0; i < n; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
			dispatch(main, MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, xy[2 * i], xy[2 * i + 1], 0));
		}
		dispatch(main, MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, xy[2 * n - 2],
				xy[2 * n - 1], 0));
	}

	private static void dispatch(Main main, MotionEvent e) throws Exception {
		main.dispatchTouchEvent(e);
		e.recycle();
		idleUntil(30, () -> false);
	}

	/** Where a point of the view is in the window. */
	public static float[] inWindow(View view, float x, float y) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		return new float[] { at[0] + x, at[1] + y };
	}
}
