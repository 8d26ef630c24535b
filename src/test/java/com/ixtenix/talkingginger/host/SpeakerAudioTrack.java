package com.ixtenix.talkingginger.host;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.ref.WeakReference;

/**
 * The host's speaker: Robolectric takes byte writes only and never plays, so here 16-bit sound written as
 * shorts is taken too (the engine writes its sounds that way), the play head moves in real time while
 * playing, and the notification marker is reported when the head reaches it, as the device does.
 */
@Implements(AudioTrack.class)
public class SpeakerAudioTrack extends ShadowAudioTrack {

	/**
	 * AudioTrack's own event code for a reached marker, which goes to the marker listener.
	 */
	private static final int NATIVE_EVENT_MARKER = 3;

	@RealObject
	private AudioTrack track;

	private int marker;
	private int head;
	private long playingSince = -1;
	private Thread markerTimer;

	@Implementation
	protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts, int format,
			boolean isBlocking) {
		// The samples are dropped but all count as written, so a caller never waits or retries.
		return sizeInShorts;
	}

	@Implementation
	protected synchronized int native_set_marker_pos(int marker) {
		this.marker = marker;
		if (playingSince >= 0) {
			startMarkerTimer();
		}
		return AudioTrack.SUCCESS;
	}

	@Implementation
	protected synchronized int native_set_position(int position) {
		head = position;
		if (playingSince >= 0) {
			// A seek while playing restarts the clock at the new head and reschedules the marker.
			playingSince = System.currentTimeMillis();
			startMarkerTimer();
		}
		return AudioTrack.SUCCESS;
	}

	@Override
	@Implementation
	protected synchronized int getPlaybackHeadPosition() {
		if (playingSince < 0) {
			return head;
		}
		// Frames played since the clock started: 500 ms at 44100 Hz adds 22050.
		return head + (int) ((System.currentTimeMillis() - playingSince) * track.getSampleRate() / 1000);
	}

	@Override
	@Implementation
	protected void play() {
		super.play();
		synchronized (this) {
			playingSince = System.currentTimeMillis();
			startMarkerTimer();
		}
	}

	@Implementation
	protected synchronized void native_pause() {
		// Freezes the head where it is, so a later play continues from there.
		head = getPlaybackHeadPosition();
		playingSince = -1;
		// Dropping the reference makes a sleeping timer find itself stale and report nothing.
		markerTimer = null;
	}

	@Implementation
	protected synchronized void native_stop() {
		native_pause();
	}

	@Implementation
	protected synchronized void native_release() {
		native_pause();
	}

	/** Reports the marker once the playing head reaches it. */
	private void startMarkerTimer() {
		final int frames = marker - getPlaybackHeadPosition();
		// No marker when 0 or below; a head already past it reports nothing, and one exactly on it
		// reports at once.
		if (marker <= 0 || frames < 0) {
			markerTimer = null;
			return;
		}
		final long delayMs = (long) frames * 1000 / track.getSampleRate();
		final Thread timer = new Thread("SpeakerMarker") {
			@Override
			public void run() {
				try {
					Thread.sleep(delayMs);
				} catch (InterruptedException e) {
					return;
				}
				synchronized (SpeakerAudioTrack.this) {
					// Replaced by a newer timer or a pause while it slept.
					if (markerTimer != this) {
						return;
					}
					markerTimer = null;
				}
				ReflectionHelpers.callStaticMethod(AudioTrack.class, "postEventFromNative",
						ClassParameter.from(Object.class, new WeakReference<>(track)),
						ClassParameter.from(int.class, NATIVE_EVENT_MARKER), ClassParameter.from(int.class, 0),
						ClassParameter.from(int.class, 0), ClassParameter.from(Object.class, null));
			}
		};
		// Daemon, so a pending marker never keeps the test JVM alive.
		timer.setDaemon(true);
		markerTimer = timer;
		timer.start();
	}
}
