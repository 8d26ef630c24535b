package com.ixtenix.engine.sound;

import static org.junit.Assert.assertEquals;

import com.ixtenix.gamelogic.SilentState;
import com.ixtenix.gamelogic.State;
import com.ixtenix.gamelogic.StateManager;
import com.ixtenix.talkingfriends.animations.ListenAnimation;
import com.ixtenix.talkingfriends.animations.ListenAnimationFactory;
import com.ixtenix.talkingfriends.animations.TalkAnimation;
import com.ixtenix.talkingfriends.animations.TalkAnimationFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * The talk-back listener's speech/silence decision, block by block (a tenth of a second at 16 kHz):
 * what it asks of the state's listen and talk animations.
 */
@RunWith(RobolectricTestRunner.class)
public class ListenerTest {

	/**
	 * 1600 samples at 16 kHz make 0.1 s.
	 */
	private static final int BLOCK = 1600;

	private final List<String> events = new ArrayList<>();
	/**
	 * A fixed seed makes the noise, and with it the listener's decisions, the same on every run.
	 */
	private final Random random = new Random(5);
	private Listener listener;
	private short[] talkedBack;
	private long t;

	@Before
	public void setUp() {
		listener = new Listener(null);
		// A state that always listens; its animations log what the listener asks of them, and the
		// talk animation takes the processed speech as it starts to play.
		StateManager.getInstance().setCurrentState(new SilentState() {
			@Override
			public boolean shouldListen() {
				return true;
			}

			@Override
			public ListenAnimationFactory getListenAnimationFactory() {
				return () -> new ListenAnimation() {
					public void setListener(Listener l) {
					}

					public void stopListening() {
						events.add("listen stopped");
					}

					public void quit() {
					}

					public void playAnimation() {
						events.add("listen");
					}
				};
			}

			@Override
			public TalkAnimationFactory getTalkAnimationFactory() {
				return () -> new TalkAnimation() {
					public void setup() {
					}

					public int getLastCycle() {
						return 0;
					}

					public void playAnimation() {
						talkedBack = listener.readSPData();
						events.add("talk");
					}

					public Sound getSpeech() {
						return null;
					}

					public void quit() {
					}
				};
			}

			@Override
			public State onAction(int action) {
				return this;
			}
		});
	}

	/** n blocks of the room's noise, with a 440 Hz voice over it when voice is true. */
	private void hear(int n, boolean voice) {
		// t runs on across calls, so the voice keeps its phase from block to block. The noise has
		// an RMS of 500, the voice 4000.
		for (int b = 0; b < n; b++) {
			short[] block = Signals.noise(random, 500, BLOCK);
			if (voice) {
				short[] tone = Signals.tone(440, 4000, 16000, t, BLOCK);
				for (int i = 0; i < BLOCK; i++) {
					block[i] += tone[i];
				}
			}
			t += BLOCK;
			listener.processBlock(block);
		}
	}

	/**
	 * Returns the events since the last call and clears them.
	 */
	private List<String> events() {
		List<String> ret = new ArrayList<>(events);
		events.clear();
		return ret;
	}

	@Test
	public void speechIsListenedToAndTalkedBackAfterSilenceButNoiseIsNot() {
		// 2 s of noise alone.
		hear(20, false);
		assertEquals("the room's steady noise is no speech", Arrays.asList(), events());

		hear(6, true);
		assertEquals(Arrays.asList("listen"), events());
		// A 3-block pause inside the speech, then 4 silent blocks: still listening.
		hear(3, false);
		hear(4, true);
		hear(4, false);
		assertEquals("a pause shorter than silenceCountMax goes on listening", Arrays.asList(), events());
		// The fifth silent block ends the speech.
		hear(1, false);
		assertEquals(Arrays.asList("talk", "listen stopped"), events());
		// The block before the voice, the speech with its pause and one block of the silence, at the
		// talk-back voice's tempo (15% faster); the time stretch leaves out less than a block at the end.
		assertEquals(14.5 * BLOCK / 1.15, talkedBack.length, 0.5 * BLOCK / 1.15);

		hear(10, false);
		assertEquals(Arrays.asList(), events());
	}

	@Test
	public void aSoundPlayingSilencesTheListener() {
		hear(5, false);
		// The listener is off while a sound plays; speech then starts nothing.
		listener.disableListener();
		hear(3, true);
		hear(10, false);
		assertEquals("speech while a sound plays is not heard", Arrays.asList(), events());

		listener.enableListener();
		hear(2, true);
		// Turning it off in mid-speech stops the listen animation and drops what was heard, so no
		// talk follows.
		listener.disableListener();
		hear(1, true);
		hear(10, false);
		assertEquals("speech dropped when a sound starts", Arrays.asList("listen", "listen stopped"), events());
		assertEquals(0, listener.readSPData().length);
	}
}
