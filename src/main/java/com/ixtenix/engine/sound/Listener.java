package com.ixtenix.engine.sound;

import com.ixtenix.engine.Engine;
import com.ixtenix.engine.Recorder;
import com.ixtenix.engine.soundProcessing.SoundProcessing;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.gamelogic.StateManager;
import com.ixtenix.talkingfriends.MainProxy;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;
import com.ixtenix.talkingfriends.animations.ListenAnimation;
import com.ixtenix.talkingfriends.animations.ListenAnimationFactory;
import com.ixtenix.talkingfriends.animations.SpeechAnimation;
import com.ixtenix.talkingfriends.animations.TalkAnimation;
import com.ixtenix.talkingfriends.animations.TalkAnimationFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * The talk-back listener. It reads the microphone in blocks of a tenth of a second through its
 * ARConsumer and tells speech from silence. On speech it plays the current state's listen
 * animation and keeps the blocks; after silenceCountMax silent blocks it passes the speech through
 * SoundProcessing and plays the state's talk animation, which takes the processed voice through
 * readSPData. While a sound plays (disableListener above 0) or the listener is paused, the
 * microphone is not listened to.
 * <p>
 * A block is speech when its RMS level is both above MIN_SPEECH_LEVEL and START_FACTOR times the
 * background level measured while nobody speaks. During speech, a block is silent when its level
 * normalised between that background (0) and the loudest block of the speech (1) stays below
 * silenceNormFactor.
 */
public class Listener extends Thread {

	private static final String TAG = Listener.class.getName();

	/**
	 * Lets an application choose how video recording treats talk-back.
	 */
	public interface ListenerLoop {
		/**
		 * With true, a recording that stops while Ginger listens or talks gets the rest of the talk
		 * appended (Recorder.flushRecordingBuffer); with false it is only filled up (Recorder.fixup).
		 */
		public boolean shouldUseNormalRecording();
	}

	/**
	 * Used when the application passes null: the rest of the talk is appended to a stopped
	 * recording.
	 */
	private static final ListenerLoop DEFAULT_LISTENER_LOOP = new ListenerLoop() {
		public boolean shouldUseNormalRecording() {
			return true;
		}
	};

	/** Defaults taken by each new listener; Engine sets them while no listener exists. */
	public static int silenceCountMax = 5;
	public static double silenceNormFactor = 0.1;

	/** RMS level (16-bit scale) a block must exceed to start speech, about -40 dBFS. */
	static final double MIN_SPEECH_LEVEL = 300;
	/** How far above the background level a block must be to start speech. */
	static final double START_FACTOR = 3;
	/** Longest speech kept, in blocks of a tenth of a second. */
	static final int MAX_SPEECH_BLOCKS = 100;
	/** Blocks queued beyond this many (a second) are dropped unheard. */
	static final int MAX_BACKLOG_BLOCKS = 10;

	private static final int IDLE = 0, LISTENING = 1, TALKING = 2;

	public ARConsumer arConsumer;
	public ListenerLoop listenerLoop;
	/** True while speech is being listened to or talked back, so a recording that stops gets it. */
	public boolean shouldFlushRecordingBuffer;
	/** Counts the sounds playing that keep the microphone off; 0 means listening is allowed. */
	public int disableListener;
	public SoundProcessing soundProcessing;

	/**
	 * Copied at construction, so later changes to the statics affect only listeners made after
	 * them.
	 */
	private int mySilenceCountMax = silenceCountMax;
	private double mySilenceNormFactor = silenceNormFactor;

	private volatile boolean shouldQuit;
	private volatile boolean paused;
	/**
	 * Mirrors the consumer's state, so startRecording and stopRecording are called only on a
	 * change.
	 */
	private boolean arRecording;

	// speech detection; touched by the listener thread only, apart from abort requests
	private volatile int phase = IDLE;
	/**
	 * Below 0 means no background measured yet; the first block heard in IDLE sets it.
	 */
	private double backgroundLevel = -1;
	private double peakLevel;
	private int silenceCount;
	private short[] lastBlock;
	private ListenAnimation listenAnimation;
	private TalkAnimation talkAnimation;
	/**
	 * Set from other threads through dontListen; only the listener thread acts on it, in
	 * handleAbort.
	 */
	private volatile boolean abortRequested;

	// speech kept for the talk animation, guarded by spLock
	private final Object spLock = new Object();
	private final List<short[]> spBlocks = new ArrayList<short[]>();
	/**
	 * Null until endSpeech or readSPData processes the kept blocks.
	 */
	private short[] spData;

	public Listener(ListenerLoop listenerLoop) {
		super("Listener");
		// The application may have no loop of its own.
		this.listenerLoop = listenerLoop != null ? listenerLoop : DEFAULT_LISTENER_LOOP;
		soundProcessing = new SoundProcessing(TalkingFriendsApplication.sRate);
		MainProxy main = TalkingFriendsApplication.getMainActivity();
		if (main != null) {
			main.afterSoundProcessingInit(soundProcessing);
		}
	}

	public void setSilenceCountMax(int silenceCountMax) {
		this.mySilenceCountMax = silenceCountMax;
	}

	public void setSilenceNormFactor(double silenceNormFactor) {
		this.mySilenceNormFactor = silenceNormFactor;
	}

	public SoundProcessing getSoundProcessing() {
		return soundProcessing;
	}

	/**
	 * Engine.initListener waits on this thread until it has started; the ARConsumer is made after
	 * that, since it blocks until the engine holds the microphone.
	 */
	@Override
	public void run() {
		synchronized (this) {
			notify();
		}
		ARConsumer consumer = new ARConsumer(this);
		arConsumer = consumer;
		try {
			while (!shouldQuit) {
				// Also handled here, because processBlock does not run while no block comes in.
				handleAbort();
				checkRecorder();

				// Recording stops while paused and starts again on the next pass after cont.
				boolean wantRecording = !paused;
				if (wantRecording != arRecording) {
					if (wantRecording) {
						consumer.startRecording();
					} else {
						consumer.stopRecording();
					}
					arRecording = wantRecording;
				}

				if (consumer.nRemaining() > MAX_BACKLOG_BLOCKS) {
					// Fallen behind (the talk-back took a while): old sound is no use any more.
					consumer.clear();
				}
				short[] block = consumer.readRemaining();
				// Nothing queued yet: wait 20 ms rather than spin.
				if (block == null) {
					try {
						// An interrupt only cuts the wait short; shouldQuit alone ends the loop.
						sleep(20);
					} catch (InterruptedException e) {
					}
					continue;
				}
				// Blocks that arrive while paused are read and thrown away.
				if (block.length > 0 && !paused) {
					processBlock(block);
				}
			}
		} finally {
			// Runs on quit and on an exception alike, so the microphone is stopped and the listen
			// animation ends.
			if (arRecording) {
				consumer.stopRecording();
				arRecording = false;
			}
			consumer.quit();
			stopListenAnimation();
		}
	}

	/**
	 * Once a video recording has stopped, what the microphone still has queued is read, and then the
	 * recorder is told (it waits for haveReadRemaining before it finishes the video).
	 */
	private void checkRecorder() {
		Recorder recorder = Engine.getEngine().recorder;
		// Nothing to do while recording, or once the queue has been handed over for this
		// recording.
		if (recorder == null || recorder.recording || recorder.haveReadRemaining) {
			return;
		}
		// only what is queued now: the microphone goes on adding blocks meanwhile
		for (int n = arConsumer.nRemaining(); n > 0; n--) {
			short[] block = arConsumer.readRemaining();
			if (block == null) {
				break;
			}
			if (block.length > 0 && !paused) {
				processBlock(block);
			}
		}
		// Set however the loop ended, so the recorder is not left waiting.
		recorder.haveReadRemaining = true;
	}

	/**
	 * One block of microphone samples through the speech/silence decision.
	 */
	void processBlock(short[] block) {
		handleAbort();
		if (phase == TALKING) {
			// Back to listening once the talk animation has run (or was refused).
			if (talkAnimation instanceof Thread && ((Thread) talkAnimation).isAlive()) {
				return;
			}
			talkAnimation = null;
			phase = IDLE;
			shouldFlushRecordingBuffer = false;
		}

		// gamelogic.State is written out: inside a Thread, State means Thread.State
		com.ixtenix.gamelogic.State state = StateManager.getInstance().getCurrentState();
		if (disableListener > 0 || state == null || !state.shouldListen()) {
			// A sound started (it would be heard back) or this state does not listen.
			if (phase == LISTENING) {
				abortSpeech();
			}
			// lastBlock stays current even while not listening, so the block before an onset is
			// the one just heard.
			lastBlock = block;
			return;
		}

		double level = level(block);
		if (phase == IDLE) {
			// The first block heard only measures the background: speech is told against it.
			if (backgroundLevel >= 0 && isSpeechStart(level)) {
				startSpeech(state, block, level);
			} else {
				// Every block that does not start speech feeds the background, the first one
				// included.
				updateBackground(level);
			}
			lastBlock = block;
			return;
		}

		// LISTENING
		synchronized (spLock) {
			// Silent blocks are kept too; endSpeech trims the trailing ones.
			spBlocks.add(block);
		}
		if (isSilent(level)) {
			silenceCount++;
		} else {
			silenceCount = 0;
			if (level > peakLevel) {
				peakLevel = level;
			}
		}
		// Ends after silenceCountMax silent blocks in a row (by default 5 × 0.1 s, half a second)
		// or at MAX_SPEECH_BLOCKS, 10 seconds.
		if (silenceCount >= mySilenceCountMax || spBlocksSize() >= MAX_SPEECH_BLOCKS) {
			endSpeech();
		}
	}

	/** RMS of a block. */
	static double level(short[] block) {
		double sum = 0;
		for (short s : block) {
			// Summed as double: one squared short reaches 2^30, and a block of them would overflow
			// an int.
			sum += (double) s * s;
		}
		// An empty block has level 0 rather than NaN from 0 / 0.
		return block.length == 0 ? 0 : Math.sqrt(sum / block.length);
	}

	boolean isSpeechStart(double level) {
		double background = backgroundLevel < 0 ? 0 : backgroundLevel;
		return level > MIN_SPEECH_LEVEL && level > START_FACTOR * background;
	}

	boolean isSilent(double level) {
		double background = backgroundLevel < 0 ? 0 : backgroundLevel;
		// With no rise above the background every block is silent, and the division below would be
		// by zero or a negative number.
		if (peakLevel <= background) {
			return true;
		}
		// Background 100, peak 2100, factor 0.1: a block is silent below 100 + 0.1 × 2000 = 300.
		return (level - background) / (peakLevel - background) < mySilenceNormFactor;
	}

	/**
	 * The background follows quiet blocks slowly and drops at once to a quieter one.
	 */
	private void updateBackground(double level) {
		if (backgroundLevel < 0 || level < backgroundLevel) {
			backgroundLevel = level;
		} else {
			// A louder block moves the background 5% of the way, so a rise is followed slowly
			// while a drop is taken at once.
			backgroundLevel += 0.05 * (level - backgroundLevel);
		}
	}

	private void handleAbort() {
		if (abortRequested) {
			abortRequested = false;
			if (phase == LISTENING) {
				abortSpeech();
			}
		}
	}

	private int spBlocksSize() {
		synchronized (spLock) {
			return spBlocks.size();
		}
	}

	private void startSpeech(com.ixtenix.gamelogic.State state, short[] block, double level) {
		ListenAnimationFactory listenFactory = state.getListenAnimationFactory();
		// A state without both factories does not start listening; the phase stays IDLE.
		if (listenFactory == null || state.getTalkAnimationFactory() == null) {
			return;
		}
		Logger.debug(TAG, "Speech started, level %.0f over background %.0f", level, backgroundLevel);
		phase = LISTENING;
		shouldFlushRecordingBuffer = true;
		peakLevel = level;
		silenceCount = 0;
		synchronized (spLock) {
			spBlocks.clear();
			// Speech from an earlier turn is dropped here.
			spData = null;
			// The block before the onset keeps the start of the first word.
			if (lastBlock != null) {
				spBlocks.add(lastBlock);
			}
			spBlocks.add(block);
		}
		listenAnimation = listenFactory.newListenAnimation();
		if (listenAnimation != null) {
			listenAnimation.setListener(this);
			listenAnimation.playAnimation();
		}
	}

	private void endSpeech() {
		com.ixtenix.gamelogic.State state = StateManager.getInstance().getCurrentState();
		TalkAnimationFactory talkFactory = state == null ? null : state.getTalkAnimationFactory();
		synchronized (spLock) {
			// Silence at the end is dropped but for one block.
			int trailing = Math.max(0, silenceCount - 1);
			for (int i = 0; i < trailing && !spBlocks.isEmpty(); i++) {
				spBlocks.remove(spBlocks.size() - 1);
			}
			// Processed under spLock, so readSPData on another thread waits and then gets this
			// result.
			spData = soundProcessing.process(concat(spBlocks));
			spBlocks.clear();
		}
		Logger.debug(TAG, "Speech ended, %d samples to talk back", spData.length);
		silenceCount = 0;
		// The state changed to one without a talk animation during the speech, so the speech is
		// dropped.
		if (talkFactory == null) {
			abortSpeech();
			return;
		}
		// TALKING keeps further blocks out until the talk animation has run.
		phase = TALKING;
		talkAnimation = talkFactory.newTalkAnimation();
		if (talkAnimation != null) {
			// Takes over from the listen animation; returns once the talk has set up or was refused.
			talkAnimation.playAnimation();
		}
		stopListenAnimation();
	}

	private void abortSpeech() {
		Logger.debug(TAG, "Speech dropped");
		phase = IDLE;
		shouldFlushRecordingBuffer = false;
		silenceCount = 0;
		clearSPBuffer();
		stopListenAnimation();
	}

	private void stopListenAnimation() {
		// Read and cleared first, so each animation is stopped at most once.
		ListenAnimation anim = listenAnimation;
		listenAnimation = null;
		if (anim != null) {
			anim.stopListening();
		}
	}

	private static short[] concat(List<short[]> blocks) {
		int n = 0;
		for (short[] b : blocks) {
			n += b.length;
		}
		short[] ret = new short[n];
		int pos = 0;
		for (short[] b : blocks) {
			System.arraycopy(b, 0, ret, pos, b.length);
			pos += b.length;
		}
		return ret;
	}

	public void quit() {
		shouldQuit = true;
	}

	public void pause() {
		paused = true;
		// Speech being listened to is dropped on the listener thread's next pass.
		dontListen();
	}

	public void cont() {
		paused = false;
	}

	/**
	 * Listening (again): whatever the microphone queued before now is not taken as speech. While
	 * speech is being listened to (the listen animation itself calls this when it starts) it goes
	 * on as it is.
	 */
	public void listen() {
		if (phase == IDLE && arConsumer != null) {
			arConsumer.clear();
		}
	}

	/**
	 * Drops the speech being listened to, as when the listen animation was taken over by another
	 * one. Speech already being talked back is not touched.
	 */
	public void dontListen() {
		if (phase == LISTENING) {
			// Only flagged here; the listener thread does the abort, as it alone changes the
			// phase.
			abortRequested = true;
		}
	}

	/**
	 * Sounds start and stop on other threads, and ++ is not atomic.
	 */
	public synchronized void disableListener() {
		disableListener++;
	}

	/**
	 * When the last sound has stopped, what the microphone picked up while it played is dropped.
	 */
	public synchronized void enableListener() {
		// Never goes below 0 when enable is called more often than disable.
		if (disableListener > 0) {
			disableListener--;
		}
		if (disableListener == 0 && arConsumer != null) {
			arConsumer.clear();
		}
	}

	public void clearSPBuffer() {
		synchronized (spLock) {
			spBlocks.clear();
			spData = null;
		}
	}

	/**
	 * The processed speech; while speech is still being listened to, what was heard so far is
	 * processed now. Never null.
	 */
	public short[] readSPData() {
		synchronized (spLock) {
			if (spData == null && !spBlocks.isEmpty()) {
				spData = soundProcessing.process(concat(spBlocks));
			}
			return spData == null ? new short[0] : spData;
		}
	}

	/**
	 * Mean absolute amplitude of the processed speech per tenth of a second.
	 */
	public int[] getAudioAmplitudeChunks() {
		short[] data = readSPData();
		// A tenth of a second of samples: 4410 at 44100 Hz, never less than 1.
		int chunk = Math.max(1, TalkingFriendsApplication.sRate / 10);
		// Rounded up: 10000 samples in chunks of 4410 give 3 chunks, the last of 1180.
		int[] ret = new int[(data.length + chunk - 1) / chunk];
		for (int c = 0; c < ret.length; c++) {
			long sum = 0;
			int end = Math.min(data.length, (c + 1) * chunk);
			for (int i = c * chunk; i < end; i++) {
				sum += Math.abs(data[i]);
			}
			// Divided by the chunk's real length, so a short last chunk is not made quieter.
			ret[c] = (int) (sum / (end - c * chunk));
		}
		return ret;
	}

	/**
	 * The talk frame for a chunk: 0 (mouth closed) for silence up to the last frame of the talk
	 * animation's directory for the loudest chunk. Chunks past the speech get 0.
	 */
	public int getMouthIndex(int chunk, int[] chunks) {
		int nFrames = talkFrameCount();
		if (nFrames <= 1 || chunk < 0 || chunk >= chunks.length) {
			return 0;
		}
		int max = 0;
		for (int a : chunks) {
			max = Math.max(max, a);
		}
		if (max == 0) {
			return 0;
		}
		// 10 frames, loudest chunk 8000, this chunk 4000: round(4000 × 9 / 8000) = round(4.5) = 5.
		int idx = Math.round((float) chunks[chunk] * (nFrames - 1) / max);
		// The loudest chunk itself maps to nFrames - 1; the clamp only guards the rounding.
		return Math.min(nFrames - 1, idx);
	}

	/**
	 * Frames in the talk directory of the current state's speech animation, as loaded by the talk
	 * animation before it asks for mouth indices.
	 */
	private int talkFrameCount() {
		com.ixtenix.gamelogic.State state = StateManager.getInstance().getCurrentState();
		SpeechAnimation speechAnimation = state == null ? null : state.getSpeechAnimation();
		if (speechAnimation == null) {
			return 0;
		}
		// imageCache is read under its own lock, as other threads fill it while loading.
		synchronized (Engine.getEngine().imageCache) {
			List<String> images = Engine.getEngine().imageCache.get(speechAnimation.getSpeechAnimationDir());
			return images == null ? 0 : images.size();
		}
	}
}
