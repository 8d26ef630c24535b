package com.ixtenix.talkingginger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.ixtenix.TalkingGinger.mi.R;
import com.ixtenix.engine.Engine;
import com.ixtenix.engine.animation.ActionThread;
import com.ixtenix.engine.animation.BitmapProxy;
import com.ixtenix.talkingfriends.gui.NumberPicker;
import com.ixtenix.talkingginger.toothpaste.ToothPastePack;
import com.ixtenix.talkingginger.toothpaste.buy.ToothPasteBuyItem;
import com.ixtenix.util.Bounds;
import com.quanorix.Initialization;
import com.quanorix.listener.VerificationResultListener;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The player's hand on the game: touches go to the window at a place on the screen, as the device
 * sends them, so whatever view or touch zone is there takes them as it would a finger. Also what
 * the player sees and the answers the system and the real-name SDK give the game.
 */
public final class Player {

	/** When the finger last went down. */
	private static long downTime;

	public final Main main;

	/** The player of a game started otherwise. */
	public Player(Main main) {
		this.main = main;
	}

	/** From the launcher to the main scene, once the splash is gone and Ginger takes touches. */
	public static Player startGame() throws InterruptedException {
		Main main = StartGameTest.startGame();
		assertTrue("the main scene is shown", StartGameTest.idleUntil(20000,
				() -> !main.isSplashShown.get() && main.getSceneManager().getMainScene().isEntered()));
		return new Player(main);
	}

	/** Where a place of a touch zone (fractions of its size) is on the window, as the scene lays it out. */
	public float[] at(Bounds zone, float fx, float fy) {
		// The zone is in scene units; the scaling matrix maps it to the scene view's pixels, then
		// the view's place in the window is added. Fractions 0.5, 0.5 give the zone's centre.
		RectF r = new RectF(zone.getX(), zone.getY(), zone.getX() + zone.getWidth(), zone.getY() + zone.getHeight());
		main.fixedScalingMatrix.mapRect(r);
		int[] scene = new int[2];
		main.findViewById(R.id.scene).getLocationInWindow(scene);
		return new float[] {scene[0] + r.left + r.width() * fx, scene[1] + r.top + r.height() * fy};
	}

	public float[] at(Bounds zone) {
		return at(zone, 0.5f, 0.5f);
	}

	/** A place of a view (fractions of its size) on the window. */
	public static float[] at(View view, float fx, float fy) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		return new float[] {at[0] + view.getWidth() * fx, at[1] + view.getHeight() * fy};
	}

	public static float[] at(View view) {
		return at(view, 0.5f, 0.5f);
	}

	/** One touch event at a point of the window whose root view is given. */
	public static void touch(View root, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		if (action == MotionEvent.ACTION_DOWN) {
			// Kept until the next down, so every move and up joins the gesture this down began.
			downTime = now;
		}
		MotionEvent event = MotionEvent.obtain(downTime, now, action, x, y, 0);
		// Given to the root, so the hierarchy picks the view under the point, as for a real
		// finger.
		root.dispatchTouchEvent(event);
		event.recycle();
	}

	/** A finger down and up on the middle of the view, given to its window; the view must be shown. */
	public static void tap(View view) {
		// A view with width 0 has not been laid out, so its centre is no place it occupies.
		assertTrue(view + " is shown", view.isShown() && view.getWidth() > 0);
		float[] p = at(view);
		touch(view.getRootView(), MotionEvent.ACTION_DOWN, p[0], p[1]);
		touch(view.getRootView(), MotionEvent.ACTION_UP, p[0], p[1]);
	}

	public void tap(int viewId) {
		tap(main.findViewById(viewId));
	}

	public void down(float[] p) {
		// Every touch of the instance methods goes to the main window's decor view.
		touch(main.getWindow().getDecorView(), MotionEvent.ACTION_DOWN, p[0], p[1]);
	}

	public void move(float[] p) {
		touch(main.getWindow().getDecorView(), MotionEvent.ACTION_MOVE, p[0], p[1]);
	}

	public void up(float[] p) {
		touch(main.getWindow().getDecorView(), MotionEvent.ACTION_UP, p[0], p[1]);
	}

	public void tap(float[] p) {
		down(p);
		up(p);
	}

	/** Down at the first point, through the others, up at the last; the game runs 30 ms after each. */
	public void stroke(float[]... points) throws InterruptedException {
		// With a single point, this is a tap held 30 ms.
		down(points[0]);
		runFor(30);
		for (int i = 1; i < points.length; i++) {
			move(points[i]);
			runFor(30);
		}
		up(points[points.length - 1]);
		runFor(30);
	}

	/** The activity the game has just started comes over it, as the system shows it: the game pauses. */
	public <T extends Activity> ActivityController<T> cover(Class<T> type) {
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(type.getName(), started.getComponent().getClassName());
		// Paused through the game's controller, as the system does when another activity comes on
		// top.
		StartGameTest.game.pause();
		return Robolectric.buildActivity(type, started).setup();
	}

	/** The covering activity has finished: it pauses, the game comes back, then it goes. */
	public static void uncover(ActivityController<?> cover) {
		// Lets the covering activity's finish run before it is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(cover.get().isFinishing());
		// The order of a real return: the cover pauses, the game resumes, then the cover stops and
		// is destroyed.
		cover.pause();
		StartGameTest.game.resume();
		cover.stop().destroy();
	}

	/** Taps the top row of the wheel, each tap going back one value, until it shows the value. */
	public static void turnTo(NumberPicker picker, String value) {
		// Taps land 2 px inside the picker's top edge; 150 taps bound a wheel that never reaches
		// the value.
		float[] top = at(picker, 0.5f, 0);
		for (int taps = 0; taps < 150 && !value.equals(picker.getDisplayedValues()[picker.getValue()]); taps++) {
			touch(picker.getRootView(), MotionEvent.ACTION_DOWN, top[0], top[1] + 2);
			touch(picker.getRootView(), MotionEvent.ACTION_UP, top[0], top[1] + 2);
		}
		assertEquals(value, picker.getDisplayedValues()[picker.getValue()]);
	}

	/** The shown button (or text taking taps) with the text, under the view; null when none. */
	public static TextView button(View view, CharSequence text) {
		// contentEquals compares characters, so styled text still matches plain text.
		if (view instanceof TextView && view.isShown() && text.toString().contentEquals(((TextView) view).getText())) {
			return (TextView) view;
		}
		// Depth first; the first match in child order wins.
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				TextView found = button(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Every task the engine starts from now on, in order. */
	public static List<ActionThread> startedTasks() {
		List<ActionThread> started = new CopyOnWriteArrayList<>();
		// Replaces any earlier callback, so only the list from the latest call fills;
		// copy-on-write because the engine may add while the test reads.
		Engine.getEngine().msgLooper.getMsgHandler().setCallback(obj -> started.add((ActionThread) obj));
		return started;
	}

	/** The frame the engine drew last, e.g. "animations/gingerPokeD/gingerPokeD_0003.jpg". */
	public static String frame() {
		List<BitmapProxy> drawn = Engine.getEngine().getLastBmps();
		// An empty string when nothing has been drawn.
		return drawn == null || drawn.isEmpty() ? "" : drawn.get(0).getFilename();
	}

	/** The animation folder of the frame drawn last. */
	public static String animation() {
		String[] path = frame().split("/");
		// With fewer than 3 parts there is no folder, and "" is returned, as for nothing drawn.
		return path.length > 2 ? path[1] : "";
	}

	/** Waits until the engine draws a frame of this animation folder. */
	public static boolean draws(String folder, long timeoutMs) throws InterruptedException {
		return StartGameTest.idleUntil(timeoutMs, () -> animation().equals(folder));
	}

	/** Lets the game run for a while. */
	public static void runFor(int ms) throws InterruptedException {
		// The condition never holds, so this always waits the full time.
		StartGameTest.idleUntil(ms, () -> false);
	}

	/** Whether the button shows this image now (the current frame, for an animated button). */
	public static boolean shows(ImageView button, int drawableRes) {
		// getCurrent gives the frame a state list or animation shows now.
		Drawable now = button.getDrawable().getCurrent();
		Drawable image = button.getResources().getDrawable(drawableRes);
		return now instanceof BitmapDrawable
				&& ((BitmapDrawable) now).getBitmap().sameAs(((BitmapDrawable) image).getBitmap());
	}

	/**
	 * The grid of an earlier run, as the game keeps it, offers toothpaste for setting the daily
	 * brushing reminder.
	 */
	public static void gridOffersReminderToothpaste(int amount) {
		// One pack, id dailyReminder, holding the given amount of toothpaste.
		RuntimeEnvironment.getApplication().getSharedPreferences("prefs", Context.MODE_PRIVATE).edit()
				.putString("iapuPacks", "[{\"id\":\"dailyReminder\",\"items\":[{\"name\":\"toothpaste\",\"amount\":"
						+ amount + "}]}]")
				.commit();
	}

	/**
	 * In the toothpaste shop, takes the free toothpaste of the daily reminder: the item opens the
	 * time picker, the player picks the time and sets it, then closes the shop and waits for the
	 * main scene.
	 */
	public void setDailyReminderInShop(int hour, int minute) throws InterruptedException {
		tap(R.id.toothPasteBuy);
		ListView items = (ListView) main.findViewById(R.id.toothPasteBuyList);
		assertTrue("the shop lists the reminder", StartGameTest.idleUntil(15000,
				() -> items.isShown() && items.getChildCount() == 1));
		tap(items.getChildAt(0));
		assertTrue(StartGameTest.idleUntil(15000, () -> ShadowDialog.getLatestDialog() instanceof TimePickerDialog
				&& ShadowDialog.getLatestDialog().isShowing()));
		TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
		TimePicker picker = find(dialog.getWindow().getDecorView(), TimePicker.class);
		picker.setHour(hour);
		picker.setMinute(minute);
		// The picked time is set through the positive button, as the player does.
		dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
		assertTrue(StartGameTest.idleUntil(10000, () -> !dialog.isShowing()));
		tap(R.id.wardrobeHeaderButtonClose);
		assertTrue("the shop closes and the main scene is back", StartGameTest.idleUntil(15000,
				() -> !main.findViewById(R.id.toothPasteBuyHolder).isShown() && !main.isAppSoftPaused()
						&& main.getSceneManager().getBaseScene().isEntered()));
	}

	/** The shop's row of the pack, or null when the shop does not list it. */
	public static View row(ListView items, ToothPastePack pack) {
		for (int i = 0; i < items.getChildCount(); i++) {
			// Child i shows position first visible + i; packs are compared by identity.
			if (((ToothPasteBuyItem) items.getItemAtPosition(items.getFirstVisiblePosition() + i)).getPack() == pack) {
				return items.getChildAt(i);
			}
		}
		return null;
	}

	/**
	 * Depth first from the view itself; null when no view of the type is there.
	 */
	public static <T extends View> T find(View view, Class<T> type) {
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
	public static void deliver(Intent intent) throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// Only receivers the manifest declares are found.
		List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(intent, 0);
		assertTrue("a receiver takes " + intent, !receivers.isEmpty());
		for (ResolveInfo info : receivers) {
			// A new receiver for each broadcast, from its no-argument constructor, as the system
			// makes one.
			BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(info.activityInfo.name)
					.getDeclaredConstructor().newInstance();
			receiver.onReceive(app, intent);
		}
	}

	/**
	 * The real-name SDK's answer after the player has verified on its screen, given to the
	 * listener the game set (LimitUtils.init), in the SDK's JSON form.
	 */
	public static void realNameVerified(int age, String moreFields) throws Exception {
		// moreFields goes straight after the age, so each extra field starts with a comma.
		sdkListener("verificationResultListener", VerificationResultListener.class).onSuccess(
				"{\"code\":0,\"verified\":true,\"verification_open\":true,\"limit_open\":true,"
						+ "\"verify_state\":0,\"age\":" + age + moreFields + "}");
	}

	/** A listener the game has set on the real-name SDK (Initialization). */
	public static <T> T sdkListener(String field, Class<T> type) throws Exception {
		// A static field, read with no instance.
		Field f = Initialization.class.getDeclaredField(field);
		f.setAccessible(true);
		return type.cast(f.get(null));
	}
}
