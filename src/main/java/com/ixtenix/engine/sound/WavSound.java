/*
 * Backs a sound with a shared ShortBuffer and copies its samples into an array only around play(),
 * getSound() and getSoundSamples(). A reference count controls when the array is dropped again.
 */
package com.ixtenix.engine.sound;

import com.ixtenix.talkingfriends.TalkingFriendsApplication;

import java.nio.Buffer;
import java.nio.ShortBuffer;

public class WavSound extends Speech {

	private int refCnt;
	private ShortBuffer soundData;

	public WavSound(ShortBuffer soundData) {
		super();
		this.soundData = soundData;
	}

	public WavSound(WavSound parent) {
		super();
		this.soundData = parent.soundData;
		this.speech = parent.speech;
		this.nSamples = parent.nSamples;
	}

	public WavSound(short[] speech) {
		super();
		if (speech == null)
			return;
		this.speech = speech;
		nSamples = speech.length;
	}

	public synchronized void play() {
		loadSound();
		super.play();
		unloadSound();
	}

	/**
	 * Records a start offset for playback and getSound() in place of trimming the shared samples:
	 * frame 3 at 16000 Hz starts at sample 4800.
	 */
	public Sound adjustSamples(int lastFrameIndex) {
		adjustedSampleOffset = lastFrameIndex
				* TalkingFriendsApplication.sRate / 10;
		return this;
	}

	public synchronized short[] getSound() {
		loadSound();
		// With no data, returns one chunk of silence in place of null.
		if (speech == null)
			return new short[TalkingFriendsApplication.sRate / 10];
		try {
			return super.getSound();
		} finally {
			unloadSound();
		}
	}

	/**
	 * Keeps the array while any caller holds a reference through incRefCnt.
	 */
	private synchronized void unloadSound() {
		if (refCnt > 0)
			return;
		speech = null;
	}

	synchronized void loadSound() {
		if (speech != null)
			return;
		if (soundData == null)
			return;

		// Locks the buffer because clones share it and rewind-then-read would interleave.
		synchronized (soundData) {
			((Buffer) soundData).rewind();
			speech = new short[nSamples = soundData.capacity()];
			soundData.get(speech);
		}
	}

	public synchronized void incRefCnt() {
		refCnt++;
	}

	public synchronized void decRefCnt() {
		refCnt--;
		unloadSound();
	}

	public WavSound newInstance() {
		return new WavSound(this);
	}

	/**
	 * The reference count is raised during loading so a concurrent unload cannot null the array
	 * before it is returned.
	 */
	public short[] getSoundSamples() {
		incRefCnt();
		try {
			loadSound();
			return speech;
		} finally {
			decRefCnt();
		}
	}

}
