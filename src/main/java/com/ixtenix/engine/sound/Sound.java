/*
 * Plays one block of 16-bit mono PCM samples through a static AudioTrack and, separately, hands
 * the same samples out in tenth-second chunks for recording. play() builds a fresh track, writes
 * all samples, and arms a marker: either a loop marker that rewinds the head to loopStartFrame or
 * an end marker that calls stopPlaying(). Marker callbacks run on one shared handler thread. The
 * counter nPlay, guarded by the instance monitor, pairs play() with stopPlaying(), and
 * stopTheAudioTrack() releases the track and re-enables the engine's mic listener. getSound(),
 * fadeOut() and the recorder calls track the same volume, fade and loop state in chunk steps.
 */
package com.ixtenix.engine.sound;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import com.ixtenix.engine.Engine;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;

import java.util.Arrays;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public abstract class Sound implements Cloneable {

	private static final String TAG = Sound.class.getName();

	/**
	 * Count of play() calls not yet matched by stopPlaying(); stopPlaying() returns early when it
	 * is 0.
	 */
	int nPlay;
	public Lock lock;
	public Condition cond;
	public short[] speech;
	public int nSamples;
	public boolean isRecordable = true;
	public boolean recorded;
	protected Runnable posAction;
	private boolean killMic = true;

	public AudioTrack audioTrack;
	private Listener listener;
	private long stopDelayMillis = 0;
	protected int sRate;
	private boolean isLooping;
	private boolean isRecLooping;
	public int loopStartFrame;
	public int loopEndFrame;
	private int dLoopFrames;
	protected int currSample;
	/**
	 * Volume lost per tenth-second chunk during a fade-out; 0 means no fade is running.
	 */
	private float step;
	private float volume = 1;
	private float currVolume = 1;
	private float duration;
	/**
	 * Samples accepted by the most recent track write; the end-of-track marker is placed relative
	 * to it.
	 */
	private int nSamplesWritten;
	private int nStopLooping;
	private long timeRecorded;
	/**
	 * Milliseconds of silence prepended before playback, clamped to 0..99 by setSubFrameDelay.
	 */
	private long subFrameDelay;
	protected int adjustedSampleOffset;
	/**
	 * Shared by all instances, so marker callbacks for every sound are serialised on this single
	 * looper thread.
	 */
	private static final HandlerThread HANDLER_THREAD = new HandlerThread(
			"SoundHandlerThread");
	private static final Handler handler;
	static {
		HANDLER_THREAD.start();
		handler = new Handler(HANDLER_THREAD.getLooper());
	}

	protected int lastFrameIndex;

	public Sound() {
		init();
	}

	public int getSamplingRate() {
		return sRate;
	}

	public Sound adjustSamples() {
		return adjustSamples(lastFrameIndex);
	}

	/**
	 * Drops whole tenth-second frames from the front of the samples: at 16000 Hz, frameIndex 3
	 * removes 4800 samples. Returns null, leaving the samples untouched, when that would remove
	 * everything.
	 */
	public Sound adjustSamples(int frameIndex) {

		int offset = frameIndex * sRate / 10;

		if (offset >= nSamples)
			return null;

		nSamples -= offset;
		int len = nSamples;
		short[] t = new short[len];
		System.arraycopy(speech, offset, t, 0, len);
		speech = t;

		return this;
	}

	/**
	 * Override in subclass if you want to implement new instance creation
	 * from same data - used for cloning sounds.
	 * 
	 * @return new instance of the class without copying sound data.
	 */
	public Sound newInstance() {
		return this;
	}

	/**
	 * Runs from the constructor, so a subclass override of setSamplingRate() is called before the
	 * subclass's own fields are set.
	 */
	private void init() {
		lock = new ReentrantLock();
		cond = lock.newCondition();
		audioTrack = null;
		currSample = 0;
		setSamplingRate();
	}

	protected void setSamplingRate() {
		sRate = TalkingFriendsApplication.sRate;
	}

	public void setPosAction(Runnable posAction) {
		this.posAction = posAction;
	}

	public void setKillMic(boolean killMic) {
		this.killMic = killMic;
	}

	/**
	 * The marker sits at the last written sample plus the frames already replayed by looping, so
	 * it still fires at the true end after loops have rewound the head.
	 */
	private void setupEndOfTrackListener(AudioTrack audioTrack) {

		audioTrack.setNotificationMarkerPosition(nSamplesWritten - 1
				+ dLoopFrames);
		audioTrack
				.setPlaybackPositionUpdateListener(
						new AudioTrack.OnPlaybackPositionUpdateListener() {

							@Override
							public void onMarkerReached(AudioTrack track) {

								if (posAction != null) {
									posAction.run();
								}
								stopPlaying();
							}

							@Override
							public void onPeriodicNotification(AudioTrack track) {

							}
						}, handler);
	}

	/**
	 * Each call builds and starts a new track and only then stops and releases the one it
	 * replaces, so replaying the same instance cuts off the earlier playback.
	 */
	public synchronized void play() {

		if (speech == null)
			return;
		if (nSamples <= 0)
			return;
		if (++nPlay == 0) {
			return;
		}
		listener = Engine.getEngine().listener;
		// The mic listener stays off until stopTheAudioTrack() turns it back on.
		if (listener != null && killMic)
			listener.disableListener();

		short[] speech = this.speech;
		int nSamples = this.nSamples;

		// Pads a copy, so the stored samples stay unpadded for later calls.
		final short[] SPEECH = this.speech;
		// pad the start with silence for the sub-frame delay
		if (subFrameDelay != 0) {
			// For example, 50 ms at 16000 Hz prepends 800 zero samples.
			int paddingFrames = (int) ((subFrameDelay * this.sRate) / 1000L);

			Logger.debug("==300==", "paddingFrames = " + paddingFrames);

			speech = new short[SPEECH.length + paddingFrames];
			System.arraycopy(SPEECH, 0, speech, paddingFrames, SPEECH.length);
			nSamples += paddingFrames;
		}

		if (nSamples > speech.length)
			nSamples = speech.length;

		// The buffer holds the whole clip in static mode, at four bytes per 16-bit mono sample.
		final AudioTrack ATRACK = new AudioTrack(AudioManager.STREAM_MUSIC,
				sRate, AudioFormat.CHANNEL_CONFIGURATION_MONO,
				AudioFormat.ENCODING_PCM_16BIT, nSamples * 2 * 2,
				AudioTrack.MODE_STATIC);

		nSamplesWritten = ATRACK.write(speech, 0, nSamples);
		if (nSamplesWritten == AudioTrack.ERROR_BAD_VALUE) {
			Logger.error(TAG,
					"AudioTrack parameters don't resolve to valid data and indexes. Skipping play");
			return;
		} else if (nSamplesWritten == AudioTrack.ERROR_INVALID_OPERATION) {
			Logger.error(TAG,
					"AudioTrack wasn't properly initialized. Skipping play");
			return;
		}

		// Integer.MAX_VALUE means the loop ends at the last written sample.
		if (loopEndFrame == Integer.MAX_VALUE)
			loopEndFrame = nSamplesWritten;

		if (loopEndFrame > 0) {
			ATRACK.setNotificationMarkerPosition(loopEndFrame);
			ATRACK.setPlaybackPositionUpdateListener(
					new AudioTrack.OnPlaybackPositionUpdateListener() {

						@Override
						public void onMarkerReached(AudioTrack track) {

							int currHPosition;
							try {
								currHPosition = track
										.getPlaybackHeadPosition();
							} catch (Exception e) {
								return;
							}
							// Works out how many loop lengths the head has passed and sets the
							// next marker beyond them. With loopStartFrame 1000, loopEndFrame 5000
							// and the head at 5000, loops is 1, or 2 on API 19 and above.
							// dLoopFrames is then 8000 and the next marker falls at 9000.
							int loops = (currHPosition - loopStartFrame)
									/ (loopEndFrame - loopStartFrame);
							if (Build.VERSION.SDK_INT >= 19) {
								loops += 1;
							}
							dLoopFrames = loops
									* (loopEndFrame - loopStartFrame);

							try {
								track.pause();
								track.setPlaybackHeadPosition(loopStartFrame);
								track.setNotificationMarkerPosition(loopStartFrame
										+ dLoopFrames);

								track.play();
							} catch (IllegalStateException e) {
							}
						}

						@Override
						public void onPeriodicNotification(AudioTrack track) {

						}
					}, handler);
		} else {
			setupEndOfTrackListener(ATRACK);
		}

		// Starts at the offset set by a subclass's adjustSamples, skipping frames already elapsed.
		ATRACK.setPlaybackHeadPosition(adjustedSampleOffset);
		try {
			ATRACK.play();
		} catch (IllegalStateException e) {
			ATRACK.release();
			throw new IllegalStateException(new StringBuilder()
					.append("Uninitialised AudioTrack, sRate = ").append(sRate)
					.append(", atBufferSize = ").append(nSamples * 2)
					.toString(), e);
		}

		// The recorder hears about each live playback; instances flagged recorded are skipped.
		if (!recorded && Engine.getEngine() != null
				&& Engine.getEngine().recorder != null)
			Engine.getEngine().recorder.addSound(this);
		AudioTrack previous = this.audioTrack;
		this.audioTrack = ATRACK;
		if (previous != null) {
			try {
				previous.stop();
			} catch (IllegalStateException e) {
			}
			previous.release();
		}
	}

	/**
	 * Returns the next sRate/10-sample chunk, advancing currSample, and returns null when the clip
	 * is used up and record looping is off. When record looping is active and no fade runs, a
	 * chunk that crosses the end wraps to loopStartFrame. A short tail is zero-filled. The running
	 * fade step is applied per chunk, and samples are scaled whenever volume is below 1.
	 */
	public short[] getSound() {

		int len = 0;

		short[] speech = this.speech;
		int nSamples = this.nSamples;

		final short[] SPEECH = this.speech;
		// pad the start with silence for the sub-frame delay
		if (subFrameDelay != 0) {
			int paddingFrames = (int) ((subFrameDelay * this.sRate) / 1000L);

			Logger.debug("==300==", "paddingFrames = " + paddingFrames);

			speech = new short[SPEECH.length + paddingFrames];
			System.arraycopy(SPEECH, 0, speech, paddingFrames, SPEECH.length);
			nSamples += paddingFrames;
		}

		// A looping sound never runs out while isRecLooping stays set.
		if (currSample >= nSamples && (loopEndFrame <= 0 || !isRecLooping))
			return null;

		len = sRate / 10;
		short[] t = new short[len];

		if (loopEndFrame > 0
				&& (currSample + t.length > loopStartFrame && isRecLooping && step == 0)) {
			if (currSample > loopEndFrame) {
				currSample = loopStartFrame;
				if (currSample + t.length > speech.length) {
					System.arraycopy(speech, currSample, t, 0, speech.length
							- currSample);
					Arrays.fill(t, speech.length - currSample, t.length,
							(short) 0);
				} else
					System.arraycopy(speech, currSample, t, 0, t.length);
			} else {
				if (currSample + t.length > speech.length) {
					System.arraycopy(speech, currSample, t, 0, speech.length
							- currSample);
					System.arraycopy(speech, loopStartFrame, t, speech.length
							- currSample, t.length
							- (speech.length - currSample));
				} else
					System.arraycopy(speech, currSample, t, 0, t.length);
			}
		} else if (currSample + t.length > speech.length) {
			System.arraycopy(speech, currSample, t, 0, speech.length
					- currSample);
			Arrays.fill(t, speech.length - currSample, t.length, (short) 0);
		} else
			System.arraycopy(speech, currSample, t, 0, t.length);

		if (step != 0)
			volume -= step;
		if (volume < 1) {
			if (volume < 0)
				volume = 0;
			for (int i = 0; i < t.length; i++) {
				t[i] *= volume;
			}
		}
		currSample += t.length;

		return t;
	}

	public void resetSoundPosition() {
		currSample = adjustedSampleOffset;
	}

	/**
	 * Sets a delay applied before the audio track is stopped.
	 */
	public Sound setStopDelay(long delay) {
		this.stopDelayMillis = delay;
		return this;
	}

	/**
	 * A delayed stop is skipped if play() has installed a newer track in the meantime, so the
	 * later playback is not cut short.
	 */
	public void stopPlaying() {

		// Only the counter and the current track are read under this lock. The track is stopped
		// after it is left, possibly later on a separate thread after stopDelayMillis.
		final AudioTrack track;
		synchronized (this) {
			if (nPlay == 0)
				return;
			nPlay--;
			track = audioTrack;
		}

		if (this.stopDelayMillis <= 0)
			stopTheAudioTrack();
		else
			new Thread() {

				public void run() {
					if (stopDelayMillis > 0)
						try {
							Thread.sleep(stopDelayMillis);
						} catch (InterruptedException e) {
						}
					synchronized (Sound.this) {
						if (audioTrack != track)
							return;
						stopTheAudioTrack();
					}
				};
			}.start();
	}

	/**
	 * The recorder is told about the stop even when no track is live. An uninitialised track is
	 * left in the field and not released.
	 */
	private void stopTheAudioTrack() {

		AudioTrack audioTrack;
		synchronized (this) {
			audioTrack = this.audioTrack;
			if (audioTrack != null
					&& audioTrack.getState() == AudioTrack.STATE_INITIALIZED)
				this.audioTrack = null;
		}
		synchronized (Engine.getEngine()) {
			if (Engine.getEngine().recorder != null)
				Engine.getEngine().recorder.addStopSound(this);
			if (audioTrack == null)
				return;
			if (audioTrack.getState() != AudioTrack.STATE_INITIALIZED)
				return;
			audioTrack.flush();
			audioTrack.stop();
			audioTrack.release();
			audioTrack = null;
			if (listener != null && killMic)
				listener.enableListener();
		}
	}

	/**
	 * Two sounds are equal only when they share the same sample array, as clones made by
	 * WavSound(WavSound) do.
	 */
	public boolean equals(Object obj) {
		if (!(obj instanceof Sound))
			return false;
		return ((Sound) obj).speech == speech;
	}

	public void resetLooping() {
		if (loopEndFrame != 0)
			isRecLooping = true;
	}

	public void resetFadeOut() {
		step = 0;
	}

	public void startFadeOut() {
		startFadeOut(duration);
	}

	/**
	 * The step brings volume to zero in duration×10 chunks, one per tenth of a second: a 2-second
	 * fade uses a step of 0.05 over 20 chunks. Looping is stopped so the sound ends after the
	 * fade.
	 */
	public void startFadeOut(float duration) {
		this.duration = duration;
		step = (float) 1.0 / (duration * 10);
		volume = currVolume;
		stopLooping();
		if (Engine.getEngine().recorder != null)
			Engine.getEngine().recorder.addFadeOut(this);
	}

	public void resetVolume() {
		volume = currVolume;
	}

	/**
	 * Applies one fade step to the live track; each call is one tenth of the fade.
	 */
	public void fadeOut() {
		if (step == 0)
			return;
		volume -= step;
		if (volume < 0)
			volume = 0;
		if (audioTrack != null) {
			audioTrack.setStereoVolume(volume, volume);
		}
	}

	/**
	 * Values above 1 are clamped. The track gets at least 0, and the value becomes the level that
	 * later fades start from.
	 */
	public void setVolume(float volume) {
		if (volume > 1)
			volume = 1;
		currVolume = volume;
		this.volume = volume;
		if (volume < 0)
			volume = 0;
		if (audioTrack != null) {
			audioTrack.setStereoVolume(volume, volume);
		}
		if (Engine.getEngine().recorder != null)
			Engine.getEngine().recorder.setVolume(this);
	}

	public float getVolume() {
		return volume;
	}

	/**
	 * Re-arms the end-of-track marker on the live track so playback ends after the current pass.
	 * The recorder is told only on the first call per instance.
	 */
	public void stopLooping() {
		isLooping = false;
		if (audioTrack != null) {
			try {
				setupEndOfTrackListener(audioTrack);
			} catch (IllegalStateException e) {

			}
		}
		if (nStopLooping++ > 0)
			return;
		if (Engine.getEngine().recorder != null)
			Engine.getEngine().recorder.addStopLoop(this);
	}

	public void stopRecLooping() {
		isRecLooping = false;
	}

	public void incLastFrameIndex() {
		lastFrameIndex++;
	}

	public void setLastFrameIndex(int lastFrameIndex) {
		this.lastFrameIndex = lastFrameIndex;
	}

	public short[] getSoundSamples() {
		return speech;
	}

	public void incRefCnt() {

	}

	public void decRefCnt() {

	}

	/**
	 * Timestamps this instance with the current time.
	 */
	public void markTimeRecorded() {
		timeRecorded = System.currentTimeMillis();
	}

	/**
	 * Returns the time stamp set by markTimeRecorded. If no time stamp
	 * happened, returns 0 (zero).
	 */
	public long getTimeRecorded() {
		return this.timeRecorded;
	}

	/**
	 * Keeps the gap between the recording timestamp and the frame start, once only. For example, a
	 * 130 ms gap becomes 99 and a negative gap becomes 0.
	 */
	public void setSubFrameDelay(long mainFrameTimeStart) {

		// don't save delay if the sound was never timestamped
		if (this.timeRecorded == 0) {
			return;
		} else if (this.subFrameDelay != 0) {
			// don't save delay if it was already set
			return;
		}

		subFrameDelay = this.timeRecorded - mainFrameTimeStart;

		if (subFrameDelay < 0)
			subFrameDelay = 0;
		if (subFrameDelay > 99)
			subFrameDelay = 99;
	}

}
