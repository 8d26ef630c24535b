package com.ixtenix.engine.soundProcessing;

/**
 * How the talk-back voice is changed: a pitch shift in semitones, a tempo change and a rate change
 * in percent (a rate change moves pitch and tempo together, as playing a tape faster does), and
 * the splicing parameters of the tempo change (0 means chosen from the tempo).
 */
public class SoundProcessingSettings {

	final boolean quickSeek;
	final int sequenceMs;
	final int seekWindowMs;
	final int pitchSemiTones;
	/**
	 * Percent of the normal tempo: 15f is 15% faster and 0f leaves the tempo as it is.
	 */
	final float tempoChange;
	final float rateChange;

	/**
	 * Pitch and tempo only: for example (7, 15f) is seven semitones up (x1.50) and 15% faster.
	 */
	public SoundProcessingSettings(int pitchSemiTones, float tempoChange) {
		// Rate 0f means no rate change, and sequence and seek window 0 leave both to be chosen
		// from the tempo.
		this(false, 0, 0, pitchSemiTones, tempoChange, 0f);
	}

	/**
	 * With quickSeek the splice point is searched in steps of four samples and then refined, which is
	 * faster and a little rougher. A rate change of -30f plays the result at 70% speed, so it sounds
	 * slower and about six semitones lower on top of the pitch shift.
	 */
	public SoundProcessingSettings(boolean quickSeek, int sequenceMs, int seekWindowMs,
			int pitchSemiTones, float tempoChange, float rateChange) {
		this.quickSeek = quickSeek;
		this.sequenceMs = sequenceMs;
		this.seekWindowMs = seekWindowMs;
		this.pitchSemiTones = pitchSemiTones;
		this.tempoChange = tempoChange;
		this.rateChange = rateChange;
	}

	@Override
	public String toString() {
		return "SoundProcessingSettings[pitch=" + pitchSemiTones + ", tempo=" + tempoChange + "%, rate="
				+ rateChange + "%, quickSeek=" + quickSeek + ", sequence=" + sequenceMs + "ms, seek="
				+ seekWindowMs + "ms]";
	}
}
