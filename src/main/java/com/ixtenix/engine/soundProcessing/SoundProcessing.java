package com.ixtenix.engine.soundProcessing;

import com.ixtenix.funnetworks.util.Logger;

/**
 * The talk-back voice transform, in Java. The speech is first time-stretched without changing its
 * pitch (WSOLA: segments of the input are spliced where they match best, with a short cross-fade),
 * then resampled, which moves pitch and tempo together. For a pitch factor p (2^(semitones / 12)),
 * a tempo factor t and a rate factor r, the stretch is by t / p and the resampling by r * p, so the
 * result has its pitch multiplied by r * p and its length divided by t * r. A 440 Hz tone with
 * seven semitones up comes back at 659 Hz.
 */
public class SoundProcessing {

	private static final String TAG = SoundProcessing.class.getName();

	/**
	 * The voice used until a game sets its own: seven semitones up and 15% faster.
	 */
	private static final SoundProcessingSettings DEFAULT_SETTINGS = new SoundProcessingSettings(7, 15f);

	/**
	 * Cross-fade length: 352 samples at 44100 Hz.
	 */
	private static final int OVERLAP_MS = 8;
	/**
	 * Taps on each side of the centre, 65 in all.
	 */
	private static final int FILTER_HALF_LENGTH = 32;

	private final int sampleRate;
	/**
	 * Volatile, as settings may be set from another thread; process reads them once, so one call
	 * uses one set.
	 */
	private volatile SoundProcessingSettings settings = DEFAULT_SETTINGS;

	public SoundProcessing(int sampleRate) {
		this.sampleRate = sampleRate;
	}

	public void setSoundProcessingSettings(SoundProcessingSettings settings) {
		Logger.debug(TAG, "Sound processing settings: %s", settings);
		this.settings = settings;
	}

	/**
	 * Returns the transformed copy of 16-bit mono samples at this processor's sampling rate.
	 */
	public short[] process(short[] samples) {
		SoundProcessingSettings s = settings;
		// 7 semitones give 2^(7/12) ≈ 1.498.
		double pitch = Math.pow(2.0, s.pitchSemiTones / 12.0);
		double rate = 1.0 + s.rateChange / 100.0;
		double tempo = 1.0 + s.tempoChange / 100.0;
		// A change of -100% or less would give a zero or negative length.
		if (rate <= 0 || tempo <= 0) {
			throw new IllegalArgumentException("Rate and tempo must stay above -100%: " + s);
		}

		float[] x = new float[samples.length];
		for (int i = 0; i < samples.length; i++) {
			x[i] = samples[i];
		}

		// With pitch 1.498, tempo 1.15 and rate 1: the stretch by 0.768 makes the speech 1.30
		// times as long, and resampling by 1.498 brings it to 1 / 1.15 of the input with the pitch
		// raised.
		double stretchTempo = tempo / pitch;
		double resampleRate = rate * pitch;
		// A factor within 1e-6 of 1 skips its step, so no change at all returns the same samples.
		if (Math.abs(stretchTempo - 1.0) > 1e-6) {
			x = stretch(x, stretchTempo, s);
		}
		if (Math.abs(resampleRate - 1.0) > 1e-6) {
			x = resample(x, resampleRate);
		}

		short[] out = new short[x.length];
		for (int i = 0; i < x.length; i++) {
			float v = x[i];
			// Clipped to the 16-bit range, as the low-pass can overshoot a full-scale input.
			out[i] = (short) (v > Short.MAX_VALUE ? Short.MAX_VALUE : v < Short.MIN_VALUE ? Short.MIN_VALUE : Math.round(v));
		}
		return out;
	}

	/**
	 * Length divided by tempo, pitch kept. Each step writes one segment of sequence - overlap
	 * samples: the overlap cross-fades the tail of the previous segment into the start of this one,
	 * chosen within the seek window where it matches that tail best. The input advances by tempo
	 * times the output written, so a tempo of 0.5 takes every stretch of input twice over.
	 */
	private float[] stretch(float[] x, double tempo, SoundProcessingSettings s) {
		// Sequence and seek lengths are taken from the tempo when not given: a slower tempo works
		// with longer segments (90 ms at 0.5 down to 40 ms at 2.0; seek 20 ms down to 15 ms).
		double sequenceMs = s.sequenceMs > 0 ? s.sequenceMs
				: clamp(106.67 - 33.33 * tempo, 40.0, 90.0);
		double seekMs = s.seekWindowMs > 0 ? s.seekWindowMs
				: clamp(21.67 - 3.33 * tempo, 15.0, 20.0);

		// At least 8 samples, whatever the rate.
		int overlap = Math.max(8, sampleRate * OVERLAP_MS / 1000);
		// At least two overlaps plus one, so the middle part copied below is never empty or
		// negative. At 44100 Hz and tempo 0.768 the sequence is about 81 ms, some 3575 samples.
		int sequence = Math.max(2 * overlap + 1, (int) (sampleRate * sequenceMs / 1000));
		int seek = Math.max(1, (int) (sampleRate * seekMs / 1000));

		if (x.length < sequence + seek + overlap) {
			// Too short to splice; only the resampling step will change it.
			return x;
		}

		// Input advanced per step; each step writes sequence - overlap samples.
		double nominalSkip = tempo * (sequence - overlap);
		// Room for x.length / tempo samples plus one more segment and the final tail.
		float[] out = new float[(int) (x.length / tempo) + sequence + overlap];
		int nOut = 0;

		float[] tail = new float[overlap];
		// The first tail is the start of the input, so the first cross-fade joins the input to
		// itself.
		System.arraycopy(x, 0, tail, 0, overlap);
		float[] ref = new float[overlap];

		double pos = 0;
		// Stops once a whole segment plus the seek window would run past the input; the final tail
		// is written after the loop.
		while ((int) pos + sequence + seek <= x.length) {
			int p = (int) pos;

			// Weighting the reference with a tent puts the match on the middle of the overlap.
			for (int i = 0; i < overlap; i++) {
				ref[i] = tail[i] * i * (overlap - i);
			}
			int best = p + seekBestOverlap(x, p, seek, ref, s.quickSeek);

			for (int i = 0; i < overlap; i++) {
				// Linear fade: the new segment's weight goes from 0 up to (overlap - 1) / overlap.
				float fadeIn = (float) i / overlap;
				out[nOut++] = tail[i] * (1 - fadeIn) + x[best + i] * fadeIn;
			}
			int middle = sequence - 2 * overlap;
			System.arraycopy(x, best + overlap, out, nOut, middle);
			nOut += middle;
			// The last overlap of this segment becomes the next tail, to be faded out in the next
			// step.
			System.arraycopy(x, best + sequence - overlap, tail, 0, overlap);

			pos += nominalSkip;
		}
		System.arraycopy(tail, 0, out, nOut, overlap);
		nOut += overlap;

		float[] ret = new float[nOut];
		System.arraycopy(out, 0, ret, 0, nOut);
		return ret;
	}

	/**
	 * Offset in [0, seek) at which x best matches the reference, by normalised cross-correlation.
	 */
	private int seekBestOverlap(float[] x, int start, int seek, float[] ref, boolean quick) {
		int bestOffset = 0;
		// -MAX_VALUE, because Double.MIN_VALUE is the smallest positive double.
		double bestCorr = -Double.MAX_VALUE;
		// Quick seek tries every 4th offset first, then the neighbours of the best one.
		int step = quick ? 4 : 1;
		for (int offset = 0; offset < seek; offset += step) {
			double corr = correlation(x, start + offset, ref);
			if (corr > bestCorr) {
				bestCorr = corr;
				bestOffset = offset;
			}
		}
		if (quick) {
			int from = Math.max(0, bestOffset - step + 1);
			// Refined within step - 1 of the coarse best, kept inside [0, seek).
			int to = Math.min(seek - 1, bestOffset + step - 1);
			for (int offset = from; offset <= to; offset++) {
				double corr = correlation(x, start + offset, ref);
				if (corr > bestCorr) {
					bestCorr = corr;
					bestOffset = offset;
				}
			}
		}
		return bestOffset;
	}

	private static double correlation(float[] x, int start, float[] ref) {
		double corr = 0, norm = 0;
		for (int i = 0; i < ref.length; i++) {
			float v = x[start + i];
			corr += ref[i] * v;
			norm += v * v;
		}
		// Divided by the candidate's energy only, so a candidate does not win by loudness; 1e-9
		// keeps silence from dividing by zero.
		return corr / Math.sqrt(norm + 1e-9);
	}

	/**
	 * Reads x at steps of rate samples (linear interpolation), so the result is 1 / rate as long and
	 * every frequency is multiplied by rate. When rate is above 1 the input is first low-passed below
	 * the new Nyquist frequency, so high tones do not fold back as noise.
	 */
	private float[] resample(float[] x, double rate) {
		if (x.length == 0) {
			return x;
		}
		if (rate > 1.0) {
			// At rate 1.498 the cutoff is 0.45 / 1.498 ≈ 0.30 cycles per sample, below the 0.5 /
			// 1.498 ≈ 0.33 the output can carry.
			x = lowPass(x, 0.45 / rate);
		}
		// Keeps the last read at or before the last input sample: 1000 samples at rate 2 give 500,
		// the last read at 998.
		int n = (int) ((x.length - 1) / rate) + 1;
		float[] out = new float[n];
		for (int i = 0; i < n; i++) {
			double srcPos = i * rate;
			int i0 = (int) srcPos;
			double frac = srcPos - i0;
			float a = x[i0];
			// At the end the last sample is held.
			float b = i0 + 1 < x.length ? x[i0 + 1] : a;
			out[i] = (float) (a + (b - a) * frac);
		}
		return out;
	}

	/**
	 * Windowed-sinc low-pass; cutoff in cycles per sample.
	 */
	private static float[] lowPass(float[] x, double cutoff) {
		int len = 2 * FILTER_HALF_LENGTH + 1;
		double[] h = new double[len];
		double sum = 0;
		for (int k = 0; k < len; k++) {
			int m = k - FILTER_HALF_LENGTH;
			double sinc = m == 0 ? 2 * cutoff : Math.sin(2 * Math.PI * cutoff * m) / (Math.PI * m);
			// Hamming window over the 65 taps.
			double window = 0.54 - 0.46 * Math.cos(2 * Math.PI * k / (len - 1));
			h[k] = sinc * window;
			sum += h[k];
		}
		for (int k = 0; k < len; k++) {
			// Normalised to sum 1, so a constant signal passes at unit gain.
			h[k] /= sum;
		}

		float[] y = new float[x.length];
		for (int i = 0; i < x.length; i++) {
			double acc = 0;
			for (int k = 0; k < len; k++) {
				int j = i + k - FILTER_HALF_LENGTH;
				// Samples beyond the ends count as zero, so the edges fade slightly.
				if (j >= 0 && j < x.length) {
					acc += h[k] * x[j];
				}
			}
			y[i] = (float) acc;
		}
		return y;
	}

	private static double clamp(double v, double min, double max) {
		return v < min ? min : v > max ? max : v;
	}
}
