package com.ixtenix.talkingfriends.billing;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.quanorix.Initialization;
import com.quanorix.listener.VerificationResultListener;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

/**
 * What the money area's tests share: the launcher start of StartGameTest (whose helpers are
 * package-private, so they are reached by reflection), a player's tap, and the real-name SDK's
 * answer delivered to the listener the game registered with the SDK.
 */
public final class GameDriver {

	private GameDriver() {
	}

	/** StartGameTest.startGame(): from the launcher to the main scene; returns the game activity. */
	public static com.ixtenix.talkingginger.Main startGame() throws Exception {
		return (com.ixtenix.talkingginger.Main) call("startGame", new Class<?>[0]);
	}

	/** StartGameTest.idleUntil: runs the main looper with real time until the condition holds. */
	public static boolean idleUntil(long timeoutMs, BooleanSupplier condition) throws Exception {
		return (Boolean) call("idleUntil", new Class<?>[] {long.class, BooleanSupplier.class}, timeoutMs, condition);
	}

	private static Object call(String name, Class<?>[] types, Object... args) throws Exception {
		Method m = Class.forName("com.ixtenix.talkingginger.StartGameTest").getDeclaredMethod(name, types);
		m.setAccessible(true);
		try {
			return m.invoke(null, args);
		} catch (InvocationTargetException e) {
			if (e.getCause() instanceof Error) {
				throw (Error) e.getCause();
			}
			throw (Exception) e.getCause();
		}
	}

	/** A finger put down and lifted in the middle of the view. */
	public static void tap(View view) {
		long t = SystemClock.uptimeMillis();
		float x = view.getWidth() / 2f;
		float y = view.getHeight() / 2f;
		MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0);
		MotionEvent up = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0);
		view.dispatchTouchEvent(down);
		view.dispatchTouchEvent(up);
		down.recycle();
		up.recycle();
	}

	/**
	 * The real-name SDK's answer after the player has verified on its screen, given to the
	 * listener the game set (LimitUtils.init), in the SDK's JSON form.
	 */
	public static void realNameVerified(int age, String moreFields) throws Exception {
		sdkListener("verificationResultListener", VerificationResultListener.class).onSuccess(
				"{\"code\":0,\"verified\":true,\"verification_open\":true,\"limit_open\":true,"
						+ "\"verify_state\":0,\"age\":" + age + moreFields + "}");
	}

	/** A listener the game has set on the real-name SDK (Initialization). */
	public static <T> T sdkListener(String field, Class<T> type) throws Exception {
		Field f = Initialization.class.getDeclaredField(field);
		f.setAccessible(true);
		return type.cast(f.get(null));
	}
}
