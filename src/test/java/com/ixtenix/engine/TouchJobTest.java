package com.ixtenix.engine;

import static org.junit.Assert.assertTrue;

import com.ixtenix.TalkingGinger.mi.R;
import com.ixtenix.engine.animation.ActionThread;
import com.ixtenix.talkingginger.Main;
import com.ixtenix.talkingginger.Player;
import com.ixtenix.talkingginger.StartGameTest;
import com.ixtenix.talkingginger.TouchZones;
import com.ixtenix.talkingginger.animation.FaceStretchAnimation;
import com.ixtenix.talkingginger.animation.PokeBodyNormalAnimation;
import com.ixtenix.talkingginger.animation.PokeHeadAnimation;
import com.ixtenix.talkingginger.animation.PokeLeftLegAnimation;
import com.ixtenix.talkingginger.animation.PokeRightLegAnimation;
import com.ixtenix.talkingginger.animation.SwipeAnimation;
import com.ixtenix.util.Bounds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;
import java.util.function.Predicate;

/**
 * The player touches Ginger where he is shown: a tap, a drag or a slide on the main scene's touch zones
 * (head, body, feet) makes the engine play the animation of the action the zone fires.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TouchJobTest {

	private Player player;
	private List<ActionThread> started;

	/** The finger through the zone's points (fractions of its size), then waits for the animation to play and end. */
	private void touch(String what, Predicate<ActionThread> expected, Bounds zone, float... fxy) throws Exception {
		float[][] points = new float[fxy.length / 2][];
		for (int i = 0; i < points.length; i++) {
			points[i] = player.at(zone, fxy[2 * i], fxy[2 * i + 1]);
		}
		started.clear();
		player.stroke(points);
		assertTrue(what + ": " + started, StartGameTest.idleUntil(5000, () -> started.stream().anyMatch(expected)));
		ActionThread anim = started.stream().filter(expected).findFirst().get();
		assertTrue(what + " ends", StartGameTest.idleUntil(15000, () -> !anim.isAlive()));
	}

	@Test
	public void touchesOnGingerPlayTheirAnimations() throws Exception {
		Main main = StartGameTest.startGame();
		assertTrue(StartGameTest.idleUntil(15000, () -> !main.isSplashShown.get()));
		player = new Player(main);
		started = Player.startedTasks();
		assertTrue(main.findViewById(R.id.scene).isShown());

		touch("head tap", t -> t instanceof PokeBodyNormalAnimation, TouchZones.HEAD, 0.5f, 0.5f);
		touch("body tap", t -> t instanceof PokeHeadAnimation, TouchZones.BODY, 0.5f, 0.5f);
		touch("left foot tap", t -> t instanceof PokeLeftLegAnimation, TouchZones.LEFT_FOOT, 0.5f, 0.5f);
		touch("right foot tap", t -> t instanceof PokeRightLegAnimation, TouchZones.RIGHT_FOOT, 0.5f, 0.5f);
		touch("head dragged right", t -> t instanceof FaceStretchAnimation && ((FaceStretchAnimation) t).isLeft(),
				TouchZones.HEAD, 0.5f, 0.5f, 0.65f, 0.5f, 0.85f, 0.5f);
		touch("head dragged left", t -> t instanceof FaceStretchAnimation && !((FaceStretchAnimation) t).isLeft(),
				TouchZones.HEAD, 0.5f, 0.5f, 0.35f, 0.5f, 0.15f, 0.5f);
		touch("head stroked down", t -> t instanceof SwipeAnimation, TouchZones.HEAD, 0.5f, 0.3f, 0.5f, 0.6f);
		touch("body slid sideways", t -> t instanceof SwipeAnimation, TouchZones.BODY, 0.2f, 0.5f, 0.5f, 0.5f,
				0.8f, 0.5f);
	}
}
