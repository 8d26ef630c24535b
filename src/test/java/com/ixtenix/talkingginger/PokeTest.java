/*
 * Pokes the body five times, waiting after each tap until the engine draws the poke animation the
 * first tap showed, then expects the laugh. It waits for the laugh to end before tapping the head,
 * left foot and right foot in turn, each checked by the animation folder drawn next.
 */
package com.ixtenix.talkingginger;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Poking Ginger: head, body and each foot play their own poke, and the fifth quick poke of his body
 * makes him laugh.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PokeTest {

	@Test
	public void eachPlacePlaysItsPokeAndTheFifthQuickPokeMakesGingerLaugh() throws Exception {
		Player player = Player.startGame();

		player.tap(player.at(TouchZones.BODY));
		assertTrue(StartGameTest.idleUntil(10000, () -> Player.animation().startsWith("gingerPoke")));
		String bodyPoke = Player.animation();
		// Counts from 2 so each failure message names the tap it came from.
		for (int i = 2; i <= 4; i++) {
			player.tap(player.at(TouchZones.BODY));
			assertTrue("poke " + i + " is a poke", Player.draws(bodyPoke, 10000));
		}
		player.tap(player.at(TouchZones.BODY));
		assertTrue("the fifth makes Ginger laugh", Player.draws("gingerPokeLolD", 10000));
		// Waits out the laugh so the next folder read belongs to the head's poke.
		assertTrue(StartGameTest.idleUntil(15000, () -> !Player.animation().equals("gingerPokeLolD")));

		player.tap(player.at(TouchZones.HEAD));
		assertTrue(StartGameTest.idleUntil(10000, () -> Player.animation().startsWith("gingerPoke")));
		assertNotEquals("the head has its own poke", bodyPoke, Player.animation());
		player.tap(player.at(TouchZones.LEFT_FOOT));
		assertTrue(Player.draws("gingerPokeLeftLegD", 10000));
		player.tap(player.at(TouchZones.RIGHT_FOOT));
		assertTrue(Player.draws("gingerPokeRightLegD", 10000));
	}
}
