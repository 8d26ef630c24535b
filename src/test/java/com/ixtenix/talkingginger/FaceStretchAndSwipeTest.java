package com.ixtenix.talkingginger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Dragging Ginger's face sideways stretches it, to the side of the drag, for as long as the finger
 * holds it; a stroke down his head strokes him, and rubbing his body strokes him for as long as the
 * rubbing goes on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FaceStretchAndSwipeTest {

	@Test
	public void dragOnTheHeadStretchesTheFaceAndRubbingTheBodyStrokesGinger() throws Exception {
		Player player = Player.startGame();

		player.down(player.at(TouchZones.HEAD));
		// Right of centre: the face stretches to the right.
		player.move(player.at(TouchZones.HEAD, 0.8f, 0.5f));
		// Frame 2 of a stretch folder is the frame held while the finger stays down.
		assertTrue(StartGameTest.idleUntil(10000, () -> Player.frame().matches(".*/gingerFaceStretch\\w+_0002\\.jpg")));
		String held = Player.frame();
		Player.runFor(1000);
		assertEquals("the stretch holds while the finger does", held, Player.frame());
		player.up(player.at(TouchZones.HEAD, 0.8f, 0.5f));
		assertTrue("released, the face snaps back", StartGameTest.idleUntil(10000, () -> !Player.frame().equals(held)
				&& Player.frame().startsWith(held.substring(0, held.length() - 8))));
		assertTrue(StartGameTest.idleUntil(10000, () -> !Player.animation().startsWith("gingerFaceStretch")));

		// dragged the other way, the face stretches to the other side; the finger lifts once it does, as
		// a finger lifted before the stretch has started stops it unseen
		String rightwards = held.split("/")[1];
		player.down(player.at(TouchZones.HEAD));
		// Two moves left of centre, to 0.35 then 0.15, so the drag reads as leftwards.
		player.move(player.at(TouchZones.HEAD, 0.35f, 0.5f));
		player.move(player.at(TouchZones.HEAD, 0.15f, 0.5f));
		assertTrue(StartGameTest.idleUntil(10000, () -> Player.animation().startsWith("gingerFaceStretch")
				&& !Player.animation().equals(rightwards)));
		player.up(player.at(TouchZones.HEAD, 0.15f, 0.5f));
		assertTrue(StartGameTest.idleUntil(10000, () -> !Player.animation().startsWith("gingerFaceStretch")));

		// a stroke down the head strokes him
		player.stroke(player.at(TouchZones.HEAD, 0.5f, 0.3f), player.at(TouchZones.HEAD, 0.5f, 0.6f));
		assertTrue(Player.draws("gingerSwipeD", 10000));
		assertTrue(StartGameTest.idleUntil(15000, () -> !Player.animation().equals("gingerSwipeD")));

		// the stroke loops back (past frame 28 to 2) only while the rubbing goes on
		player.down(player.at(TouchZones.BODY, 0.2f, 0.5f));
		boolean[] looped = new boolean[1];
		int[] lastFrame = {0};
		// At most 60 moves, each waiting up to 200 ms for the loop: 12 s in all.
		for (int i = 0; i < 60 && !looped[0]; i++) {
			player.move(player.at(TouchZones.BODY, i % 2 == 0 ? 0.8f : 0.2f, 0.5f));
			StartGameTest.idleUntil(200, () -> {
				if (Player.animation().equals("gingerSwipeD")) {
					int frame = Integer.parseInt(Player.frame().replaceAll(".*_(\\d+)\\.jpg", "$1"));
					// A frame of 28 or later followed by 2 or 3 is a loop back; 3 is taken too
					// since frame 2 may pass between two looks.
					looped[0] |= lastFrame[0] >= 28 && (frame == 2 || frame == 3);
					lastFrame[0] = frame;
				}
				return looped[0];
			});
		}
		player.up(player.at(TouchZones.BODY, 0.2f, 0.5f));
		assertTrue("rubbing keeps the stroke going", looped[0]);
		assertTrue("it ends once the rubbing stops", StartGameTest.idleUntil(15000, () -> !Player.animation().equals("gingerSwipeD")));
	}
}
