package com.ixtenix.engine.sound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixtenix.engine.animation.ActionThread;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;
import com.ixtenix.talkingfriends.animations.DefaultListenAnimation;
import com.ixtenix.talkingfriends.animations.DefaultTalkAnimation;
import com.ixtenix.talkingginger.Main;
import com.ixtenix.talkingginger.Player;
import com.ixtenix.talkingginger.StartGameTest;
import com.ixtenix.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

/**
 * Talk-back from the launcher: in a room with steady noise Ginger waits; the player speaks, Ginger
 * listens, and once the player is silent he answers with the talk animation in the processed voice.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TalkBackJobTest {

	@Test
	public void gingerListensToSpeechAndAnswersInHisVoice() throws Exception {
		// Installed before the game starts, so the game's AudioRecord reads from it.
		Microphone mic = Microphone.install(TalkingFriendsApplication.sRate);
		Main main = StartGameTest.startGame();
		List<ActionThread> started = Player.startedTasks();
		assertTrue(StartGameTest.idleUntil(15000, () -> !main.isSplashShown.get()));

		// 3 s of the room's noise alone.
		Player.runFor(3000);
		assertFalse("noise is no speech: " + started,
				started.stream().anyMatch(t -> t instanceof DefaultListenAnimation || t instanceof DefaultTalkAnimation));

		mic.voice = true;
		assertTrue("Ginger listens: " + started,
				StartGameTest.idleUntil(15000, () -> started.stream().anyMatch(t -> t instanceof DefaultListenAnimation)));
		// the player speaks on until Ginger has listened for 1.5 s: speech the game drops as it starts
		// listening (an animation it takes over ends) starts over with a new listen animation
		DefaultListenAnimation[] listening = {null};
		// One-element arrays, so the lambda below can change them.
		long[] since = {0};
		assertTrue("Ginger listens for 1.5 s: " + started, StartGameTest.idleUntil(20000, () -> {
			DefaultListenAnimation last = (DefaultListenAnimation) started.stream()
					.filter(t -> t instanceof DefaultListenAnimation).reduce((a, b) -> b).get();
			// A new listen animation restarts the 1.5 s count.
			if (last != listening[0]) {
				listening[0] = last;
				since[0] = System.currentTimeMillis();
			}
			// Wall-clock time, as the microphone gives sound at real-time pace.
			return Util.isAnimationRunning(last) && System.currentTimeMillis() - since[0] >= 1500;
		}));
		mic.voice = false;
		assertTrue("Ginger answers: " + started,
				StartGameTest.idleUntil(20000, () -> started.stream().anyMatch(t -> t instanceof DefaultTalkAnimation)));

		DefaultTalkAnimation talk = (DefaultTalkAnimation) started.stream()
				.filter(t -> t instanceof DefaultTalkAnimation).findFirst().get();
		// the animation takes the speech in its setup, once the engine has started it
		assertTrue("the talk takes the speech", StartGameTest.idleUntil(15000, () -> talk.getSpeech() != null));
		short[] voice = talk.getSpeech().speech;
		int rate = TalkingFriendsApplication.sRate;
		// 1.5 s spoken at 1.15 times the tempo is about 1.3 s of samples, so more than one second.
		assertTrue("the 1.5 s and more spoken: " + voice.length, voice.length > rate);
		// Seven semitones above 440 Hz is about 659.3 Hz, measured over samples from a quarter to
		// three quarters of a second.
		assertEquals(440 * Math.pow(2, 7 / 12.0), Signals.frequency(voice, rate / 4, rate * 3 / 4, rate), 2);
	}
}
