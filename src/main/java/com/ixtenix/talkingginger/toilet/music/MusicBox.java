/*
 * Plays a looping melody built from eight short WAV tones through a SoundPool, on a background
 * thread started by play(). Each turn the thread waits on a lock condition for pauseMillis, then
 * plays the current playlist step unless it is a blank, and advances currTone, wrapping at the
 * end. setTempo, pause, resume, incTempo and rewind steer playback by changing pauseMillis, and
 * signal the condition when the pause gets shorter so the waiting thread wakes early. stop() sets
 * the pause to -1 to end the loop and releases the SoundPool; sounds are loaded in the
 * constructor, before play() can run.
 */
package com.ixtenix.talkingginger.toilet.music;

import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.SoundPool;

import com.ixtenix.talkingfriends.MainProxy;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class MusicBox {

	/**
	 * 
	 * Tones in music box.
	 *
	 */
	private enum TONES { 
		/**
		 * Declaration order matters: the ordinal() of each playable tone indexes toneIDs, which is
		 * filled in WAVTONES order, so NOTE_A3 maps to "a3", NOTE_C2 to "c2" and so on.
		 */
		NOTE_A3,
		NOTE_C2,
		NOTE_C3,
		NOTE_D4,
		NOTE_E3G3,
		NOTE_F2,
		NOTE_F3,
		NOTE_G3,
		/**
		 * Has no entry in WAVTONES; the player thread skips it, so it only fills one pause slot as
		 * a rest.
		 */
		NOTE_BLANK // denotes DO NOT PLAY anything - basically a blank
	};

	/**
	 * These are pauses in milliseconds between steps, so a larger value is slower: 200 ms per step
	 * plays the 64-step playlist in 12.8 s, while 25 ms plays it in 1.6 s.
	 */
	public static final int SLOWEST_TEMPO_DELTA = 200;
	public static final int FASTEST_TEMPO_DELTA = 25;
	
	/**
	 * Contains file names (without extension) for all tones in music box.
	 */
	private static final String[]  WAVTONES = { "a3", "c2", "c3", "d4", "e3g3", "f2", "f3", "g3" };
			

	// the very melody
	private  static final TONES[] playlist = new TONES[] {
		TONES.NOTE_C2,
		TONES.NOTE_BLANK,
		TONES.NOTE_BLANK,
		TONES.NOTE_BLANK,
		TONES.NOTE_BLANK,
		TONES.NOTE_C3,
		TONES.NOTE_BLANK,
		TONES.NOTE_BLANK,
		TONES.NOTE_E3G3,
		TONES.NOTE_BLANK,
		TONES.NOTE_BLANK,
		TONES.NOTE_BLANK,
		TONES.NOTE_BLANK,
		TONES.NOTE_C3,
		TONES.NOTE_BLANK,
		TONES.NOTE_BLANK,
		TONES.NOTE_F2,
		TONES.NOTE_BLANK,
		TONES.NOTE_BLANK,
		TONES.NOTE_BLANK,
		TONES.NOTE_BLANK,
		TONES.NOTE_F3,
		TONES.NOTE_BLANK,
		TONES.NOTE_BLANK,
		TONES.NOTE_A3,
		TONES.NOTE_BLANK,
		TONES.NOTE_BLANK,
		TONES.NOTE_BLANK,
		TONES.NOTE_BLANK,
		TONES.NOTE_D4,
		TONES.NOTE_BLANK,
		TONES.NOTE_BLANK,
	
		TONES.NOTE_C2,
		TONES.NOTE_BLANK,
		TONES.NOTE_BLANK,
		TONES.NOTE_BLANK,
		TONES.NOTE_BLANK,
		TONES.NOTE_C3,
		TONES.NOTE_BLANK,
		TONES.NOTE_BLANK,
		TONES.NOTE_E3G3,
		TONES.NOTE_BLANK,
		TONES.NOTE_BLANK,
		TONES.NOTE_BLANK,
		TONES.NOTE_BLANK,
		TONES.NOTE_C3,
		TONES.NOTE_BLANK,
		TONES.NOTE_BLANK,

		TONES.NOTE_F2,
		TONES.NOTE_BLANK,
		TONES.NOTE_BLANK,
		TONES.NOTE_BLANK,
		TONES.NOTE_BLANK,
		TONES.NOTE_F3,
		TONES.NOTE_BLANK,
		TONES.NOTE_BLANK,
		TONES.NOTE_A3,
		TONES.NOTE_BLANK,
		TONES.NOTE_BLANK,
		TONES.NOTE_BLANK,
		TONES.NOTE_BLANK,
		TONES.NOTE_G3,
		TONES.NOTE_BLANK,
		TONES.NOTE_BLANK

		};
	
	
	private static final String TAG = MusicBox.class.getName();

	private SoundPool soundPool;
	private int[] toneIDs;
	/**
	 * Read by the player thread on every turn, hence volatile; -1 ends the loop and
	 * Integer.MAX_VALUE serves as the paused state.
	 */
	private volatile int pauseMillis = 100;
	/**
	 * Tempo saved by pause() for resume(); 0 means nothing is saved, and setTempo ignores it.
	 */
	private int prevPauseMillis;

	private Lock lock = new ReentrantLock();
	/**
	 * Signalled to cut the player's timed wait short, on stop or when the pause shrinks.
	 */
	private Condition cond = lock.newCondition();
	private boolean playing;

	public int currTone = 0;

	@SuppressWarnings("deprecation")
	public MusicBox(MainProxy mainProxy) {
		// Allows up to 10 streams at once, so tones can overlap at fast tempos.
		soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);


		try {
			loadSounds(mainProxy);
		} catch (IOException e) {
			// A missing or unreadable asset makes construction fail with an unchecked exception.
			throw new RuntimeException(e);
		}


	}

	public synchronized void stop() {
		pauseMillis = -1;
		lock.lock();
		try {
			cond.signal();
		} finally {
			lock.unlock();
		}
		soundPool.release();
	}

	public synchronized void play() {
		currTone = 0;
		new Thread() {
			@Override
			public void run() {
				// Checked once per step, so after stop() sets -1 the thread leaves at its next
				// check.
				while (pauseMillis >= 0) {

					lock.lock();
				    try {
						// The tone plays after the wait, so every step, the first included, is
						// delayed by one pause; with MAX_VALUE the wait lasts about 24.8 days,
						// which halts playback until a shorter tempo signals.
						cond.await(pauseMillis, TimeUnit.MILLISECONDS);
					} catch (InterruptedException e) {		
					} finally {
						lock.unlock();
					}
			
					
					if (currTone >= playlist.length) 
						currTone = 0;
			    
					if (playlist[currTone] != TONES.NOTE_BLANK) {
				  // blanks are skipped, everything else is played
						soundPool.play(toneIDs[playlist[currTone].ordinal()], 1, 1, 0, 0, 1);
					}
					currTone++;
					
				}
			}
		}.start();
		
		playing = true;
	}


	public void setTempo(int pauseMillis) {
		// Rejects 0 and negatives, so resume() with nothing saved leaves the tempo unchanged.
		if (pauseMillis <= 0)
			return;
		lock.lock();
		try{
			// Only a shorter pause signals: going from 200 to 50 wakes the thread at once instead
			// of finishing the 200 ms wait, while a longer pause takes effect from the next wait.
			if(pauseMillis<this.pauseMillis)
				cond.signal();
			this.pauseMillis = pauseMillis;
		}finally{
			lock.unlock();
		}
	}
	
	/**
	 * 
	 * @return The milisecond time between playing two tones in music box.
	 */
	public int getTempo() {
		return pauseMillis;
	}

	public synchronized void pause() {
		if (prevPauseMillis == Integer.MAX_VALUE) {
			return;
		}
		prevPauseMillis = pauseMillis;
		setTempo(Integer.MAX_VALUE);
	}

	public synchronized void resume() {
		setTempo(prevPauseMillis);
		prevPauseMillis = 0;
	}

	/**
	 * A positive delta speeds playback up: 100 - 25 gives 75 ms, while 100 - 100 gives 0 and is
	 * ignored.
	 */
	public void incTempo(int delta) {
		if (pauseMillis - delta <= 0) {
			return;
		}
		setTempo(pauseMillis - delta);
	}

	private void loadSounds(MainProxy mainProxy) throws IOException {
		toneIDs = new int[WAVTONES.length];
		for (int i = 0; i < WAVTONES.length; i++) {
			AssetFileDescriptor afd = mainProxy.getAssets().openFd("sounds/16000/" + WAVTONES[i] + ".wav");
			// SoundPool.load works asynchronously and returns an ID, which is stored by tone
			// index.
			toneIDs[i] = soundPool.load(afd, 1);
		}
	}

	public boolean isPlaying() {
		return playing;
	}

	/**
	 * 
	 * Rewinds music box to the start of the melody.
	 */
	public void rewind() {
		// Playback halts here and restarts from the first step; resume() restarts it only if an
		// earlier pause() saved a tempo.
		currTone = 0;
		setTempo(Integer.MAX_VALUE);
	}
}
