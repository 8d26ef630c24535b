package com.ixtenix.engine.sound;

import android.media.AudioRecord;

import org.robolectric.shadows.ShadowAudioRecord;

import java.util.Random;

/**
 * The host's microphone for Robolectric's AudioRecord: it gives sound at the pace a device does, the
 * room's steady noise with, while voice is on, a 440 Hz voice over it.
 */
public class Microphone implements ShadowAudioRecord.AudioRecordSource {

	/**
	 * Set from the test thread and read on the recording thread.
	 */
	public volatile boolean voice;
	private final int rate;
	/**
	 * A fixed seed keeps the noise the same on every run.
	 */
	private final Random random = new Random(7);
	private long given;
	private long startNanos;

	private Microphone(int rate) {
		this.rate = rate;
	}

	/** Puts a microphone at the given rate in place of Robolectric's. */
	public static Microphone install(int rate) {
		Microphone mic = new Microphone(rate);
		ShadowAudioRecord.setSourceProvider((AudioRecord record) -> mic);
		return mic;
	}

	@Override
	public synchronized int readInShortArray(short[] data, int offset, int size, boolean blocking) {
		// The clock starts at the first read, not at install.
		if (startNanos == 0) {
			startNanos = System.nanoTime();
		}
		// When the last sample of this read is due: at 16000 Hz the first read of 1600 samples
		// returns 100 ms after the start.
		long due = startNanos + (given + size) * 1000000000L / rate;
		long wait = due - System.nanoTime();
		if (wait > 0) {
			try {
				Thread.sleep(wait / 1000000, (int) (wait % 1000000));
			} catch (InterruptedException e) {
				// An interrupted read gives no samples and does not move the clock on.
				return 0;
			}
		}
		short[] noise = Signals.noise(random, 500, size);
		// The tone starts at sample given, so it keeps its phase across reads.
		short[] tone = Signals.tone(440, 4000, rate, given, size);
		for (int i = 0; i < size; i++) {
			data[offset + i] = (short) (noise[i] + (voice ? tone[i] : 0));
		}
		given += size;
		return size;
	}
}
