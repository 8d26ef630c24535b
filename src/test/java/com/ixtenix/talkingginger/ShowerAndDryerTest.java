/*
 * Holds the shower and then the hair dryer down through Player, letting the game's clock run 5.5 s
 * for each, and checks the results where the game leaves them: the totals in the userProgress
 * preferences, the images on the task buttons and the names of the animations drawn. The shower
 * goes first because the dryer's check expects the wet animation.
 */
package com.ixtenix.talkingginger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageView;

import com.ixtenix.TalkingGinger.mi.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Holding the shower, then the hair dryer, for five seconds each: Ginger gets wet, then fluffy, the
 * time is kept, both task buttons show done and two puzzle pieces open.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShowerAndDryerTest {

	@Test
	public void holdingTheShowerAndTheDryerCompletesBothTasks() throws Exception {
		Player player = Player.startGame();
		Main main = player.main;
		// Totals are read with a default of 0, so a key that is not yet written keeps the waits
		// below polling.
		SharedPreferences progress = main.getSharedPreferences("userProgress", 0);

		ImageView shower = (ImageView) main.findViewById(R.id.shower);
		player.down(Player.at(shower));
		assertTrue(Player.draws("gingerShowerStartD", 10000));
		assertEquals(View.VISIBLE, main.findViewById(R.id.showeringProgressBar).getVisibility());
		// 5500 ms lets each total pass the 5000 ms checked below with 500 ms to spare.
		Player.runFor(5500);
		player.up(Player.at(shower));
		// Polled through idleUntil, since the total may be stored only after the release is
		// handled.
		assertTrue(StartGameTest.idleUntil(10000, () -> progress.getLong("totalShoweringTimeMs", 0) >= 5000));
		assertTrue("the shower shows done", StartGameTest.idleUntil(10000, () -> Player.shows(shower, R.drawable.shower_on)));

		ImageView dryer = (ImageView) main.findViewById(R.id.hairDryer);
		player.down(Player.at(dryer));
		assertTrue("Ginger is wet under the dryer", Player.draws("gingerHDryerStartW", 10000));
		Player.runFor(5500);
		player.up(Player.at(dryer));
		assertTrue(StartGameTest.idleUntil(10000, () -> progress.getLong("totalDryingTimeMs", 0) >= 5000));
		assertTrue("the dryer shows done", StartGameTest.idleUntil(10000, () -> Player.shows(dryer, R.drawable.hairdryer_on)));

		assertTrue(Player.shows((ImageView) main.findViewById(R.id.puzzle2), R.drawable.puzzle2_7));
		assertTrue(Player.shows((ImageView) main.findViewById(R.id.puzzle3), R.drawable.puzzle3_1));
		player.tap(player.at(TouchZones.BODY));
		assertTrue("a poke of fluffy fur", Player.draws("gingerPokeF", 10000));
	}
}
