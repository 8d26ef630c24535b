package com.ixtenix.talkingfriends.view.roulette.view;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.ixtenix.funnetworks.grid.GridManager;
import com.ixtenix.talkingginger.Main;
import com.ixtenix.talkingginger.Player;
import com.ixtenix.talkingginger.StartGameTest;
import com.ixtenix.talkingginger.activity.BrushReminder;
import com.ixtenix.talkingginger.toothpaste.ToothPasteManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

/**
 * The prize wheel on a start opened from a push: the wheel rewards of the grid stored on an earlier
 * start fill it, it shows over the main scene, and a spin gives the toothpaste of its slice.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrizeWheelJobTest {

	@Test
	public void aPushOpenedStartShowsTheStoredWheelAndASpinGivesItsToothpaste() throws Exception {
		StartGameTest.earlierStart();
		// The normal rewards alternate 5 and 0 but the push rewards are all 5, so a gain of
		// exactly 5 on any slice shows the push set was used.
		RuntimeEnvironment.getApplication().getSharedPreferences(GridManager.PREFS_WHEEL, 0).edit()
				.putString("wheelRewardNormal", "[\"5\",\"0\",\"5\",\"0\",\"5\",\"0\",\"5\",\"0\"]")
				.putString("wheelRewardPush", "[\"5\",\"5\",\"5\",\"5\",\"5\",\"5\",\"5\",\"5\"]").commit();
		// the brushing reminder's push has come
		Player.deliver(new Intent(RuntimeEnvironment.getApplication(), BrushReminder.class));

		Main main = StartGameTest.startGame();
		assertTrue("the wheel shows", StartGameTest.idleUntil(20000, () -> {
			RouletteView wheel = main.getRouletteViewHelper().getRouletteView();
			// A width above 0 means the wheel is laid out, which drag needs for its points.
			return wheel != null && wheel.isShown() && wheel.getO7Roulette().getWidth() > 0;
		}));
		ToothPasteManager toothPaste = main.getToothPasteManager();
		// Read once the wheel shows, so only the spin's toothpaste counts.
		int before = toothPaste.getNumber();
		Player.runFor(500);
		O7RouletteViewTest.drag(main.getRouletteViewHelper().getRouletteView().getO7Roulette());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
		// Exactly 5, one slice's worth; a second reward would overshoot.
		assertTrue(StartGameTest.idleUntil(10000, () -> toothPaste.getNumber() == before + 5));
	}
}
