/*
 * Taps the timer button and then its close button, checking after each tap the current game state,
 * which views show and which animation runs.
 */
package com.ixtenix.talkingginger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.ixtenix.TalkingGinger.mi.R;
import com.ixtenix.gamelogic.StateManager;
import com.ixtenix.talkingginger.gamelogic.MainState;
import com.ixtenix.talkingginger.gamelogic.ToothbrushTimerState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The toothbrush timer: its button shows the timer scene with Ginger brushing in close-up, its
 * close button takes the player back to the main scene.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ToothbrushTimerTest {

	@Test
	public void theTimerButtonOpensTheTimerAndItsCloseButtonGoesBack() throws Exception {
		Player player = Player.startGame();
		Main main = player.main;

		player.tap(R.id.toothbushTimer);
		// Checked right after the tap with no wait, so the switch must happen while the tap is
		// handled.
		assertTrue(StateManager.getInstance().getCurrentState() instanceof ToothbrushTimerState);
		assertTrue(main.findViewById(R.id.toothbrush_timer_progress_bar).isShown());
		assertTrue(Player.draws("gingerToothbrushCloseUpD", 10000));
		// The main scene's view is hidden while the timer scene shows.
		assertEquals(View.GONE, main.findViewById(R.id.scene).getVisibility());

		player.tap(R.id.toothbrush_timer_close_button);
		assertTrue(StateManager.getInstance().getCurrentState() instanceof MainState);
		assertEquals(View.GONE, main.findViewById(R.id.toothbrush_timer_scene).getVisibility());
		// Waits, rather than asserting at once, until the toilet paper button shows and no
		// toothbrush animation is drawn.
		assertTrue(StartGameTest.idleUntil(10000, () -> main.findViewById(R.id.toiletPaper).isShown()
				&& !Player.animation().startsWith("gingerToothbrush")));
	}
}
