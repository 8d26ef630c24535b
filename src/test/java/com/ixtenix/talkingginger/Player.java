package com.ixtenix.talkingginger;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TimePicker;

import com.ixtenix.TalkingGinger.mi.R;
import com.ixtenix.engine.Engine;
import com.ixtenix.engine.animation.BitmapProxy;
import com.ixtenix.util.Bounds;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/**
 * The player's hand on the game: touches go to the window at a place on the screen, as the device
 * sends them, so whatever view or touch zone is there takes them as it would a finger.
 */
final class Player {

	final Main main;
	private long downTime;

	private Player(Main main) {
		this.main = main;
	}

	/** From the launcher to the main scene, once the splash is gone and Ginger takes touches. */
	static Player startGame() throws InterruptedException {
		Main main = StartGameTest.startGame();
		assertTrue("the main scene is shown", StartGameTest.idleUntil(20000,
				() -> !main.isSplashShown.get() && main.getSceneManager().getMainScene().isEntered()));
		return new Player(main);
	}

	/** Where a place of a touch zone (fractions of its size) is on the window, as the scene lays it out. */
	float[] at(Bounds zone, float fx, float fy) {
		RectF r = new RectF(zone.getX(), zone.getY(), zone.getX() + zone.getWidth(), zone.getY() + zone.getHeight());
		main.fixedScalingMatrix.mapRect(r);
		int[] scene = new int[2];
		main.findViewById(R.id.scene).getLocationInWindow(scene);
		return new float[] {scene[0] + r.left + r.width() * fx, scene[1] + r.top + r.height() * fy};
	}

	float[] at(Bounds zone) {
		return at(zone, 0.5f, 0.5f);
	}

	/** A place of a view (fractions of its size) on the window. */
	static float[] at(View view, float fx, float fy) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		return new float[] {at[0] + view.getWidth() * fx, at[1] + view.getHeight() * fy};
	}

	static float[] at(View view) {
		return at(view, 0.5f, 0.5f);
	}

	float[] at(int viewId) {
		return at(main.findViewById(viewId));
	}

	void down(float[] p) {
		downTime = SystemClock.uptimeMillis();
		send(MotionEvent.ACTION_DOWN, p);
	}

	void move(float[] p) {
		send(MotionEvent.ACTION_MOVE, p);
	}

	void up(float[] p) {
		send(MotionEvent.ACTION_UP, p);
	}

	void tap(float[] p) {
		down(p);
		up(p);
	}

	void tap(int viewId) {
		tap(at(viewId));
	}

	private void send(int action, float[] p) {
		MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, p[0], p[1], 0);
		main.getWindow().getDecorView().dispatchTouchEvent(event);
		event.recycle();
	}

	/** The frame the engine drew last, e.g. "animations/gingerPokeD/gingerPokeD_0003.jpg". */
	static String frame() {
		List<BitmapProxy> drawn = Engine.getEngine().getLastBmps();
		return drawn == null || drawn.isEmpty() ? "" : drawn.get(0).getFilename();
	}

	/** The animation folder of the frame drawn last. */
	static String animation() {
		String[] path = frame().split("/");
		return path.length > 2 ? path[1] : "";
	}

	/** Waits until the engine draws a frame of this animation folder. */
	static boolean draws(String folder, long timeoutMs) throws InterruptedException {
		return StartGameTest.idleUntil(timeoutMs, () -> animation().equals(folder));
	}

	/** Lets the game run for a while. */
	static void runFor(int ms) throws InterruptedException {
		StartGameTest.idleUntil(ms, () -> false);
	}

	/** Whether the button shows this image now (the current frame, for an animated button). */
	static boolean shows(ImageView button, int drawableRes) {
		Drawable now = button.getDrawable().getCurrent();
		Drawable image = button.getResources().getDrawable(drawableRes);
		return now instanceof BitmapDrawable
				&& ((BitmapDrawable) now).getBitmap().sameAs(((BitmapDrawable) image).getBitmap());
	}

	/**
	 * The grid of an earlier run, as the game keeps it, offers toothpaste for setting the daily
	 * brushing reminder.
	 */
	static void gridOffersReminderToothpaste(int amount) {
		RuntimeEnvironment.getApplication().getSharedPreferences("prefs", Context.MODE_PRIVATE).edit()
				.putString("iapuPacks", "[{\"id\":\"dailyReminder\",\"items\":[{\"name\":\"toothpaste\",\"amount\":"
						+ amount + "}]}]")
				.commit();
	}

	/**
	 * In the toothpaste shop, takes the free toothpaste of the daily reminder: the item opens the
	 * time picker, the player picks the time and sets it, then closes the shop.
	 */
	void setDailyReminderInShop(int hour, int minute) throws InterruptedException {
		tap(R.id.toothPasteBuy);
		ListView items = (ListView) main.findViewById(R.id.toothPasteBuyList);
		assertTrue("the shop lists the reminder", StartGameTest.idleUntil(5000,
				() -> items.isShown() && items.getChildCount() == 1));
		tap(at(items.getChildAt(0)));
		assertTrue(StartGameTest.idleUntil(5000, () -> ShadowDialog.getLatestDialog() instanceof TimePickerDialog
				&& ShadowDialog.getLatestDialog().isShowing()));
		TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
		TimePicker picker = find(dialog.getWindow().getDecorView(), TimePicker.class);
		picker.setHour(hour);
		picker.setMinute(minute);
		dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
		runFor(500);
		tap(R.id.wardrobeHeaderButtonClose);
		assertTrue("the shop closes", StartGameTest.idleUntil(5000,
				() -> !main.findViewById(R.id.toothPasteBuyHolder).isShown() && !main.isAppSoftPaused()));
	}

	static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * The system hands a broadcast to the receivers the manifest declares for it (Robolectric
	 * registers none of them itself).
	 */
	static void deliver(Intent intent) throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(intent, 0);
		assertTrue("a receiver takes " + intent, !receivers.isEmpty());
		for (ResolveInfo info : receivers) {
			BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(info.activityInfo.name)
					.getDeclaredConstructor().newInstance();
			receiver.onReceive(app, intent);
		}
	}
}
