package com.ixtenix.talkingfriends;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.ixtenix.talkingginger.Main;
import com.ixtenix.talkingginger.StartGameTest;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

/** The player's hands for this package's job tests: StartGameTest's start and idle, taps, buttons. */
final class Player {

	private Player() {
	}

	private static Object call(String name, Class<?>[] types, Object... args) throws Exception {
		Method method = StartGameTest.class.getDeclaredMethod(name, types);
		method.setAccessible(true);
		try {
			return method.invoke(null, args);
		} catch (InvocationTargetException e) {
			throw e.getCause() instanceof Exception ? (Exception) e.getCause() : new RuntimeException(e.getCause());
		}
	}

	/** StartGameTest.startGame: from the launcher to the main scene. */
	static Main startGame() throws Exception {
		return (Main) call("startGame", new Class<?>[0]);
	}

	/** StartGameTest.idleUntil: the main looper runs with the game's threads until the condition holds. */
	static boolean idleUntil(long timeoutMs, BooleanSupplier condition) throws Exception {
		return (Boolean) call("idleUntil", new Class<?>[] {long.class, BooleanSupplier.class}, timeoutMs, condition);
	}

	/** A finger down and up in the middle of the view. */
	static void tap(View view) {
		long now = SystemClock.uptimeMillis();
		float x = view.getWidth() / 2f;
		float y = view.getHeight() / 2f;
		MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
		MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0);
		view.dispatchTouchEvent(down);
		view.dispatchTouchEvent(up);
		down.recycle();
		up.recycle();
	}

	/** The shown button with the text, under the view; null when none. */
	static Button button(View view, CharSequence text) {
		if (view instanceof Button && view.isShown() && text.toString().contentEquals(((Button) view).getText())) {
			return (Button) view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				Button found = button(group.getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
