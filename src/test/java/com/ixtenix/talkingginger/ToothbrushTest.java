/*
 * Starts the game with the reminder's toothpaste on offer and sets the reminder in the shop, which
 * gives three tubes. It then holds the toothbrush until the counter drops by one and releases it,
 * checking the game state, the stored brushing time, the button image and the toothpaste count.
 */
package com.ixtenix.talkingginger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ImageView;
import android.widget.TextView;

import com.ixtenix.TalkingGinger.mi.R;
import com.ixtenix.gamelogic.StateManager;
import com.ixtenix.talkingginger.gamelogic.MainState;
import com.ixtenix.talkingginger.gamelogic.ToothbrushState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Brushing with toothpaste: holding the toothbrush brushes Ginger's teeth; once brushed long enough
 * one tube is used, the task shows done, and on release he spits and is back on the main scene.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ToothbrushTest {

	@Test
	public void brushingUsesOneTubeAndCompletesTheTask() throws Exception {
		Player.gridOffersReminderToothpaste(3);
		Player player = Player.startGame();
		Main main = player.main;
		player.setDailyReminderInShop(8, 0);
		TextView counter = (TextView) main.findViewById(R.id.toothPasteAboveCounterText);
		// 3 is the amount the grid offers for the reminder, set up before the game started.
		assertEquals("3", counter.getText().toString());

		ImageView toothbrush = (ImageView) main.findViewById(R.id.toothbrush);
		player.down(Player.at(toothbrush));
		assertTrue(Player.draws("gingerToothbrushD", 10000));
		assertTrue(StateManager.getInstance().getCurrentState() instanceof ToothbrushState);
		// Polled for up to 15 s, since the tube is used only after brushing long enough.
		assertTrue("brushing uses a tube", StartGameTest.idleUntil(15000, () -> "2".equals(counter.getText().toString())));
		player.up(Player.at(toothbrush));

		assertTrue("back on the main scene", StartGameTest.idleUntil(10000,
				() -> StateManager.getInstance().getCurrentState() instanceof MainState));
		// The stored total must reach 8000 ms by the time the game is back on the main scene.
		assertTrue(main.getSharedPreferences("userProgress", 0).getLong("totalTeethBrushing", 0) >= 8000);
		assertTrue(StartGameTest.idleUntil(10000, () -> Player.shows(toothbrush, R.drawable.toothbrush_on)));
		// The manager's count must agree with the counter's text.
		assertEquals(2, main.getToothPasteManager().getNumber());
	}
}
