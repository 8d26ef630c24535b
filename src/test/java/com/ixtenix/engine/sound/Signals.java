package com.ixtenix.engine.sound;

import java.util.Random;

/** Test sounds: 16-bit mono tones and noise, and the frequency of a tone. */
public final class Signals {

	private Signals() {
	}

	/** samples of a tone of the given RMS level, starting at sample offset `from` of an endless tone. */
	public static short[] tone(double hz, double rms, int rate, long from, int n) {
		short[] s = new short[n];
		for (int i = 0; i < n; i++) {
			// A sine's peak is its RMS times the square root of 2: an RMS of 4000 peaks at about
			// 5657. An RMS above about 23170 passes Short.MAX_VALUE and the cast wraps.
			s[i] = (short) Math.round(rms * Math.sqrt(2) * Math.sin(2 * Math.PI * hz * (from + i) / rate));
		}
		return s;
	}

	public static short[] noise(Random random, double rms, int n) {
		short[] s = new short[n];
		for (int i = 0; i < n; i++) {
			// Clamped to the 16-bit range before the cast, so large draws do not wrap.
			s[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(random.nextGaussian() * rms)));
		}
		return s;
	}

	/**
	 * The strongest frequency between 100 and 2000 Hz (in steps of a quarter Hz) in samples [from, to).
	 */
	public static double frequency(short[] s, int from, int to, int rate) {
		// bestPower starts below any power, so the first frequency tried wins over nothing; an
		// empty range gives 100.
		double best = 0, bestPower = -1;
		// 7601 frequencies from 100 to 2000 Hz, fine enough for the 2 Hz tolerance of the tests.
		for (double f = 100; f <= 2000; f += 0.25) {
			// Goertzel
			double w = 2 * Math.cos(2 * Math.PI * f / rate), s1 = 0, s2 = 0;
			for (int i = from; i < to; i++) {
				double s0 = s[i] + w * s1 - s2;
				s2 = s1;
				s1 = s0;
			}
			// Power of the block at frequency f, from the last two Goertzel states.
			double power = s1 * s1 + s2 * s2 - w * s1 * s2;
			if (power > bestPower) {
				bestPower = power;
				best = f;
			}
		}
		return best;
	}
}
