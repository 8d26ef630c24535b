package com.ixtenix.talkingginger.host;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * The host's speaker: Robolectric takes byte writes only, so 16-bit sound written as shorts is taken
 * here too (the engine writes its sounds that way).
 */
@Implements(AudioTrack.class)
public class SpeakerAudioTrack extends ShadowAudioTrack {

	@Implementation
	protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts, int format,
			boolean isBlocking) {
		return sizeInShorts;
	}
}
