package com.ixtenix.jpeg2avi;

/**
 * Format of the PCM sound stream of an Avi.
 */
public class AviAudio {

	final int sampleRate;
	final int channels;
	final int bitsPerSample;

	public AviAudio(int sampleRate, int channels, int bitsPerSample) {
		this.sampleRate = sampleRate;
		this.channels = channels;
		this.bitsPerSample = bitsPerSample;
	}

	int blockAlign() {
		// Bytes per sample frame, with bits rounded up to whole bytes: 2 channels of 12 bits give
		// 4.
		return channels * ((bitsPerSample + 7) / 8);
	}
}
