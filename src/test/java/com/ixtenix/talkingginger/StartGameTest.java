package com.ixtenix.talkingginger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.bradedex.demand.FirstActivity;
import com.bradedex.privacy.agreement.R;
import com.ixtenix.gamelogic.StateManager;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;
import com.ixtenix.talkingfriends.permission.PermissionDialog;
import com.ixtenix.talkingginger.gamelogic.MainState;
import com.ixtenix.talkingginger.host.ScreenSurfaceView;

import androidx.startup.InitializationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the program as a player does: the launcher activity with the manifest's application, the
 * privacy agreement accepted, the permissions granted, then the game activity that FirstActivity
 * starts. Saves what the screen shows to target/screen.png. The next start, the agreement being
 * remembered, goes straight to the game.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartGameTest {

	/**
	 * Runs the main looper until the condition holds, letting the game's threads work in between; the
	 * looper's clock follows the real one.
	 */
	public static boolean idleUntil(long timeoutMs, java.util.function.BooleanSupplier condition) throws InterruptedException {
		// The deadline is on the wall clock. Each pass moves the looper on by 20 ms and then
		// sleeps 20 ms, so the game's threads keep pace with it.
		long end = System.currentTimeMillis() + timeoutMs;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			// The condition is checked only after an idle, so even a condition already true costs
			// one 20 ms step.
			if (condition.getAsBoolean()) {
				return true;
			}
			Thread.sleep(20);
		}
		// A timeout returns false rather than throwing, so each caller wraps the call in
		// assertTrue with its own message.
		return false;
	}

	/** The game activity's lifecycle, as the system drives it. */
	static ActivityController<Main> game;

	/**
	 * From the launcher to the game's main scene; returns the game activity. On the first start the
	 * player accepts the agreement and grants what the game asks for; after an earlier start
	 * ({@link #earlierStart}) it goes straight on.
	 */
	public static Main startGame() throws InterruptedException {
		Application app = RuntimeEnvironment.getApplication();
		// The device creates the manifest's providers at start; Robolectric leaves that to the test.
		Robolectric.setupContentProvider(InitializationProvider.class, app.getPackageName() + ".androidx-startup");
		ActivityController<FirstActivity> first = Robolectric.buildActivity(FirstActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
		// The accept button exists only while the agreement is unanswered. Its absence is how an
		// earlier start is detected.
		boolean firstStart = first.get().findViewById(R.id.jk_agreement_accept) != null;
		if (firstStart) {
			first.get().findViewById(R.id.jk_agreement_accept).performClick();
			// Runs the work the click posted, so the permission request is made before grantAsked
			// reads it.
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue("the first run asks for the permissions", grantAsked(first.get()));
		}
		// The intent FirstActivity started is reused to build Main, so the game gets whatever that
		// intent carries.
		Intent game = shadowOf(first.get()).getNextStartedActivity();
		assertEquals(Main.class.getName(), game.getComponent().getClassName());
		assertTrue(first.get().isFinishing());

		// The window is laid out, and so the surface created, before the engine's first frame, as on a
		// device where the engine needs longer to load its first frame than the window to show.
		ActivityController<Main> controller = Robolectric.buildActivity(Main.class, game);
		// The controller is kept in a static field so other code can drive the game's lifecycle
		// later.
		StartGameTest.game = controller;
		// postCreate(null) means there is no saved state. visible() lays the window out before
		// resume, so the surface exists first.
		Main main = controller.create().start().postCreate(null).visible().resume().get();
		// After an earlier start the permissions are already granted, so no explanation dialog is
		// awaited.
		if (!firstStart) {
			return main;
		}
		// The main scene explains why it needs the microphone, then asks for it.
		assertTrue(idleUntil(15000, () -> ShadowDialog.getLatestDialog() instanceof PermissionDialog));
		ShadowDialog.getLatestDialog().findViewById(com.ixtenix.talkingfriends.R.id.o7_permission_confirmation_button)
				.performClick();
		// The system's permission dialog pauses the game until it is answered.
		controller.pause();
		assertTrue(grantAsked(main));
		controller.resume();
		return main;
	}

	/** What an earlier start leaves: the agreement accepted and the permissions granted. */
	public static void earlierStart() {
		Application app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences("PrivacyAgreement", 0).edit().putBoolean("agreementAccepted", true).commit();
		shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO,
				android.Manifest.permission.READ_PHONE_STATE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	/** Grants what the activity asked for, as the player does in the system's dialog. */
	public static boolean grantAsked(Activity activity) {
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		// Returns false when nothing was asked, or when the first permission asked for is already
		// granted. Only the first permission is checked.
		if (request == null || activity.checkSelfPermission(request.requestedPermissions[0])
				== PackageManager.PERMISSION_GRANTED) {
			return false;
		}
		// The permissions are granted before the callback runs, so a checkSelfPermission inside
		// the callback sees them as granted.
		shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
		int[] granted = new int[request.requestedPermissions.length];
		java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
		return true;
	}

	/**
	 * Samples every 8th pixel in both directions and counts those that are neither fully
	 * transparent nor pure black. A 1080 by 1920 bitmap gives 135 × 240 = 32400 samples.
	 */
	static int coloured(Bitmap bitmap) {
		int n = 0;
		for (int y = 0; y < bitmap.getHeight(); y += 8) {
			for (int x = 0; x < bitmap.getWidth(); x += 8) {
				int c = bitmap.getPixel(x, y);
				if (Color.alpha(c) != 0 && (c & 0xFFFFFF) != 0) {
					n++;
				}
			}
		}
		return n;
	}

	/**
	 * The screen as the device composes it: the window, Ginger's surface in the hole the SurfaceView
	 * leaves, and the views above the SurfaceView drawn over the surface.
	 */
	public static Bitmap screen(Activity activity) {
		View decor = activity.getWindow().getDecorView();
		// The bitmap is sized from the decor view, so the window must already be laid out:
		// Bitmap.createBitmap rejects a width or height of 0.
		Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(screen);
		decor.draw(canvas);
		SurfaceView surface = (SurfaceView) TalkingFriendsApplication.getSurface();
		int[] at = new int[2];
		surface.getLocationInWindow(at);
		// The surface's frame is drawn at its window position, over the hole that the window
		// drawing leaves there.
		canvas.drawBitmap(ScreenSurfaceView.screen(surface), at[0], at[1], null);
		// Walks up from the surface to the decor view. At each level, the siblings after v in
		// child order draw above it.
		for (View v = surface; v != decor; v = (View) v.getParent()) {
			ViewGroup parent = (ViewGroup) v.getParent();
			for (int i = parent.indexOfChild(v) + 1; i < parent.getChildCount(); i++) {
				View above = parent.getChildAt(i);
				if (above.getVisibility() == View.VISIBLE) {
					above.getLocationInWindow(at);
					// save and restore keep each translate to the one view being drawn.
					canvas.save();
					canvas.translate(at[0], at[1]);
					above.draw(canvas);
					canvas.restore();
				}
			}
		}
		return screen;
	}

	@Test
	public void launcherOpensTheGameOnItsMainScene() throws Exception {
		Main main = startGame();
		SurfaceView surface = (SurfaceView) TalkingFriendsApplication.getSurface();

		// More than 50 coloured samples count as Ginger being drawn on the surface.
		assertTrue("Ginger is drawn", idleUntil(15000, () -> coloured(ScreenSurfaceView.screen(surface)) > 50));
		assertTrue("the splash is gone", idleUntil(15000, () -> !main.isSplashShown.get()));
		assertTrue(StateManager.getInstance().getCurrentState() instanceof MainState);
		assertTrue(main.getSceneManager().getBaseScene().isEntered());
		assertEquals(View.VISIBLE, main.findViewById(com.ixtenix.TalkingGinger.mi.R.id.toiletPaper).getVisibility());

		// The path is relative to the working directory of the test run.
		File png = new File("target/screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			screen(main).compress(Bitmap.CompressFormat.PNG, 100, out);
		}

		// the accepted agreement is remembered: the next start goes straight to the game
		assertTrue(main.getSharedPreferences("PrivacyAgreement", 0).getBoolean("agreementAccepted", false));
		FirstActivity again = Robolectric.buildActivity(FirstActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		// Runs FirstActivity's posted work, which is where it starts the game and finishes.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull("no agreement shown", again.findViewById(R.id.jk_agreement_accept));
		assertEquals(Main.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
		assertTrue(again.isFinishing());
	}
}
