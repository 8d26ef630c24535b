package com.ixtenix.engine.soundProcessing;

import static org.junit.Assert.assertEquals;

import com.ixtenix.engine.sound.Listener;
import com.ixtenix.engine.sound.Signals;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The talk-back voice: a tone comes back shifted as the listener's sound processing is set up, and
 * as the game sets it for wet fur (rate 30% lower on top).
 */
@RunWith(RobolectricTestRunner.class)
public class SoundProcessingTest {

	@Test
	public void aToneComesBackAtTheShiftedFrequencyAndTempo() {
		int rate = TalkingFriendsApplication.sRate;
		// One second of a 440 Hz tone.
		short[] tone = Signals.tone(440, 5000, rate, 0, rate);
		SoundProcessing processing = new Listener(null).getSoundProcessing();

		short[] voice = processing.process(tone);
		// seven semitones up, 15% faster
		assertEquals(440 * Math.pow(2, 7 / 12.0), Signals.frequency(voice, voice.length / 4, voice.length * 3 / 4, rate), 2);
		// One second played 1.15 times as fast lasts about 0.87 s, within 0.1 s.
		assertEquals(rate / 1.15, voice.length, 0.1 * rate);

		// The wet-fur settings, with the rate 30% lower.
		processing.setSoundProcessingSettings(new SoundProcessingSettings(false, 0, 0, 7, 15f, -30f));
		voice = processing.process(tone);
		// About 659.3 Hz times 0.7, so about 461.5 Hz.
		assertEquals(440 * Math.pow(2, 7 / 12.0) * 0.7, Signals.frequency(voice, voice.length / 4, voice.length * 3 / 4, rate), 2);
		// About 0.87 s at 0.7 times the rate lasts about 1.24 s.
		assertEquals(rate / 1.15 / 0.7, voice.length, 0.1 * rate);
	}
}
