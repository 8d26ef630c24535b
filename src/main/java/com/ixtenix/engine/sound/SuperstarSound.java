/*
 * Plays a generated Superstars signal at a fixed 44100 Hz without frame trimming. It posts start
 * and stop debug text keyed by a beep index and can play a beep after stopping.
 */
package com.ixtenix.engine.sound;

import com.ixtenix.superstars.SuperstarsSoundGenerator;
import com.ixtenix.util.MultiLineDebugText;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A Sound that contains Superstars sound segments.
 */
public class SuperstarSound extends Sound {

	private final static String TAG = SuperstarSound.class.getName();

	public final static Lock playLock = new ReentrantLock();

	public static final int DEFAULT_SAMPLE_RATE = 44100;

	public int beepIndex;

	private int playBeepAtEnd = Integer.MIN_VALUE;

	public SuperstarSound(short[] signal) {
		super();
		nSamples = signal.length;
		this.speech = signal;
	}

	@Override
	protected void setSamplingRate() {
		sRate = DEFAULT_SAMPLE_RATE;
	}

	/**
	 * Ignores the frame index and leaves the samples untouched.
	 */
	@Override
	public Sound adjustSamples(int lastFrameIndex) {
		return adjustSamples();
	}

	/**
	 * Does nothing; the samples are left unadjusted.
	 */
	@Override
	public Sound adjustSamples() {
		return this;
	}

	public synchronized boolean isPlaying() {
		return nPlay > 0;
	}

	/**
	 * Records the index only for the debug text, then plays as usual.
	 */
	public void play(int beepIndex) {
		this.beepIndex = beepIndex;
		MultiLineDebugText.setDebugText("Started: #" + beepIndex);
		super.play();
	}

	public void stopPlaying() {
		MultiLineDebugText.setDebugText("Stopped: #" + beepIndex);
		super.stopPlaying();
		// Any value set through appendBeep triggers the same beep ID after every stop.
		if (playBeepAtEnd != Integer.MIN_VALUE) {
			// play end-of-sound beep
			SuperstarsSoundGenerator.getInstance().playSound(
					SuperstarsSoundGenerator.ALL_DOLLS_DOMINANT_BEEP_ID);
		}

	}

	public void appendBeep(int beep) {
		playBeepAtEnd = beep;
	}

}
