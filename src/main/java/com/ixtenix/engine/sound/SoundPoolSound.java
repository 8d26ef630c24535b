/*
 * Plays a clip already loaded into an Android SoundPool, using the pool's own playback in place of
 * the AudioTrack path.
 */
package com.ixtenix.engine.sound;

import android.media.SoundPool;

public class SoundPoolSound extends Speech {

	private int id;
	private SoundPool sp;
	private int streamID;

	public SoundPoolSound(int id, SoundPool sp) {

		this.id = id;
		this.sp = sp;
	}

	@Override
	public SoundPoolSound newInstance() {

		return new SoundPoolSound(id, sp);
	}

	@Override
	public synchronized void play() {

		streamID = sp.play(id, 1, 1, 1, 0, 1);
	}

	@Override
	public void stopPlaying() {

		// A stream ID of 0 means no stream from this instance has started.
		if (streamID == 0) {
			return;
		}

		sp.stop(streamID);
	}

}
